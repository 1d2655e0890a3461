package com.solvanor.kit;

/**
 * Exception thrown during low level frame operations
 * 
 */
class KITExceptionFrame extends KITException {

	private static final long serialVersionUID = -6463841857066211758L;

	KITExceptionFrame(String message, byte[] data) {
		// The offending bytes are appended to the message as hex text.
		super(message + " data:" + Conversions.byteArrayToHexString(data));
	}

}
