/*
 * getDescribeInfo reads the stream's AAC config, keeps its sample rate, channels and frame length
 * in fields, and writes the rtpmap and fmtp lines. For each FLV audio packet, handleAMFPacket
 * first lets the RTCP sender report and keeps only raw AAC frames. It then maps the millisecond
 * timecode onto the sample clock, cuts the access unit into blocks and sends them through
 * writePendingBlocks. lastAACSampleRate and lastAACTimecode carry the previous frame's timestamp
 * from one call to the next.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * AAC over RTP as mpeg4-generic in AAC-hbr mode (RFC 3640, 3.3.6): each packet carries one access
 * unit behind an AU-headers-length field and one AU header of a 13-bit AU-size and a 3-bit AU-index;
 * an access unit larger than a packet is split over several, each with the same header, the
 * marker bit on the last.
 */
public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	public static final int SIZE_LENGTH = 13;
	public static final int INDEX_LENGTH = 3;
	public static final int INDEX_DELTA_LENGTH = 3;
	public static final int AU_HEADER_SECTION = 4;

	/**
	 * Covers the whole packet, including the 12-byte RTP header and the 4-byte AU section, which
	 * leaves 1344 bytes for frame data.
	 */
	protected int maxPacketSize = 1360;
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Frame length in samples, the step toRTPTimecode expects between frames; replaced by the
	 * config's value when the config gives one.
	 */
	protected int sampleCount = AACFrame.SAMPLES_PER_FRAME;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		this.sdpTypeId = RTPTrack.RTPMAPTYPE_AAC;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		int bytesWritten = 0;

		// Runs before the checks, so config packets and short packets can still trigger a sender
		// report and count its bytes.
		bytesWritten += this.rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, absTimecode);

		try
		{
			if (amfPacket.getSize() < 3)
				return bytesWritten;

			int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
			// In FLV audio, codec id 10 sits in the first byte and 1 in the second byte marks a
			// raw frame; the config reaches players through the SDP instead.
			if (audioCodecId != 10 || amfPacket.getSecondByte() != 1)
				return bytesWritten;

			// The clock rate comes from the track, else from the value getDescribeInfo stored,
			// else from the stream's config decoded past its two FLV bytes. Without any of these
			// the frame is dropped.
			int clockRate = rtpTrack.getTimescale();
			if (clockRate <= 0)
				clockRate = this.timescale;
			if (clockRate <= 0 && stream != null)
			{
				AMFPacket configPacket = stream.getAudioCodecConfigPacket(absTimecode);
				if (configPacket != null && configPacket.getSize() >= 4)
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
					if (frame != null)
						clockRate = frame.getSampleRate();
				}
			}
			if (clockRate <= 0)
				return bytesWritten;

			long rtpTimecode = toRTPTimecode(absTimecode, clockRate);

			byte[] data = amfPacket.getData();
			int auOffset = 2;
			int auSize = amfPacket.getSize() - auOffset;
			// AU-size has 13 bits, so a frame of 8192 bytes or more is dropped.
			if (auSize >= (1 << SIZE_LENGTH))
				return bytesWritten;

			int maxPayload = maxPacketSize - (12 + AU_HEADER_SECTION);
			int pos = 0;
			// Example: a 3000-byte frame gives blocks of 1344, 1344 and 312 data bytes, all
			// carrying AU-size 3000 and the same timestamp, with the marker only on the last.
			do
			{
				int fragmentSize = Math.min(maxPayload, auSize - pos);
				int blockSize = 12 + AU_HEADER_SECTION + fragmentSize;
				byte[] block = new byte[blockSize];
				addPendingBlock(new PendingBlock(block, blockSize, rtpTimecode));

				// AU-headers-length in bits, then the AU header: AU-size and an AU-index of zero
				BufferUtils.intToByteArray(SIZE_LENGTH + INDEX_LENGTH, block, 12, 2);
				BufferUtils.intToByteArray(auSize << INDEX_LENGTH, block, 14, 2);
				System.arraycopy(data, auOffset + pos, block, 12 + AU_HEADER_SECTION, fragmentSize);

				pos += fragmentSize;
			}
			while (pos < auSize);

			bytesWritten += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error("RTPPacketizerMPEG4AAC.handleAMFPacket: " + e.toString());
		}

		return bytesWritten;
	}

	// milliseconds to the sample clock, kept exactly one frame apart while the frames come one frame apart
	private long toRTPTimecode(long absTimecode, int clockRate)
	{
		// Example at 44100 Hz with 1024 samples per frame: frames at 0 and 23 ms get 0 and 1024
		// rather than 1014, because 1024 samples round to 23 ms. A timecode more than 1 ms from
		// the expected one, or a new rate, restarts from the rounded value.
		long rtpTimecode = Math.round(absTimecode * clockRate / 1000.0);
		if (lastAACSampleRate == clockRate && lastAACTimecode != -1)
		{
			long expected = lastAACTimecode + sampleCount;
			long expectedMillis = Math.round(expected * 1000.0 / clockRate);
			if (Math.abs(expectedMillis - absTimecode) <= 1)
				rtpTimecode = expected;
		}
		lastAACSampleRate = clockRate;
		lastAACTimecode = rtpTimecode;
		return rtpTimecode;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Each frame is sent in full inside handleAMFPacket, so nothing is left to flush.
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket audioConfigPacket, int trackId, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		this.channels = 2;
		this.timescale = -1;

		byte[] config = null;
		int profileLevelId = 15;
		try
		{
			// Requires at least 4 bytes, the two FLV bytes plus a 2-byte config; the config is
			// copied without the FLV bytes.
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
			{
				config = new byte[audioConfigPacket.getSize() - 2];
				System.arraycopy(audioConfigPacket.getData(), 2, config, 0, config.length);
				AACFrame frame = AACUtils.decodeAACCodecConfig(config, 0);
				if (frame != null)
				{
					this.timescale = frame.getSampleRate();
					this.channels = frame.getChannels();
					if (frame.getSampleCount() > 0)
						this.sampleCount = frame.getSampleCount();
				}
			}
			if (this.timescale <= 0)
				this.timescale = 44100;
			if (config == null)
			{
				// AAC LC at the assumed rate and channels
				AACFrame frame = new AACFrame();
				frame.setProfileObjectType(2);
				frame.setRateIndex(AACUtils.sampleRateToIndex(this.timescale));
				frame.setChannelIndex(AACUtils.channelCountToIndex(this.channels));
				config = new byte[2];
				AACUtils.encodeAACCodecConfig(frame, config, 0);
			}

			sdpStr.append("a=rtpmap:" + sdpTypeId + " mpeg4-generic/" + this.timescale + "/" + this.channels + "\r\n");
			sdpStr.append("a=fmtp:" + sdpTypeId + " streamtype=5;profile-level-id=" + profileLevelId + ";mode=AAC-hbr;sizelength=" + SIZE_LENGTH + ";indexlength=" + INDEX_LENGTH + ";indexdeltalength=" + INDEX_DELTA_LENGTH + ";config=" + BufferUtils.encodeHexString(config).toUpperCase() + "\r\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error("RTPPacketizerMPEG4AAC.getDescribeInfo: " + e.toString());
		}

		// Built even after an exception, holding whatever SDP text and values were set by then.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
}
