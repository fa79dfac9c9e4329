/*
 * Holds the video track properties of a Smooth Streaming stream and converts them to and from a
 * binary form. serialize always writes version 2, which appends the display size. deserialize
 * reads the version byte and also accepts older data without a display size, falling back to the
 * coded width and height.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long videoTrackDuration = 0;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;
	
	/**
	 * Fields are read in the order serialize writes them; on failure the error is logged and the
	 * partly filled object is returned, never null.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] input, int inputOffset, int inputLength)
	{
		SmoothStreamingMediaInfoVideo msi = new SmoothStreamingMediaInfoVideo();
		
		try
		{
	
			ByteArrayInputStream bais = new ByteArrayInputStream(input, inputOffset, inputLength);
			DataInputStream in = new DataInputStream(bais);
			
			int ver = in.readByte();
			
			msi.videoBitrate = in.readInt();
			msi.videoWidth = in.readInt();
			msi.videoHeight = in.readInt();
			// Display size defaults to the coded size, so version 1 input, which ends after the
			// codec data, still yields display values.
			msi.displayWidth = msi.videoWidth;
			msi.displayHeight = msi.videoHeight;
			msi.videoTrackDuration = in.readLong();
			msi.videoFourCC = in.readUTF();
			
			// Zero leaves videoCodecPrivateData null, matching what serialize writes for a null
			// array.
			int codecLen = in.readShort();
			
			if (codecLen > 0)
			{
				msi.videoCodecPrivateData = new byte[codecLen];
				in.read(msi.videoCodecPrivateData);
			}
			
			// display size is only present from version 2 on
			if(ver>1)
			{
				msi.displayWidth = in.readInt();
				msi.displayHeight = in.readInt();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.regionMatches(-51 - -53, "") + e.toString());
		}
		
		return msi;
	}
	
	/**
	 * Writes version byte 2, then bitrate, width and height as ints and duration as a long. FourCC
	 * follows as length-prefixed UTF, then a short length with the codec bytes, then display width
	 * and height as ints. With a 4-character ASCII FourCC and 30 codec bytes, this is 21 + 6 + 2 +
	 * 30 + 8 = 67 bytes. Returns null if writing fails.
	 */
	public byte[] serialize()
	{
		byte[] b = null;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			int ver = 2;
			out.writeByte(ver);
			out.writeInt(videoBitrate);
			out.writeInt(videoWidth);
			out.writeInt(videoHeight);
			out.writeLong(videoTrackDuration);
			out.writeUTF(videoFourCC);

			if (videoCodecPrivateData != null)
			{
				out.writeShort((short) videoCodecPrivateData.length);
				out.write(videoCodecPrivateData);
			}
			else
				out.writeShort((short) 0);
			out.writeInt(displayWidth);
			out.writeInt(displayHeight);
			
			b = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.regionMatches(108 + 11, "") + e.toString());
		}
		
		return b;
	}
	
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	public int getVideoWidth()
	{
		return videoWidth;
	}
	/**
	 * Setting the coded width or height does not change displayWidth or displayHeight; only
	 * deserialize copies one into the other.
	 */
	public void setVideoWidth(int width)
	{
		this.videoWidth = width;
	}
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int height)
	{
		this.videoHeight = height;
	}
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
}
