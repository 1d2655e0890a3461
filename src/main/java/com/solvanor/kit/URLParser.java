package com.solvanor.kit;

class URLParser {
    private String protocol;
    private String host;
    private int port;

    public final String getProtocol() {
        return protocol;
    }

    public final String getHost() {
        return host;
    }

    public final int getPort() {
        return port;
    }

    public URLParser(String url) {
        String linkSpliter[] = url.split(":");
        if (linkSpliter.length > 1) {
            protocol = linkSpliter[0];
            host = linkSpliter[1].replaceFirst("//", "").split("/")[0];
        }
        if (linkSpliter.length > 2) {
            port = Integer.parseInt(linkSpliter[2].split("/")[0]);
        }
    }

}
