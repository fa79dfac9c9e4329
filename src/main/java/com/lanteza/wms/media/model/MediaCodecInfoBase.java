/*
 * Holds what every codec description shares (stream type, codec id and opaque configuration bytes)
 * and defines the binary layout that subclasses extend by calling super first and appending their
 * own fields. The layout is a version byte, the type and codec id as 4 bytes each, a 3-byte length
 * and then the config bytes. A type of 8 marks audio and 9 marks video.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	/**
	 * Only deserialize sets this field; serialize always writes 2, and deepCopy leaves it as it
	 * was.
	 */
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
	/**
	 * The config array is cloned rather than shared, and a null source config leaves this one
	 * null.
	 */
	public void deepCopy(MediaCodecInfoBase in)
	{ 
		this.type = in.type;
		this.codecId = in.codecId;
		
		this.codecConfig = null;
		if (in.codecConfig != null)
		{
			this.codecConfig = new byte[in.codecConfig.length];
			System.arraycopy(in.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}	
	}
	
	/**
	 * Arrays.equals compares the config contents and treats two null configs as equal.
	 */
	public boolean equals(MediaCodecInfoBase o)
	{
		if (o == null)
			return false;
		
		return (this.type == o.type && this.codecId == o.codecId &&  Arrays.equals(codecConfig, o.codecConfig));
	}
	
	@Override
	public int hashCode()
	{
		int prime = 31;
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		// Arrays.hashCode gives 0 for a null config, matching how equals treats null.
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}
	
	public boolean isAudio()
	{
		return this.type == 8;
	}
	
	public boolean isVideo()
	{
		return this.type == 9;
	}

	public int getCodecId()
	{
		return this.codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return this.codecConfig;
	}
	
	public void setCodecConfig(byte[] bytes)
	{
		// Stores the caller's array itself, so later changes to that array show up here.
		this.codecConfig = bytes;
	}
	
	// size in bytes: version(1), type(4), codec(4), byte_count(3) and the config data
	public int getSerializeSize()
	{
		return 1 + 4 + 4 + 3 + (this.codecConfig != null ? this.codecConfig.length : 0);
	}

	public int serialize(byte[] outputBuffer, int uOffset)
	{
		outputBuffer[uOffset] = 2;
		uOffset++;
		
		BufferUtils.intToByteArray(this.type, outputBuffer, uOffset, 4); uOffset+=4;
		BufferUtils.intToByteArray(this.codecId, outputBuffer, uOffset, 4); uOffset+=4;
		
		// A null config is written as length 0 with no data bytes, which reads back the same as an
		// empty array.
		if (this.codecConfig != null)
		{
			BufferUtils.intToByteArray(this.codecConfig.length, outputBuffer, uOffset, 3); uOffset+=3;
			System.arraycopy(this.codecConfig, 0, outputBuffer, uOffset, this.codecConfig.length); uOffset+=this.codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, outputBuffer, uOffset, 3); uOffset+=3;
		}
		
		return uOffset;
	}
	
	public int deserialize(byte[] inputBuffer, int uOffset, int uLen)
	{
		this.version = inputBuffer[uOffset];
		uOffset++;
		this.type = (int)BufferUtils.byteArrayToInt(inputBuffer, uOffset, 4); uOffset+=4;
		this.codecId = (int)BufferUtils.byteArrayToInt(inputBuffer, uOffset, 4); uOffset+=4;

		int len = (int)BufferUtils.byteArrayToInt(inputBuffer, uOffset, 3); uOffset+=3;
		// A length of 0 skips allocation, so a config already held by this object is kept, and a
		// fresh object stays null.
		if (len > 0)
		{
			this.codecConfig = new byte[len];
			System.arraycopy(inputBuffer, uOffset, this.codecConfig, 0, len);
			uOffset+=len;
		}
		
		return uOffset;
	}
	
	public String toCodecsStr()
	{
		// Default codecs string, which the audio subclass replaces with a per-codec value.
		return FileChunk.regionMatches(75 + 55, "");
	}
}
