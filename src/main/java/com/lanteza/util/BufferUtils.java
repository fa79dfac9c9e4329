package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Reads and writes integers in byte arrays (big-endian unless told little-endian), hex strings.
 */
public class BufferUtils
{
	private static final char[] HEXCHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] ret = new byte[len];
		intToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len)
	{
		intToByteArray(value, buffer, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buffer, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			int shift = 8 * (littleEndian ? i : (len - 1 - i));
			buffer[offset + i] = (byte)(shift < 64 ? (value >>> shift) : 0);
		}
	}

	public static int byteArrayToInt(byte[] buffer)
	{
		return byteArrayToInt(buffer, 0, buffer.length, false);
	}

	/**
	 * Four bytes at offset.
	 */
	public static int byteArrayToInt(byte[] buffer, int offset)
	{
		return byteArrayToInt(buffer, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int len)
	{
		return byteArrayToInt(buffer, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buffer, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buffer, int offset, int len)
	{
		return (short)byteArrayToLong(buffer, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buffer)
	{
		return byteArrayToLong(buffer, 0, buffer.length, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len)
	{
		return byteArrayToLong(buffer, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len, boolean littleEndian)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
		{
			int b = buffer[offset + (littleEndian ? (len - 1 - i) : i)] & 0xFF;
			ret = (ret << 8) | b;
		}
		return ret;
	}

	/**
	 * CRC-32 of MPEG-2 sections (ISO/IEC 13818-1 annex A: polynomial 0x04C11DB7, no reflection) over len bytes
	 * at offset, from crc (0xFFFFFFFF to start). The value goes and comes in stream order lowest byte first:
	 * its low byte is the first CRC byte of the section.
	 */
	public static int doCRC32(int crc, byte[] buffer, int offset, int len)
	{
		int value = Integer.reverseBytes(crc);
		for (int i = 0; i < len; i++)
		{
			value ^= (buffer[offset + i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				value = (value < 0) ? ((value << 1) ^ 0x04C11DB7) : (value << 1);
		}
		return Integer.reverseBytes(value);
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		return buffer.getShort() & 0xFFFF;
	}

	public static String encodeHexString(byte[] buffer)
	{
		if (buffer == null)
			return "";
		return encodeHexString(buffer, 0, buffer.length);
	}

	public static String encodeHexString(byte[] buffer, int offset, int len)
	{
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++)
		{
			int b = buffer[offset + i] & 0xFF;
			ret.append(HEXCHARS[b >> 4]);
			ret.append(HEXCHARS[b & 0x0F]);
		}
		return ret.toString();
	}

	public static byte[] decodeHexString(String hex)
	{
		if (hex == null)
			return new byte[0];
		hex = hex.trim();
		if ((hex.length() % 2) != 0)
			hex = "0" + hex;
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
		return ret;
	}

	public static String byteArrayToString(byte[] buffer)
	{
		return byteArrayToString(buffer, 0, buffer.length);
	}

	public static String byteArrayToString(byte[] buffer, int offset, int len)
	{
		try
		{
			return new String(buffer, offset, len, "ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(buffer, offset, len);
		}
	}

	public static boolean startsWith(byte[] buffer, byte[] prefix)
	{
		if (buffer == null || prefix == null || buffer.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buffer[i] != prefix[i])
				return false;
		}
		return true;
	}
}
