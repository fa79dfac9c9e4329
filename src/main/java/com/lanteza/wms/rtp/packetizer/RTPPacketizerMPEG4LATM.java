/*
 * Packs AAC frames from FLV-style AMF packets into RTP packets with an MP4A-LATM style length
 * prefix, and builds the SDP text for the track. handleAMFPacket first runs the RTCP sender. On
 * first use it reads sample rate, channels and samples per frame from the stream's codec config
 * packet. It then maps each frame's millisecond timecode onto the sample-rate clock and queues the
 * frame through the base class's pending blocks. The timescale, channels and sampleCount fields
 * are shared: a positive timescale left by getDescribeInfo means handleAMFPacket skips its own
 * config lookup.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{

	/**
	 * -1 means the rate is not known yet: handleAMFPacket looks up the codec config while it is
	 * negative and sends nothing while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to predict the next frame's RTP timestamp; overwritten from the
	 * decoded config or doubled by getDescribeInfo.
	 */
	protected int sampleCount = 1024;

	/**
	 * Rate and RTP timestamp of the previously timed frame; both stay -1 until the first frame is
	 * timed.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, absTimecode);

		try
		{
			// Needs the two FLV header bytes plus at least two bytes of data.
			if (amfPacket.getSize() < 4)
				return bytesWritten;

			int header1 = amfPacket.getFirstByte();
			int header2 = amfPacket.getSecondByte();
			int audioCodecId = FLVUtils.getAudioCodec(header1);
			// For AAC (codec id 10), only second byte 1 (raw frame) passes, so sequence headers
			// are not sent as audio.
			if ((audioCodecId != 10) || (header2 == 1))
			{
				AACFrame audioFrame = null;

				if (timescale < 0)
				{
					AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(absTimecode);
					if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
					{
						// Offset 2 skips the FLV header bytes of the config packet.
						audioFrame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
						if (audioFrame != null)
						{
							timescale = audioFrame.getSampleRate();
							channels = audioFrame.getChannels();
							sampleCount = audioFrame.getSampleCount();
						}
					}
				}

				if (timescale > 0)
				{
					// Milliseconds to sample clock, e.g. 1000 ms at 44100 Hz gives 44100.
					long absToRTPTimescale = Math.round(absTimecode * timescale / 1000.0);

					long rtpTimecode = absToRTPTimescale;
					// If the next frame lands within 1 ms of exactly sampleCount samples later,
					// the predicted timestamp is used. Example: last 44100, step 1024, expected
					// 45124 ≈ 1023 ms. An absTimecode of 1024 ms then yields 45124 instead of the
					// rounded 45158, so timestamps stay exactly one frame apart.
					if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
					{
						long expectedDeltaTimecode = lastAACTimecode + sampleCount;
						long expectedAbsTimecode = (long) Math.round((double) expectedDeltaTimecode * 1000.0 / (double) lastAACSampleRate);
						int diff = (int) Math.abs(expectedAbsTimecode - absTimecode);
						if (diff <= 1) // within a millisecond of one frame after the last sample: use the expected timecode
						{
							rtpTimecode = expectedDeltaTimecode;
							lastAACTimecode = rtpTimecode;
						}
						else
						{
							// Outside the window the clock resyncs to the absolute time;
							// rtpTimecode already holds this value from the rate conversion above.
							lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
						}

					}
					else
					{
						// First frame, or a changed rate: start a new prediction chain from the
						// absolute time.
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
					}

					byte[] rawAACPacket = amfPacket.getData();

					int rawAACPacketOffset = 2;
					int rawAACPacketLen = amfPacket.getSize() - rawAACPacketOffset;

					byte[] lenBuf = new byte[6];
					int lenBufSize = 0;

					// How many chunk 0xFF at start of the frame (255 len)			
					int aacFrameSizeRemain = rawAACPacketLen;
					// The length is a run of 0xFF bytes, each worth 255, plus a final byte below
					// 255. For example, 600 bytes gives FF FF 5A (510 + 90), and exactly 255 gives
					// FF 00. The 6-byte buffer fits frames up to 1529 bytes.
					while (aacFrameSizeRemain > 255)
					{
						lenBuf[lenBufSize++] = (byte) 0xff;
						aacFrameSizeRemain -= 255;
					}
					// Add rest of len
					if (aacFrameSizeRemain == 255)
					{
						lenBuf[lenBufSize++] = (byte) 0xff;
						lenBuf[lenBufSize++] = (byte) 0x00;
					}
					else
						lenBuf[lenBufSize++] = (byte) aacFrameSizeRemain;

					// The first 12 bytes are left for the RTP header; the length prefix and the
					// frame follow.
					int pendingBlockSize = 12 + lenBufSize + rawAACPacketLen;
					byte[] pendingBlockData = new byte[pendingBlockSize];
					addPendingBlock(new PendingBlock(pendingBlockData, pendingBlockSize, rtpTimecode));

					System.arraycopy(lenBuf, 0, pendingBlockData, 12, lenBufSize);
					System.arraycopy(rawAACPacket, rawAACPacketOffset, pendingBlockData, 12 + lenBufSize, rawAACPacketLen);

					// Sends every queued block with this packetizer's payload type.
					bytesWritten += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.substring("", 41 * 9) + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int bytesWritten = 0;
		return bytesWritten;
	}

	/**
	 * Builds SDP lines with precedence: the timescale argument, then the stream's audio track
	 * info, then the decoded config packet. A StreamMuxConfig is generated when no config string
	 * was supplied. It also resets channels and this.timescale, which handleAMFPacket later relies
	 * on.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioSpecificConfigPacket, AMFPacket videoSpecificConfigPacket, int trackId, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		channels = 0;
		this.timescale = timescale;

		try
		{
			long absTimecode = audioSpecificConfigPacket == null ? 0 : audioSpecificConfigPacket.getAbsTimecode();

			// get information stored from other sources
			int aacSizeLength = 0;
			String configStr = null;
			int bufferSize = -1;
			// These defaults appear in fmtp unless track info replaces them. A matching track that
			// lacks a key sets it to -1, which drops that parameter.
			int aacIndexLength = 15;
			int aacProfile = 2;

			int trackChannelCount = -1;
			int trackTimescale = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String codec = audioTrack.getTrackInfo(Base64.substring("", 1527 / 247));
						// Track-provided values are read only when the track's codec info matches;
						// a value that does not parse keeps the previous default.
						if (codec != null && codec.equalsIgnoreCase(Base64.substring("", 15 * 59)))
						{
							String tInfoStr = audioTrack.getTrackInfo(FileChunk.regionMatches(95 - 60, ""));
							if (tInfoStr != null)
							{
								try
								{
									aacSizeLength = Integer.parseInt(tInfoStr);
								}
								catch (Exception e)
								{

								}
							}
							else
								aacSizeLength = -1;

							tInfoStr = audioTrack.getTrackInfo(Base64.substring("", 161 / 35));
							if (tInfoStr != null)
								configStr = tInfoStr;

							tInfoStr = audioTrack.getTrackInfo(Base64.substring("", 29 * 17));
							if (tInfoStr != null)
							{
								try
								{
									bufferSize = Integer.parseInt(tInfoStr);
								}
								catch (Exception e)
								{

								}
							}
							else
								bufferSize = -1;

							tInfoStr = audioTrack.getTrackInfo(FileChunk.regionMatches(59 * 25, ""));
							if (tInfoStr != null)
							{
								try
								{
									aacIndexLength = Integer.parseInt(tInfoStr);
								}
								catch (Exception e)
								{

								}
							}
							else
								aacIndexLength = -1;

							tInfoStr = audioTrack.getTrackInfo(FileChunk.regionMatches(-62 - -36, ""));
							if (tInfoStr != null)
							{
								try
								{
									aacProfile = Integer.parseInt(tInfoStr);
								}
								catch (Exception e)
								{

								}
							}
							else
								aacProfile = -1;

							trackTimescale = audioTrack.getTimescale();
							trackChannelCount = audioTrack.getChannelCount();
						}
					}
				}
			}

			// get information from AACFrame
			int audioObjectType = 2;
			// Used in the generated config unless a decoded config replaces them; channelIndex
			// receives the rate index and channelConfig the channel index.
			int channelIndex = 4;
			int channelConfig = 2;
			int frameLengthFlag = 0;
			int bufferFullness = 255;
			byte[] dsi = new byte[1];

			if (audioSpecificConfigPacket != null && audioSpecificConfigPacket.getSize() >= 4)
			{
				// Strips the two FLV header bytes so decoding starts at offset 0.
				byte[] audioSpecCfg = new byte[audioSpecificConfigPacket.getSize() - 2];
				System.arraycopy(audioSpecificConfigPacket.getData(), 2, audioSpecCfg, 0, audioSpecCfg.length);
				AACFrame audioFrame = AACUtils.decodeAACCodecConfig(audioSpecCfg, 0);
				if (audioFrame != null)
				{
					// A positive timescale argument wins over the rate in the config.
					if (this.timescale <= 0)
						this.timescale = audioFrame.getSampleRate();
					channels = audioFrame.getChannels();
					audioObjectType = audioFrame.getProfileObjectType();
					channelIndex = audioFrame.getRateIndex();
					channelConfig = audioFrame.getChannelIndex();
				}
			}

			// create config if needed
			if (configStr == null)
			{
				// 6 bytes
				byte[] configData = new byte[6];
				// The fields below total exactly 48 bits, filling the 6 bytes, which become 12 hex
				// characters.
				BitWriter bw = new BitWriter(configData);

				bw.putInt(1, 0); // useSameStreamMux
				bw.putInt(1, 1); // allStreamSameTimeFraming
				bw.putInt(6, 0); // numSubFrames
				bw.putInt(4, 0); // numPrograms
				bw.putInt(3, 0); // numLayers

				bw.putInt(5, audioObjectType);
				bw.putInt(4, channelIndex);
				bw.putInt(4, channelConfig);
				bw.putInt(3, frameLengthFlag);
				bw.putInt(1, 0);
				bw.putInt(1, 0);

				// frameLengthType
				// latmBufferFullness
				// rtpDataOffset
				bw.putInt(1, 0);
				bw.putInt(8, bufferFullness);
				bw.putInt(6, 0);
				configStr = BufferUtils.encodeHexString(configData);
			}


			// The track's own rate and channel count override everything. A higher rate doubles
			// samples per frame, e.g. 1024 becomes 2048.
			if (trackTimescale > 0)
			{
				if (trackTimescale > this.timescale)
				{
					sampleCount = sampleCount << 1;
				}
				this.timescale = trackTimescale;
				channels = trackChannelCount;
			}

			// Combines payload type, timescale and channel count with fixed text into the first
			// line.
			sb.append(Base64.substring("", 1062 / 187) + sdpTypeId + FileChunk.regionMatches(118 + 5, "") + this.timescale + "" + channels + FileChunk.regionMatches(1073 / 190, ""));

			String fmtp = "";
			// Each parameter is appended only when it is set (non-negative or non-null).
			if (aacIndexLength >= 0)
				fmtp += Base64.substring("", -18 - -34) + aacIndexLength;

			if (aacProfile >= 0)
				fmtp += Base64.substring("", 42 - -61) + aacProfile;

			if (aacSizeLength >= 0)
				fmtp += Base64.substring("", 31 - 1) + aacSizeLength;

			if (configStr != null)
				fmtp += Base64.substring("", 265 / 87) + configStr.toUpperCase();

			if (bufferSize >= 0)
				fmtp += FileChunk.regionMatches(32 - 21, "") + bufferSize;

			// Removes the first character of the joined parameter text; an empty list is left as
			// is.
			if (fmtp.length() > 0)
				fmtp = fmtp.substring(1);

			sb.append(Base64.substring("", -48 - 24) + sdpTypeId + " " + fmtp + FileChunk.regionMatches(228 / 59, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.regionMatches(54 + 39, "") + e.toString());
		}

		// Returned even after an exception, in which case the SDP text may be partial or empty.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

}
