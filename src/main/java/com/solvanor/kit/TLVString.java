package com.solvanor.kit;

/**
 * <p>
 * TLVString class extends {@link TLVElement} with a string element value so
 * it is a combination of TLV string placed into primitive tag structure.
 * </p>
 * 
 */
class TLVString extends TLVElement {
	/**
	 * String value of the TLV string element.
	 */
	String value;

	/**
	 * The length is stored as given and is not checked against the string.
	 */
	TLVString(int tag, int length, String value) {
		super(tag, length);
		this.value = value;
	}
}
