package com.solvanor.kit;

/**
 * Class implements exception fired in case where invalid READER&SMARTCARD
 * operation is sent during runtime operation.
 * 
 */
public final class KITExceptionInvalidOperation extends KITException {

	private static final long serialVersionUID = 9033534261348437084L;

	KITExceptionInvalidOperation(String message) {
		// Package-private constructor: only classes in this package can create it.
		super(message);
	}

}
