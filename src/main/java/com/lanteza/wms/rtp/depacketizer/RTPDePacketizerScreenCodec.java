/*
 * Reassembles frames of a video track whose payloads carry a 2-byte header and passes them to the
 * track with RTCP-derived timestamps. handleRTPPacket checks the SSRC, tracks sequence numbers and
 * appends each payload to the current frame. After a gap, or on the first packet, it discards data
 * until a packet marked as a frame start. On a frame-end packet the frame is written only if RTCP
 * time sync covers it, and is discarded otherwise; getAdjTimecode reports the latest timestamp
 * through the same sync.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Timestamp of the most recent packet, set before any parsing; getAdjTimecode converts it.
	 */
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true, so nothing is kept before the first packet that starts a frame.
	 */
	private boolean waitingForResync = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);

		if (debugLog)
			 WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(482 / 77, ""));
	}

	public boolean canHandle(RTPTrack videoTrack)
	{
		if (videoTrack.isVideo())
		{
			String sampleType = videoTrack.getSampleType();
			// Only video tracks whose sample type starts with the expected prefix, compared in
			// lower case, are accepted.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.regionMatches(1107 / 160, "")))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack videoTrack, byte[] packet, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 7 - 28) + videoTrack.getTrackId() + "" + length + Base64.substring("", 205 / 65) + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}

		// if the SSRC doesn't match then exit
		if (!checkRTCPSSRC(addr, videoTrack, packet, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, videoTrack, packet, offset, length);
	}

	private final void clearPacket()
	{
		currentPacket = null;
	}

	private final RTPPacket getOrCreatePacket(long timecode, int codec, int frameType)
	{
		// The codec and frame type of the first packet of a frame apply to the whole frame; codec
		// 0 maps to 3, every other value to 6.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codec == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack videoTrack, byte[] packet, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			 WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(33 + 74, "") + videoTrack.getTrackId() + "" + length + Base64.substring("", 63 - 7) + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}

		receiverReportHandler.handleRTPPacket(addr, videoTrack, packet, offset, length);

		// if the SSRC doesn't match then exit
		if (!checkRTPSSRC(addr, videoTrack, packet, offset, length))
			return;

		// remove any RTP padding
		int endOffset = removeRTPPadding(packet, offset, length);

		rtpSequence.handleRTPPacket(videoTrack, packet, offset, endOffset);

		long rtpTimecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);

		this.timestamp.set(rtpTimecode);
		lastTimecode = timestamp.get();
		int timescale = videoTrack.getTimescale();

		try
		{
			int payloadOffset = skipRTPExtensions(packet, offset, endOffset, 12);
			int headerLength = 0;

			// Packets without the 2-byte payload header are ignored and do not move lastSequence.
			if (payloadOffset + 2 > endOffset)
				return;

			// payload header byte: 0x40 frame start, 0x20 frame end, bits 3-4 frame type, bits 1-2 codec
			boolean frameStart = (packet[offset + payloadOffset + headerLength] & 0x40) == 0x40;
			boolean frameEnd = (packet[offset + payloadOffset + headerLength] & 0x20) == 0x20;
			int frameType = (packet[offset + payloadOffset + headerLength] >> 3) & 0x3;
			int codec = (packet[offset + payloadOffset + headerLength] >> 1) & 0x3;
			headerLength += 2;

			setVideoCodecId(videoTrack, codec == 0 ? 3 : 6);

			RTPPacket rtpPacket = null;

			// a gap in the RTP sequence: wait for the start of the next frame
			if (lastSequence == -1 || lastSequence + 1 != rtpSequence.longValue())
			{
				waitingForResync = true;
			}

			// The frame-start packet that ends a resync also begins a new frame, dropping any
			// partial one.
			if (waitingForResync && frameStart)
			{
				waitingForResync = false;
				clearPacket();
			}

			if (waitingForResync)
			{
				clearPacket();
			}
			else
			{
				rtpPacket = getOrCreatePacket(timestamp.get(), codec, frameType);
				rtpPacket.addFragment(new RTPPacketFragment(packet, offset + payloadOffset + headerLength, endOffset - (payloadOffset + headerLength)));
			}

			// we are on a boundary (end of frame)
			if (rtpPacket != null && frameEnd)
			{
				// Unsynced frames are dropped instead of being written with a guessed time.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(videoTrack, rtpPacket.getTimecode());
				if (!timeSyncReady)
				{
					clearPacket();
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					long timecodeMs = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					if (debugLog)
						rtpPacket.setDebugLog(true);
					rtpPacket.write(videoTrack, timecodeMs);
					clearPacket();
				}
			}
			// Updated only after a packet is fully processed; an exception skips it, so the next
			// packet starts a resync.
			lastSequence = rtpSequence.longValue();
		}
		catch (Exception e)
		{
			 // Errors are logged and the packet is dropped; the partial frame stays in place.
			 WMSLoggerFactory.getLogger(null).error(Base64.substring("", 27 * 25) + e.toString());
		}

	}

	public void startup(RTPTrack videoTrack)
	{
		waitForFirstEnd = videoTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, videoTrack);
	}

	public void shutdown(RTPTrack videoTrack)
	{
	}

	public long getAdjTimecode(RTPTrack videoTrack)
	{
		// -1 until a packet has arrived and time sync covers its timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(videoTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, videoTrack.getTimescale());

		return -1;
	}
}
