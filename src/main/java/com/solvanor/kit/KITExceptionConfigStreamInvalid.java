package com.solvanor.kit;

/**
 * Exception fired for the operation with invalid configuration stream. It is
 * thrown only for KITDriver class.
 */
public class KITExceptionConfigStreamInvalid extends KITException {

	private static final long serialVersionUID = 3293061077357664748L;

	/**
	 * Constructor
	 * 
	 * @param message
	 *            - exception thrown
	 */
	KITExceptionConfigStreamInvalid(String message) {
		// Base of the file variant; the message passes unchanged to KITException.
		super(message);
	}

}
