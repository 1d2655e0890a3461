package com.solvanor.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class to serialize/deserialize data according to EMV DER rules.
 */
class EMVDER {

	/**
	 * Returns true if the tag id is a constructed tag (bit 0x20 of the first tag byte is set).
	 * @param tag specified tag id. 
	 * @return true if the tag id is a constructed tag.
	 */
	static boolean isConstructed(int tag) {
		// The loop keeps the most significant non-zero byte, which is the first tag byte. For
		// example, 0xBF0C checks 0xBF, which has bit 0x20 set, so the tag is constructed.
		int tagvalue = tag;
		do {
			tagvalue = tag;
			tag /= 256;
		} while (tag > 0);
		return (tagvalue & 32) == 32;
	}

	/**
	 * Returns a numbers of bytes the length takes.
	 * @param length specified length.
	 * @return a numbers of bytes the length takes.
	 */
	static int getLengthBytes(int length) {
		// Lengths up to 127 take one byte. Longer ones take a prefix byte plus their value bytes,
		// so 300 (82 01 2C) takes 3.
		int bytes = 1;

		if (length > 0x7F) {
			for (; length > 0; length /= 0x100, bytes++)
				;
		}
		return bytes;
	}

	/**
	 * Returns a numbers of bytes the tag takes.
	 * @param tag specified tag.
	 * @return a numbers of bytes the tag takes.
	 */
	static int getTagBytes(int tag) {
		// Counts significant bytes, with a minimum of 1. Zero gives 1 and 0x9F02 gives 2.
		int bytes = 0;
		do {
			bytes++;
			tag /= 0x100;
		} while (tag != 0);
		return bytes;
	}

	/**
	 * Reads a tag from the stream.
	 * @param in specified input stream.
	 * @return tag (read tag) 
	 * @throws IOException on read error.
	 */
	static int readTag(final InputStream in) throws IOException {
		int c;
		
		if (-1 == (c = in.read()))
			throw new IOException("End of stream");
		// skip padding bytes 0x00 and 0xFF
		while (0 == c || 0xFF == c) {
			if (-1 == (c = in.read()))
				throw new IOException("End of stream");
		}
		int tag = c;
		// When the low five bits of the first byte are all set, more tag bytes follow. Reading
		// continues while the last byte has bit 0x80 set, so 9F 02 reads as 0x9F02.
		if ((tag & 0x1F) == 0x1F)
			do {
				if (-1 == (c = in.read()))
					throw new IOException("End of stream");
				tag = (tag << 8) | c;
			} while ((tag & 0x80) != 0);
		return tag;
	}

	/**
	 * Reads a length from the stream.
	 * @param in specified input stream.
	 * @return a length (read length).
	 * @throws IOException on read error.
	 */
	static int readLength(final InputStream in) throws IOException {
		// In short form the byte is the length. In long form 0x8N is followed by N big-endian
		// bytes, with N at most 4, so 82 01 2C gives 300. 0x80 gives 0.
		int c = in.read();
		if (c == -1)
			throw new IOException("End of stream");
		int length = 0;
		if ((c & 0x80) != 0) {
			if ((c & 0x7F) > 4)
				throw new IOException("Invalid length");
			for (int l = (c & 0x7F); l-- > 0; length = (length << 8) | c) {
				if (-1 == (c = in.read()))
					throw new IOException("End of stream");
			}
		} else
			length = c;

		// Four long-form bytes with the top bit set overflow int to a negative value. That value
		// is rejected here.
		if (length < 0)
			throw new IOException("Invalid length");
		return length;
	}

	/**
	 * Reads specified number of bytes from the stream.
	 * @param length number of bytes to read.
	 * @param in input stream.
	 * @return read bytes.
	 * @throws IOException on read error.
	 */
	static byte[] readValue(final int length, final InputStream in) throws IOException {
		if (length < 0)
			throw new IOException("Invalid length");
		// Reads at most 4096 bytes per step, so a large declared length is not allocated up front.
		// A short read loops, and an early stream end throws. A length of 0 gives an empty array.
		final int chunkSize = Math.min(length, 4096);
		final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		final byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			final int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n == -1)
				throw new IOException("End of stream");
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads string of a specified length from the stream.
	 * @param length specified length.
	 * @param in specified input stream. 
	 * @return read string.
	 * @throws IOException on read error.
	 */
	static String readString(final int length, final InputStream in)
			throws IOException {
		// The whole declared length is consumed from the stream, but the first zero byte and the
		// bytes after it are dropped from the text.
		byte[] dataorig = readValue(length, in);

		int off = 0;
		for (byte b : dataorig) {
			if (b == 0)
				break;
			off++;
		}
		byte[] data = new byte[off];
		System.arraycopy(dataorig, 0, data, 0, off);

		return new String(data, "UTF8");
	}

	/**
	 * Reads parameter as BCD from the stream. 
	 * @param length specified length (number of bytes to read).
	 * @param in specified input stream.
	 * @return read value.
	 * @throws IOException on read error.
	 */
	static long readBCD(final int length, final InputStream in) throws IOException {
		long number = 0;
		for (int i = length; i-- > 0;) {
			int bcd = in.read();
			if (bcd == -1)
				throw new IOException("End of stream");
			// Each byte holds two decimal digits, high nibble first, so 0x12 0x34 gives 1234. A
			// length of 0 gives 0.
			number = number * 100 + ((bcd / 0x10) * 10 + bcd % 0x10);
		}
		return number;
	}

	/**
	 * Reads an integer from the stream. 
	 * @param length specified length of an integer (number of bytes to read).
	 * @param in specified input stream.
	 * @return read integer.
	 * @throws IOException on read error.
	 */
	static long readInteger(final int length, final InputStream in)
			throws IOException {
		// Big-endian two's complement. If the first byte is above 0x7F, 2^(8·length) is
		// subtracted, so FF 38 gives 65336 − 65536 = −200.
		long number = 0;
		boolean negative = false, firstbyte = true;
		for (int i = length; i-- > 0;) {
			int c = in.read();
			if (firstbyte && c > 0x7F)
				negative = true;
			firstbyte = false;
			if (c == -1)
				throw new IOException("End of stream");
			number = number * 0x100 + c;
		}
		if (negative)
			return -((long) Math.pow(2, 8 * length) - number);
		return number;
	}

	/**
	 * Reads the tlv element from the input stream, if end of stream returns null (0 bytes to read) value.
	 * @param in specified input stream.
	 * @return read tlv element from the input stream.
	 * @throws IOException on read error.
	 */
	static TLVBinary readElement(final InputStream in) throws IOException {
		// Returns null only when no bytes are available. A partial element throws.
		if (in.available() == 0)
			return null;
		final int tag = readTag(in);
		final int length = readLength(in);
		return new TLVBinary(tag, length, readValue(length, in));
	}

	/**
	 * Reads string value element.
	 * @param in InputStream.
	 * @return TLV string.
	 * @throws IOException
	 */
	static TLVString readStringElement(final InputStream in) throws IOException {
		final int tag = readTag(in);
		final int length = readLength(in);
		return new TLVString(tag, length, readString(length, in));
	}

	/**
	 * Reads binary coded decimal element.
	 * @param in InputStream.
	 * @return TLV integer. 
	 * @throws IOException
	 */
	static TLVInteger readBCDElement(final InputStream in) throws IOException {
		final int tag = readTag(in);
		final int length = readLength(in);
		return new TLVInteger(tag, length, readBCD(length, in));
	}

	/**
	 * Reads Integer element.
	 * @param in InputStream.
	 * @return TLV integer.
	 * @throws IOException
	 */
	static TLVInteger readIntegerElement(final InputStream in) throws IOException {
		final int tag = readTag(in);
		final int length = readLength(in);
		return new TLVInteger(tag, length, readInteger(length, in));
	}

	/**
	 * Gets binary element with specified tag.
	 * @param readTag Tag.
	 * @param in InputStream. 
	 * @return TLV binary, or null if not found or on read error.
	 */
	static TLVBinary getBinaryElement(final int readTag, final InputStream in) {
		// Primitive elements are skipped by their length. Constructed ones are entered, so nested
		// children are searched too. The first match wins, and both "not found" and a read error
		// give null.
		try {
			do {
				final int tag = readTag(in);
				final int len = readLength(in);
				if (tag == readTag)
					return new TLVBinary(readTag, len, readValue(len, in));
				if (!isConstructed(tag))
					in.skip(len);
			} while (in.available() > 0);
		} catch (IOException ioex) {
		}
		return null;
	}

	/**
	 * Reads String element with specified tag.
	 * @param readTag Tag.
	 * @param in InputStream.
	 * @return TLV string.
	 */
	static TLVString getStringElement(final int readTag, final InputStream in) {
		// Same scan as getBinaryElement, but the value is decoded as a string.
		try {
			do {
				final int tag = readTag(in);
				final int len = readLength(in);
				if (tag == readTag)
					return new TLVString(readTag, len, readString(len, in));
				if (!isConstructed(tag))
					in.skip(len);
			} while (in.available() > 0);
		} catch (IOException ioex) {
		}
		return null;
	}

	/**
	 * Reads Binary Coded Decimal element with specified tag.
	 * @param readTag tag.
	 * @param in InputStream. 
	 * @return TLV integer.
	 */
	static TLVInteger getBCDElement(final int readTag, final InputStream in) {
		// Same scan as getBinaryElement, but the value is decoded as BCD.
		try {
			do {
				final int tag = readTag(in);
				final int len = readLength(in);
				if (tag == readTag)
					return new TLVInteger(readTag, len, readBCD(len, in));
				if (!isConstructed(tag))
					in.skip(len);
			} while (in.available() > 0);
		} catch (IOException ioex) {
		}
		return null;
	}

	/**
	 * Reads integar element with specified tag.
	 * @param readTag Tag.
	 * @param in InputStream.
	 * @return TLV integaer.
	 */
	static TLVInteger getIntegerElement(final int readTag, final InputStream in) {
		// Same scan as getBinaryElement, but the value is decoded as a signed integer.
		try {
			do {
				final int tag = readTag(in);
				final int len = readLength(in);
				if (tag == readTag)
					return new TLVInteger(readTag, len, readInteger(len, in));
				if (!isConstructed(tag))
					in.skip(len);
			} while (in.available() > 0);
		} catch (IOException ioex) {
		}
		return null;
	}

	/**
	 * Writes tag to OutputStream. 
	 * @param tag number.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeTag(final int tag, final OutputStream os) throws IOException {
		// Writes from the highest non-zero byte down, so 0x9F02 becomes 9F 02. Zero bytes after
		// that byte are kept. Tag 0 writes nothing.
		int nonzerotags = 0;
		for (int i = 24; i >= 0; i -= 8) {
			byte mask = (byte) ((tag >>> i) & 0xFF);
			if (mask == 0 && nonzerotags == 0)
				continue;
			os.write(mask);
			nonzerotags++;
		}
	}

	/**
	 * Writes length to OutputStream. 
	 * @param length 
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeLength(int length, final OutputStream os) throws IOException {
		// Uses the same short/long form that readLength accepts, so 300 is written as 82 01 2C.
		if (length <= 0x7F)
			os.write((byte) length);
		else {
			boolean firstbyte = false;
			os.write(0x80 | (getLengthBytes(length) - 1));
			for (int i = 24; i >= 0; i -= 8) {
				byte mask = (byte) ((length >>> i) & 0xFF);
				if (!firstbyte && mask != 0)
					firstbyte = true;
				if (firstbyte)
					os.write(mask);
			}
		}
	}

	/**
	 * Returns number of bytes this value takes.
	 * @param value to get length of.
	 * @param bcd attribute.
	 * @return number of bytes this value takes.
	 */
	static int getIntegerLength(long value, final boolean bcd) {
		// For BCD, this is one byte per two digits, so 12345 takes 3 bytes (01 23 45) and 0 takes
		// 1.
		int length = 0;
		if (bcd)
			do {
				length++;
				value /= 100;
			} while (value != 0);
		else if (value < 0) {
			length = 8;

			for (int minus = 1; minus < 8
					&& (255L << (8 * (8 - minus)) & value
							) == (255L << (8 * (8 - minus))
							) && (value & (128L << (8 * (8 - minus - 1)))
									) != 0; minus++) {
				length--;
			}
		} else {
			// A non-negative value takes its significant bytes, plus a leading zero byte when the
			// top bit is set. So 127 takes 1 and 200 (00 C8) takes 2.
			boolean b128 = false;
			do {
				length++;
				b128 = ((value & 0x80) != 0);
				value >>= 8;
			} while (value != 0);
			if (b128)
				length++;
		}
		return length;
	}

	/**
	 * Writes bytes to OutputStream.
	 * @param value The bytes.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeValue(final byte[] value, final OutputStream os) throws IOException {
		os.write(value);
	}

	/**
	 * Writes string to OutputStream.
	 * @param value String.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeValue(final String value, final OutputStream os) throws IOException {
		os.write(value.getBytes("UTF8"));
	}

	/**
	 * Writes string as BCD to OutputStream.
	 * @param value String.
	 * @param bcd attribute.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeValue(final String value, final boolean bcd,
			final OutputStream os) throws IOException {
		if (!bcd) {
			writeValue(value, os);
			return;
		}

		// Packs two digits per byte. An odd digit count fills the last low nibble with 0x0F, so
		// "12345" becomes 12 34 5F.
		char[] orig_digits = value.toCharArray();
		for (int i = 0; i < orig_digits.length; i += 2) {
			byte digit2;

			if ((i + 2) > orig_digits.length)
				digit2 = 0x0F;
			else
				digit2 = (byte) (orig_digits[i + 1] - '0');
			digit2 += (orig_digits[i] - '0') * 0x10;
			os.write(digit2);
		}
	}

	/**
	 * Writes integar value or BCD value to OutputStream.
	 * @param value to write.
	 * @param bcd attribute.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeValue(final long value, final boolean bcd,
			final OutputStream os) throws IOException {

		// Writes the same byte count as getIntegerLength, most significant pair first. So 12345
		// becomes 01 23 45 and 0 becomes 00.
		if (bcd) {
			boolean nonzerobytes = false;
			for (int i = getIntegerLength(value, bcd) - 1; i >= 0; i--) {
				long buffer = value;

				for (int j = 0; j < i; j++)
					buffer /= 100;

				if (!nonzerobytes && (buffer != 0 || i == 0))
					nonzerobytes = true;

				if (nonzerobytes) {
					int bted = (int) (buffer % 100);
					os.write((byte) (((bted / 10) << 4) + bted % 10));
				}
			}
		} else {
			// A non-negative value becomes its big-endian bytes with a sign-guard zero, so 200
			// becomes 00 C8.
			boolean nonzerobytes = false;
			for (int i = 8 - 1; i >= 0; i--) {
				long buffer = value;

				int j;
				for (j = 0; j < i - 1; j++)
					buffer = buffer >>> 8;

				// handle negative numbers
				if (value < 0 && !nonzerobytes && i != 0
						&& (buffer & 0xFF00) == 0xFF00
						&& (buffer & 0x80) == 0x80)
					continue;

				if (j < i) // final shift to bring byte i into the lowest position
					buffer = buffer >> 8;

				if (!nonzerobytes && (buffer != 0 || i == 0)) {
					nonzerobytes = true;
					// leading zero byte keeps positive numbers positive
					if (value >= 0 && ((buffer & 0x80) != 0))
						os.write(0);
				}
				if (nonzerobytes) {
					os.write((byte) buffer);
				}
			}
		}
	}

	/**
	 * Writes bytes element to OutputStream.
	 * @param tag The tag id.
	 * @param value The bytes value.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeElement(int tag, byte[] value, OutputStream os)
			throws IOException {
		writeTag(tag, os);
		writeLength(value.length, os);
		writeValue(value, os);
	}

	/**
	 * Writes string element to OutputStream.
	 * @param tag The tag id.
	 * @param value The string value.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeElement(int tag, String value, OutputStream os)
			throws IOException {
		writeTag(tag, os);
		writeLength(value.getBytes("UTF8").length, os);
		writeValue(value, os);
	}

	/**
	 * Writes string or string as BCD element to OutputStream.
	 * @param tag The tag id.
	 * @param value The string value.
	 * @param bcd attribute.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeElement(final int tag, final String value,
			final boolean bcd, final OutputStream os) throws IOException {
		writeTag(tag, os);
		// For BCD, (digits + 1) / 2 is the packed byte count, so 5 digits give 3 bytes and 4
		// digits give 2.
		int len = value.getBytes("UTF8").length + 1;
		writeLength(bcd ? len / 2 : len - 1, os);
		writeValue(value, bcd, os);
	}

	/**
	 * Writes an integer or BCD element to OutputStream.
	 * @param tag The tag id.
	 * @param value The integer value.
	 * @param bcd attribute.
	 * @param os OutputStream.
	 * @throws IOException
	 */
	static void writeElement(final int tag, final long value, final boolean bcd,
			final OutputStream os) throws IOException {
		writeTag(tag, os);
		// For a non-negative value, the length matches the bytes that writeValue emits, so 200
		// gives tag, 02, 00 C8.
		writeLength(getIntegerLength(value, bcd), os);
		writeValue(value, bcd, os);
	}
}
