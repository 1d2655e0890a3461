/*
 * Static helpers that convert between bytes, hex text, packed BCD and big-endian integers, with no
 * shared state. The array methods apply the single-byte converters element by element, and hex
 * output is built from byteToHexString.
 */
package com.solvanor.kit;

import java.io.IOException;
import java.io.InputStream;

class Conversions {
	static String byteToHexString(byte b, String separator) {
		String hex = "";
		String[] st = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A",
				"B", "C", "D", "E", "F" };
		// The high nibble is shifted down to index the digit table. For example, 0xA5 gives "A"
		// then "5", followed by the separator.
		hex += st[(byte) (((byte) (b & 0xf0) >>> 4) & 0x0f)];
		hex += st[(byte) (b & 0x0f)];
		hex += separator;
		return hex;
	}

	static String byteArrayToHexString(byte[] b, String separator) {
		String result = "";
		if (b == null || b.length <= 0)
			return null;
		for (int i = 0; i < b.length; i++)
			result = result + byteToHexString(b[i], separator);
		return result;
	}

	static String byteArrayToHexString(byte[] b) {
		return byteArrayToHexString(b, " ");
	}

	static byte Bin2BCD(byte b) {
		int convert = b & 0x000000FF;
		// Only the value modulo 100 is kept. For example, 45 becomes 0x45, and 123 becomes 0x23.
		return (byte) (((convert % 100) / 10) * 16 + convert % 10);
	}

	static byte BCD2Bin(byte b) {	
		int convert = b & 0x000000FF;
		// For example, 0x45 gives 4*10+5 = 45. Nibbles above 9 are not rejected: 0x1A gives 20.
		return (byte) (((convert >> 4) & 0x0000000F) * 10 + (convert & 0x0000000F));
	}

	static int binaryToUint32S(byte[] b, int length) {
		int Result = 0;
		int i = 0;
		short val;
		// Reads the first length bytes big-endian: {0x01,0x02} with length 2 gives 258. With more
		// than four bytes, the earliest bytes are shifted out.
		while (--length >= 0) {
			val = (short) (0x000000FF & b[i++]);
			Result = (Result << 8) + val;
		}
		return Result;
	}
	
	static byte[] uint32ToBinary(int val){
		byte[] Result = new byte[4];
		// The byte cast keeps only the low eight bits, so 0x12345678 gives {0x12,0x34,0x56,0x78}.
		Result[0] = (byte)((val & 0xFFFFff00) >> 24);		
		Result[1] = (byte)((val & 0x00ff0000) >> 16);
		Result[2] = (byte)((val & 0x0000ff00) >> 8);
		Result[3] = (byte)((val & 0x000000ff));
		return Result;
	}
	static byte[] uint32ToFixedBCD(short val, int n) {
		byte[] Result = new byte[n];
		int index = 0;
		while (true) {
			// Fills from the end, two decimal digits per byte. For example, val 1234 with n 3
			// gives {0x00,0x12,0x34}. At least one byte is always written, and n must cover every
			// digit pair or indexing fails.
			Result[Result.length - (++index)] = Bin2BCD((byte) (val % 100));
			val /= 100;
			if (val <= 0)
				break;
		}
		return Result;
	}

	static byte[] binaryArrayToBCDArray(byte[] b) {
		int index = 0;
		byte[] Result = new byte[b.length];
		for (short val : b) {
			Result[index++] = Conversions.Bin2BCD((byte) val);
		}
		return Result;
	}

	static byte[] compressedBCDArrayToBinaryArray(byte[] b) {
		byte[] result = bcdArrayToBinaryArray(b);
		// Odd-length results get 0x0F appended. For example, {0x12,0x34,0x56} converts to
		// {12,34,56}, then becomes {12,34,56,0x0F}.
		if (result.length % 2 == 1) {
			byte[] peddedArray = new byte[result.length + 1];
			System.arraycopy(result, 0, peddedArray, 0, result.length);
			peddedArray[peddedArray.length - 1] = 0x0F;
			return peddedArray;
		} else
			return result;
	}

	static byte[] bcdArrayToBinaryArray(byte[] b) {
		int index = 0;
		byte[] Result = new byte[b.length];
		for (short val : b) {
			Result[index++] = Conversions.BCD2Bin((byte) val);
		}
		return Result;
	}

	static byte[] stringToByteArray(String s) {
		// Spaces are removed first, so "0A 1B" and "0A1B" both give {0x0A,0x1B}.
		String hex = s.replaceAll(" ", "");
		int len = hex.length();
		byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i+1), 16));
        }
        return data;		
	}
	

	static String inputStreamToHexString(InputStream is) {
		String s = "";
		byte[] data = { 0 };
		// The stream is rewound afterwards so the caller can still read the bytes, which needs a
		// stream that supports mark and reset. Each byte adds two hex digits and a space.
		is.mark(0);
		try {
			while (is.available() > 0) {
				is.read(data, 0, 1);
				s += Conversions.byteArrayToHexString(data);
			}
			is.reset();
		} catch (IOException e) {
			Debug.println("inputStreamToHexString", e,1);
		}
		return s;
	}

}
