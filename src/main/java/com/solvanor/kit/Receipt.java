/*
 * Builds receipt requests and assembles receipts from device responses. getRequestTLVData, or
 * getTLVData for a Receipt's own fields, encodes the receipt type and, unless it is
 * receiptIDLastAvailable, the numeric ID. parseResponseTLVData reads tag-length-value elements
 * into a Receipt: it sets the type and completion state and appends each text element. Because
 * text is appended, parsing several responses into the same Receipt joins their text in arrival
 * order until a response clears the MORE_DATA flag.
 */
package com.solvanor.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Object represents a receipt. If the flag receiptComplete is set to false the receipt has more data.
 */
public class Receipt {
	
	/**
	 * Constant defining, if you add print job, that the latest available receipt should be use.
	 */
	public static final int receiptIDLastAvailable = -1;
	/**
	 * Receipt types
	 */
	public enum ReceiptType {
		/**
		 * No receipt
		 */
		NONE					(0x00),
		/**
		 * Transaction receipt.
		 */
		TRANSACTION				(0x01),
		/**
		 * Cardholder transaction receipt.
		 */
		TRANSACTION_CARDHOLDER	(0x02),
		/**
		 * Final balance receipt.
		 */
		FINAL_BALANCE			(0x15),
		/**
		 * Shift summary receipt.
		 */
		SHIFT_REPORT			(0x1C),
		/**
		 * Configuration
		 */
		CONFIGURATION			(0x29),
		/**
		 * Application initialization complete
		 */
		INITIALIZATION			(0x2B);
		
		private int code;
		/**
		 * Searches the constants linearly and returns null for a code that no constant has, e.g.
		 * 0x03, so a parsed receipt can hold a null type; it takes a long so parsed values need no
		 * cast.
		 */
		public static ReceiptType getByCode(long code) {
			for (int i=0; i<ReceiptType.values().length; i++) {
				if (ReceiptType.values()[i].code == code) {
					return ReceiptType.values()[i];
				}
			}
			return null;
		}
		
		ReceiptType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}

	}	

	enum ReceiptFlag {
		MORE_DATA (0x01);
		private int code;
		static ReceiptFlag getByCode(int code) {
			for (int i=0; i<ReceiptFlag.values().length; i++) {
				if (ReceiptFlag.values()[i].code == code) {
					return ReceiptFlag.values()[i];
				}
			}
			return null;
		}		
		ReceiptFlag(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;			
		}
		
		/**
		 * All bits of code must be set in flags: with MORE_DATA (0x01), flags 0x03 gives true and
		 * 0x02 gives false.
		 */
		public boolean isInFlags(int flags) {
			return ((flags & code) == code);
		}
		
		/**
		 * Returns every constant whose bits are set, or an empty list when flags is 0.
		 */
		public static ArrayList<ReceiptFlag> getFlags(int flags) {
			ArrayList<ReceiptFlag> receiptFlags = new ArrayList<ReceiptFlag>();
			for (ReceiptFlag receiptFlag: ReceiptFlag.values()) {
				if (receiptFlag.isInFlags(flags)) {
					receiptFlags.add(receiptFlag);
				}
			}
			return receiptFlags;
		}
	}
	
	private ReceiptType type;
	/**
	 * Starts empty so the first addText call appends to "" rather than to null.
	 */
	private String text = ""; 
	/**
	 * Stays false until a flags element without the MORE_DATA bit is parsed.
	 */
	private boolean receiptComplete = false;
	/**
	 * The parser never sets this; it is set through setReceiptIDNumeric and read by getTLVData.
	 */
	private int receiptIDNumeric;
	
	void setType(ReceiptType type) {
		this.type = type;
	}
	
	public ReceiptType getType() {
		return this.type;
	}
	
	/**
	 * Appends rather than replaces, so text from successive responses accumulates.
	 */
	void addText(String text) {
		this.text += text;
	}
	
	public String getText() {
		return this.text;
	}
	
	void setText(String text) {
		this.text =  text;
	}
	
	void setReceiptComplete(boolean complete) {
		this.receiptComplete = complete;
	}
	
	public boolean isReceiptComplete() {
		return receiptComplete;
	}
	
	/**
	 * type must not be null, because its name is logged first; an ID of 5 writes two elements,
	 * while -1 writes only the type element.
	 */
	static byte[] getRequestTLVData(ReceiptType type, int receiptIDNumeric) {
		Debug.println("getRequestTLVData", type.name(), 4);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			EMVDER.writeElement(Tag.TAG_ReceiptType.getCode(), type.getCode(), true, output);
			if (receiptIDNumeric != receiptIDLastAvailable) {
				EMVDER.writeElement(Tag.TAG_ReceiptIDNumeric.getCode(), receiptIDNumeric, true, output);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On a write failure the result is null rather than partial bytes, so callers must
			// check for null.
			return null;
		}
		return output.toByteArray();
	}	
	
	static boolean parseResponseTLVData(Receipt receipt, InputStream input) throws IOException {
		// The loop relies on available() reporting every remaining byte, as a ByteArrayInputStream
		// does.
		while (input.available()>0) {
			int tag = EMVDER.readTag(input);
			int length = EMVDER.readLength(input);
			
			switch (Tag.getByCode(tag)) {
			case TAG_ReceiptType: {
				// Receipt type
				long value = EMVDER.readBCD(length, input);
				ReceiptType type = ReceiptType.getByCode(value);
				receipt.setType(type);
				break;
			}
			case TAG_ReceiptFlags: {
				// Flags
				int flags = (int)EMVDER.readInteger(length, input);
				// Receipt complete flag
				receipt.setReceiptComplete(!ReceiptFlag.MORE_DATA.isInFlags(flags));
				break;
			}
			case TAG_ReceiptText: {
				// Receipt text
				String text = EMVDER.readString(length, input); 
				receipt.addText(text);
				break;
			}			
			default:
				// Values of other tags are read and dropped so that the next read starts at a tag.
				EMVDER.readValue(length, input);
				break;
			}
		}
		
		return true;
	}
	
	public String toString() {
		String text = "";
		text += "Is complete:"+(isReceiptComplete() ? "true" : "false");
		text += "\nText:\n";
		text += getText();
		return text;
	}

	public void setReceiptIDNumeric(int receiptIDNumeric) {
		this.receiptIDNumeric = receiptIDNumeric;
	}

	public int getReceiptIDNumeric() {
		return receiptIDNumeric;
	}

	byte [] getTLVData() {
		// Sends the current type and ID, so setType must have been called first.
		return getRequestTLVData(type, receiptIDNumeric);
	}	
	
}
