/*
 * Checks the EMVDER element codec and the Frame wrapper directly on byte streams, with inputs and
 * expected outputs written as hex through in and hex. The codec tests cover tags, lengths, BCD and
 * signed integer values, and the end of input. The frame tests build a frame, read its header
 * bytes back and parse the same buffer into type and body.
 */
package com.solvanor.kit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Rules of the TLV codec and the frame that every request and response rests on.
 */
class CodecTest {

	static ByteArrayInputStream in(String hex) {
		return new ByteArrayInputStream(Conversions.stringToByteArray(hex));
	}

	static String hex(ByteArrayOutputStream out) {
		return Conversions.byteArrayToHexString(out.toByteArray(), "");
	}

	@Test
	void tagsOfOneAndMoreBytesAndPaddingSkipped() throws IOException {
		assertEquals(0x5A, EMVDER.readTag(in("5A")));
		assertEquals(0x9F02, EMVDER.readTag(in("9F02")));
		// A tag spans as many bytes as the BER continuation bits ask for, so 9F8301 reads as a
		// single three-byte tag.
		assertEquals(0x9F8301, EMVDER.readTag(in("9F8301")));
		// Leading 00 and FF bytes are skipped before the tag.
		assertEquals(0x5A, EMVDER.readTag(in("00FF005A")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Tag 9F8339, length 02, then the bytes of 'a' and 'b'. The call with false writes the
		// same bytes, so for this string the flag changes nothing.
		EMVDER.writeElement(0x9F8339, "ab", out);
		assertEquals("9F8339026162", hex(out));
		out.reset();
		EMVDER.writeElement(0x9F8339, "ab", false, out);
		assertEquals("9F8339026162", hex(out));
		// Trailing zero bytes in a fixed-width string are dropped: four bytes give "ab".
		assertEquals("ab", EMVDER.readString(4, in("61620000")));
	}

	@Test
	void shortAndLongFormLengths() throws IOException {
		assertEquals(0x7F, EMVDER.readLength(in("7F")));
		// 82 is the long form: two length bytes follow, 01 2C, which is 300. Values up to 7F stand
		// alone in one byte.
		assertEquals(300, EMVDER.readLength(in("82012C")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		EMVDER.writeLength(300, out);
		EMVDER.writeLength(0x7F, out);
		assertEquals("82012C7F", hex(out));
		// A prefix that announces five length bytes, with only four following, raises instead of
		// giving a partial value.
		assertThrows(IOException.class, () -> EMVDER.readLength(in("8501020304")));
	}

	@Test
	void bcdAndSignedIntegerValues() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With true the number is written as BCD: 12345 fills three bytes as 01 23 45, with a
		// leading zero digit.
		EMVDER.writeElement(0x9F02, 12345, true, out);
		assertEquals("9F0203012345", hex(out));
		assertEquals(12345, EMVDER.readBCD(3, in("012345")));
		out.reset();
		// A digit string of odd length is padded on the right with F instead, so "12345" becomes
		// 12 34 5F.
		EMVDER.writeElement(0x5A, "12345", true, out);
		assertEquals("5A0312345F", hex(out));

		out.reset();
		// In signed form 200 is C8, whose top bit would read as negative, so a leading 00 is
		// added. FF38 reads back as 65336 - 65536 = -200.
		EMVDER.writeValue(200, false, out);
		assertEquals("00C8", hex(out));
		assertEquals(-200, EMVDER.readInteger(2, in("FF38")));
		out.reset();
		EMVDER.writeElement(0x02, -200, false, out);
		ByteArrayInputStream back = new ByteArrayInputStream(out.toByteArray());
		assertEquals(-200, EMVDER.readIntegerElement(back).value);
	}

	@Test
	void endOfStreamRaises() {
		// Each truncated input raises IOException: an empty stream, a first tag byte that calls
		// for a second one, and values shorter than the given length.
		assertThrows(IOException.class, () -> EMVDER.readTag(in("")));
		assertThrows(IOException.class, () -> EMVDER.readTag(in("9F")));
		assertThrows(IOException.class, () -> EMVDER.readLength(in("")));
		assertThrows(IOException.class, () -> EMVDER.readValue(5, in("0102")));
		assertThrows(IOException.class, () -> EMVDER.readBCD(3, in("0102")));
	}

	@Test
	void frameIsBuiltAndParsedBack() throws KITExceptionFrame {
		// Outer tag 31 with length 03 wraps the element 5A 01 07, and that element comes back as
		// the body.
		Frame built = new Frame(Frame.Type.Transaction_response, Conversions.stringToByteArray("31035A0107"));
		byte[] buffer = built.getBuffer();
		// 17 bytes are the five body bytes plus twelve before them.
		assertEquals(17, buffer.length);
		assertEquals(13, Conversions.binaryToUint32S(buffer, 4));
		assertEquals("20080826", Conversions.byteArrayToHexString(new byte[] { buffer[4], buffer[5], buffer[6], buffer[7] }, ""));
		assertArrayEquals(Conversions.uint32ToFixedBCD(Frame.getCurrentSeqNumber(), 2), new byte[] { buffer[8], buffer[9] });
		assertEquals(1, buffer[10]);
		assertEquals(0x10, buffer[11]);

		Frame parsed = new Frame(buffer);
		assertEquals(Frame.Type.Transaction_response, parsed.getFrameType());
		assertArrayEquals(new byte[] { 0x5A, 0x01, 0x07 }, parsed.getTlvData());
		// Each response type maps back to its request type; Error_notification has none and gives
		// Unknown.
		assertEquals(Frame.Type.Transaction_request, Frame.Type.getCorrespondingRequest(parsed.getFrameType()));
		assertEquals(Frame.Type.Unknown, Frame.Type.getCorrespondingRequest(Frame.Type.Error_notification));
		assertEquals(Frame.Type.Transaction_Datachange_request,
				Frame.Type.getCorrespondingRequest(Frame.Type.Transaction_Datachange_response));
	}

	@Test
	void shortFrameAndWrongOuterTagAreRefused() {
		// Eleven bytes, one fewer than the twelve that precede the body of the frame built above,
		// are refused.
		assertThrows(KITExceptionFrame.class, () -> new Frame(new byte[11]));
		// A Status_response body that opens with tag 30 is refused, and the message gives the tag
		// in decimal, 48 for hex 30.
		byte[] wrongTag = new Frame(Frame.Type.Status_response, Conversions.stringToByteArray("3000")).getBuffer();
		KITExceptionFrame refused = assertThrows(KITExceptionFrame.class, () -> new Frame(wrongTag));
		assertTrue(refused.getMessage().startsWith("Wrong TLV intial tag:48"));
	}
}
