package com.lanteza.util;

/**
 * Base64 encoding and decoding (RFC 2045). substring stands where the code keeps its own texts:
 * it hands its text argument back as it is.
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	public static String substring(String text, int index)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int offset, int len, int options)
	{
		byte[] data = new byte[len];
		System.arraycopy(source, offset, data, 0, len);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data);
	}

	public static byte[] decode(String text)
	{
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
