/*
 * Encodes and decodes the AMF3 29-bit variable length integer (U29). Also reads AMF3 strings,
 * which are either inline UTF-8 or references into the read context's string table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

// AMF3 variable length integers (U29) and strings
public class AMF3Utils {
	/**
	 * Up to three bytes give 7 bits each while their high bit is set, and a fourth byte gives all
	 * 8 bits. Example: 0x82 0x2C gives (2 << 7) | 0x2C = 300. The result is unsigned, and callers
	 * restore the sign.
	 */
	public static int deserializeInt(ByteBuffer input) {
		int result = 0;
		int b = input.get() & 0xFF;
		int count = 0;
		while ((b & 0x80) != 0 && count < 3) {
			result = (result << 7) | (b & 0x7F);
			b = input.get() & 0xFF;
			count++;
		}
		if (count < 3)
			result = (result << 7) | b;
		else
			result = (result << 8) | b;
		return result;
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException {
		// A negative value keeps only its low 29 bits, so -1 is written as 0xFF 0xFF 0xFF 0xFF.
		value &= 0x1FFFFFFF;
		if (value < 0x80) {
			out.write(value);
		}
		else if (value < 0x4000) {
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000) {
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else {
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException {
		out.write(0x01);
	}

	public static String deserializeString(ByteBuffer input, AMFDataContextDeserialize context) {
		int header = deserializeInt(input);
		// A low header bit of 0 means a reference, and the rest of the header indexes strings read
		// earlier. The empty string is returned without being added to the table, so reference
		// indexes count only non-empty strings.
		if ((header & 0x01) == 0)
			return context.getString(header >> 1);
		int len = header >> 1;
		if (len == 0)
			return "";
		String str = AMFData.readUTF8(input, len);
		context.addString(str);
		return str;
	}
}
