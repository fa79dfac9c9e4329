/*
 * Plain holder filled through setters; the numbers start at 0 and the bytes at null until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The avcC box of an H.264 sample description (ISO 14496-15 AVCDecoderConfigurationRecord): its bytes as
 * the stream's codec configuration, and the profile, compatibility flags and level taken from them.
 */
public class AVCCData
{
	/**
	 * Kept as given, so later changes to the caller's array show here.
	 */
	private byte[] avccBytes = null;
	private int avcProfile = 0;
	private int avcProfileCompat = 0;
	private int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
