/*
 * Groups RTP video payloads into one RTPPacket per RTP timestamp and writes each finished packet
 * to the track. handleRTPPacket updates the sequence and timestamp first. When a new timestamp
 * arrives, it writes the previous packet with its timecode converted by RTCP time sync, except the
 * very first one, which is dropped, and then starts a new packet through getOrCreatePacket. Bits
 * in the 2-byte payload header decide how many bytes to skip. Payload is appended only once RTCP
 * time sync is ready for the packet's timecode; otherwise a missing-RTCP warning is checked.
 * getAdjTimecode reports the latest timestamp through the same time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer,IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence(); 	

	private RTPPacket packet = null;
	
	private byte [] pendingBuffer = null;
	private BitWriter bitWriter = null;

	private long lastSequence = -1;
	
	private int frameNumber = 0;
	private int modeCode = 0;
	
	private H263Frame frame = null;
	private byte [] frameData = null;
	private byte [] buffer = null;
	
	private Object lock = new Object();
	
	/**
	 * Latest timestamp, set for every packet that passes the SSRC check and read by
	 * getAdjTimecode.
	 */
	private long lastTimecode = -1;
	private long startTimecode = -1;
	
	private boolean waitForFirstEnd = false;
	private int flagCount = 0;
	private boolean hasFlag = false;
	
	private int pictureCount = 0;
	private byte [] pictureBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean codecConfigReceived = false;
	
	private long firstTimecode = -1;
	
	private RTPPacket currentPacket = null;
	/**
	 * The first packet to be completed is dropped instead of written.
	 */
	private boolean firstPacket = true;
	
	/**
	 * Allocated in init and added as a fragment whenever the p bit is set, so init must run before
	 * any packets arrive.
	 */
	private byte [] payloadHeader = null;
	
	public RTPDePacketizerRFC2190H263()
	{
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 20 - 15));
		payloadHeader = new byte[2];
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.regionMatches(1254 / 203, "")))
			return true;
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte [] data, int offset, int length)
	{
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 11 * 25)+track.getTrackId()+""+length+FileChunk.regionMatches(415 / 79, "")+DebugUtils.formatBytesShort(data, offset, len)+"");
		}
		if (!checkRTCPSSRC(address,track,data,offset,length))
			return;
		rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
	}
	
	/**
	 * Reuses the open packet or creates one; every packet gets frame type 2 and the timecode
	 * passed in.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}
	
	
	public void handleRTPPacket(SocketAddress address,RTPTrack track,byte [] data, int offset, int length)
	{
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 77 + 83)+track.getTrackId()+""+length+Base64.substring("", 460 / 120)+DebugUtils.formatBytesShort(data, offset, len)+"");
		}

		// Counted for receiver reports before the SSRC check can drop the packet.
		receiverReportHandler.handleRTPPacket(address, track, data, offset, length);

		if (!checkRTPSSRC(address,track,data,offset,length))
			return;

		int trackLength = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(track,data, offset, trackLength);
		long ts = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(ts);
		lastTimecode = timestamp.get();
		int timescale = track.getTimescale();
		
		setVideoCodecId(track, 9);

		long tc = timestamp.get();
		// timecode changed: start a new packet
		if (packet != null && packet.getTimecode() != tc)
		{
			// For timestamps 1000, 1000, 4000 and 7000: at 4000 the 1000 packet is dropped, and at
			// 7000 the 4000 packet is written.
			if (!firstPacket)
				packet.write(track, rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(),timescale));
			firstPacket = false;
			packet = null;
		}
		if (packet == null)
			packet = getOrCreatePacket(tc);
			
		try
		{
			int payloadOffset = 0;
	
			payloadOffset += skipRTPExtensions(data,offset,trackLength,12);

			// Bits 1, 2 and 0 of the first payload header byte.
			int f =    (data[offset+payloadOffset+0]>>1)&0x01;
			int p =    (data[offset+payloadOffset+0]>>2)&0x01;
			int s =    (data[offset+payloadOffset+0])&0x01;
			// number of bytes to skip before the payload data
			int e =    (s<<5) + ((data[offset+payloadOffset+1]>>3)&0x1F);
			int trailingBits =    ((0x07)&data[offset+payloadOffset+1]);
			
			payloadOffset += 2;

			// The header is 2 bytes, or 3 when f is set.
			if (f != 0)
				payloadOffset += 1;
			
			if (packet != null)
			{
				// Before time sync, payload is not added, but the packet object still exists and
				// is written later.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (isTimeSyncReady)
				{
					
					if (e > 0)
						payloadOffset += e;
					
					if (p != 0)
					{
						// add picture start code
						RTPPacketFragment fragment = new RTPPacketFragment(payloadHeader);
						packet.addFragment(fragment);
					}

					int payloadLength = trackLength-(payloadOffset);
					// A zero length adds an empty fragment; a negative length (offsets past the
					// end) adds nothing.
					if (payloadLength >= 0)
					{
						RTPPacketFragment fragment = new RTPPacketFragment(data,offset+payloadOffset,payloadLength);
						packet.addFragment(fragment);
					}
					
				}
				else
				{
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
			}
		}
		catch(Exception e)
		{
			// The error is logged, and fragments already added to the packet are kept.
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 43 * 35)+e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Uses the latest packet's timestamp rather than the start of a frame; -1 until time sync
		// is ready for it.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
	

}
