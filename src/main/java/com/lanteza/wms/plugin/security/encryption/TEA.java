/*
 * The string methods turn the key text into four big-endian words with toKey, run the block
 * functions over 8-byte blocks, and convert between those bytes and lowercase hex. Each block is
 * two big-endian ints, read with getInt and written back with putInt.
 */
package com.lanteza.wms.plugin.security.encryption;

import java.nio.charset.Charset;

/**
 * The Tiny Encryption Algorithm (64 bit blocks, 128 bit key, 32 cycles). Texts travel as hex
 * strings; the key is the UTF-8 bytes of a text, cut or zero padded to 16 bytes; the plain text
 * is zero padded to whole blocks.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static int[] toKey(String key)
	{
		byte[] bytes = new byte[16];
		byte[] keyBytes = key.getBytes(UTF8);
		// A key longer than 16 bytes is cut, and a shorter one leaves zeros; for example, "abc"
		// gives k[0] = 0x61626300 and k[1..3] = 0.
		System.arraycopy(keyBytes, 0, bytes, 0, Math.min(16, keyBytes.length));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = ((bytes[i * 4] & 0xFF) << 24) | ((bytes[i * 4 + 1] & 0xFF) << 16) | ((bytes[i * 4 + 2] & 0xFF) << 8) | (bytes[i * 4 + 3] & 0xFF);
		return k;
	}

	private static int getInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	private static void putInt(byte[] b, int pos, int v)
	{
		b[pos] = (byte)(v >>> 24);
		b[pos + 1] = (byte)(v >>> 16);
		b[pos + 2] = (byte)(v >>> 8);
		b[pos + 3] = (byte)v;
	}

	public static byte[] encrypt(byte[] data, int[] k)
	{
		// The length is rounded up to whole blocks: 5 bytes give 8, 8 stay 8, and empty input
		// gives empty output.
		byte[] out = new byte[((data.length + 7) / 8) * 8];
		System.arraycopy(data, 0, out, 0, data.length);
		for (int pos = 0; pos < out.length; pos += 8)
		{
			int v0 = getInt(out, pos);
			int v1 = getInt(out, pos + 4);
			int sum = 0;
			for (int i = 0; i < 32; i++)
			{
				sum += DELTA;
				v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			}
			putInt(out, pos, v0);
			putInt(out, pos + 4, v1);
		}
		return out;
	}

	public static byte[] decrypt(byte[] data, int[] k)
	{
		// Only whole blocks can be decrypted; any other length throws.
		if (data.length % 8 != 0)
			throw new IllegalArgumentException("TEA: data is not whole blocks");
		byte[] out = new byte[data.length];
		System.arraycopy(data, 0, out, 0, data.length);
		for (int pos = 0; pos < out.length; pos += 8)
		{
			int v0 = getInt(out, pos);
			int v1 = getInt(out, pos + 4);
			// sum starts where 32 encryption rounds end (int overflow wraps the same way in both
			// directions). Each round then undoes v1 before v0, the reverse of the encryption
			// order.
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			putInt(out, pos, v0);
			putInt(out, pos + 4, v1);
		}
		return out;
	}

	public static String encrypt(String text, String key)
	{
		byte[] out = encrypt(text.getBytes(UTF8), toKey(key));
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < out.length; i++)
		{
			// Each byte becomes two lowercase hex digits; for example, 0xAC becomes "ac".
			hex.append(Character.forDigit((out[i] >> 4) & 0x0F, 16));
			hex.append(Character.forDigit(out[i] & 0x0F, 16));
		}
		return hex.toString();
	}

	public static String decrypt(String hexText, String key)
	{
		// For an odd-length text the last character is ignored; non-hex pairs make parseInt throw
		// NumberFormatException.
		int len = hexText.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++)
			data[i] = (byte)Integer.parseInt(hexText.substring(i * 2, i * 2 + 2), 16);
		byte[] out = decrypt(data, toKey(key));
		int end = out.length;
		// Strips trailing zero bytes to remove the padding; this also removes zero characters that
		// the original text ended with.
		while (end > 0 && out[end - 1] == 0)
			end--;
		return new String(out, 0, end, UTF8);
	}
}
