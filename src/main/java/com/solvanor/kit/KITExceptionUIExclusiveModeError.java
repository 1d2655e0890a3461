package com.solvanor.kit;

/**
 * Exception fired for an error in UI exclusive mode.
 */
public final class KITExceptionUIExclusiveModeError extends KITException {

	private static final long serialVersionUID = -8624203796017718715L;

	/**
	 * Constructor
	 * 
	 * @param message
	 *            - exception thrown
	 */
	KITExceptionUIExclusiveModeError(String message) {
		// Message passed unchanged; package-private constructor limits creation to this package.
		super(message);
	}

}
