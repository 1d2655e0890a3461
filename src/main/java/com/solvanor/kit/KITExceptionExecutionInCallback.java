package com.solvanor.kit;

/**
 * Exception thrown when library method is called from callback (from callback
 * thread)
 * 
 */
public final class KITExceptionExecutionInCallback extends KITException {

	private static final long serialVersionUID = 7243523933659216776L;

	KITExceptionExecutionInCallback(String method, String callback) {
		// Message names both the calling library method and the active callback.
		super("Method:" + method + " called when callback:" + callback + " active");
	}

}
