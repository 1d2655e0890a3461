/*
 * Holds one error, either parsed from the device's TLV error payload or built by the kit from a
 * Code plus context. The parsing constructor walks the tags and fills the native status, source
 * and description. The other constructor sets every field directly and builds the message text
 * from the code's description. The getters for the two free-text fields return an empty string
 * instead of null and strip line breaks.
 */
package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Describes an error reported by the kit or by the device.
 */
public class Error {

	/**
	 * Each constant pairs a fixed numeric code in the 1000s with a short description. The
	 * constructor that takes a Code copies that description into the error message.
	 */
	public enum Code {
		ConnAttemptWithClosedSocket(1000, "connection attempted with closed socket"),
		SendAttemptWithClosedSocket(1001, "sending attempted with closed socket"),
		SendFailed(1002, "sending to the device failed"),
		CloseShiftFailed(1004, "close shift attempt when already deactivated"),
		ConfigureFailed(1006, "configure attempt when device activated"),
		InitializeFailed(1007, "initialize attempt when device activated"),
		DownloadFailed(1008, "download attempt when device activated"),
		FrameCorrupted(1009, "accepted frame corrupted"),
		SocketTimeout(1010, "socket timeout occured"),
		SocketIOError(1011, "socket IO failed"),
		DeviceErrorResponse(1012, "device sent error"),
		DeviceNotFound(1013, "device not found"),
		DeviceNotResponding(1014, "device not responding"),
		ConfirmationResponseOnNoTransaction(1015,
				"confirmation response on non-existing transaction"),
		TransactionResponseOnNoTransaction(1016,
				"transaction response on non-existing transaction"),
		CommitOnAbortedTransaction(1017, "commit attempt on aborted transaction"),
		CommitOnRollbackedTransaction(1018,
				"commit attempt on rollbacked transaction"),
		CommitOnDeclinedTransaction(1019, "commit attempt on declined transaction"),
		CommitOnUnrespondedTransaction(1020,
				"commit attempt on transaction without response"),
		RollbackOnUnrespondedTransaction(1021,
				"rollback attempt on transaction without response"),
		ConfirmationResponseWithoutConfirmationRequest(1022,
				"confirmation response arrived without confirmation request"),
		InvalidValue(1023, "invalid value arrived from terminal");
		
		private int code;
		private String text;

		Code(int code, String text) {
			this.code = code;
			this.text = text;
		}

		public int getCode() {
			return code;
		}

		public String getText() {
			return text;
		}
	}

	private Code errorCode;
	private String errorSource;
	private String errorMessage;
	private long nativeStatus;
	private String nativeMessage;

	Error(final byte[] errorTLVs) {
		// Errors parsed from the device are always classed as DeviceErrorResponse. errorMessage
		// stays null for them, so getErrorMessage returns an empty string.
		errorCode = Code.DeviceErrorResponse;

		ByteArrayInputStream bais = new ByteArrayInputStream(errorTLVs);
		try {
			while (bais.available() > 0) {
				int tagCode = EMVDER.readTag(bais);
				switch (Tag.getByCode(tagCode)) {
				case TAG_ErrorCode: {
					// The status arrives as BCD, so the bytes 0x12 0x34 give 12 and then 12*100+34
					// = 1234.
					nativeStatus = EMVDER.readBCD(EMVDER.readLength(bais), bais);
					break;
				}
				// The prefix marks the source as reported by the device. A kit-built Error takes
				// its source from the caller unchanged.
				case TAG_ErrorSource: {
					errorSource = "device:"
							+ EMVDER.readString(EMVDER.readLength(bais), bais);
					break;
				}
				case TAG_ErrorDescription: {
					this.nativeMessage = EMVDER.readString(
							EMVDER.readLength(bais), bais);
					break;
				}
				// Unrecognised tags are read and dropped so that the next tag starts at the right
				// offset. An IOException ends the loop, and the fields already filled keep their
				// values.
				default:
					EMVDER.readValue(EMVDER.readLength(bais), bais);
					break;
				}
			}
		} catch (IOException e) {
		}
	}

	Error(final Code code, final String errData, final String errSource,
			final int status, final String nativeMsg) {
		this.errorCode = code;
		this.errorSource = errSource;
		// For example, code SendFailed with data abc gives data:'abc' message:'sending to the
		// device failed'.
		errorMessage = "data:'" + errData + "' message:'" + code.getText()
				+ "'";
		this.nativeStatus = status;
		this.nativeMessage = nativeMsg;
	}

	public final Code getErrorCode() {
		return errorCode;
	}

	public final String getErrorSource() {
		return errorSource;
	}

	public String getErrorMessage() {
		return errorMessage == null ? "" : errorMessage.replace("\n", "")
				.replace("\r", "");
	}

	public final long getNativeStatus() {
		return nativeStatus;
	}

	public final String getNativeMessage() {
		return nativeMessage == null ? "" : nativeMessage.replace("\n", "")
				.replace("\r", "");
	}
}
