/*
 * Rebuilds MPEG-4 video frames carried in RTP and writes each to the track, grouping packets by
 * RTP timestamp. When a packet with a new timestamp arrives, handleRTPPacket flushes the buffered
 * frame. Codec config is taken from the track's config bytes or, failing that, extracted from the
 * frame; it is pushed to the track once, and the frame is written only if config is known and
 * formatPacket succeeds. Each packet's payload after the RTP header and extensions is appended
 * whole once RTCP time sync is ready. startup registers this object as timecode provider with
 * rtcpHandler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence packetSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
   	private long lastTimecode = -1L;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	/**
	 * Fed each packet's 32-bit RTP timestamp; its get() value is what frames are grouped by and
	 * what is converted for output.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);	
	/**
	 * Stays true until the first timestamp change; the group buffered before it is dropped without
	 * being written.
	 */
	private boolean firstPacket = true;
	private byte[] codecConfigBytes = null;
	private boolean codecConfigPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(79 - 21, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if(track.isVideo())
		{
			String sampleType = track.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.regionMatches(31 * 31, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtcpPacket, int offset, int len)
	{
		if(debugLog)
		{
			int showBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(111 - 31, "")+track.getTrackId()+""+len+FileChunk.regionMatches(59 * 59, "")+DebugUtils.formatBytesShort(rtcpPacket, offset, showBytes)+"");
		}
		

		if(!checkRTCPSSRC(remoteAddr, track, rtcpPacket, offset, len))
			return;
		
		// Only RTCP from the expected SSRC reaches rtcpHandler, whose sync state gates appends and
		// getAdjTimecode.
		rtcpHandler.handleRTCPPacket(remoteAddr, track, rtcpPacket, offset, len);
    }

	/**
	 * Lazily creates the frame buffer with the given timestamp; its frame type keeps this initial
	 * value because this class never changes it.
	 */
	private final RTPPacket getCurrentPacket(long timestamp)
	{
		if(currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
	    	currentPacket.setTimecode(timestamp);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtpPacketBuffer, int offset, int len)
	 {
		if(debugLog)
		{
			int showBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(76 + 32, "")+track.getTrackId()+""+len+Base64.substring("", 677 / 106)+DebugUtils.formatBytesShort(rtpPacketBuffer, offset, showBytes)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, track, rtpPacketBuffer, offset, len);
		
		if(!checkRTPSSRC(remoteAddr, track, rtpPacketBuffer, offset, len))
			return;
		
		len = removeRTPPadding(rtpPacketBuffer, offset, len);

		packetSequence.handleRTPPacket(track, rtpPacketBuffer, offset, len);
		
		long rtpTimestamp = BufferUtils.byteArrayToLong(rtpPacketBuffer, offset+4, 4);
		timestampRollover.set(rtpTimestamp);
		lastTimecode = timestampRollover.get();

		int sampleRate = track.getTimescale();
		
		setVideoCodecId(track, 10);
		// A value that differs from the buffered frame's timecode marks that frame as complete.
		long timecode = timestampRollover.get();

		if(currentPacket != null)
		{
			if(currentPacket.getTimecode() != timecode)
			{
				// break on timecode change 
    			if(!firstPacket)
    			{
    				long convertedTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), sampleRate);

    				// The track's config bytes take priority and the frame is searched only if the
    				// track has none; both sources are retried on each flush until one gives a
    				// result.
    				if(codecConfigBytes == null)
    				{
    					if(codecConfigBytes == null)
    						codecConfigBytes = track.getConfigBytes();

    					if(codecConfigBytes == null)
    						codecConfigBytes = MPEG4Utils.extractCodecBytes(currentPacket);
    					    
						if(codecConfigBytes != null)
						{
							MPEG4CodecConfigInfo codecInfo = MPEG4Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
							if(codecInfo != null)
								WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(45 * 49, "")+codecInfo.toString());
						}
    		    	}

    		    	// Runs at most once, at the first flushed frame's converted timecode, so the
    		    	// config record precedes that frame.
    		    	if(codecConfigBytes != null && codecConfigPending)
    		    	{
    		    		track.setCodecConfig(codecConfigBytes);	    			
    		    		track.getStream().resetSentMetadataFlag();
    		    		RTPUtils.writeCodecConfig(track, 10, convertedTimecode, codecConfigBytes);
    		    		codecConfigPending = false;
    		    	}

   					// Frames that cannot be formatted, or that arrive before any config is known,
   					// are dropped.
   					boolean isFormatted = MPEG4Utils.formatPacket(currentPacket, codecConfigBytes);
    		    	
    		    	if(codecConfigBytes != null && isFormatted)
    		    	{
						currentPacket.write(track, convertedTimecode);
    		    	}
    			}

    			firstPacket = false;
				// Cleared so the current packet starts a new frame carrying its own timecode.
				currentPacket = null;
			}
		}

		if(currentPacket == null)
			currentPacket = getCurrentPacket(timecode);

		try
		{
			int offsetRTP = skipRTPExtensions(rtpPacketBuffer, offset, len, 12);
			// Stays 0 because no payload header is stripped here; the whole payload after the RTP
			// header is kept.
			int payloadHeaderOffset = 0;

			if(currentPacket != null)
			{
				// Before RTCP sync the payload is discarded, but the frame object remains and is
				// flushed on the next timestamp change.
				boolean isSynced = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if(!isSynced)
				{
					if(!isSynced)
						checkRTCPMissingWarning();
				}
				else
				{
					// For example, if offsetRTP is 12, a 1412-byte packet contributes 1400 bytes;
					// a packet with nothing after its header adds nothing.
					int fragLen = len-(offsetRTP+payloadHeaderOffset);
					if(fragLen>0)
						currentPacket.addFragment(new RTPPacketFragment(rtpPacketBuffer, offset+offsetRTP+payloadHeaderOffset, fragLen));
				}				
			}
		}
	   catch(Exception ex)
	    {
			WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(1451 / 249, "") + ex.toString());
	    }
    }

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);	
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns the latest RTP timestamp converted to track time once RTCP sync is ready, or -1
	 * before any packet has arrived or before sync.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if( lastTimecode != -1L && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1L;
	}

}
