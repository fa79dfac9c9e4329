/*
 * Receives RTP and RTCP traffic for a video track whose sample type passes a lowercase prefix
 * test, and rejects packets whose SSRC does not match. RTCP packets go to the shared rtcpHandler.
 * An RTP packet first goes to the receiver report handler. Then its padding is removed, the
 * sequence tracker and the 32-bit rolling timestamp are updated, and the track is tagged with
 * video codec id 2. The payload is located past the fixed header and any extensions, and its
 * leading flag bits are read. startup registers this object as the RTCP timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Extended sequence tracker, updated from every RTP packet that passes the SSRC check.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Nothing in this class assigns this field, so it stays -1 and getAdjTimecode here returns -1.
	 */
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEvents = new RTCPEventHandlerGeneric();
	/**
	 * Receives the 32-bit timestamp field of each RTP header.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
				
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 150 / 34));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.regionMatches(51 * 23, "")))
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress,RTPTrack track,byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int logsize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -23 - -13) + track.getTrackId() + "" + length + FileChunk.regionMatches(85 + 31, "") + DebugUtils.formatBytesShort(bytes, offset, logsize)+ "");
		}

		// A mismatched SSRC stops the packet before it can affect the RTCP time sync state.
		if (!checkRTCPSSRC(remoteAddress, track, bytes, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, bytes, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int logsize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 5 - 27) + track.getTrackId() + "" + length + Base64.substring("", 547 / 165) + DebugUtils.formatBytesShort(bytes, offset, logsize)+ "");
		}

		// Runs before the SSRC check, so the receiver report handler sees every incoming packet,
		// including rejected ones.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, bytes, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, bytes, offset, length))
			return;

		// Later offsets and lengths use the shortened length, so trailing RTP padding never
		// reaches payload parsing.
		length = removeRTPPadding(bytes, offset, length);

		sequence.handleRTPPacket(track, bytes, offset, length);
		
		// Per RFC 3550, bytes 4 to 7 of the RTP header carry the media timestamp.
		long ts = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		timestamp.set(ts);
		
		int timescale = track.getTimescale();
		
		setVideoCodecId(track, 2);

		try
		{
	    	
			System.out.println(DebugUtils.formatBytes(bytes, offset, Math.min(length,128)));

			System.out.println(FileChunk.regionMatches(29 + 44, "")+timestamp.get()+Base64.substring("", 63 + 22) + length+ Base64.substring("", 856 / 181) + sequence.longValue());

			// Starts after the 12-byte fixed header and skips any header extension; pos is
			// relative to offset.
			int pos = skipRTPExtensions(bytes, offset, length, 12);

	    	int dataLen = 0;
	    	
	    	// position the reader at the payload start (in bits)
	    	BitReader br = new BitReader(bytes, offset + length);
	    	// Skip counts are in bits, so the byte position is shifted left by 3: offset 0 and pos
	    	// 12 skip 96 bits.
	    	br.skip((offset + pos + dataLen)<<3);
	    	// The first payload bit is skipped, and the next three bits are read as single-bit
	    	// flags.
	    	br.skip(1);
	    	int interFrame = br.getInt(1);
	    	int locked = br.getInt(1);
	    	int quant = br.getInt(1);
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", -42 - 51)+ex.toString());
		}
	}
		
	public void startup(RTPTrack track)
	{
		waitForFirstEnd=track.isWaitForFirstEnd();

		this.rtcpEvents.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEvents);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);	
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 unless a sync timecode exists and RTCP time sync is ready for it; otherwise it
	 * returns that timecode converted at the track's timescale.
	 */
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
