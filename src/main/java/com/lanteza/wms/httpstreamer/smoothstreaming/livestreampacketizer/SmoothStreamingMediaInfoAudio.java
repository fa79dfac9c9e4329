/*
 * Holds the audio track properties of a Smooth Streaming stream and converts them to and from a
 * binary form with DataOutputStream and DataInputStream. serialize and deserialize are mirror
 * images: a field added to one must be added to the other at the same position.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.substring("", 694 / 136);
	private String audioFourCC = Base64.substring("", 39 * 5);

	
	/**
	 * Reads fields in the exact order serialize writes them; the version byte is read but not
	 * checked. On any failure the error is logged, and the object is still returned with the
	 * fields read so far and defaults for the rest, so the result is never null.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] input, int inputOffset, int inputLength)
	{
		SmoothStreamingMediaInfoAudio msi = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(input, inputOffset, inputLength);
			DataInputStream in = new DataInputStream(bais);
			
			// version byte
			in.readByte();
			
			msi.audioBitrate = in.readInt();
			msi.audioTrackDuration = in.readLong();
			msi.audioSamplingRate = in.readInt();
			msi.audioChannels = in.readInt();
			msi.audioBitsPerSample = in.readInt();
			msi.audioPacketSize = in.readInt();
			msi.audioTag = in.readUTF();
			msi.audioFourCC = in.readUTF();
			
			// A length of 0 leaves audioWaveFormatEx null, matching the 0 that serialize writes
			// for a null array.
			int waveExLen = in.readShort();
			
			if (waveExLen > 0)
			{
				msi.audioWaveFormatEx = new byte[waveExLen];
				in.read(msi.audioWaveFormatEx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.substring("", 46 + 37) + e.toString());
		}
		
		return msi;
	}
	
	/**
	 * Writes version byte 1, then bitrate as an int, duration as a long, and sampling rate,
	 * channels, bits per sample and packet size as ints. Tag and FourCC follow as length-prefixed
	 * UTF strings, then a short length and the raw format bytes. With a 4-character ASCII tag and
	 * FourCC and no format bytes, this is 29 + 6 + 6 + 2 = 43 bytes. A null tag or FourCC makes
	 * writeUTF throw, so the result is null.
	 */
	public byte[] serialize()
	{
		byte[] b = null;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			int ver = 1;
			out.writeByte(ver);
			out.writeInt(audioBitrate);
			out.writeLong(audioTrackDuration);
			out.writeInt(audioSamplingRate);
			out.writeInt(audioChannels);
			out.writeInt(audioBitsPerSample);
			out.writeInt(audioPacketSize);
			out.writeUTF(audioTag);
			out.writeUTF(audioFourCC);

			if (audioWaveFormatEx != null)
			{
				out.writeShort((short) audioWaveFormatEx.length);
				out.write(audioWaveFormatEx);
			}
			else
				out.writeShort((short) 0);

			b = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.substring("", 6 + 84) + e.toString());
		}
		
		return b;
	}
	
	
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	public String getAudioFourCC()
	{
		return audioFourCC;
	}
	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}
	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}
	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}
	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}
	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}
	public int getAudioChannels()
	{
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}
	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}
	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}
	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}
	public String getAudioTag()
	{
		return audioTag;
	}
	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
}
