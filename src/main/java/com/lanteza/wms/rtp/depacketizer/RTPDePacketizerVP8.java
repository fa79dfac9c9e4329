/*
 * Reassembles video frames with codec id 8 from RTP packets. The RTP marker bit closes each frame,
 * and the low bit of the first payload byte flags key frames. Each accepted sequence number is
 * compared with the last one. A forward gap, or more than 30 consecutive mismatches, switches to a
 * waiting state that discards packets until a marker packet ends the broken frame. A lower or
 * repeated sequence number is simply dropped. Accepted payloads are appended to an RTPPacket
 * created on demand by ensurePacket, and the base class's sendPacket writes it when the marker
 * arrives. getAdjTimecode converts the latest syncTimecode through RTCP time sync.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    public static final int FLAGS_ISFIRST = 0x80;
    public static final int FLAGS_ISLAST = 0x40;
    public static final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] configBytes = null;
	private byte[] scratchBytes = null;
	private Object lock = new Object();
	private long syncTimecode = -1;
	/**
	 * -1 until a packet is accepted, so the first packet skips the gap check.
	 */
	private long lastSequence = -1;
	/**
	 * Seeded from the track in startup, so a stream can start in the discarding state until the
	 * first frame end.
	 */
	private boolean waitingSequence = false;
	/**
	 * Counts packets, not frames, discarded while waiting; it only feeds the debug log.
	 */
	private int frames = 0;
	private boolean eventsReady = false;
	private int naluLength = 0;
	private byte[] spareBytes = null;
	private RTCPEventHandlerGeneric rtcpEvents = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean wrappedFrame = false;
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private RTPPacket sparepacket = null;
	/**
	 * Consecutive sequence mismatches; reset to 0 by each accepted packet.
	 */
	private int lostPackets = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(60 + 62, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.substring("", 1197 / 193)))
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress,RTPTrack track,byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int logsize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(31 - -62, "") + track.getTrackId() + "" + length + FileChunk.regionMatches(-42 - 61, "") + DebugUtils.formatBytesShort(bytes, offset, logsize)+ "");
		}

		if (!checkRTCPSSRC(remoteAddress, track, bytes, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, track, bytes, offset, length);
	}
    /**
     * Creates the frame packet only if none is open. The frame therefore takes the timecode of its
     * first accepted packet, and its frame type starts at 2 until a key frame upgrades it to 1.
     */
    private final void ensurePacket(long timecode) {
		if (this.packet==null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
    }

	
	/**
	 * Builds a log prefix from the stream name, or fixed text when track is null, plus the current
	 * time formatted in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String ret="";
		Date now = new Date();
        FastDateFormat fdate = FastDateFormat.getInstance(Base64.substring("", 51 - 30), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        ret +=((track==null)?Base64.substring("", -60 - -49):track.getStream().getStreamName())+FileChunk.regionMatches(9 * 7, "")+fdate.format(now)+FileChunk.regionMatches(40 + 77, "");
		return ret;
	}
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int logsize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(5 * 63, "") + track.getTrackId() + "" + length + Base64.substring("", 143 / 46) + DebugUtils.formatBytesShort(bytes, offset, logsize)+ "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, bytes, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, bytes, offset, length))
			return;

		length = removeRTPPadding(bytes, offset, length);

		sequence.handleRTPPacket(track, bytes, offset, length);
		
		long ts = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		timestamp.set(ts);
		
		setVideoCodecId(track, 8);
		
		try
		{
			int pos = skipRTPExtensions(bytes, offset, length, 12);
			// RTP marker bit: set on the last packet of a frame
			boolean marker=(((bytes[offset+1]>>7)&1)==1);
			
			// Every packet is discarded in this state. A marker packet ends it and records its
			// sequence number, so the packet after the frame end passes the gap check.
			if(waitingSequence)
			{
				if(marker)
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingSequence=false;
				}
				frames++;
				this.packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.substring("", 510 / 164)+frames);
				return;
			}
			
			long curSeq = sequence.longValue();
			// Example: with lastSequence 100, sequence 101 is accepted, 103 starts waiting, and 99
			// is dropped unless more than 30 mismatches have accumulated.
			if(this.lastSequence != -1 && this.lastSequence+1 != curSeq)
			{
				lostPackets++;
				// Past 30 mismatches, even a backward packet forces a resync instead of being
				// dropped.
				if(lostPackets > 30)
				{
					waitingSequence = true;
					frames = 0;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.regionMatches(90 + 23, "")+curSeq+FileChunk.regionMatches(63 * 49, "")+this.lastSequence+FileChunk.regionMatches(118 + 5, "")+lostPackets);
					}
				}
				else if(curSeq <= this.lastSequence)
				{
					// packet out of order, ignore
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.substring("", 8 - -63)+curSeq+Base64.substring("", 799 / 247)+this.lastSequence+Base64.substring("", 63 + 120)+lostPackets);
					}
					// Returns without updating lastSequence, so later packets are still compared
					// against the newest accepted one.
					return; 
				}
				else
				{
					waitingSequence = true;
					frames = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.regionMatches(550 / 82, "")+curSeq+FileChunk.regionMatches(21 - -23, "")+this.lastSequence+FileChunk.regionMatches(29 * 21, "")+lostPackets);
				}
				// Drops the partial frame and moves lastSequence to the current packet before
				// discarding.
				if (waitingSequence)
				{
					this.packet=null;
					this.lastSequence = sequence.longValue();
					return;
				}
			}
			// Only accepted packets advance syncTimecode and lastSequence.
			this.syncTimecode = timestamp.get();
			this.lastSequence = sequence.longValue();
			this.lostPackets = 0;
			// A packet with no payload past the header is ignored after its sequence number is
			// recorded.
			if (pos >= length)
				return;

			// first payload byte: its low bit marks a keyframe
			byte header = bytes[offset + pos];
			// One descriptor byte is skipped; the rest of the payload becomes the fragment, and a
			// payload of only that byte adds nothing.
			pos++;
			boolean keyframe = ((header & 1) == 1);
			if (pos >= length)
				return;

			this.ensurePacket(timestamp.get());
			RTPPacketFragment frag = new RTPPacketFragment(bytes, offset + pos, length - pos);
			packet.addFragment(frag);

			if (marker)
			{
				if (this.packet != null)
				{
					// The key-frame flag comes from the marker packet's own first byte, not from
					// the frame's first packet.
					if (keyframe)
						this.packet.setFrameType(1);
					// Sent without force; sendPacket still drops the frame if RTCP time sync is
					// not ready.
					this.sendPacket(track, this.packet, false);
				}
				this.packet = null;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.regionMatches(38 - 3, "")+ex.toString());
			ex.printStackTrace();
		}
	}
		
	public void startup(RTPTrack track)
	{
		// A marker packet must arrive before any payload is collected when the track asks to wait
		// for the first frame end.
		this.waitingSequence=track.isWaitForFirstEnd();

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
