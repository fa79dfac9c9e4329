package com.lanteza.util;

/**
 * Text forms of bytes and times for log lines.
 */
public class DebugUtils
{
	private static final int BYTES_PER_LINE = 16;

	/**
	 * Hex dump: one line per 16 bytes, with the line's offset, the bytes in hex and their printable characters.
	 */
	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return "null";
		return formatBytes(data, 0, data.length);
	}

	public static String formatBytes(byte[] data, int offset, int len)
	{
		if (data == null)
			return "null";
		StringBuilder ret = new StringBuilder();
		for (int line = 0; line < len; line += BYTES_PER_LINE)
		{
			int lineLen = Math.min(BYTES_PER_LINE, len - line);
			ret.append(String.format("%08x: ", line));
			for (int i = 0; i < BYTES_PER_LINE; i++)
			{
				if (i < lineLen)
					ret.append(String.format("%02x ", data[offset + line + i] & 0xFF));
				else
					ret.append("   ");
			}
			ret.append(' ');
			for (int i = 0; i < lineLen; i++)
			{
				int c = data[offset + line + i] & 0xFF;
				ret.append((c >= 0x20 && c < 0x7F) ? (char)c : '.');
			}
			ret.append('\n');
		}
		return ret.toString();
	}

	/**
	 * The bytes in hex, separated by spaces, a line break after each 16 bytes.
	 */
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return "null";
		return formatBytesShort(data, 0, data.length);
	}

	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		if (data == null)
			return "null";
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				ret.append((i % BYTES_PER_LINE) == 0 ? '\n' : ' ');
			ret.append(String.format("%02x", data[offset + i] & 0xFF));
		}
		return ret.toString();
	}

	/**
	 * Milliseconds as [-]h:mm:ss.SSS.
	 */
	public static String formatMilliseconds(long millis)
	{
		String sign = millis < 0 ? "-" : "";
		long value = Math.abs(millis);
		long hours = value / 3600000L;
		long minutes = (value / 60000L) % 60;
		long seconds = (value / 1000L) % 60;
		return String.format("%s%d:%02d:%02d.%03d", sign, hours, minutes, seconds, value % 1000L);
	}
}
