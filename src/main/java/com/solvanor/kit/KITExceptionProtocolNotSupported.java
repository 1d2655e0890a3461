package com.solvanor.kit;

/**
 * 
 * Exception class raised when protocol not supported exception occurs
 */
public class KITExceptionProtocolNotSupported extends KITException {

	private static final long serialVersionUID = 7752028996853366271L;

	/**
	 * package-private constructor.
	 * 
	 * @param s
	 *            - exception message
	 */
	KITExceptionProtocolNotSupported(String s) {
		// Message passed unchanged; only code in this package can construct it.
		super(s);
	}

}
