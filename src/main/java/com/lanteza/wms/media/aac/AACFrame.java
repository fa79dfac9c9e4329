/*
 * Plain holder for AAC header fields, filled by setters with no validation; only getSampleCount
 * and toString derive anything. The rate and channel indexes sit beside the decoded sample rate
 * and channel count, and nothing here keeps each pair consistent.
 */
package com.lanteza.wms.media.aac;

/**
 * One AAC frame's parameters: the fields of an ADTS header or of an AudioSpecificConfig.
 */
public class AACFrame
{
	public static final int SAMPLES_PER_FRAME = 1024;

	private int sampleRate = 0;
	private int size = 0;
	private int channels = 0;
	private int rateIndex = 0;
	private int channelIndex = 0;
	private int profileObjectType = 0;
	/**
	 * Number of raw data blocks minus one, as in an ADTS header, so 0 means one block.
	 */
	private int rdb = 0;
	private boolean errorBitsAbsent = true;

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/** samples in this frame: 1024 for each raw data block */
	public int getSampleCount()
	{
		// rdb 0 gives 1024 samples and rdb 3 gives 4096. At 44100 Hz, 1024 samples last about 23.2
		// ms.
		return SAMPLES_PER_FRAME * (rdb + 1);
	}

	public String toString()
	{
		// Shows the profile as text through AACUtils and leaves out the rate and channel indexes.
		return "{AACFrame: size:" + size + " rate:" + sampleRate + " channels:" + channels + " profile:" + AACUtils.profileObjectTypeToString(profileObjectType) + "}";
	}
}
