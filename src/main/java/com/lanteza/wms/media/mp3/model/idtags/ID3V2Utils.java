package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 synchsafe integers (ID3v2.4 structure 6.2): seven bits a byte, the top bit always clear.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] data, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (data[offset + i] & 0x7F);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] data, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
