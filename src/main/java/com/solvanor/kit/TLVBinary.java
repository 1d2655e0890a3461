package com.solvanor.kit;

/**
 * <p>
 * TLVBinary class extends {@link TLVElement} with a binary element value so
 * it is a combination of TLV binary placed into primitive tag structure.
 * </p>
 * 
 */
class TLVBinary extends TLVElement {
	/**
	 * Binary value of the TLV binary element.
	 */
	byte[] value;

	TLVBinary(int tag, int length, byte[] value) {
		super(tag, length);
		// Copied so that later changes to the caller's array do not alter the element; a null
		// value throws here.
		this.value = value.clone();
	}
}
