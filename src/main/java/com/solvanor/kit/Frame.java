/*
 * Builds and parses the kit's framed messages: a 12-byte header followed by an optional TLV body.
 * The byte-array constructor checks the size, decodes the type byte and unwraps the body's outer
 * set element. The type-based constructors advance a counter shared by all frames, then assemble
 * the header and body into the buffer. Type maps wire codes to message kinds and pairs each
 * response with its request.
 */
package com.solvanor.kit;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class Frame {

	enum Type {

		Unknown((byte) -1),

		Abort_transaction_request((byte) 13),
		Abort_transaction_response((byte) 14),

		Activation_request((byte) 5),
		Activation_response((byte) 6),

		AddToBasket_request((byte) 73),
		AddToBasket_response((byte) 74),

		Balance_request((byte) 17),
		Balance_response((byte) 18),

		Batch_capture_request((byte) 15),
		Batch_capture_response((byte) 16),

		Cancel_UI_request((byte) 43),

		ClearBasket_request((byte) 71),
		ClearBasket_response((byte) 72),

		Configuration_request((byte) 19),
		Configuration_response((byte) 20),

		Confirmation_time_extension_request((byte) 29),
		Confirmation_time_extension_response((byte) 30),

		Connect_request((byte) 1),
		Connect_response((byte) 2),

		Deactivation_request((byte) 7),
		Deactivation_response((byte) 8),

		Device_command_request((byte) 95),
		Device_command_response((byte) 96),

		Dialog_request((byte) 41),
		Dialog_response((byte) 42),

		Loyalty_promotion_notification((byte) 61),
		Loyalty_advice_notification((byte) 63),

		Error_notification((byte) 99),

		Heartbeat_request((byte) 97),
		Heartbeat_response((byte) 98),

		Initialization_request((byte) 21),
		Initialization_response((byte) 22),

		Lock_EFT_operations_request((byte) 31),
		Lock_EFT_operations_response((byte) 32),

		Receipt_request((byte) 23),
		Receipt_response((byte) 24),

		Report_request((byte) 25),
		Report_response((byte) 26),

		Set_terminal_language_request((byte) 35),
		Set_terminal_language_response((byte) 36),

		Transaction_Datachange_request((byte) 27),
		Transaction_Datachange_response((byte) 28),

		Status_request((byte) 3),
		Status_response((byte) 4),

		Transaction_confirmation_request((byte) 11),
		Transaction_confirmation_response((byte) 12),

		Transaction_init((byte) 23),
		Transaction_request((byte) 9),
		Transaction_response((byte) 10),

		Unlock_EFT_operations_request((byte) 33),
		Unlock_EFT_operations_response((byte) 34);

		/**
		 * Scans in declaration order, so a code shared by two constants resolves to the first one:
		 * 23 yields Receipt_request, never Transaction_init. A code with no constant gives
		 * Unknown.
		 */
		static Type getByCode(final byte code) {
			for (int i = 0; i < values().length; i++)
				if (values()[i].code == code)
					return values()[i];
			return Type.Unknown;
		}

		// responses map to the request whose code is one lower
		static Type getCorrespondingRequest(final Type resptype) {
			switch (resptype) {
			case Activation_response:
			case Configuration_response:
			case Connect_response:
			case Status_response:
			case Deactivation_response:
			case Initialization_response:

			case Transaction_response:
			case Transaction_confirmation_response:
			case Abort_transaction_response:
			case Transaction_Datachange_response:

			case ClearBasket_response:
			case Dialog_response:
			case AddToBasket_response:

			case Receipt_response:

			case Batch_capture_response:
			case Balance_response:
			case Report_response:

			case Heartbeat_response:
			case Device_command_response:
			case Set_terminal_language_response:
			case Confirmation_time_extension_response:

			case Lock_EFT_operations_response:
			case Unlock_EFT_operations_response:
				// For example, Dialog_response (42) yields code 41, Dialog_request.
				// Receipt_response (24) yields 23, which getByCode resolves to Receipt_request.
				return getByCode((byte) (resptype.getCode() - 1));

			case Loyalty_promotion_notification:
			case Loyalty_advice_notification:
			case Transaction_init:
			case Error_notification:
			case Cancel_UI_request:
				return Type.Unknown;
			default:
				// The remaining request types and Unknown are returned unchanged.
				return resptype;
			}

		}

		private byte code;

		Type(byte code) {
			this.code = code;
		}

		byte getCode() {
			return this.code;
		}
	}

	private static final byte[] magicNumber = { 32, 8, 8, 38 };

	protected static final byte protocolVersion = 1;
	/**
	 * Shared by every frame in the process. It starts at 0, and each built frame advances it
	 * before encoding, so the first built frame carries 1.
	 */
	private static short seqNumber = 0;

	static short getCurrentSeqNumber() {
		return seqNumber;
	}

	static void setNextSeqNumber() {
		seqNumber++;
		// After 9999 the counter wraps to 1, so 0 appears only before the first frame is built.
		if (seqNumber == 10000)
			seqNumber = 1;
	}

	protected Frame.Type frameType;
	/**
	 * Only the parsing constructor sets this. Built frames leave it at 0 and rely on frameType.
	 */
	protected byte frameTypeCode;
	private byte[] buffer;
	private byte[] tlvData;

	Frame(final byte[] buffer) throws KITExceptionFrame {
		this.buffer = buffer;

		String explanation;
		if ((explanation = checkFrame(buffer)) != null) {
			throw new KITExceptionFrame(explanation, buffer);
		}
		int bufferlen = buffer.length;

		// Only the length has been checked before this point. Bytes 0 to 10 are not decoded by
		// this constructor.
		frameTypeCode = Conversions.BCD2Bin(buffer[11]);
		frameType = Frame.Type.getByCode(frameTypeCode);

		byte[] tlvs = new byte[bufferlen - 12];
		System.arraycopy(buffer, 12, tlvs, 0, tlvs.length);

		// The body must be one set element (tag 0x31), and its value becomes tlvData. Bytes after it
		// are ignored. A header-only frame leaves tlvData null, and a read error rejects the frame.
		if (tlvs.length > 0) {
			final ByteArrayInputStream in = new ByteArrayInputStream(tlvs);
			try {
				final int tagCode = EMVDER.readTag(in);
				if (tagCode != Tag.ASN1_TAG_Set.getCode())
					throw new KITExceptionFrame("Wrong TLV intial tag:"
							+ String.valueOf(tagCode), tlvs);
				tlvData = EMVDER.readValue(EMVDER.readLength(in), in);
			} catch (IOException ioex) {
				throw new KITExceptionFrame(ioex.getMessage(), tlvs);
			}
		}
	}

	Frame(final Frame.Type type) {
		_Frame(type, new byte[0]);
	}

	Frame(final Frame.Type type, final byte[] tlvData) {
		_Frame(type, tlvData);
	}

	/**
	 * The shared counter is advanced before constructFrameData reads it, so the header carries the
	 * new number. buffer is still null at this point, so constructFrameData does not throw its
	 * exception on this path.
	 */
	private void _Frame(final Frame.Type frameType, byte[] tlvData) {
		this.frameType = frameType;
		this.tlvData = tlvData;
		setNextSeqNumber();

		try {
			buffer = constructFrameData();
		} catch (KITExceptionFrame kitexframe) {
		}
	}

	// frame validation hook: returns an error text if the frame is too short to hold a header
	protected static String checkFrame(final byte[] frame) {
		if (frame == null)
			return "no frame data";
		if (frame.length < 12)
			return "frame too short:" + String.valueOf(frame.length);
		return null;
	}

	private byte[] constructFrameData() throws KITExceptionFrame {
		if (buffer != null)
			throw new KITExceptionFrame(
					"cannot construct frame on top of existing buffer", buffer);

		// Header layout: bytes 0-3 hold the length, 4-7 the magic number, 8-9 the sequence number,
		// 10 the protocol version and 11 the type. The length counts everything after its own four
		// bytes, so a 20-byte body gives a 32-byte frame with length 28.
		byte[] frameData = new byte[12 + tlvData.length];
		byte[] messageLength = Conversions.uint32ToBinary(frameData.length - 4);
		for (int i = 0; i < 4; i++)
			frameData[i] = messageLength[i];

		System.arraycopy(magicNumber, 0, frameData, 4, 4);

		byte[] sn = Conversions.uint32ToFixedBCD(getCurrentSeqNumber(), 2);
		frameData[8] = sn[0];
		frameData[9] = sn[1];

		frameData[10] = protocolVersion;

		// The parsing constructor decodes this byte with BCD2Bin before looking up the type, so a
		// change to one encoding has to be matched in the other.
		frameData[11] = Conversions.Bin2BCD(frameType.getCode());
		// tlvData is copied as given. The parsing constructor expects it to start with the set tag.
		System.arraycopy(tlvData, 0, frameData, 12, tlvData.length);

		return frameData;
	}

	byte[] getBuffer() {
		return buffer;
	}

	public Type getFrameType() {
		return frameType;
	}

	/**
	 * For parsed frames this is the content inside the set element. For built frames it is the
	 * array passed in, with the set tag included.
	 */
	byte[] getTlvData() {
		return tlvData;
	}

	byte getFrameTypeCode() {
		return this.frameTypeCode;
	}
}
