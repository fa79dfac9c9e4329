/*
 * Turns FLV-style audio and video packets into an MPEG transport stream. It packs 188-byte TS
 * packets into blocks and sends each block, with an RTP header when isRTPWrapped is set, on a
 * transport track. handleAMFPacket is the entry point: it loads settings once, writes a PAT and
 * PMT on a wall-clock interval, then either buffers audio frames in WaitingAAC until a group is
 * full or splits an H.264 frame into PES packets, with computePcrTimecode supplying the clock
 * reference. advanceBlock, finishBlock and sendBlock share the block, pcount and pptr fields to
 * place each TS packet and emit finished blocks. extractStreamInfo should run before packets
 * arrive, because the codecs it records choose the PMT stream types and whether audio carries the
 * PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps state across calls: continuity counters, pending audio, codec config and the current
 * block. Output from one call depends on earlier ones, so packets must arrive in stream order.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Minimum wall-clock gap in milliseconds between PAT/PMT pairs, compared against
	 * System.currentTimeMillis.
	 */
	public static final int PATINTERVAL = 90;
	public static final int PCRINTERVAL = 36;

	/**
	 * Every TS packet written fills exactly this many bytes of the block.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Bytes reserved at the front of each block for the RTP header when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default packets per block: 7 × 188 = 1316 bytes, or 1328 with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames gathered into one PES packet before any audio is written.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Receives every block. It is looked up on the first handleAMFPacket call; while it stays
	 * null, media handling is skipped.
	 */
	protected RTPTrack transportTrack = null;

	/**
	 * Wall-clock milliseconds of the last PAT/PMT; -1 forces one on the first call.
	 */
	protected long lastPAT = -1;

	/**
	 * The block currently being filled. It is null until advanceBlock allocates it and null again
	 * after finishBlock. pcount is the number of packet slots used, and pptr is the byte offset of
	 * the slot being written.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;

	/**
	 * PID 256 (0x100); the same value is written into the PMT, so the two stay in step.
	 */
	protected int videoPID = 256;
	/**
	 * 0xe0 is the PES stream id of the first video stream.
	 */
	protected byte videoStreamID = (byte) 0xe0;
	/**
	 * FLV video codec id set by extractStreamInfo. While it is -1, audio packets carry the PCR.
	 */
	protected int videoCodec = -1;

	/**
	 * PID 257 (0x101), also written into the PMT.
	 */
	protected int audioPID = 257;
	protected int dataPID = 258;
	/**
	 * 0xc0 is the PES stream id of the first audio stream.
	 */
	protected byte audioStreamID = (byte) 0xc0;
	/**
	 * Set by extractStreamInfo; together with audioObjectType, chooses the PMT audio stream type.
	 */
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * On -1 the first packet uses counter 1, and only the low four bits are written. patCCounter
	 * is shared by the PAT and PMT.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;

	/**
	 * Decoded AAC sequence header. It is needed to build each ADTS header, so raw AAC frames that
	 * arrive before it are dropped.
	 */
	protected AACFrame aacFrame = null;

	/**
	 * SPS and PPS split out of the AVC sequence header and reinserted on keyframes that lack them.
	 * The config info supplies the NAL length-prefix size.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Millisecond times read by computePcrTimecode; lastPCRTimecode holds the last value it
	 * returned.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;

	/**
	 * Mark the discontinuity flag in the first PCR field of each media type; both are cleared
	 * after the first packet.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	protected WaitingAAC waitingAAC = new WaitingAAC();

	/**
	 * Configuration is read only on the first handleAMFPacket call.
	 */
	protected boolean inited = false;

	/**
	 * Milliseconds subtracted from the PCR so the clock reference runs behind the PTS/DTS values.
	 */
	protected int pcrBufferTime = 750;
	/**
	 * When true, each call ends by sending a partial block. mpegtsAlwaysSendZeroPacketLen writes 0
	 * as the PES length instead of the real size.
	 */
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * Running AAC position in samples and the sample rate it was counted at, used when
	 * moreAccurateTimecodes is on.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	/**
	 * Stream types from configuration; any value of 0 or more overrides the one derived from the
	 * codec in writePatAndPmt.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;

	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams (MP2T); it is used in the
		// RTP headers and the SDP.
		sdpTypeId = 33;
	}

	/**
	 * Moves pptr to a fresh 188-byte slot. While the block has room it steps one slot forward;
	 * otherwise it sends the full block and allocates a new one. Call it before writing each TS
	 * packet, and write only within block[pptr, pptr+188). Example with 7 per block and RTP: slots
	 * start at 12, 200, … 1140, and the 8th call sends the block and restarts at 12.
	 */
	private final void advanceBlock(OutputStream out, RTPTrack vtrack, long timecode)
	{
		if (block != null && pcount < mpegtsPacketsPerBlock)
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
		else
		{
			if (block != null)
			{
				sendBlock(out, vtrack, false, timecode);
			}
			// A new array is zero-filled, so any byte a packet writer skips stays 0.
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = isRTPWrapped ? TS_RTPHEADER : 0;
		}
	}

	/**
	 * Sends however many packets the block holds, even fewer than mpegtsPacketsPerBlock, and drops
	 * the block so the next advanceBlock starts a new one.
	 */
	private final void finishBlock(OutputStream out, RTPTrack vtrack, boolean checkForPadding, long timecode)
	{
		if (block != null)
		{
			sendBlock(out, vtrack, checkForPadding, timecode);
		}
		block = null;
	}

	private final void sendBlock(OutputStream out, RTPTrack vtrack, boolean checkForPadding, long timecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = vtrack.getSSRC();
				// The RTP timestamp is whatever 90 kHz timecode the caller passed, and each block
				// uses one sequence number.
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}

			// Only the used slots go out, so a partial block is shorter: 3 packets with RTP give
			// 12 + 564 = 576 bytes.
			int len = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;

			vtrack.sendRTPMessage(out, block, 0, len);
		}
	}

	/**
	 * Writes a PAT packet and then a PMT packet into two consecutive slots. Both use patCCounter
	 * as their continuity counter, which then steps once for the pair.
	 */
	private final int writePatAndPmt(OutputStream out, IMediaStream stream, RTPTrack videoTrack, long lastTimecode)
	{
		int totalLength = 0;
		// PAT
		advanceBlock(out, transportTrack, lastTimecode);
		totalLength += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);

		// PMT
		totalLength += TS_PACKETLEN;
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		// Configured stream types win over the codec-derived ones.
		if(this.audioStreamType>=0)
			audioStreamType=this.audioStreamType;
		
		if(this.videoStreamType>=0)
			videoStreamType=this.videoStreamType;
		
		advanceBlock(out, transportTrack, lastTimecode);
		totalLength += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);

		totalLength += TS_PACKETLEN;
		patCCounter++;

		return totalLength;
	}

	/**
	 * Takes the earlier of the last audio and video millisecond times, or whichever exists, raises
	 * it to lastPCRTimecode if lower and clamps it at 0. It then subtracts pcrBufferTime when the
	 * value is at least that large, and stores and returns the result. Example: audio 2000, video
	 * 1800, last 1000, buffer 750 gives 1800, then 1050; a value of 400 is returned unchanged.
	 */
	private final long computePcrTimecode()
	{
		long pcrTimecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
		{
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		}
		else if (lastAudioTimecode >= 0)
		{
			pcrTimecode = lastAudioTimecode;
		}
		else if (lastVideoTimecode >= 0)
		{
			pcrTimecode = lastVideoTimecode;
		}

		if (lastPCRTimecode != -1)
		{
			if (pcrTimecode < lastPCRTimecode)
				pcrTimecode = lastPCRTimecode;
		}

		if (pcrTimecode < 0)
			pcrTimecode = 0;

		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode -= pcrBufferTime;

		lastPCRTimecode = pcrTimecode;

		return pcrTimecode;
	}

	/**
	 * Converts one packet (type 8 audio, 9 video) into TS packets and returns the TS bytes
	 * produced by this call, PAT/PMT included. timecode is in milliseconds. An audio call often
	 * returns 0 because its frame is only buffered until the group fills.
	 */
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
	{
		int totalLength = 0;

		// Milliseconds to the 90 kHz clock: 1000 ms becomes 90000.
		long packetTimecode = timecode * 90;
		long lastTimecode = packetTimecode;

		if (!inited)
		{
			// load configuration properties
			if (stream == null)
				stream = videoTrack.getRTPStream().getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					// Each read passes the current field as its default, so absent keys keep the
					// defaults. For pcrBufferTime the second key falls back to the result of the
					// first.
					pcrBufferTime = props.getPropertyInt(FileChunk.regionMatches(15 * 19, ""), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(Base64.substring("", -65 - -5), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.regionMatches(25 - -42, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.substring("", 41 - -46), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.regionMatches(43 + 23, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.regionMatches(9 - 10, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.regionMatches(47 * 7, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.regionMatches(57 + 104, ""), moreAccurateTimecodes);
					videoPID = props.getPropertyInt(FileChunk.regionMatches(82 - 74, ""), videoPID);
					// Stream ids are masked to a single byte.
					videoStreamID = (byte) (props.getPropertyInt(FileChunk.regionMatches(41 * 49, ""), videoStreamID) & 0xff);
					videoStreamType = props.getPropertyInt(Base64.substring("", 77 - 7), videoStreamType);
					audioPID = props.getPropertyInt(Base64.substring("", 30 - 31), audioPID);
					audioStreamID = (byte) (props.getPropertyInt(Base64.substring("", -28 - 40), audioStreamID) & 0xff);
					audioStreamType = props.getPropertyInt(Base64.substring("", 37 * 55), audioStreamType);
					
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.substring("", 320 / 62) + mpegtsFlushEveryPacket);

				}
			}
			inited = true;
		}

		// write out the PAT to the basic transport stream every 90ms
		long wallclock = System.currentTimeMillis();
		// PAT/PMT repeat once more than 90 ms of wall-clock time has passed, regardless of media
		// timecodes.
		if (lastPAT == -1 || (wallclock - lastPAT) > PATINTERVAL)
		{
			lastPAT = wallclock;

			totalLength += writePatAndPmt(out, stream, videoTrack, packetTimecode);
		}
		
		
		if (transportTrack == null)
		{
			// Looked up by name on the RTP stream and retried on every call while it is null.
			transportTrack = videoTrack.getRTPStream().getTrack(Base64.substring("", 55 + 55));
		}

		// Every break out of this block skips the remaining media handling, but the flush step
		// after it still runs.
		process:
		{
			if (transportTrack == null)
				break process;

			videoTrack.getRTPStream();
			int size = amfPacket.getSize();
			// Packets under 2 bytes cannot hold the FLV header bytes read below.
			if (size < 2)
				break process;

			int type = amfPacket.getType();
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();

			// FLV audio: the first byte carries the codec id (10 is AAC, 2 is MP3). For AAC,
			// second byte 0 is the sequence header and 1 is a raw frame.
			if (type == 8)
			{
				byte[] data = amfPacket.getData();

				int audioCodec = FLVUtils.getAudioCodec(firstByte);
				// AAC packets that are not raw frames produce no output: a sequence header is
				// decoded and stored, and anything else is ignored.
				if (audioCodec == 10 && secondByte != 1)
				{
					if (secondByte == 0)
					{
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					}
					break process;
				}

				if (audioCodec == 10 && aacFrame == null)
					break process;

				if (audioCodec == 10)
				{
					if (moreAccurateTimecodes)
					{
						// On the first frame or a sample-rate change, the sample position resyncs
						// to the incoming timecode, e.g. 1000 ms at 44100 Hz gives 44100 samples.
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
						else
						{
							// Otherwise the position advances by the frame's sample count and must
							// land within 1 ms of the incoming timecode. Example: 44100 + 1024 =
							// 45124 samples is 1023 ms; if timecode is 1023, the PTS becomes
							// round(45124 × 90000 / 44100) = 92090 instead of 92070.
							long aacTimecode = lastAACTimecode + aacFrame.getSampleCount();
							long compatTimecode = Math.round(aacTimecode * 1000.0 / lastAACSampleRate);
							int timecodeDiff = (int) Math.abs(compatTimecode - timecode);
							if (debugAACTimecodes)
								System.out.println(Base64.substring("", -20 - -47) + timecodeDiff + Base64.substring("", 48 + 74) + compatTimecode + "" + timecode + "" + lastAACSampleRate);
							if (timecodeDiff <= 1)
							{
								packetTimecode = Math.round((double) (aacTimecode * 90000L) / lastAACSampleRate);
								lastAACTimecode = aacTimecode;
							}
							else
							{
								// if timecode is off by more than a millisecond then try to adjust it
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);

								if (debugAACTimecodes)
									System.out.println(Base64.substring("", 58 - -20) + timecodeDiff + FileChunk.regionMatches(101 + 90, "") + lastAACTimecode);
							}
						}
					}

					// 7 byte ADTS header plus the raw AAC payload
					aacFrame.setSize(7 + (size - 2));
					// The header is built from aacFrame after its size is set. The header and the
					// payload, which skips the 2 FLV bytes, are queued as fragments and copied
					// only when the group is written.
					byte[] header = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, header, 0);
					waitingAAC.fragments.add(new RTPPacketFragment(header, 0, header.length));
					waitingAAC.totalLength += header.length;
					waitingAAC.fragments.add(new RTPPacketFragment(data, 2, size - 2));
					waitingAAC.totalLength += size - 2;
					waitingAAC.frameCount++;
					// The group's timing comes from its first frame; later frames only update the
					// last values.
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = packetTimecode;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = packetTimecode;
				}
				else if (audioCodec == 2)
				{
					// MP3 payload starts after the 1-byte FLV audio header.
					waitingAAC.fragments.add(new RTPPacketFragment(data, 1, size - 1));
					waitingAAC.totalLength += size - 1;
					waitingAAC.frameCount++;

					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = packetTimecode;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = packetTimecode;
				}
				else
					break process;

				// Audio is held until mpegtsAudioGroupCount frames are queued; with the default of
				// 3, the first two calls only buffer.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break process;

				// The PCR input for audio is the group's first millisecond timecode.
				lastAudioTimecode = waitingAAC.firstTimecode;

				int alength = waitingAAC.totalLength;
				long firstTimestamp = waitingAAC.firstTimestamp;
				// lastTimestamp starts equal to firstTimestamp, so the PES PTS is the first
				// frame's.
				long lastTimestamp = firstTimestamp;

				boolean firstPayloadPackage = true;
				// Audio PES headers carry a PTS only, a 5-byte timestamp section.
				boolean firstHeaderPackage = false;

				// fpsent counts payload bytes copied so far; foffset is the position inside the
				// current fragment.
				int fpsent = 0;

				RTPPacketFragment fragment = waitingAAC.fragments.remove(0);
				int foffset = 0;

				int fsoffset = fragment.getOffset();
				int fslen = fragment.getLen();
				byte fsbuffer[] = fragment.getBuffer();

				// without video the audio PID carries the PCR
				boolean isPCR = false;
				long pcrTimecode = firstTimestamp;
				// isPCR is cleared after the first packet, so only the group's first TS packet
				// carries the PCR.
				if(videoCodec==-1)
				{
					pcrTimecode = computePcrTimecode();
					isPCR=true;
				}
				
				do
				{
					int packetSize = TS_PACKETLEN;
					int ack = 0;
					
					lastTimecode = firstTimestamp;

					// Each pass of this loop writes one complete 188-byte TS packet.
					advanceBlock(out, transportTrack, lastTimecode);

					totalLength += TS_PACKETLEN;

					block[pptr + ack] = TS_SYNCBYTE;
					ack += 1;

					// 0x40 is payload_unit_start_indicator, set on the packet that opens the PES;
					// the low five bits are the top bits of the PID.
					block[pptr + ack] = (byte) (((firstPayloadPackage ? 0x40 : 0x00) + ((audioPID >> 8) & 0x1F)));
					ack += 1;
					block[pptr + ack] = (byte) ((audioPID) & 0xff);
					ack += 1;
					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;

					// 0x10 means payload only, and 0x20 is OR'd in later when an adaptation field
					// is added. The low nibble is the continuity counter and wraps every 16.
					block[pptr + ack] = (byte) (0x10 + (audioCCounter & 0x0F));
					ack += 1;

					// PES header bytes this packet must hold: 9 fixed (start code, stream id,
					// length, two flag bytes, header length) plus the timestamp bytes.
					int packetHeader = 0;
					if (firstPayloadPackage)
						packetHeader = 9 + (firstHeaderPackage ? 10 : 5);
					int dataLength = packetSize - ack - packetHeader;
					if (dataLength > alength - fpsent)
						dataLength = alength - fpsent;

					// adaptation field
					if (isPCR)
					{
						// The PCR adaptation field is 8 bytes: length, flags and a 6-byte PCR. gap
						// pads when the rest of the group can't fill the packet. Example: the
						// first packet of a 600-byte group has 4 + 14 + 8 header bytes, leaving
						// 162 data bytes, a gap of 0 and a length byte of 7.
						block[pptr + 3] |= 0x20;
						int stufflen = 8;
						int adataLength = packetSize - ack - packetHeader - stufflen;
						if (adataLength > alength - fpsent)
							adataLength = alength - fpsent;

						int gap = packetSize - (ack + adataLength + packetHeader + stufflen);
						if (gap < 0)
							gap = 0;

						// adaptation_field_length excludes its own byte, hence stufflen - 1.
						block[pptr + ack] = (byte) ((stufflen - 1 + gap) & 0xFF);
						ack += 1;

						// pcr adaptation field
						block[pptr + ack] = (byte) (((isFirstAudioPacket ? 0x80 + 0x10 : 0x10)) & 0xFF);
						ack += 1;

						// PCR base = milliseconds × 90, shifted left 7. Read big-endian, bytes 3–6
						// then hold base bits 32–1 and the top bit of byte 7 holds bit 0. 0x7e
						// sets the six reserved bits, and the low extension byte stays zero from
						// allocation.
						byte pcrbuf[] = BufferUtils.longToByteArray((pcrTimecode * 90) << 7);

						block[pptr + ack + 4] = (byte) ((pcrbuf[7] & 0x80) + 0x7e);
						block[pptr + ack + 3] = (byte) (pcrbuf[6] & 0xff);
						block[pptr + ack + 2] = (byte) (pcrbuf[5] & 0xff);
						block[pptr + ack + 1] = (byte) (pcrbuf[4] & 0xff);
						block[pptr + ack + 0] = (byte) (pcrbuf[3] & 0xff);

						ack += 6;

						if (gap > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ack, gap);
							ack += gap;
						}

						// Recomputed after the adaptation field's real size is known.
						dataLength = packetSize - ack - packetHeader;
						if (dataLength > alength - fpsent)
							dataLength = alength - fpsent;
					}
					else
					{
						// A short final packet gets a stuffing adaptation field of exactly gap
						// bytes: a length byte of gap-1, a zero flags byte and gap-2 fill bytes. A
						// gap of 1 uses a lone zero length byte. Example: 20 bytes left gives gap
						// 164, length 163, flags, then 162 fill bytes.
						if (ack + dataLength + packetHeader < packetSize)
						{
							int gap = packetSize - (ack + dataLength + packetHeader);

							block[pptr + 3] |= 0x20;

							if (gap > 1)
							{
								gap -= 1;
								block[pptr + ack] = (byte) (gap & 0xFF);
								ack += 1;
								block[pptr + ack] = 0;
								ack += 1;

								gap -= 1;
								if (gap > 0)
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ack, gap);
								ack += gap;
							}
							else
							{
								block[pptr + ack] = 0;
								ack += 1;
							}
						}
					}
					isPCR=false;
					
					if (firstPayloadPackage)
					{
						block[pptr + ack] = 0x00;
						ack += 1;
						block[pptr + ack] = 0x00;
						ack += 1;
						block[pptr + ack] = 0x01;
						ack += 1;

						block[pptr + ack] = audioStreamID;
						ack += 1;

						int headerLength = firstHeaderPackage ? 10 : 5;
						// PES_packet_length counts bytes after the length field: 3 flag/length
						// bytes, the timestamp header and the payload, e.g. 600 + 5 + 3 = 608. 0
						// signals an unbounded length.
						int pesDataLength = alength + headerLength + 3;

						if (mpegtsAlwaysSendZeroPacketLen)
						{
							pesDataLength = 0;
						}

						BufferUtils.intToByteArray(pesDataLength, block, (int) (pptr + ack), 2);
						ack += 2;

						block[pptr + ack] = (byte) 0x80; // marker
						ack += 1;
						block[pptr + ack] = (byte) ((firstHeaderPackage ? 0xc0 : 0x80)); // PTS,
																						// PTS+DTS
						ack += 1;
						block[pptr + ack] = (byte) headerLength;
						ack += 1;

						// The 33-bit timestamp is written last byte first in 3/15/15-bit parts,
						// each followed by a marker bit of 1. The leading nibble is 0x2 for PTS
						// only, 0x3 for a PTS followed by a DTS, and 0x1 for the DTS.
						long dataTs = lastTimestamp;

						// sync
						block[(int) (pptr + ack + 4)] = (byte) ((((((dataTs & 0x7FL) << 1) + 1L))) & 0xff);
						dataTs = (dataTs >> 7);
						block[(int) (pptr + ack + 3)] = (byte) ((dataTs) & 0xff);

						// sync
						dataTs = (dataTs >> 8);
						block[(int) (pptr + ack + 2)] = (byte) ((((((dataTs & 0x7FL) << 1) + 1L))) & 0xff);
						dataTs = (dataTs >> 7);
						block[(int) (pptr + ack + 1)] = (byte) (dataTs & 0xff);

						dataTs = (dataTs >> 8);
						block[(int) (pptr + ack + 0)] = (byte) (((((dataTs & 0x07L) << 1) + 1L) + (firstHeaderPackage ? 0x30 : 0x20)) & 0xff);

						ack += 5;

						if (firstHeaderPackage)
						{
							long dts = firstTimestamp;

							// sync
							block[(int) (pptr + ack + 4)] = (byte) ((((((dts & 0x7FL) << 1) + 1L))) & 0xff);
							dts = (dts >> 7);
							block[(int) (pptr + ack + 3)] = (byte) ((dts) & 0xff);

							// sync
							dts = (dts >> 8);
							block[(int) (pptr + ack + 2)] = (byte) ((((((dts & 0x7FL) << 1) + 1L))) & 0xff);
							dts = (dts >> 7);
							block[(int) (pptr + ack + 1)] = (byte) (dts & 0xff);

							dts = (dts >> 8);
							block[(int) (pptr + ack + 0)] = (byte) (((((dts & 0x07L) << 1) + 1L) + (firstHeaderPackage ? 0x10 : 0x20)) & 0xff);

							ack += 5;
						}
					}

					// Fills the packet from successive fragments, switching to the next fragment
					// when one runs out, until the packet is full or the group is done.
					do
					{
						int flen = dataLength;
						if (flen > fslen - foffset)
							flen = fslen - foffset;
						System.arraycopy(fsbuffer, fsoffset + foffset, block, pptr + ack, flen);
						foffset += flen;
						ack += flen;
						fpsent += flen;
						dataLength -= flen;
						if (foffset >= fslen)
						{
							foffset = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								fragment = waitingAAC.fragments.remove(0);

								fsoffset = fragment.getOffset();
								fslen = fragment.getLen();
								fsbuffer = fragment.getBuffer();
							}
						}

					}
					while (ack < packetSize && fpsent < alength);

					firstPayloadPackage = false;
					isFirstAudioPacket = false;
				}
				while (fpsent < alength);

				// The group is fully written, so the queue is reset for the next one.
				waitingAAC.clear();

				// AUDIO
			}
			else if (type == 9)
			{
				// Set before the config check, so sequence headers also advance the video PCR
				// input.
				lastVideoTimecode = timecode;

				int codec = FLVUtils.getVideoCodec(firstByte);
				byte[] data = amfPacket.getData();

				// AVC (codec 7): second byte 0 is the sequence header and 1 is NAL units; anything
				// else produces no output.
				if (codec == 7 && secondByte != 0x01)
				{
					if (secondByte == 0)
					{
						// The AVCC config starts after the 5-byte FLV video header.
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, size - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
					}
					break process;
				}

				// DTS = timecode × 90 and PTS = (timecode + offset) × 90, e.g. 1000 ms with a 66
				// ms offset gives DTS 90000 and PTS 95940. A nonzero offset writes both timestamps
				// and a 10-byte header.
				int timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
				long dtsTime = timecode * 90;
				long ptsTime = (timecodeOffset == 0) ? dtsTime : (timecode + (long) timecodeOffset) * 90;
				
				boolean hasOffsetTimecode = (ptsTime != dtsTime);

				int pos = 5;

				List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
				int fcount = 0;

				int dataLength = 0;

				boolean hasSPS = false;
				boolean hasPPS = false;
				boolean hasAUD = false;

				// One shared 00 00 00 01 start code is placed before every NAL in place of its
				// length prefix.
				byte[] nalu = new byte[4];
				nalu[3] = 1;

				int nalLen = 4;
				if (h264CodecConfigInfo != null)
				{
					nalLen = h264CodecConfigInfo.nalUnitLen;
				}
				int nalPos = 0;

				// get all the NALUs and wrap them with a header
				// loop while we can still read in the NAL Unit length
				while (pos + nalLen <= size)
				{
					// read the NAL
					nalPos = BufferUtils.byteArrayToInt(data, pos, nalLen);
					// move the position to the next NALU
					pos += nalLen;

					if (nalPos <= 0 || pos + nalPos > size)
					{
						// invalid or unparsable NALU so we stop
						break;
					}
					else
					{
						// get the NALU type
						int ntype = data[pos] & 0x1f;
						// NAL types 7, 8 and 9 are SPS, PPS and AUD.
						if (ntype == 7)
						{
							hasSPS = true;
						}
						else if (ntype == 8)
						{
							hasPPS = true;
						}
						else if (ntype == 9)
						{
							hasAUD = true;
						}

						// create the NALU header and insert it before the NALU
						fragments.add(new RTPPacketFragment(nalu, 0, nalu.length));
						fragments.add(new RTPPacketFragment(data, pos, nalPos));

						// dataLength is the total output size including start codes; fcount counts
						// NAL units, not fragments.
						dataLength += nalPos + nalu.length;

						fcount += 1;

						// move the position to the end of the NALU
						pos += nalPos;

						if (pos >= size)
						{
							break;
						}
					}
				}

				boolean sentAUD = false;
				boolean sentPPS = false;
				boolean sentSPS = false;
				int index = 0;

				// FLV frame type 1 is a keyframe and 3 is a disposable inter frame.
				int frameType = FLVUtils.getFrameType(firstByte);

				// if the NALUs don't have an AUD, insert one now
				if (!hasAUD)
				{
					if (!hasAUD)
					{
						// Start code, then NAL type 9, then primary_pic_type in the top three bits
						// plus a stop bit: 0x10 gives 0, 0x30 gives 1, 0x50 gives 2. Inserting at
						// index 0 puts it first.
						byte[] auddat = new byte[6];
						auddat[3] = 0x01;
						auddat[4] = 0x09; // AUD NAL unit type
						if (frameType == 1)
						{ // keyframe
							auddat[5] = 0x10;
						}
						else if (frameType == 3)
						{
							auddat[5] = 0x50;
						}
						else
						{
							auddat[5] = 0x30;
						}
						fragments.add(index, new RTPPacketFragment(auddat, 0, auddat.length));
						index += 1;
						dataLength += auddat.length;
						fcount += 1;
						sentAUD = true;
					}
				}
				else
				{
					// keep the existing AUD (header and body) first
					index += 2;
				}

				// add SPS and PPS if we have a key frame and they are *not* in the
				// NALUs
				if (frameType == 1 && (!hasPPS || !hasSPS))
				{
					// if we have a key frame and no SPS, add the stored one
					// if we have it
					if (frameType == 1 && !hasSPS && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
					{
						// SPS goes right after the AUD; index advances so any PPS follow it.
						byte[] sdat = new byte[4];
						sdat[3] = 0x01;
						fragments.add(index, new RTPPacketFragment(sdat, 0, sdat.length));
						index += 1;
						fragments.add(index, new RTPPacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
						index += 1;
						dataLength += h264CodecConfigPart.sps.length + sdat.length;
						fcount += 1;
						sentSPS = true;
					}

					// if we have a key frame and no PPS, add the stored ones
					// if we have any
					if (frameType == 1 && !hasPPS && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
					{
						// Each stored PPS gets its own start code, in stored order.
						for (byte[] pdat : h264CodecConfigPart.ppss)
						{
							byte[] ppsheader = new byte[4];
							ppsheader[3] = 0x01;
							fragments.add(index, new RTPPacketFragment(ppsheader, 0, ppsheader.length));
							index += 1;
							fragments.add(index, new RTPPacketFragment(pdat, 0, pdat.length));
							index += 1;
							dataLength += pdat.length + ppsheader.length;
							fcount += 1;
							sentPPS = true;
						}
					}
				}

				if (fcount > 0)
				{
					int alength = dataLength;

					RTPPacketFragment fragment = fragments.remove(0);
					int foffset = 0;

					int fsoffset = fragment.getOffset();
					int fslen = fragment.getLen();
					byte fsbuffer[] = fragment.getBuffer();

					int totalGroupl = 0;
					int pn = 0;
					
					// One PCR value serves every PES group of this frame.
					long pcrTimecode = computePcrTimecode();
					
					do
					{
						// each PES group starts with a PCR and a PES header
						boolean firstPayloadPackage = true;
						boolean isPCR = true;
						
						int atotalGroupl = 0;
						int agroupl = alength - totalGroupl;
						// 0xfff2 = 65522 keeps 65522 + 10 + 3 = 65535 within the 16-bit length. A
						// 150000-byte frame splits into groups of 65522, 65522 and 18956.
						int maxPesPayload = 0xfff2;
						if (mpegtsAlwaysSendZeroPacketLen)
							maxPesPayload = Integer.MAX_VALUE;
						if (agroupl > maxPesPayload)
							agroupl = maxPesPayload;

						// pn numbers the groups; only the first gets data_alignment_indicator
						// (0x84 rather than 0x80).
						pn++;

						do
						{
							int packetSize = TS_PACKETLEN;
							int ack = 0;
							lastTimecode = packetTimecode;

							advanceBlock(out, transportTrack, lastTimecode);
							totalLength += TS_PACKETLEN;

							block[pptr + ack] = TS_SYNCBYTE;
							ack += 1;

							block[pptr + ack] = (byte) (((firstPayloadPackage ? 0x40 : 0x00) + ((videoPID >> 8) & 0x1F)));
							ack += 1;
							block[pptr + ack] = (byte) ((videoPID) & 0xff);
							ack += 1;
							if (videoCCounter == -1)
								videoCCounter = 1;
							else
								videoCCounter++;

							block[pptr + ack] = (byte) (0x10 + (videoCCounter & 0x0F));
							ack += 1;

							int packetHeader = 0;
							if (firstPayloadPackage)
								packetHeader = 9 + (hasOffsetTimecode ? 10 : 5);
							int dataLength2 = packetSize - ack - packetHeader;
							if (dataLength2 > agroupl - atotalGroupl)
								dataLength2 = agroupl - atotalGroupl;

							if (isPCR)
							{
								block[pptr + 3] |= 0x20;
								int stufflen = 8;
								int adataLength = packetSize - ack - packetHeader - stufflen;
								if (adataLength > agroupl - atotalGroupl)
									adataLength = agroupl - atotalGroupl;

								// gap stays 0 unless the remaining group payload leaves room in
								// the packet.
								int gap = 0;
								if (ack + adataLength + packetHeader + stufflen < packetSize)
									gap = packetSize - (ack + adataLength + packetHeader + stufflen);

								block[pptr + ack] = (byte) ((stufflen - 1 + gap) & 0xFF);
								ack += 1;
								// 0x40 adds random_access_indicator on keyframes; 0x80 marks the
								// very first video packet as a discontinuity.
								block[pptr + ack] = (byte) (((isFirstVideoPacket ? 0x80 + 0x10 : 0x10) | ((frameType == 1) ? 0x40 : 0)) & 0xFF);
								ack += 1;

								byte pcrbuf[] = BufferUtils.longToByteArray((pcrTimecode * 90) << 7);

								block[pptr + ack + 4] = (byte) ((pcrbuf[7] & 0x80) + 0x7e);
								block[pptr + ack + 3] = (byte) (pcrbuf[6] & 0xff);
								block[pptr + ack + 2] = (byte) (pcrbuf[5] & 0xff);
								block[pptr + ack + 1] = (byte) (pcrbuf[4] & 0xff);
								block[pptr + ack + 0] = (byte) (pcrbuf[3] & 0xff);

								ack += 6;

								if (gap > 0)
								{
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ack, gap);
									ack += gap;
								}

								dataLength2 = packetSize - ack - packetHeader;
								if (dataLength2 > agroupl - atotalGroupl)
									dataLength2 = agroupl - atotalGroupl;
							}
							else
							{
								if (ack + dataLength2 + packetHeader < packetSize)
								{
									int gap = packetSize - (ack + dataLength2 + packetHeader);

									block[pptr + 3] |= 0x20;

									if (gap > 1)
									{
										gap -= 1;
										block[pptr + ack] = (byte) (gap & 0xFF);
										ack += 1;
										block[pptr + ack] = 0;
										ack += 1;

										gap -= 1;
										if (gap > 0)
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + ack, gap);
										ack += gap;
									}
									else
									{
										block[pptr + ack] = 0;
										ack += 1;
									}
								}
							}
							isPCR = false;

							if (firstPayloadPackage)
							{
								block[pptr + ack] = 0x00;
								ack += 1;
								block[pptr + ack] = 0x00;
								ack += 1;
								block[pptr + ack] = 0x01;
								ack += 1;

								block[pptr + ack] = videoStreamID;
								ack += 1;

								int headerLength = hasOffsetTimecode ? 10 : 5;
								int pesDataLength = agroupl + headerLength + 3;

								if (mpegtsAlwaysSendZeroPacketLen)
								{
									pesDataLength = 0;
								}
								else
								{
									if (pesDataLength >= (64 * 1024))
									{
										System.out.println(Base64.substring("", -1 - 29) + pesDataLength);
									}
								}

								BufferUtils.intToByteArray(pesDataLength, block, (int) (pptr + ack), 2);
								ack += 2;

								if (pn > 1)
								{
									block[pptr + ack] = (byte) 0x80; // marker
									ack += 1;
								}
								else
								{
									block[pptr + ack] = (byte) 0x84; // marker bit,
																		// Data
																		// alignment
																		// indicator
									ack += 1;
								}

								block[pptr + ack] = (byte) ((hasOffsetTimecode ? 0xc0 : 0x80)); // PTS,
																								// PTS+DTS
								ack += 1;
								block[pptr + ack] = (byte) headerLength;
								ack += 1;

								// PTS then DTS, in the same 5-byte layout as audio.
								long dataTs = ptsTime;
								long dts = dtsTime;

								// sync
								block[(int) (pptr + ack + 4)] = (byte) ((((((dataTs & 0x7FL) << 1) + 1L))) & 0xff);
								dataTs = (dataTs >> 7);
								block[(int) (pptr + ack + 3)] = (byte) ((dataTs) & 0xff);

								// sync
								dataTs = (dataTs >> 8);
								block[(int) (pptr + ack + 2)] = (byte) ((((((dataTs & 0x7FL) << 1) + 1L))) & 0xff);
								dataTs = (dataTs >> 7);
								block[(int) (pptr + ack + 1)] = (byte) (dataTs & 0xff);

								dataTs = (dataTs >> 8);
								block[(int) (pptr + ack + 0)] = (byte) (((((dataTs & 0x07L) << 1) + 1L) + (hasOffsetTimecode ? 0x30 : 0x20)) & 0xff);

								ack += 5;

								if (hasOffsetTimecode)
								{

									// sync
									block[(int) (pptr + ack + 4)] = (byte) ((((((dts & 0x7FL) << 1) + 1L))) & 0xff);
									dts = (dts >> 7);
									block[(int) (pptr + ack + 3)] = (byte) ((dts) & 0xff);

									// sync
									dts = (dts >> 8);
									block[(int) (pptr + ack + 2)] = (byte) ((((((dts & 0x7FL) << 1) + 1L))) & 0xff);
									dts = (dts >> 7);
									block[(int) (pptr + ack + 1)] = (byte) (dts & 0xff);

									dts = (dts >> 8);
									block[(int) (pptr + ack + 0)] = (byte) (((((dts & 0x07L) << 1) + 1L) + (hasOffsetTimecode ? 0x10 : 0x20)) & 0xff);

									ack += 5;
								}
							}

							// Stops at packet end, group end or frame end. totalGroupl spans the
							// whole frame and atotalGroupl only the current group.
							do
							{
								int datal = dataLength2;
								if (datal > fslen - foffset)
								{
									datal = fslen - foffset;
								}

								System.arraycopy(fsbuffer, fsoffset + foffset, block, pptr + ack, datal);

								foffset += datal;
								ack += datal;
								totalGroupl += datal;
								dataLength2 -= datal;
								atotalGroupl += datal;

								if (foffset >= fslen)
								{
									foffset = 0;
									if (fragments.size() > 0)
									{
										fragment = fragments.remove(0);
										fsoffset = fragment.getOffset();
										fslen = fragment.getLen();
										fsbuffer = fragment.getBuffer();
									}
								}
							}
							while (ack < packetSize && atotalGroupl < agroupl && totalGroupl < alength);

							firstPayloadPackage = false;

							isFirstVideoPacket = false;
						}
						while (atotalGroupl < agroupl && totalGroupl < alength);

					}
					while (totalGroupl < alength);
				}
			}
		}

		// Sends the partial block only when this call produced TS bytes.
		if (transportTrack != null && totalLength > 0 && mpegtsFlushEveryPacket)
		{
			finishBlock(out, transportTrack, false, lastTimecode);
		}

		return totalLength;
	}

	/**
	 * Writes nothing and returns 0; blocks leave only through advanceBlock when full or
	 * finishBlock when mpegtsFlushEveryPacket is set.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack videoTrack)
	{
		int totalLength = 0;
		return totalLength;
	}

	/**
	 * videoConfig may hold either media type. Type 8 sets audioCodec and, for AAC, audioObjectType
	 * decoded from audioConfig past its 2 FLV bytes; type 9 sets videoCodec.
	 */
	@Override
	public void extractStreamInfo(RTPTrack videoTrack, AMFPacket videoConfig, AMFPacket audioConfig)
	{
		if (videoConfig != null)
		{
			if (videoConfig.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(videoConfig);
				if (audioCodec == 10)
				{
					// also need to get the object type here if this is AAC
					if (audioConfig != null && audioConfig.getSize() > 2)
					{
						byte[] data = audioConfig.getData();
						if (data != null)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
							if (frame != null)
							{
								audioObjectType = frame.getProfileObjectType();
							}
						}
					}
				}
			}
			else if (videoConfig.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(videoConfig);
			}
		}
	}

	/**
	 * Builds one SDP string around sdpTypeId and the 90000 clock and wraps it in RTPDescribeInfo.
	 * If building the string throws, the error is logged and whatever was built is returned.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack vtrack, IMediaStream stream, AMFPacket aVideo, AMFPacket aAudio, int vColorFormat, int aColorFormat)
	{
		StringBuffer sdp = new StringBuffer();
		int timescale = 90000;

		try
		{
			sdp.append(FileChunk.regionMatches(339 / 100, "") + sdpTypeId + FileChunk.regionMatches(742 / 199, "") + timescale + FileChunk.regionMatches(23 * 53, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.regionMatches(11 * 41, "") + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();

		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	/**
	 * Collects one audio group: fragments that point into the packet arrays, byte and frame
	 * counts, and first and last timing. firstTimestamp isn't reset by clear but is overwritten on
	 * the next first frame, since that guard checks firstTimecode.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;

		long lastTimecode = -1;
		long lastTimestamp = -1;

		int frameCount = 0;
		int totalLength = 0;
		/**
		 * Bytes are copied out of these arrays only when the group is written, not when a frame is
		 * queued.
		 */
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			totalLength = 0;
			fragments.clear();
		}
	}
}
