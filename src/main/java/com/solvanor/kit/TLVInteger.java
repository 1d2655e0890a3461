package com.solvanor.kit;

/**
 * <p>
 * TLVInteger class extends {@link TLVElement} with an integer element value so
 * it is a combination of TLV integer placed into primitive tag structure.
 * </p>
 * 
 */
class TLVInteger extends TLVElement {
	/**
	 * Integer value of the TLV integer element.
	 */
	long value;

	/**
	 * The length is stored as given and is not derived from the value.
	 */
	TLVInteger(int tag, int length, long value) {
		super(tag, length);
		this.value = value;
	}

}
