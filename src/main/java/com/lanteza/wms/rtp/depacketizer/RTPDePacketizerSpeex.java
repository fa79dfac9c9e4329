/*
 * Turns RTP packets of an audio track into audio packets with codec id 11, timed from the RTP
 * timestamp through RTCP time sync. After the SSRC check, the code strips padding, updates the
 * sequence and the 32-bit timestamp, and builds a fresh RTPPacket. Its single fragment is the
 * payload minus the header, extensions and up to two trailing filler bytes. The packet is written
 * only if rtcpHandler reports time sync ready for its timecode; otherwise it is dropped and the
 * missing-RTCP warning check runs. startup registers this object as the timecode provider for RTCP
 * events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEvents = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Never assigned in this class, so getAdjTimecode returns -1 here.
	 */
	private long syncTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Built from one RTP packet and reset to null at the end of each successful pass.
	 */
	private RTPPacket packet = null;
	/**
	 * Counts fragments added to the current packet; reset together with packet.
	 */
	private int fragCount = 0;
	/**
	 * True while the timescale warning has not yet been logged, so the warning appears at most
	 * once per instance.
	 */
	private boolean timescaleWarned = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 47 - 20));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.regionMatches(80 + 1, "")))
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress,RTPTrack track,byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int logsize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 59 + 114) + track.getTrackId() + "" + length + FileChunk.regionMatches(3 * 11, "") + DebugUtils.formatBytesShort(bytes, offset, logsize)+ "");
		}

		if (!checkRTCPSSRC(remoteAddress, track, bytes, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, bytes, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int logsize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 3 * 7) + track.getTrackId() + "" + length + FileChunk.regionMatches(33 * 33, "") + DebugUtils.formatBytesShort(bytes, offset, logsize)+ "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, bytes, offset, length);
		
		if (!checkRTPSSRC(remoteAddress, track, bytes, offset, length))
			return;

		length = removeRTPPadding(bytes, offset, length);

		sequence.handleRTPPacket(track, bytes, offset, length);
		
		long ts = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		timestamp.set(ts);
		int timescale = track.getTimescale();
		
		int channels = track.getChannelCount();

		setAudioCodecId(track, 11);

		try
		{
			int pos = skipRTPExtensions(bytes, offset, length, 12);
			int dataLen = 0;
			
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				// Frame type grows with channel count: mono gives 2 and stereo gives 3.
				int frametype = 2 + (channels - 1);
				
				// Only a 16000 timescale avoids the one-time warning; the packet is still built
				// either way.
				if(timescale != 16000 && timescaleWarned)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(3 * 19, ""));
					timescaleWarned=false;
				}
				
				packet.setFrameType(frametype);
				// Taken from the timestamp when the packet is created, and used below for the
				// readiness test.
				packet.setTimecode(timestamp.get());
			}

			// count trailing padding bytes (0xFF, or a terminating 0x7F)
			int numPadding = 0;
			// Only the last two bytes are examined, and a 0x7F stops the scan. A payload ending
			// 0x7F 0xFF counts 2 bytes. One ending 0xFF 0x7F counts only the final 0x7F. One
			// ending 0x00 0xFF counts 1.
			for (int i = 1;i < 3;i++)
			{
				if (bytes[offset + length - i] == -1 || bytes[offset + length - i] == 127)
				{
					numPadding++;
					if (bytes[offset + length - i] == 127)
						break;
				}
				else
				{
					break;
				}
			}

			// Example: with length 60, pos 12 and one filler byte, the fragment covers 47 bytes
			// starting at offset + 12.
			RTPPacketFragment frag = new RTPPacketFragment(bytes, offset + pos + dataLen, length - (pos + dataLen + numPadding));
			packet.addFragment(frag);
			fragCount++;

			boolean ready = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			if (ready)
			{
				// Converts the current RTP timestamp, which equals the packet's timecode when the
				// packet was created in this same pass.
				long adjTime = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, adjTime);
			}
			else if (!ready)
			{
				checkRTCPMissingWarning();
			}

			// Clears the packet whether or not it was written, so the next RTP packet starts a new
			// audio packet.
			packet = null;
			fragCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 7 * 53) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		this.rtcpEvents.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEvents);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
			}
		}
		return -1;
	}
	
}
