/*
 * Parses a dotted version string from its right end, so the last number is Patch, and compares
 * versions through one packed number.
 */
package com.solvanor.kit;

class Version {

    int Major = 0;
    int Minor = 0;
    int Patch = 0;

    private long getComparableLong()
    {
        // Packs the parts in base 1000: 1.2.3 gives 1002003, which is below 1.3.0 at 1003000.
        return Major * 1000000 + Minor * 1000 + Patch;
    }

    boolean biggerThan(Version v)
    {
        return this.getComparableLong() > v.getComparableLong();
    }

    boolean smallerThan(Version v)
    {
        return this.getComparableLong() < v.getComparableLong();
    }

    Version(String version) {
        boolean parseIsOK = true;
        StringBuffer sb = new StringBuffer(version);
        // Reversing the whole string and then each piece assigns the parts from the right: "10.4"
        // yields Patch 4, Minor 10 and Major 0, and pieces past the third are ignored.
        String reversed = sb.reverse().toString();
        String[] strings = reversed.split("\\.");
        for (int i = 0; i < strings.length; i++) {
            sb = new StringBuffer(strings[i]);
            strings[i] = sb.reverse().toString();
            try {
                switch (i) {
                    case 0:
                        if (Integer.valueOf(strings[i]) != null)
                            Patch = Integer.valueOf(strings[i]);
                        break;
                    case 1:
                        if (Integer.valueOf(strings[i]) != null)
                            Minor = Integer.valueOf(strings[i]);
                        break;
                    case 2:
                        if (Integer.valueOf(strings[i]) != null)
                            Major = Integer.valueOf(strings[i]);
                        break;
                }
            } catch (NumberFormatException e) {
                parseIsOK = false;
            }
        }
        // Any non-numeric piece among the first three marks all parts as -1.
        if (!parseIsOK || strings.length == 0) {
            Major = -1;
            Minor = -1;
            Patch = -1;
        }
    }
}
