/*
 * setKey runs the RC4 key schedule over state and resets both indices. Each encrypt call then
 * continues the key stream from where x and y stopped, XORing it into the data. Bytes must
 * therefore pass through one instance in stream order.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher; one instance keeps the key stream position of one direction.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] state = new byte[256];
	private int x = 0;
	private int y = 0;

	public RC4()
	{
		// An empty key leaves state as the identity permutation.
		setKey(new byte[0], 0, 0);
	}

	public RC4(byte[] key)
	{
		setKey(key, 0, key.length);
	}

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = (byte)i;
		x = 0;
		y = 0;
		if (len <= 0)
			return;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key bytes repeat cyclically; with len 3, step i uses key byte i % 3.
			j = (j + (state[i] & 0xFF) + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			byte tmp = state[i];
			state[i] = state[j];
			state[j] = tmp;
		}
	}

	public void encrypt(byte[] data, int offset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + (state[x] & 0xFF)) & 0xFF;
			byte tmp = state[x];
			state[x] = state[y];
			state[y] = tmp;
			data[offset + i] ^= state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF];
		}
	}

	public byte[] encrypt(byte[] data)
	{
		byte[] ret = new byte[data.length];
		System.arraycopy(data, 0, ret, 0, data.length);
		encrypt(ret, 0, ret.length);
		return ret;
	}

	public void decrypt(byte[] data, int offset, int len)
	{
		// XOR with the same key stream undoes itself, so decryption is the same operation as
		// encryption.
		encrypt(data, offset, len);
	}

	/**
	 * Moves the key stream on by len bytes.
	 */
	public void skip(int len)
	{
		// Encrypts throwaway zero bytes only to advance x, y and state.
		encrypt(new byte[len], 0, len);
	}
}
