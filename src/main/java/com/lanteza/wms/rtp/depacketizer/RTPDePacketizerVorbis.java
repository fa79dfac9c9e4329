/*
 * Reassembles Vorbis audio frames from RTP packets: the payload after each packet's first byte is
 * added as a fragment to a pending packet, and the packet carrying the RTP marker bit completes
 * the frame and sends it on. handleRTPPacket tracks the sequence number and RTP timestamp of each
 * packet. After a forward gap, or after more than 30 consecutive out-of-order packets, it drops
 * the partial frame and discards packets until the next marker packet resynchronizes it. The last
 * accepted timestamp feeds getAdjTimecode, which converts it through the RTCP handler once startup
 * has registered this object as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket pendingPacket = null;
	private byte[] scratchBytes = null;
	private byte[] payloadBuffer = null;
	
	private Object lock = new Object();
	
	/**
	 * -1 until a packet is accepted or a marker packet ends a wait; getAdjTimecode returns -1
	 * while it stays unset.
	 */
	private long syncTimestamp = -1;
	/**
	 * -1 means no packet has been accepted yet, so the first packet is never treated as a gap.
	 */
	private long lastSeqNum = -1;

	private boolean waitForFirstEnd = false;
	private int packetCount = 0;
	
	private boolean skipping = false;
	private int mark = 0;
	private byte[] frameBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
    private boolean flagSet = false;
    private long lastTimecode = -1;
    private long baseTimecode = -1;

    private RTPPacket fragmentPacket = null;
    
	/**
	 * Counts consecutive packets whose sequence number is not one past the last accepted; only an
	 * in-order packet resets it.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(49, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String trackSS = rtpTrack.getSampleType();
			if (trackSS != null && trackSS.toLowerCase().startsWith(FileChunk.regionMatches(116, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] rtcpBuf, int offset, int length)
	{
		if (debugLog)
		{
			int strLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(6, "") + rtpTrack.getTrackId() + "" + length + Base64.substring("", 5) + DebugUtils.formatBytesShort(rtcpBuf, offset, strLen) + "");
		}

		if(!checkRTCPSSRC(fromAddress, rtpTrack, rtcpBuf, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(fromAddress, rtpTrack, rtcpBuf, offset, length);
	}

	/**
	 * Creates the pending packet only when none exists, so a frame spread over several packets
	 * keeps the timecode of its first fragment.
	 */
	private final void startPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(8);
			pendingPacket.setCodec(9);
			pendingPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, plus the current
	 * time formatted in the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String strDefault = "";
		Date nowDate = new Date();
    	FastDateFormat ttf = FastDateFormat.getInstance(FileChunk.regionMatches(67, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	return (track == null ? Base64.substring("", 6) : track.getStream().getStreamName()) + Base64.substring("", 897) + ttf.format(nowDate) + Base64.substring("", 90);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] rtpBuf, int offset, int length)
	{
		if (debugLog)
		{
			int strLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(3591, "") + rtpTrack.getTrackId() + "" + length + FileChunk.regionMatches(4, "") + DebugUtils.formatBytesShort(rtpBuf, offset, strLen) + "");
		}
		
	   	receiverReportHandler.handleRTPPacket(fromAddress, rtpTrack, rtpBuf, offset, length);
	   	
		// verify SSRC is the one we expect
		
		if(!checkRTPSSRC(fromAddress, rtpTrack, rtpBuf, offset, length))
			return;
	   	
		// Trimming padding first keeps padding bytes out of the payload fragment.
		length = removeRTPPadding(rtpBuf, offset, length);
		
		{
        	sequence.handleRTPPacket(rtpTrack, rtpBuf, offset, length);
        	
        	// Bytes 4 to 7 of the RTP header hold the timestamp.
        	long ts = BufferUtils.byteArrayToLong(rtpBuf, offset+4, 4);
        	timestamp.set(ts);
        	
        	setVideoCodecId(rtpTrack, 8);
    		
    		try
			{
				// pos is the payload start: the 12-byte fixed header plus any header extension.
				int pos = skipRTPExtensions(rtpBuf, offset, length, 12);

				// RTP marker bit marks the last packet of a frame
				int vorbisControlByte = rtpBuf[offset + 1];
				// The marker is the top bit of byte 1, so shifting by 7 and masking yields 0 or 1.
				int markerBit = (vorbisControlByte >> 7) & 0x01;
				
				// While resynchronizing, every packet is discarded; the marker packet ends the
				// wait and sets the baseline sequence number and timestamp, so the next packet
				// starts a fresh frame.
				if (waitForFirstEnd)
				{
					if (markerBit == 1)
					{
						syncTimestamp = timestamp.get();
						lastSeqNum = sequence.longValue();
						waitForFirstEnd = false;
					}
					packetCount++;
					pendingPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.substring("", 3) + packetCount);
					return;
				}

				long seqNum = sequence.longValue();
				// A gap is any number other than last + 1. Example: with last 100, a current 103
				// is a forward jump, so the partial frame is dropped and packets are skipped until
				// the next marker. A current 99 is older, so only that packet is ignored and the
				// count grows.
				if (lastSeqNum != -1 && lastSeqNum + 1 != seqNum)
				{
					outOfOrderCount++;
					
					boolean terminate = false;
					
					// More than 30 irregular packets in a row force a resync even when they run
					// backwards.
					if (outOfOrderCount > 30)
					{
						terminate = true;
						waitForFirstEnd = true;
						packetCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.regionMatches(85, "") + seqNum + Base64.substring("", 94) + lastSeqNum + FileChunk.regionMatches(1333, "") + outOfOrderCount);
					}
					else if (seqNum > lastSeqNum)
					{
						terminate = true;
						waitForFirstEnd = true;
						packetCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.substring("", 24) + seqNum + FileChunk.regionMatches(5, "") + lastSeqNum + Base64.substring("", 86) + outOfOrderCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.substring("", 4) + seqNum + FileChunk.regionMatches(343, "") + lastSeqNum + Base64.substring("", 33) + outOfOrderCount);
						
						return;
					}
					
					if (terminate)
					{
						// The partial frame is discarded because fragments are missing from it.
						pendingPacket = null;
						lastSeqNum = sequence.longValue();
						return;
					}
				}
				
				// Each accepted packet refreshes the sync timestamp read by getAdjTimecode.
				syncTimestamp = timestamp.get();
				lastSeqNum = sequence.longValue();

				outOfOrderCount = 0;

					int offseq = pos;
					int totalsize = length;
					
					// The first payload byte is stepped over and not copied; a fragment is added
					// only when at least one byte follows it.
					if (offseq < totalsize)
					{
						@SuppressWarnings("unused")
						byte byte1 = rtpBuf[offset + offseq];
						offseq++;
						if (offseq < totalsize)
						{
							startPacket(timestamp.get());
							
							RTPPacketFragment frag = new RTPPacketFragment(rtpBuf, offset + offseq, totalsize - offseq);
							pendingPacket.addFragment(frag);		
							
							// The marker packet closes the frame, and all accumulated fragments go
							// out as one packet.
							if (markerBit == 1)
							{
								
								if (pendingPacket != null)
									sendPacket(rtpTrack, pendingPacket, false);
								
								pendingPacket = null;			
							}
						}
					}
				}			
				catch (Exception ex)
				{
					// The exception is logged and the packet is dropped, while pending state stays
					// as it was.
					WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.substring("", 3) + ex.toString());
					ex.printStackTrace();
				}
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Taking the initial wait flag from the track lets a stream joined mid-frame discard
		// packets up to the first marker.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);		
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// The handler converts the timestamp using the track's timescale only when it reports time
		// sync ready for it.
		if (syncTimestamp != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, syncTimestamp))
				return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, rtpTrack.getTimescale());
		}
		return -1;
	}
	
}
