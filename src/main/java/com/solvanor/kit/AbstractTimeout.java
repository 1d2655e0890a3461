package com.solvanor.kit;

/**
 * Key type of the timeout tables ({@link TimeoutHashMap}, {@link Timeouts}). Implemented by the
 * timeout enums of {@link Device} and {@link TransactionInit}, whose constant names identify the
 * timeout in logs and callbacks.
 */
interface AbstractTimeout {
	String name();
}
