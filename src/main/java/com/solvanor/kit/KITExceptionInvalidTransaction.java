package com.solvanor.kit;

/**
 * Class implements exception fired for an invalid transaction.
 */
public class KITExceptionInvalidTransaction extends KITException {

	private static final long serialVersionUID = 6475322809631298215L;

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            - details about error
	 */
	KITExceptionInvalidTransaction(String message) {
		// Public class, but the package-private constructor keeps creation inside the library.
		super(message);
	}

}
