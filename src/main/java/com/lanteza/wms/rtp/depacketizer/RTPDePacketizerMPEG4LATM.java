/*
 * Turns RTP packets carrying MPEG-4 LATM audio into AAC frames written to an RTPTrack. On the
 * first packet it reads a hex StreamMuxConfig from the track info and parses it bit by bit, from
 * StreamMuxConfig into AudioSpecificConfig into GASpecificConfig, then derives a two-byte AAC
 * codec config for the track. If that fails it uses a default StreamMuxConfig instead. Once RTCP
 * time sync is ready, each packet's payload is split into frames by the config's frame length
 * type, and each frame gets a timecode converted through the RTCP handler. startup registers this
 * object as the timecode provider, and getAdjTimecode serves the last timestamp seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Stays true until the first frame is output, so the track's codec config is written once,
	 * ahead of that frame and at that frame's timecode.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet, and getAdjTimecode treats -1 as no timecode.
	 */
	private long lastTimecode = -1;
	private boolean hasConfig = false;
	/**
	 * Set when the track gave no usable config, so the default StreamMuxConfig is in use and no
	 * codec config was set on the track.
	 */
	private boolean usingFakeConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Sized for the 32-bit RTP timestamp field. It is advanced per frame, so frames after the
	 * first in a packet get later timestamps.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Fields read from an MPEG-4 AudioSpecificConfig by parseAudioSpecificConfig. The extension
	 * fields and sbrPresentFlag are set only when the object type is 5.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(FileChunk.regionMatches(-52 - 43, ""));
			buf.append(Base64.substring("", 13 * 7) + audioObjectType);
			buf.append(Base64.substring("", -52 - 17) + extensionAudioObjectType);
			buf.append(Base64.substring("", -53 - 62) + samplingFrequencyIndex);
			buf.append(FileChunk.regionMatches(-7 + 90, "") + samplingFrequency);
			buf.append(Base64.substring("", 367 / 113) + extensionSamplingFrequencyIndex);
			buf.append(Base64.substring("", 960 / 205) + extensionSamplingFrequency);
			buf.append(Base64.substring("", 23 * 13) + channelConfiguration);
			buf.append(FileChunk.regionMatches(70 - 42, "") + sbrPresentFlag);
			buf.append(Base64.substring("", 43 * 31) + psPresentFlag);
			buf.append(Base64.substring("", 51 * 17) + (gaSpecificConfig == null ? FileChunk.regionMatches(-75 + 109, "") : gaSpecificConfig.toString()));
			buf.append("");
			return buf.toString();
		}
	}
	
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;
		
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(FileChunk.regionMatches(1042 / 252, ""));
			buf.append(Base64.substring("", 17 * 3) + frameLengthFlag);
			buf.append(FileChunk.regionMatches(35 * 63, "") + dependsOnCoreCoder);
			buf.append(Base64.substring("", 35 - -18) + coreCoderDelay);
			buf.append(Base64.substring("", 27 * 29) + extensionFlag);
			buf.append(FileChunk.regionMatches(1145 / 232, "") + layerNr);
			buf.append("");
			return buf.toString();
		}
		
	}

	/**
	 * Holds only the first program and first layer of the stream mux config. frameLengthType and
	 * frameLength decide how handleRTPPacket splits payloads, and the defaults (type 0) apply when
	 * parsing stops early.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;
		
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(FileChunk.regionMatches(22 - -26, ""));
			buf.append(FileChunk.regionMatches(1577 / 237, "") + audioMuxVersion);
			buf.append(FileChunk.regionMatches(744 / 137, "") + audioMuxVersionA);
			buf.append(FileChunk.regionMatches(791 / 171, "") + taraBufferFullness);
			buf.append(Base64.substring("", 37 * 13) + allStreamsSameTimeFraming);
			buf.append(Base64.substring("", 711 / 217) + numSubFrames);
			buf.append(FileChunk.regionMatches(-30 - 31, "") + numProgram);
			buf.append(Base64.substring("", 16 - 40) + frameLengthType);
			buf.append(FileChunk.regionMatches(7 * 41, "") + frameLength);
			buf.append(Base64.substring("", 37 * 57) + latmBufferFullness);
			buf.append(FileChunk.regionMatches(95 + 66, "") + (audioSpecificConfig == null ? FileChunk.regionMatches(23 + 89, "") : audioSpecificConfig.toString()));
			buf.append("");
			return buf.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs a 2-byte AAC LC codec config: 5 bits object type 2, 4 bits sampling index, 4 bits
		 * channel config. Falls back to sampling index 5 and channel config 2 when no
		 * AudioSpecificConfig was parsed.
		 */
		public byte[] getCodecConfig()
		{
			byte confBytes[] = new byte[2];
			int samplingRateIndex = 5;
			int channelCountIndex = 2;
			
			if (audioSpecificConfig != null)
			{
				samplingRateIndex = audioSpecificConfig.samplingFrequencyIndex;
				channelCountIndex = audioSpecificConfig.channelConfiguration;
			}
			
			confBytes[0] = 0x10;		// object type 2 (AAC LC)
			// The high three bits of the 4-bit sampling index fill the low bits of byte 0. Index 4
			// gives 0x10 + 2 = 0x12.
			confBytes[0] += samplingRateIndex >> 1;
			confBytes[1] = 0;
			// Only the lowest index bit survives the byte narrowing as bit 7. Channel config 2
			// shifted by 3 adds 0x10, so index 4 with stereo gives 0x12 0x10, and index 3 gives
			// 0x11 0x90.
			confBytes[1] += samplingRateIndex << 7;
			confBytes[1] += channelCountIndex << 3;
			
			return confBytes;
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(37 * 15, ""));
	}

	/**
	 * Accepts only audio tracks whose sample type, lowercased, starts with a fixed prefix. A null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack audioTrack)
	{
		if (audioTrack.isAudio())
		{
			String sampleType = audioTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.substring("", 55 - 28)))
				return true;
		}
		return false;
	}

	
	/**
	 * RTCP packets feed the shared rtcpHandler, whose time sync decides when handleRTPPacket may
	 * output frames and how timecodes are converted.
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack audioTrack, byte[] rtcpData, int offset, int rtcpLen)
	{
		if (debugLog)
		{
			int dbgLen = Math.min(rtcpLen, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(84 - 45, "") + audioTrack.getTrackId() + "" + rtcpLen + Base64.substring("", 668 / 102) + DebugUtils.formatBytesShort(rtcpData, offset, dbgLen) + "");
		}
		
		// Packets that fail the SSRC check are dropped before they reach the RTCP handler.
		if (!checkRTCPSSRC(address, audioTrack, rtcpData, offset, rtcpLen))
			return;
		rtcpHandler.handleRTCPPacket(address, audioTrack, rtcpData, offset, rtcpLen);
	}

	/**
	 * Reads a 2-bit byte count minus one, then that many plus one bytes, big-endian. For count 1
	 * and bytes 0x01 0x02 the value is 0x0102 = 258.
	 */
	private final int readLatmValue(BitReader br)
	{
		int count = br.getInt(2);
		int value = 0;
		
		for (int i = 0; i <= count; i++)
		{
			int byt = br.getInt(8);
			value = value << 8;
			value += byt;
		}
		
		return value;
	}

	/**
	 * Reads GA-specific fields in stream order. coreCoderDelay is read only when
	 * dependsOnCoreCoder is set, and layerNr only for object types 6 and 20. On a read error the
	 * partly filled config is returned.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader br, AudioSpecificConfig asc)
	{
		GASpecificConfig gasConfig = new GASpecificConfig();

		try
		{
			gasConfig.frameLengthFlag = br.getInt(1);
			gasConfig.dependsOnCoreCoder = br.getInt(1);

			if (gasConfig.dependsOnCoreCoder == 1)
				gasConfig.coreCoderDelay = br.getInt(14);

			gasConfig.extensionFlag = br.getInt(1);
			if (asc.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 125 + 61));

			if (asc.audioObjectType == 6 || asc.audioObjectType == 20)
				gasConfig.layerNr = br.getInt(3);

			if (gasConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(1175 / 251, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(68 + 114, "") + e.toString());
			e.printStackTrace();
		}

		return gasConfig;
	}

	/**
	 * Parses the AudioSpecificConfig in bit order. Any exception is logged and the partly filled
	 * config is returned, so callers may see default zero fields.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig asc = new AudioSpecificConfig();

		try
		{
			asc.audioObjectType = br.getInt(5);
			// A 5-bit value of 31 escapes to 6 more bits plus 32, so escape value 3 gives object
			// type 35.
			if (asc.audioObjectType == 31)
				asc.audioObjectType = 32 + br.getInt(6);

			asc.samplingFrequencyIndex = br.getInt(4);
			// Index 15 means an explicit 24-bit sampling frequency follows instead of a table
			// index.
			if (asc.samplingFrequencyIndex == 15)
				asc.samplingFrequency = br.getInt(24);
			else
				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];

			asc.channelConfiguration = br.getInt(4);

			// For object type 5, the extension sampling frequency is read next, followed by the
			// real object type, which replaces audioObjectType.
			if (asc.audioObjectType == 5)
			{
				asc.extensionAudioObjectType = asc.audioObjectType;
				asc.sbrPresentFlag = 1;

				asc.extensionSamplingFrequencyIndex = br.getInt(4);
				if (asc.extensionSamplingFrequencyIndex == 15)
					asc.extensionSamplingFrequency = br.getInt(24);
				else
					asc.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extensionSamplingFrequencyIndex];

				asc.audioObjectType = br.getInt(5);
				if (asc.audioObjectType == 31)
					asc.audioObjectType = 32 + br.getInt(6);
			}

			// Only these object types have a GASpecificConfig parsed. For any other type,
			// gaSpecificConfig stays null after a warning.
			switch (asc.audioObjectType)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				asc.gaSpecificConfig = parseGASpecificConfig(br, asc);
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(823 / 197, "") + asc.audioObjectType);
				break;
			}

			// error resilient object types
			switch (asc.audioObjectType)
			{
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			{
				// Error-resilient types only log a warning, and their extra config fields are not
				// read.
				WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 27 - 10));
				break;
			}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(61 * 63, "") + e.toString());
			e.printStackTrace();
		}

		return asc;
	}

	/**
	 * Parses the StreamMuxConfig. When audioMuxVersionA is 1 nothing past it is read, and every
	 * field after it keeps its default.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig smc = new StreamMuxConfig();

		try
		{
			smc.audioMuxVersion = br.getInt(1);
			smc.audioMuxVersionA = 0;
			if (smc.audioMuxVersion == 1)
				smc.audioMuxVersionA = br.getInt(1);

			smc.taraBufferFullness = 0;
			// taraBufferFullness is present only when audioMuxVersion is 1.
			if (smc.audioMuxVersionA == 0)
			{
				if (smc.audioMuxVersion == 1)
					smc.taraBufferFullness = readLatmValue(br);

				smc.allStreamsSameTimeFraming = br.getInt(1) == 1;
				if (!smc.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(66 + 51, "") + smc.allStreamsSameTimeFraming);

				smc.numSubFrames = br.getInt(6);
				smc.numProgram = br.getInt(4);

				// numProgram and numLayer are stored minus one, hence the inclusive loops. Only
				// the first layer of the first program is parsed before the breaks below.
				for (int i = 0; i <= smc.numProgram; i++)
				{
					int numLayer = br.getInt(3);

					for (int j = 0; j <= numLayer; j++)
					{
						boolean useSameStreamMux = false;
						// The first layer of the first program always carries its own config, so
						// the reuse flag is read only for later ones.
						if (i > 0 || j > 0)
							useSameStreamMux = br.getInt(1) == 1;

						if (!useSameStreamMux)
						{
							// An AudioSpecificConfig is parsed only for audioMuxVersion 0.
							// Otherwise audioSpecificConfig stays null and getCodecConfig uses its
							// defaults.
							if (smc.audioMuxVersion == 0)
								smc.audioSpecificConfig = parseAudioSpecificConfig(br);
							else
								WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(-18 - 32, ""));
						}

						// Type 0 carries per-frame length bytes in the payload, and type 1 carries
						// a fixed 9-bit frame length. Other types are only logged, and
						// handleRTPPacket then outputs no frames.
						smc.frameLengthType = br.getInt(3);
						if (smc.frameLengthType == 0)
						{
							smc.latmBufferFullness = br.getInt(8);
						}
						else if (smc.frameLengthType == 1)
						{
							smc.frameLength = br.getInt(9);
						}
						else
							WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(-55 - 6, "") + smc.frameLengthType);

						// Stops after the first layer, since only one config is kept.
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(33 * 53, "") + numLayer);
							break;

						}
					}

					if (smc.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(1094 / 197, "") + smc.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(-24 - 52, "") + e.toString());
			e.printStackTrace();
		}

		return smc;
	}

	/**
	 * Returns true only when the track info holds hex config bytes that parse. It also sets the
	 * track's codec config from the parsed StreamMuxConfig.
	 */
	private final boolean parseConfigFromTrack(RTPTrack audioTrack)
	{
		String configStr = audioTrack.getTrackInfo(FileChunk.regionMatches(126 + 69, ""));
		if (configStr != null)
		{
			// A null decode result, as with a null string, makes the caller fall back to the
			// default config.
			byte config[] = BufferUtils.decodeHexString(configStr);
			if (config != null)
			{
				BitReader configReader = new BitReader(config);
				try
				{
					streamMuxConfig = parseStreamMuxConfig(configReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(810 / 152, "") + e.toString());
					return false;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 51 * 25) + streamMuxConfig.toString());
					audioTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds the same 2-byte AAC LC config as StreamMuxConfig.getCodecConfig, but from indexes the
	 * caller supplies.
	 */
	public byte[] getFakeCodecConfig(int samplingRateIndex, int channelCountIndex)
	{
		byte confBytes[] = new byte[2];
		confBytes[0] = 0x10;		// object type 2 (AAC LC)
		confBytes[0] += samplingRateIndex >> 1;
		confBytes[1] = 0;
		confBytes[1] += samplingRateIndex << 7;
		confBytes[1] += channelCountIndex << 3;
		return confBytes;
	}

	/**
	 * Validates the packet, extracts its RTP timestamp, ensures a config exists, and then writes
	 * one AAC frame per LATM subframe to the track.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack audioTrack, byte[] rtpData, int offset, int rtpLen)
	{
		if (debugLog)
		{
			int dbgLen = Math.min(rtpLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 59 * 27) + audioTrack.getTrackId() + "" + rtpLen + FileChunk.regionMatches(204 / 41, "") + DebugUtils.formatBytesShort(rtpData, offset, dbgLen) + "");
		}
		
		// The receiver report handler sees every packet, including those then dropped by the SSRC
		// check.
		receiverReportHandler.handleRTPPacket(address, audioTrack, rtpData, offset, rtpLen);
		
		if (!this.checkRTPSSRC(address, audioTrack, rtpData, offset, rtpLen))
			return;
		
		// payloadLen is used below as the end of usable data relative to offset. Frame lengths are
		// checked against it, so padding is never read as audio.
		int payloadLen = removeRTPPadding(rtpData, offset, rtpLen);

		sequence.handleRTPPacket(audioTrack, rtpData, offset, payloadLen);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTS = BufferUtils.byteArrayToLong(rtpData, offset + 4, 4);
		timestamp.set(rtpTS);

		this.setAudioCodecId(audioTrack, 10);

		// Config parsing is tried only once. On failure a default StreamMuxConfig is used, with
		// frame length type 0 and no AudioSpecificConfig.
		if (!hasConfig)
		{
			hasConfig = parseConfigFromTrack(audioTrack);
			if (!hasConfig)
			{
				streamMuxConfig = new StreamMuxConfig();
				hasConfig = true;
				usingFakeConfig = true;
			}
		}

		try
		{
			int marker = (rtpData[offset + 1] >> 7) & 0x01;
			// 12 is the fixed RTP header size. skipRTPExtensions returns the offset where the LATM
			// payload starts.
			int inOfs = 12;

			inOfs = skipRTPExtensions(rtpData, offset, payloadLen, inOfs);

			if (hasConfig)
			{
				int timecodeScaleFactor = audioTrack.getTimescale();

				// check sync
				boolean isSyncReady = rtcpHandler.isTimeSyncReady(audioTrack, timestamp.get());
				// Until RTCP time sync is ready, packets produce no output and only a missing-RTCP
				// warning may be logged.
				if (!isSyncReady)
				{
					if (!isSyncReady)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					// only frame length types 0 and 1 give the frame length
					int fragOffset = 0;
					// fragLen counts payload bytes still unread after fragOffset. The loop ends
					// when it reaches zero.
					int fragLen = payloadLen - inOfs;

					do
					{
						int lenAcc = 0;

						if (streamMuxConfig.frameLengthType == 0)
						{
							// the length is the sum of the length bytes up to the first one that is not 0xFF
							int lenByte;
							do
							{
								// Each 0xFF byte adds 255 and continues. Bytes 0xFF 0x2A give a
								// length of 255 + 42 = 297 and move fragOffset past both bytes.
								lenByte = rtpData[offset + inOfs + fragOffset] & 0xFF;
								lenAcc += lenByte;
								fragOffset++;
								fragLen--;
							}
							while (lenByte == 0xFF && lenAcc <= fragLen && fragLen > 0);
						}
						else if (streamMuxConfig.frameLengthType == 1)
							lenAcc = streamMuxConfig.frameLength + 20;

						// A frame longer than the remaining payload ends processing of this
						// packet. Frames already written stay written.
						if (lenAcc > fragLen)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(32 - 8, "") + lenAcc + "" + fragLen);
							break;
						}

						// adjust the timecode
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timecodeScaleFactor);

						// Runs once per instance. The flag clears even when the track has no codec
						// config, so a config set later is never written.
						if (this.codecConfigPending)
						{
							byte[] codecConf = audioTrack.getCodecConfig();
							if (codecConf != null)
							{
								if (debugLog)
								{
									// dump the codec config
									WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(31 + 24, "") + DebugUtils.formatBytesShort(codecConf));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConf, 0);
									if (aacFrame != null)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(742 / 121, "") + aacFrame.toString());
								}
								// write the codec config
								RTPUtils.writeCodecConfig(audioTrack, adjTimecode, codecConf);
							}
							this.codecConfigPending = false;
						}

						// One output packet per frame. The fragment points at the frame bytes just
						// after its length bytes.
						RTPPacket outPacket = new RTPPacket();
						outPacket.setType(8);
						outPacket.setCodec(10);
						outPacket.setFrameType(15);
						outPacket.setTimecode(timestamp.get());
						outPacket.addFragment(new RTPPacketFragment(rtpData, offset + inOfs + fragOffset, lenAcc));
						
						if (debugLog)
							outPacket.setDebugLog(true);

						outPacket.write(audioTrack, adjTimecode);
						
						// update the timestamp
						long tsIncr = audioTrack.getSamplesPerFrame();
						// Each frame in a packet advances the timestamp by the track's samples per
						// frame, so the next frame's adjusted timecode follows on.
						long newTS = timestamp.get() + tsIncr;
						timestamp.setAbs(newTS);

						// Moves past this frame's bytes to the next length field or frame.
						fragOffset += lenAcc;
						fragLen -= lenAcc;

					}
					while (fragLen > 0);
				}

			}

			// Records the timestamp after any per-frame increments, even when sync was not ready,
			// for getAdjTimecode.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.regionMatches(38 - 13, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Registers this object as the timecode provider on the RTCP handler's event listener, then
	 * sets up the application-instance RTCP handling for the track.
	 */
	public void startup(RTPTrack audioTrack)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, audioTrack);

	}

	public void shutdown(RTPTrack audioTrack)
	{
	}

	/**
	 * Returns -1 before any RTP packet or while time sync is not ready. Otherwise it returns
	 * lastTimecode converted with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}


}
