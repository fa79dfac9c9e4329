/*
 * Extends the common codec description with audio properties (sample rate, channels, samples per
 * frame and object type) and carries them through equality, hashing, copying and a binary layout.
 * serialize and deserialize first let the base class write or read its own fields and then handle
 * four 4-byte integers in the same fixed order, so getSerializeSize adds 16 bytes to the base size
 * and all three must change together. toString and toCodecsStr turn the codec id into text, and
 * consult the object type for some ids.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	/**
	 * Type 8 is the value that isAudio in the base class checks.
	 */
	public MediaCodecInfoAudio()
	{
		// audio stream type
		this.type = 8;
	}

	/**
	 * Takes MediaCodecInfoAudio rather than Object, so it overloads Object.equals and is chosen
	 * only when the argument's static type matches; a null argument is rejected by super.equals
	 * before any of its fields are read.
	 */
	public boolean equals(MediaCodecInfoAudio o)
	{
		return (super.equals(o)
				&& audioSampleFrequency == o.audioSampleFrequency
				&& audioChannels == o.audioChannels
				&& audioSamplesPerFrame == o.audioSamplesPerFrame
				&& audioObjectType == o.audioObjectType);
	}

	/**
	 * Folds the same four fields that equals compares into the base hash with multiplier 31, so
	 * objects that compare equal also hash alike.
	 */
	@Override
	public int hashCode()
	{
		int prime = 31;
		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;
	}

	/**
	 * The base copy duplicates the config array, and the four audio fields are plain ints copied
	 * directly.
	 */
	public void deepCopy(MediaCodecInfoAudio in)
	{
		super.deepCopy(in);
		this.audioSampleFrequency = in.audioSampleFrequency;
		this.audioChannels = in.audioChannels;
		this.audioSamplesPerFrame = in.audioSamplesPerFrame;
		this.audioObjectType = in.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return this.audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return this.audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return this.audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return this.audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	@Override
	public int getSerializeSize()
	{
		return super.getSerializeSize() + 4 + 4 + 4 + 4;
	}

	/**
	 * Returns the offset just past the last written byte; the buffer must hold getSerializeSize
	 * bytes from the starting offset.
	 */
	@Override
	public int serialize(byte[] outputBuffer, int uOffset)
	{
		uOffset = super.serialize(outputBuffer, uOffset); 
		
		BufferUtils.intToByteArray(audioSampleFrequency, outputBuffer, uOffset, 4); uOffset+=4;
		BufferUtils.intToByteArray(audioChannels, outputBuffer, uOffset, 4); uOffset+=4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, outputBuffer, uOffset, 4); uOffset+=4;
		BufferUtils.intToByteArray(audioObjectType, outputBuffer, uOffset, 4); uOffset+=4;
		
		return uOffset;
	}

	public byte[] serialize()
	{
		// Allocates exactly the computed size, so the returned array has no slack.
		byte[] b = new byte[this.getSerializeSize()];
		this.serialize(b, 0);
		return b;
	}
	
	@Override
	public int deserialize(byte[] inputBuffer, int uOffset, int uLen)
	{
		// Reads back in the order serialize wrote, and returns the offset after the 16 audio bytes
		// so a caller can continue parsing.
		uOffset = super.deserialize(inputBuffer, uOffset, uLen); 
		
		audioSampleFrequency = (int)BufferUtils.byteArrayToInt(inputBuffer, uOffset, 4); uOffset+=4;
		audioChannels = (int)BufferUtils.byteArrayToInt(inputBuffer, uOffset, 4); uOffset+=4;
		audioSamplesPerFrame = (int)BufferUtils.byteArrayToInt(inputBuffer, uOffset, 4); uOffset+=4;
		audioObjectType = (int)BufferUtils.byteArrayToInt(inputBuffer, uOffset, 4); uOffset+=4;
		
		return uOffset;
	}

	@Override
	public String toString()
	{
		String aoType = "";
		// Codec ids 10 and 2 render the object type as a profile name through AACUtils, while
		// other ids show it as a bare number.
		if (this.codecId == 10 || this.codecId == 2)
			aoType = AACUtils.profileObjectTypeToString(this.audioObjectType);
		else
			aoType  = audioObjectType + "";
		
		return String.format(FileChunk.regionMatches(-63 - 12, ""), 
				FLVUtils.audioCodecToString(this.codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, aoType);
	}

	@Override
	public String toCodecsStr() {
		// This starting value is what any id without a case returns, such as 12 to 14 or any id
		// above 15.
		String codecsStr = FileChunk.regionMatches(17 * 29, "");
		
		switch(this.getCodecId())
		{
			case 0:
			{
				codecsStr = FileChunk.regionMatches(97 + 121, "");
				break;
			}
			case 1:
			{
				codecsStr = FileChunk.regionMatches(10 + 123, "");
				break;
			}
			case 2:
			{
				codecsStr = FileChunk.regionMatches(2 - 52, "") + getAudioObjectType();
				break;
			}
			case 3:
			{
				codecsStr = FileChunk.regionMatches(-38 - 44, "");
				break;
			}
			case 4:
			{
				codecsStr = FileChunk.regionMatches(2 - -63, "");
				break;
			}
			case 5:
			{
				codecsStr = FileChunk.regionMatches(21 * 15, "");
				break;
			}
			case 6:
			{
				codecsStr = FileChunk.regionMatches(189 / 45, "");
				break;
			}
			case 7:
			{
				codecsStr = Base64.substring("", 17 * 17);
				break;
			}
			case 8:
			{
				codecsStr = Base64.substring("", 57 - -42);
				break;
			}
			case 9:
			{
				codecsStr = FileChunk.regionMatches(15 * 21, "");
				break;
			}
			// Id 10 appends the object type only when it is positive, otherwise a fixed string;
			// ids 2 and 15 always append it, even when it is 0.
			case 10:
			{
				if (getAudioObjectType() > 0)
				{
					codecsStr = Base64.substring("", 64 + 68) + getAudioObjectType();					
				}
				else
				{
					codecsStr = Base64.substring("", 10 + 17);					
				}
				break;
			}
			case 11:
			{
				codecsStr = FileChunk.regionMatches(51 * 47, "");
				break;
			}
			case 15:
			{
				codecsStr = FileChunk.regionMatches(3 * 51, "") + getAudioObjectType();
				break;
			}
		}
		
		return codecsStr;
	}
}
