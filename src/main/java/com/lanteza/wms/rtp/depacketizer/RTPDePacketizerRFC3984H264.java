/*
 * Rebuilds H.264 frames from an RTP video track and hands them to the video base class, one frame
 * per RTP timestamp. handleRTPPacket checks SSRC and sequence, and when the timestamp changes it
 * sends the frame built so far through sendPacket. sendPacket holds each frame back by one so that
 * a backwards timecode can be rewritten with an offset. Single NAL units, STAP-A units and FU-A
 * fragments go into the current frame behind a 4-byte big-endian length, and FU-A lengths are
 * patched in later by clearFuaHeader. startup registers this object with the RTCP handler that
 * getAdjTimecode reads.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed by every SSRC-checked packet; its longValue is compared with lastSequence to detect
	 * gaps.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame for the current RTP timestamp; null between frames and after packets are dropped.
	 */
	private RTPPacket currentPacket = null;
	private byte[] codecBufferA = null;
	private byte[] codecBufferB = null;

	private Object lock = new Object();

	/**
	 * Timestamp of the last accepted packet, -1 before the first one; getAdjTimecode converts it.
	 */
	private long resyncTimestamp = -1;
	/**
	 * -1 means nothing has been accepted yet, so the first packet is never treated as a gap.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until the RTP timestamp changes to a new frame.
	 */
	private boolean waitingForResync = false;
	private int dropCount = 0;
	private boolean pendingFlag = false;

	/**
	 * Bytes of the FU-A NAL unit being reassembled so far, counting its rebuilt one-byte header.
	 */
	private int fuaTotalLength = 0;
	/**
	 * Four length placeholder bytes plus the rebuilt NAL header; null when no FU-A unit is open.
	 */
	private byte[] fuaHeaderBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Latches once the track reports codec config and is never reset.
	 */
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last frame passed to the superclass; used to pick a midpoint when timecodes
	 * go backwards.
	 */
	private long previousTimecode = -1;
	
	/**
	 * Timestamp of the frame being built; a packet with any other value closes that frame.
	 */
	private long lastFrameTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next one arrives.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Counts consecutive out-of-order packets; an in-order packet resets it to 0.
	 */
	private int lostPacketCount = 0;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * When true, whole payloads are stored raw and converted from start codes to lengths in
	 * sendPacket; set by init.
	 */
	private boolean annexBMode = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);

		// The property is read after super.init so that the inherited properties are available;
		// the current field value is the default.
		annexBMode = properties.getPropertyBoolean(Base64.substring("", 95 + 24), annexBMode);
		
		if (debugLog)
			 WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 9 * 33));
	}

	public boolean canHandle(RTPTrack audioTrack)
	{
		if (audioTrack.isVideo())
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack audioTrack, byte[] packet, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 63 - 48) + audioTrack.getTrackId() + "" + length + FileChunk.regionMatches(257 / 47, "") + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}

		// if the SSRC doesn't match then exit
		if (!checkRTCPSSRC(addr, audioTrack, packet, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(addr, audioTrack, packet, offset, length);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once the track has reported codec config, later calls return true without asking the
		// track again.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Writes fuaTotalLength big-endian into the four placeholder bytes of the open FU-A header,
	 * then closes it. Runs before any new NAL unit and before a frame is sent, so each FU-A length
	 * is final before anything follows it.
	 */
	private final void clearFuaHeader()
	{
		if (fuaHeaderBuffer != null)
		{
			fuaHeaderBuffer[0] = (byte) ((fuaTotalLength >> 24) & 0x000000ff);
			fuaHeaderBuffer[1] = (byte) ((fuaTotalLength >> 16) & 0x000000ff);
			fuaHeaderBuffer[2] = (byte) ((fuaTotalLength >> 8) & 0x000000ff);
			fuaHeaderBuffer[3] = (byte) ((fuaTotalLength) & 0x000000ff);
		}
		fuaHeaderBuffer = null;
		fuaTotalLength = 0;
	}

	private final void startPacket(long timecode)
	{
		// Creates a packet only when none exists, so all NAL units that share one RTP timestamp
		// land in one packet stamped with that timestamp.
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack videoTrack)
	{
		String out = "";
		Date calendar = new Date();
		FastDateFormat dateFormatter = FastDateFormat.getInstance(FileChunk.regionMatches(16 - -17, ""), SystemUtils.defaultTimeZone,
				SystemUtils.defaultLocale);
		// Produces the stream name, or fixed text when the track is null, followed by the current
		// time formatted in the system time zone and locale.
		out += ((videoTrack == null) ? FileChunk.regionMatches(391 / 73, "") : videoTrack.getStream().getStreamName()) + Base64.substring("", 76 + 62) + dateFormatter.format(calendar) + FileChunk.regionMatches(53 * 59, "");
		return out;
	}

	/*
	 * Reassembles H.264 access units from RFC 3984 payloads (single NAL units, STAP-A and FU-A).
	 * Each NAL unit is stored with a 4-byte length prefix.
	 */
	public void handleRTPPacket(SocketAddress addr, RTPTrack audioTrack, byte[] packet, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(2 - 1, "") + audioTrack.getTrackId() + "" + length + Base64.substring("", 80 + 94) + DebugUtils.formatBytesShort(packet, offset, dumpLength) + "");
		}

		// Receiver reports see every packet, including those that fail the SSRC check below.
		receiverReportHandler.handleRTPPacket(addr, audioTrack, packet, offset, length);

		// if the SSRC doesn't match then exit
		if (!checkRTPSSRC(addr, audioTrack, packet, offset, length))
			return;

		// remove any RTP padding
		int endOffset = removeRTPPadding(packet, offset, length);

		rtpSequence.handleRTPPacket(audioTrack, packet, offset, endOffset);

		long rtpTimecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		this.timestamp.set(rtpTimecode);

		setVideoCodecId(audioTrack, 7);

		try
		{
			int marker = (packet[offset + 1] >> 7) & 0x1;

			boolean newPacket = false;

			// A timestamp change flushes the previous frame, first closing any open FU-A length.
			// newPacket stays false for the very first timestamp, so resync cannot finish on the
			// stream's first frame.
			if (this.timestamp.get() != lastFrameTimestamp)
			{
				// we got a new timestamp
				if (currentPacket != null)
				{
					clearFuaHeader();
					sendPacket(audioTrack, currentPacket, false);
				}

				currentPacket = null;

				if (lastFrameTimestamp >= 0)
					newPacket = true;

				lastFrameTimestamp = this.timestamp.get();
			}

			int payloadOffset = skipRTPExtensions(packet, offset, endOffset, 12);

			int nalType;

			// started mid-stream or a sample has been dropped or there is a gap in the RTP sequence
			if (waitingForResync)
			{
				// Packets of the same frame are dropped. On the next frame, lastSequence is set to
				// one less than the current sequence so the gap check below passes.
				if (!newPacket)
				{
					dropCount++;
					currentPacket = null;
					if (debugLog)
						 WMSLoggerFactory.getLogger(null).debug(logTimeContext(audioTrack) + FileChunk.regionMatches(-28 - -31, "") + dropCount);
					return;
				}
				else
				{
					resyncTimestamp = this.timestamp.get();
					lastSequence = rtpSequence.longValue() - 1;
					waitingForResync = false;
				}
			}

			long rtpSequence = this.rtpSequence.longValue();

			// A sequence number that does not follow lastSequence counts as lost. Anything at or
			// below lastSequence is dropped without moving lastSequence, unless more than 30 such
			// packets come in a row. A forward jump, e.g. lastSequence 100 then 103, starts a
			// resync at once, and lastSequence becomes 103.
			if (lastSequence != -1 && lastSequence + 1 != rtpSequence)
			{
				waitingForResync = false;
				lostPacketCount++;
				
				if (lostPacketCount > 30)
				{
					waitingForResync = true;
					dropCount = 0;
					if (debugLog)
						 WMSLoggerFactory.getLogger(null).debug(logTimeContext(audioTrack) + FileChunk.regionMatches(5 - 11, "") + rtpSequence + FileChunk.regionMatches(-54 - 33, "") + lastSequence + FileChunk.regionMatches(80 + 105, "") + lostPacketCount);
				}
				else if (rtpSequence <= lastSequence)
				{
					if (debugLog)
						 WMSLoggerFactory.getLogger(null).debug(logTimeContext(audioTrack) + Base64.substring("", 4 + 53) + rtpSequence + Base64.substring("", 448 / 91) + lastSequence + Base64.substring("", -49 - 40) + lostPacketCount);
					return;
				}
				else
				{
					waitingForResync = true;
					dropCount = 0;
					if (debugLog)
						 WMSLoggerFactory.getLogger(null).debug(logTimeContext(audioTrack) + FileChunk.regionMatches(15 * 21, "") + rtpSequence + FileChunk.regionMatches(-31 - 42, "") + lastSequence + FileChunk.regionMatches(-41 - 4, "") + lostPacketCount);
				}

				if (waitingForResync)
				{
					currentPacket = null;
					lastSequence = this.rtpSequence.longValue();
					return;
				}
			}

			// Reached only by in-order packets (or the first one), which become the new reference
			// for gaps and timing.
			resyncTimestamp = this.timestamp.get();
			lastSequence = this.rtpSequence.longValue();
			lostPacketCount = 0;

			if (payloadOffset >= endOffset)
				return;
			
			if (annexBMode)
			{
				// Payload goes in unparsed; length prefixes are produced later in sendPacket.
				startPacket(this.timestamp.get());
				RTPPacketFragment fragment = new RTPPacketFragment(packet, offset + payloadOffset, endOffset - payloadOffset);
				currentPacket.addFragment(fragment);
			}
			else
			{
				// The low five bits of the first payload byte select how the rest of the payload
				// is parsed.
				nalType = packet[offset + payloadOffset + 0] & 0x1f;

				// type 30 carries a 12-byte prefix before the actual NAL header
				if (nalType == 0x1e)
				{
					payloadOffset += 12;
					if (payloadOffset >= endOffset)
						return;
					nalType = packet[offset + payloadOffset + 0] & 0x1f;
				}

				// The whole remaining payload is one NAL unit, header included, e.g. 1200 bytes
				// gives prefix 00 00 04 B0.
				if (nalType >= 0 && nalType <= 23)
				{
					// single nal unit
					int dataLength = endOffset - payloadOffset;

					if (debugLog)
						 WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(9 * 41, "") + this.timestamp.get() + FileChunk.regionMatches(13 + 83, "") + dataLength );

					if (dataLength > 0)
					{
						startPacket(this.timestamp.get());	

						clearFuaHeader();

						byte[] lenBuffer = new byte[4];
						lenBuffer[0] = (byte) ((dataLength >> 24) & 0x000000FF);
						lenBuffer[1] = (byte) ((dataLength >> 16) & 0x000000FF);
						lenBuffer[2] = (byte) ((dataLength >> 8) & 0x000000FF);
						lenBuffer[3] = (byte) ((dataLength) & 0x000000FF);

						RTPPacketFragment fragment = new RTPPacketFragment(lenBuffer, 0, lenBuffer.length);
						currentPacket.addFragment(fragment);

						fragment = new RTPPacketFragment(packet, offset + payloadOffset, endOffset - payloadOffset);
						currentPacket.addFragment(fragment);
					}
				}
				else if (nalType == 24)
				{
					// stapA
					if (debugLog)
						 WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 119 + 24) + this.timestamp.get());
					// len excludes the one-byte STAP-A header; n walks it as 2-byte sizes, each
					// followed by its unit.
					int len = endOffset - payloadOffset - 1;
					int stapPayloadOffset = offset + payloadOffset + 1;

					int n = 0;

					while (true)
					{
						// The loop stops when fewer than 2 bytes remain or a size is 0. For len 20
						// with sizes 6 and 10: copy at n=2, n=8, copy at n=10, n=20, stop.
						if (len - n < 2)
							break;

						int aggLength = (int) BufferUtils.byteArrayToInt(packet, stapPayloadOffset + n, 2);
						n += 2;

						if (aggLength == 0)
							break;
						// Sizes larger than what remains are skipped but still advance n, which
						// ends the loop; units of type 14 or outside 1..23 are skipped too.
						if ((aggLength > 0) && (aggLength <= (len - n)))
						{
							nalType = packet[stapPayloadOffset + n] & 0x1f;
							if (debugLog)
								 WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(21 * 35, "") + this.timestamp.get() + FileChunk.regionMatches(33 * 41, "") + aggLength );
							if ((nalType >= 1) && (nalType <= 23) && (nalType != 14))
							{
								startPacket(this.timestamp.get());	

								clearFuaHeader();

								byte[] lenBuffer = new byte[4];
								lenBuffer[0] = (byte) ((aggLength >> 24) & 0x000000FF);
								lenBuffer[1] = (byte) ((aggLength >> 16) & 0x000000FF);
								lenBuffer[2] = (byte) ((aggLength >> 8) & 0x000000FF);
								lenBuffer[3] = (byte) ((aggLength) & 0x000000FF);

								RTPPacketFragment fragment = new RTPPacketFragment(lenBuffer, 0, lenBuffer.length);
								currentPacket.addFragment(fragment);

								fragment = new RTPPacketFragment(packet, stapPayloadOffset + n, aggLength);
								currentPacket.addFragment(fragment);
							}
						}
						n += aggLength;
						if (n >= len)
							break;
					}
				}
				else if (nalType == 28)
				{
					// fu-A
					boolean startBit = false;

					// Needs both the FU indicator and the FU header byte; shorter payloads are
					// ignored.
					if (payloadOffset + 1 < endOffset)
					{
						startBit = ((packet[offset + payloadOffset + 1] >> 7) & 0x1) == 1;

						if (debugLog)
							 WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(36 + 69, "") + this.timestamp.get() + Base64.substring("", 363 / 113) + startBit);

						// A packet is created even when the start fragment was lost, so middle
						// fragments still get appended.
						startPacket(this.timestamp.get());	
						
						if (startBit)
						{
							// start of a fragmented NAL unit
							clearFuaHeader(); // write the length of any previous FU-A unit

								// The rebuilt NAL header takes the top three bits of the indicator
								// and the type from the FU header.
								int nalByte1 = packet[offset + payloadOffset + 0] & 0xFF;
								int nalByte2 = packet[offset + payloadOffset + 1] & 0xFF;
								int naluType = nalByte2 & 0x1F;
								int naluNRI = nalByte1 & 0xE0;

								naluType |= naluNRI;

								// 4-byte length placeholder (filled in by clearFuaHeader) followed by the rebuilt NAL header
								fuaHeaderBuffer = new byte[5];
								// A 1002-byte payload gives 1000 data bytes plus the rebuilt
								// header byte, so the length is 1001; each later fragment adds its
								// payload minus 2.
								fuaTotalLength = (endOffset - payloadOffset) - 2 + 1;
								fuaHeaderBuffer[4] = (byte) (naluType & 0x000000FF);

								RTPPacketFragment fragment = new RTPPacketFragment(fuaHeaderBuffer, 0, fuaHeaderBuffer.length);
								currentPacket.addFragment(fragment);
							}
							else
								fuaTotalLength += (endOffset - payloadOffset) - 2;

						// append the fragment payload
						RTPPacketFragment fragment = new RTPPacketFragment(packet, offset + payloadOffset + 2, (endOffset - payloadOffset) - 2);
						currentPacket.addFragment(fragment);
					}
				}
				else if (nalType == 25)
				{
					// STAP-B
					if (logThrottle.doLog())
						 WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.regionMatches(23 + 103, ""));
				}
				else if (nalType == 26)
				{
					// MTAP16
					if (logThrottle.doLog())
						 WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.substring("", 47 * 35));
				}
				else if (nalType == 27)
				{
					// MTAP24
					if (logThrottle.doLog())
						 WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.substring("", 55 * 61));
				}
				else if (nalType == 29)
				{
					// fu-b
					if (logThrottle.doLog())
						 WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.substring("", -38 - -34));
				}
	
			}
		}
		catch (Exception e)
		{
			 // Errors are logged and the packet is abandoned; assembly state is left as it was.
			 WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.substring("", -55 - 25) + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack audioTrack)
	{
		// If the track waits for the first end, packets are discarded until a later timestamp
		// begins a frame.
		waitingForResync = audioTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, audioTrack);
	}

	public void shutdown(RTPTrack audioTrack)
	{
	}

	public long getAdjTimecode(RTPTrack audioTrack)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync covers its timestamp.
		if (resyncTimestamp != -1 && rtcpHandler.isTimeSyncReady(audioTrack, resyncTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(resyncTimestamp, audioTrack.getTimescale());
		
		return -1;
	}
	
	// holds back one packet so a time offset can be derived when timecodes go backwards
	@Override
	protected void sendPacket(RTPTrack videoTrack, RTPPacket packet, boolean isPreviewFrame)
	{
		// In annex B mode the frame is converted before it is held, so the superclass only
		// receives length-prefixed data.
		if (annexBMode)
		{
			packet.h264StartCodesToLengths();
		}

		RTPPacket sendPacket = null;
		if (pendingPacket != null)
		{
			sendPacket = pendingPacket;

			long sendTimecode = sendPacket.getTimecode();
			long currentTimecode = packet.getTimecode();

			// With previous 3000, held 9000 and current 6000, the held frame gets timecode 4500
			// and an offset of the millisecond gap between 4500 and 9000; with no previous frame,
			// the current timecode is used instead of the midpoint.
			if (currentTimecode < sendTimecode)
			{
				long adjCurrentTimecode = currentTimecode;
				long adjSendTimecode = sendTimecode;
				if (previousTimecode != -1)
					adjCurrentTimecode = (previousTimecode + currentTimecode) / 2;
				int timescale = videoTrack.getTimescale();
				long sendTimecodeMs = rtcpHandler.convertTimeSyncTimecode(adjCurrentTimecode, timescale);
				long currentTimecodeMs = rtcpHandler.convertTimeSyncTimecode(adjSendTimecode, timescale);
				
				sendPacket.setTimecode(adjCurrentTimecode);

				sendPacket.setTimeoffset(currentTimecodeMs - sendTimecodeMs);
			}
		}
		
		// Every call holds the new frame back, so the first call sends nothing and the last frame
		// waits for a later one.
		pendingPacket = packet;
		
		if (sendPacket != null)
		{
			previousTimecode = sendPacket.getTimecode();
			super.sendPacket(videoTrack, sendPacket, isPreviewFrame);
		}
	}

}
