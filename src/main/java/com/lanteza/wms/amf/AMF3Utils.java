/*
 * Reads and writes the AMF3 U29 integer, whose byte length depends on its value, and AMF3 strings,
 * which are either inline or references into the context's string table. The UTF-8 helpers serve
 * both encodings: AMFData uses readUTF8 for AMF0 strings, and writeUTF8Short writes the AMF0
 * length-prefixed form.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * AMF3 variable length integers (U29) and strings, and the UTF-8 helpers both AMF versions share.
 */
public class AMF3Utils
{
	public static final Charset UTF8 = Charset.forName("UTF-8");

	public static int deserializeInt(ByteBuffer data)
	{
		int value = 0;
		// Each of the first three bytes gives 7 bits while its top bit is set; a fourth byte gives
		// all 8, for 29 bits in all. Bytes 0x81 0x00 decode as (1 << 7) | 0 = 128.
		for (int i = 0; i < 3; i++)
		{
			int b = data.get() & 0xFF;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7F);
		}
		int b = data.get() & 0xFF;
		return (value << 8) | b;
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Only 29 bits fit, so higher bits are dropped: -1 becomes 0x1FFFFFFF and is written as
		// the four bytes 0xFF 0xFF 0xFF 0xFF, while 128 is written as 0x81 0x00.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7F) | 0x80);
			out.write(((value >> 7) & 0x7F) | 0x80);
			out.write(value & 0x7F);
		}
		else
		{
			out.write(((value >> 22) & 0x7F) | 0x80);
			out.write(((value >> 15) & 0x7F) | 0x80);
			out.write(((value >> 8) & 0x7F) | 0x80);
			out.write(value & 0xFF);
		}
	}

	public static String deserializeString(ByteBuffer data, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(data);
		// A low bit of 0 means a reference: header 0x04 fetches string table entry 2 and reads no
		// further bytes.
		if ((header & 0x01) == 0)
			return context.getString(header >> 1);

		int len = header >> 1;
		// Empty strings return before addString, so they never take a table slot and later
		// reference indexes count only non-empty strings.
		if (len == 0)
			return "";
		String value = readUTF8(data, len);
		context.addString(value);
		return value;
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// 0x01 is the U29 header for an inline string of length 0.
		out.write(0x01);
	}

	public static String readUTF8(ByteBuffer data, int len)
	{
		// A length of 0 or less reads nothing from data.
		if (len <= 0)
			return "";
		byte[] buf = new byte[len];
		data.get(buf);
		return new String(buf, UTF8);
	}

	public static byte[] toUTF8(String value)
	{
		// Null gives no bytes, so writeUTF8Short writes a length of zero for it.
		return value == null ? new byte[0] : value.getBytes(UTF8);
	}

	/**
	 * AMF0 UTF-8 string with a 16 bit length.
	 */
	public static void writeUTF8Short(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = toUTF8(value);
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
