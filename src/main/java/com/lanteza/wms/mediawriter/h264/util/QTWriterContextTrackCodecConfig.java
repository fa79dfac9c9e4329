/*
 * Holds the codec setup for one track: H.264 and AAC configuration bytes, optional pre-formatted
 * bytes, a list of data type strings, and the video size, sample rate and channel count. Setting
 * H.264 or AAC bytes decodes them at once and copies the decoded values into the plain fields.
 * extractAudioDataFromMP3Frame fills the same audio fields from an MP3 frame header. The plain
 * setters overwrite any derived value, so the last call wins.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfigBytes = null;
	private byte[] aacCodecConfigBytes = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] preFormattedBytes = null;
	private List<String> dataTypes = new ArrayList<String>();
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	/**
	 * Defaults to 1. addDataType resets it to the list size, and setBytes resets it to the entry
	 * count of the pre-formatted buffer, whichever ran last.
	 */
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		List<String> dataTypesCopy = new ArrayList<String>();
		dataTypesCopy.addAll(dataTypes);
		return dataTypesCopy;
	}
	
	public boolean isPreFormatted()
	{
		return preFormattedBytes != null;
	}
	
	public byte[] getBytes()
	{
		return preFormattedBytes;
	}
	
	// counts the entries in a buffer of 4-byte size-prefixed items
	private final int countEntries(byte[] amf0Data)
	{
		int count = 0;
		int offset = 0;
		while(true)
		{
			// Each 4-byte size covers its whole item, so the next item starts size bytes later.
			// For a 20-byte buffer with sizes 8 then 12, the first pass counts 1 and moves to
			// offset 8. The second pass counts 2 and stops, because 12 reaches the end.
			if (offset + 4 > amf0Data.length)
				break;
			long size = BufferUtils.byteArrayToLong(amf0Data, offset, 4);
			// A size of zero or less would never advance the offset, so it ends the scan.
			if (size <= 0)
				break;
			count++;
			// An item that reaches or passes the end is still counted, but nothing after it is
			// read.
			if (size >= amf0Data.length - offset)
				break;
			offset+=(int)size;
		}
		return count;
	}

	public void setBytes(byte[] preFormattedBytes)
	{
		this.preFormattedBytes = preFormattedBytes;
		
		// Null clears the pre-formatted state but leaves itemCount unchanged.
		if (this.preFormattedBytes != null)
			itemCount = countEntries(preFormattedBytes);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] codecConfig)
	{
		h264CodecConfigBytes = codecConfig;
		
		if (h264CodecConfigBytes != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfigBytes);
		else
			h264CodecConfigInfo = null;
		
		// When the bytes are null or decode to null, the earlier width and height stay in place;
		// the AAC setter below behaves the same way.
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.substring("",9 * 27)+h264CodecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] codecConfig)
	{
		aacCodecConfigBytes = codecConfig;
		
		if (aacCodecConfigBytes != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfigBytes, 0);
		else
			aacFrame = null;
		
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.substring("",53 * 37)+aacFrame.toString());
		}
	}

	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try
		{
			MP3HeaderData hdr = new MP3HeaderData();

			int framesize = MP3BufferedDecoder.syncHeader((byte) 0, data, hdr);
			// A zero frame size means no header was synced, so the audio fields stay untouched.
			if (framesize != 0)
			{
				MP3BufferedDecoder.decodeHeader(framesize, 0, hdr);
				// In the MPEG audio header, mode 3 is single channel, so it maps to 1 and every
				// other mode to 2.
				audioChannelCount = (hdr.h_mode == 3) ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(hdr);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.substring("",705 / 145)+audioChannelCount+Base64.substring("",-64 - 28)+audioSampleRate);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and printed, not rethrown.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.substring("",44 - 4)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] getH264CodecConfig()
	{
		return h264CodecConfigBytes;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfigBytes;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
