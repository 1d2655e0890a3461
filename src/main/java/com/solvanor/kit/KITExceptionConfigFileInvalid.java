package com.solvanor.kit;

/**
 * Exception fired for the operation with invalid configuration file. It is
 * thrown only for KITDriver class.
 */
public final class KITExceptionConfigFileInvalid extends KITExceptionConfigStreamInvalid {

	private static final long serialVersionUID = -4125156847227641157L;

	/**
	 * Constructor
	 * 
	 * @param message
	 *            - exception thrown
	 */
	KITExceptionConfigFileInvalid(String message) {
		// Extends the stream exception, so catching KITExceptionConfigStreamInvalid also catches
		// file errors.
		super(message);
	}

}
