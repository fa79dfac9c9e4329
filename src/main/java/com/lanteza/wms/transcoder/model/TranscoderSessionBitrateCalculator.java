/*
 * Counts audio and video bytes from the first packet's timecode until a packet arrives windowMs or
 * more later, then turns the totals into bits per second and stops counting. init resets every
 * count and result so the measurement can start over, and both results read -1 until a window
 * closes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

/**
 * Measures the source's audio and video bitrates over its first seconds: the bytes of the
 * packets fed to it, by type, over the span of their timecodes. Calculating ends with the first
 * packet whose timecode lies windowMs or more past the first one (that packet is not counted);
 * the rates are then bits per second over that span.
 */
public class TranscoderSessionBitrateCalculator
{
	public static final long DEFAULT_WINDOW = 5000L;

	private Object lock = new Object();
	private long windowMs = DEFAULT_WINDOW;
	private boolean calculating = true;
	private long firstTimecode = -1L;
	private long audioBytes = 0L;
	private long videoBytes = 0L;
	private long audioBitrate = -1L;
	private long videoBitrate = -1L;

	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		synchronized(lock)
		{
			// Resets every count and result; after this call the next audio or video packet starts
			// a new window.
			calculating = true;
			firstTimecode = -1L;
			audioBytes = 0L;
			videoBytes = 0L;
			audioBitrate = -1L;
			videoBitrate = -1L;
		}
	}

	public boolean isCalculating()
	{
		synchronized(lock)
		{
			return calculating;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();
		// Packets of any other type are ignored and do not start the window.
		if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
			return;

		long timecode = packet.getAbsTimecode();
		synchronized(lock)
		{
			if (!calculating)
				return;

			if (firstTimecode < 0)
				firstTimecode = timecode;

			long span = timecode - firstTimecode;
			if (span >= windowMs)
			{
				// For example, 250000 video bytes with the closing packet at span 5000 give
				// 250000*8*1000/5000 = 400000 bits per second.
				audioBitrate = (audioBytes * 8L * 1000L) / span;
				videoBitrate = (videoBytes * 8L * 1000L) / span;
				calculating = false;
				return;
			}

			if (type == IVHost.CONTENTTYPE_AUDIO)
				audioBytes += packet.getSize();
			else
				videoBytes += packet.getSize();
		}
	}

	public long getAudioBitrate()
	{
		synchronized(lock)
		{
			return audioBitrate;
		}
	}

	public long getVideoBitrate()
	{
		synchronized(lock)
		{
			return videoBitrate;
		}
	}
}
