package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Parsed reply to a dialog request. A field whose tag is absent keeps its default: null, false or
 * 0.
 */
public class DialogResponse {

	public enum Result {

		OK(1), Stop(2), Timeout(3), Cancel(4), LeftCustom(6), RightCustom(7);

		private long code;

		/**
		 * Codes not listed, such as 5, give null, so getResult may return null.
		 */
		public static Result getByCode(long code) {
			for (int i = 0; i < values().length; i++)
				if (values()[i].code == code)
					return values()[i];
			return null;
		}

		Result(long code) {
			this.code = code;
		}

		public long getCode() {
			return code;
		}

	}

	private String track2;
	private byte[] esign;
	private String resultString;
	private boolean inputMatch;
	private long resultNumber;
	private Result result;

	/**
	 * The data is a flat TLV list. A repeated tag overwrites the earlier value. Unknown tags are
	 * consumed by their own case, or by a later read in the default path.
	 */
	DialogResponse(final byte[] data) {
		try {
			final ByteArrayInputStream in = new ByteArrayInputStream(data);
			while (in.available() > 0) {
				final int tagCode = EMVDER.readTag(in);
				switch (Tag.getByCode(tagCode)) {
				case TAG_DialogResult: {
					result = Result.getByCode(EMVDER.readInteger(
							EMVDER.readLength(in), in));
					break;
				}
				case ASN1_TAG_Boolean: {
					final byte[] matchValue = EMVDER.readValue(EMVDER.readLength(in), in);
					// Only a first value byte of exactly 1 counts as a match. An empty value gives
					// false.
					inputMatch = matchValue.length > 0 && matchValue[0] == 1;
					break;
				}
				case ASN1_TAG_OctetString: {
					esign = EMVDER.readValue(EMVDER.readLength(in), in);
					break;
				}
				case ASN1_TAG_UTF8String: {
					resultString = EMVDER.readString(EMVDER.readLength(in), in);
					break;
				}
				case ASN1_TAG_Integer: {
					resultNumber = EMVDER.readInteger(EMVDER.readLength(in), in);
					break;
				}
				case EMV_TAG_Track2Data: {
					// The 'D' field separator becomes '=', and an even-length string ending in an
					// F pad nibble loses it. For example, hex "123D456F" becomes "123=456F" and
					// then "123=456".
					track2 = Conversions.byteArrayToHexString(
							EMVDER.readValue(EMVDER.readLength(in), in), "")
							.replace('D', '=');
					if (track2.length() % 2 == 0
							&& track2.toUpperCase().endsWith("F"))
						track2 = track2.substring(0, track2.length() - 1);
					break;
				}
				default:
					EMVDER.readValue(EMVDER.readLength(in), in);
					break;
				}
			}
		} catch (IOException ioex) {
			// A read error ends parsing. Fields already read keep their values.
			Debug.println("DialogResponse", ioex, 1);
		}

	}

	public final String getTrack2() {
		return this.track2;
	}

	public final byte[] getEsign() {
		return this.esign;
	}

	public final String getResultString() {
		return this.resultString;
	}

	public final Result getResult() {
		return this.result;
	}

	/**
	 * Sets whether the confirmation has been done using the
	 * INPUT_MATCH dialog mode (then the value is true), or another value (then
	 * the value is false).
	 * @param inputMatchResult specifies true if the confirmation has been done using the INPUT_MATCH dialog
	 * mode or in other case false.
	 */
	public void setInputMatch(boolean inputMatchResult) {
		this.inputMatch = inputMatchResult;
	}

	/**
	 * Indicates if the confirmation has been done using INPUT_MATCH mode.
	 * @return true if the confirmation has been done using the INPUT_MATCH dialog mode, false otherwise.  
	 */
	public boolean isInputMatch() {
		return inputMatch;
	}

	/**
	 * Sets the id or number option of the dialog result (optional
	 * parameter).
	 * @param number id of the dialog result (optional parameter).
	 */
	public void setResultNumber(long number) {
		this.resultNumber = number;
	}

	/**
	 * The id or number option of the dialog result (optional parameter).
	 * @return id or number option of the dialog result (optional parameter).
	 */
	public long getResultNumber() {
		return resultNumber;
	}

	@Override
	public String toString() {
		String res = "";
		res += "track2:" + track2 + "\n";
		res += "esign:" + esign + "\n";
		res += "resultString:" + resultString + "\n";
		res += "inputMatch:" + (inputMatch ? "true" : "false") + "\n";
		res += "resultNumber:" + String.valueOf(resultNumber) + "\n";
		// The result line is only added when a known result code was read.
		if (result != null) {
			res += "result:" + result.name() + "\n";
		}
		return res;
	}
}
