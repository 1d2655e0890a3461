package com.solvanor.kit;

/**
 * Class implements exception fired during parsing data when invalid argument is
 * passed to function, or data is incorrectly parsed and cannot be successfully
 * parsed.
 */
public class KITExceptionInvalidArgument extends KITException {

	private static final long serialVersionUID = 1787254865965305117L;

	/**
	 * Constructor
	 * 
	 * @param message
	 */
	KITExceptionInvalidArgument(String message) {
		// Message passed unchanged; package-private constructor, so only library code throws it.
		super(message);
	}

}
