/*
 * Holds one MPEG-TS writer and one capturing track and runs every packet through them: writePacket
 * hands an FLV packet to the writer, the writer sends its TS packets to the capture track, and
 * take() returns and clears those bytes. getTSHeader must come first for each segment, since it
 * sets the writer's codecs and clears its timecodes. The PAT and data continuity counters and the
 * last AAC config carry across segments. All calls share the one capture buffer, so calls on one
 * instance must not run at the same time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEGTS;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Turns the packet holders of a segment into segment bytes: MPEG-TS (ISO/IEC 13818-1) for stream mode 1, packed
 * audio (raw ADTS AAC or MP3 frames behind an ID3 timestamp tag) for the audio-only modes.
 *
 * The audio and video PES packets come from the server's MPEG-TS packetizer (RTPPacketizerMPEGTS, unwrapped, its
 * output caught in a track of its own); the segment header (PAT and PMT) from TransportStreamUtils; the timed ID3
 * metadata goes into PES packets of its own PID (stream type 0x15, as the PMT names it).
 */
public class CupertinoTSPacketizer
{
	public static final int PID_PMT = 0xfff;		// the PMT PID that TransportStreamUtils.fillPMT writes
	public static final int PID_VIDEO = 256;		// the PIDs RTPPacketizerMPEGTS writes its PES packets on
	public static final int PID_AUDIO = 257;
	public static final int PID_DATA = 258;

	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;

	/**
	 * Continuity counters for the header packets and for the data PID. Only their low 4 bits are
	 * written, so they wrap from 15 back to 0.
	 */
	private long patCCounter = 0;
	private long dataCCounter = 0;
	/**
	 * The last AAC config seen by audioPacketsToAAC, kept across calls; raw AAC frames are dropped
	 * until one has arrived.
	 */
	private AACFrame aacFrame = null;

	private TSCaptureTrack captureTrack = new TSCaptureTrack();
	private TSWriter tsWriter = new TSWriter();

	public CupertinoTSPacketizer()
	{
		// Whatever track id the writer asks for, this stream answers with captureTrack, so all of
		// its TS output lands in that track's buffer.
		RTPStream captureStream = new RTPStream(null, null)
		{
			@Override
			public RTPTrack getTrack(String trackId)
			{
				return captureTrack;
			}
		};
		captureStream.addTrack(captureTrack);
	}

	/**
	 * The segment header: a PAT and a PMT naming the video, audio and (with data events on) ID3 streams.
	 * A segment starts its clock afresh: its PCR and audio timestamps are not held to those of the segment before.
	 */
	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		tsWriter.setCodecs(videoCodec, audioCodec);
		tsWriter.resetTimecodes();

		// Two packets: the PAT at 0 and the PMT at TS_PACKETLEN. Both carry the same continuity
		// count, which advances once per header.
		byte[] header = new byte[2 * TransportStreamUtils.TS_PACKETLEN];
		fillPAT(header, 0, patCCounter);
		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec);
		TransportStreamUtils.fillPMT(header, TransportStreamUtils.TS_PACKETLEN, patCCounter, PID_VIDEO, PID_AUDIO, enableDataEvents ? PID_DATA : -1, videoStreamType, audioStreamType);
		patCCounter++;

		return header;
	}

	// program 1 on PID_PMT; TransportStreamUtils.fillPAT takes its section from a text the code hides
	private static void fillPAT(byte[] packet, int packetOfs, long continuityCounter)
	{
		int ofs = 0;
		// 0x47 is the TS sync byte.
		packet[packetOfs + ofs++] = (byte)0x47;
		packet[packetOfs + ofs++] = (byte)0x40;					// payload unit start, PID 0
		packet[packetOfs + ofs++] = 0;
		// 0x10 means payload only with no adaptation field; the low 4 bits hold the counter.
		packet[packetOfs + ofs++] = (byte)(0x10 | (continuityCounter & 0xf));
		packet[packetOfs + ofs++] = 0;							// pointer field
		int sectionOfs = ofs;
		packet[packetOfs + ofs++] = 0;							// table_id: PAT
		// Section syntax indicator and reserved bits; the section length fits wholly in the next
		// byte.
		packet[packetOfs + ofs++] = (byte)0xb0;
		// 13 = 5 bytes of stream id, version and section numbers, plus 4 of the program entry,
		// plus 4 of CRC.
		packet[packetOfs + ofs++] = 13;							// section length
		packet[packetOfs + ofs++] = 0;							// transport stream id
		packet[packetOfs + ofs++] = 1;
		packet[packetOfs + ofs++] = (byte)0xc1;					// version 0, current
		packet[packetOfs + ofs++] = 0;							// section number
		packet[packetOfs + ofs++] = 0;							// last section number
		packet[packetOfs + ofs++] = 0;							// program number 1
		packet[packetOfs + ofs++] = 1;
		// Reserved bits 0xe0 joined with the top bits of PID_PMT: 0xfff gives 0xef here, then
		// 0xff.
		packet[packetOfs + ofs++] = (byte)(0xe0 | (PID_PMT >> 8));
		packet[packetOfs + ofs++] = (byte)(PID_PMT & 0xff);

		// The CRC covers the 12 section bytes from table_id through the PMT PID; here sectionOfs
		// is 5 and ofs is 17.
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, packet, packetOfs + sectionOfs, ofs - sectionOfs);
		for(int i = 0; i < 4; i++)
		{
			packet[packetOfs + ofs++] = (byte)(crc & 0xff);
			crc >>= 8;
		}

		// After the 4 CRC bytes ofs is 21, and fillBlock fills the rest of the packet from there.
		TransportStreamUtils.fillBlock(packet, packetOfs + ofs, TransportStreamUtils.TS_PACKETLEN - ofs);
	}

	/**
	 * The ID3 tag that starts a packed audio segment: a PRIV frame with the 33-bit MPEG-2 timestamp of its first sample.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		// This owner string is 44 bytes. That gives bodySize 53 (owner, its zero terminator and 8
		// timestamp bytes), frameSize 63 and a 73-byte tag.
		byte[] owner = ID3_TIMESTAMP_OWNER.getBytes();
		int bodySize = owner.length + 1 + 8;
		int frameSize = 10 + bodySize;
		byte[] tag = new byte[10 + frameSize];

		int pos = 0;
		tag[pos++] = 'I';
		tag[pos++] = 'D';
		tag[pos++] = '3';
		tag[pos++] = 4;				// version 2.4.0
		tag[pos++] = 0;
		tag[pos++] = 0;				// flags
		// The tag size leaves out the 10-byte tag header and is sync-safe, 7 bits per byte.
		ID3V2Utils.intToByteArraySafeSync(frameSize, tag, pos, 4);
		pos += 4;

		tag[pos++] = 'P';
		tag[pos++] = 'R';
		tag[pos++] = 'I';
		tag[pos++] = 'V';
		ID3V2Utils.intToByteArraySafeSync(bodySize, tag, pos, 4);
		pos += 4;
		pos += 2;					// frame flags
		System.arraycopy(owner, 0, tag, pos, owner.length);
		// Steps over the terminator, which is already zero from the array's initial value.
		pos += owner.length + 1;
		// Masked to 33 bits, the range of an MPEG-2 timestamp.
		BufferUtils.longToByteArray(timecode90 & 0x1FFFFFFFFL, tag, pos, 8);

		return tag;
	}

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;

		// FLV video codec id 7 is AVC. A size over 14 keeps index 14 inside the data.
		if (forceH264BaselineProfile && packet.getSize() > 14 && FLVUtils.getVideoCodec(packet.getFirstByte()) == 7)
		{
			// AVCC: profile at 5+1, the first SPS (behind its NAL header) at 5+8
			packet = packet.clone();
			// 66 is the Baseline profile_idc. Both bytes are patched on a clone, not on the packet
			// that was passed in.
			packet.getData()[6] = 66;
			packet.getData()[14] = 66;
		}

		// The TS bytes of a config are taken and dropped. Writing the config primes the writer,
		// and take() empties the capture buffer so those bytes cannot end up in the next packet's
		// output.
		writePacket(packet);
	}

	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;

		// Written at the holder's timecode rather than the packet's own absolute timecode.
		return writePacket(packet, holder.getTimecode());
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;

		// Counts the media frames and leaves out codec configs. For example, 3 frames plus a
		// config give 3, and a list of only configs still gives 1 through the max below.
		int frameCount = 0;
		for(CupertinoPacketHolder holder : holders)
		{
			if (holder.getPacket() != null && !FLVUtils.isAudioCodecConfig(holder.getPacket()))
				frameCount++;
		}

		// one PES packet for the group
		tsWriter.setAudioGroupCount(Math.max(frameCount, 1));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;

			if (FLVUtils.isAudioCodecConfig(packet))
				packet = forceAACProfile(packet);

			byte[] bytes = writePacket(packet, holder.getTimecode());
			if (bytes != null)
				out.write(bytes, 0, bytes.length);
		}

		// Null when no packet in the list produced output.
		return out.size() > 0 ? out.toByteArray() : null;
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Byte 0 is the FLV audio tag byte and byte 1 the AAC packet type, so a packet under 2
			// bytes has no payload.
			if (packet == null || packet.getSize() < 2)
				continue;

			byte[] data = packet.getData();
			if (FLVUtils.isAudioCodecConfig(packet))
			{
				// A config under 4 bytes is skipped and leaves aacFrame as it was.
				if (packet.getSize() >= 4)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					if (forceAACProfile > 0)
						aacFrame.setProfileObjectType(forceAACProfile);
				}
				continue;
			}

			if (aacFrame == null)
				continue;

			// Each frame gets its own ADTS header, whose size field counts the header as well. A
			// 202-byte packet gives a 200-byte payload and a frame size of AAC_HEADER_SIZE + 200.
			int payloadLen = packet.getSize() - 2;
			byte[] header = new byte[AACUtils.AAC_HEADER_SIZE];
			aacFrame.setSize(header.length + payloadLen);
			AACUtils.frameToDTSBuffer(aacFrame, header, 0);
			out.write(header, 0, header.length);
			out.write(data, 2, payloadLen);
		}

		return out.size() > 0 ? out.toByteArray() : null;
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// A packet under 2 bytes has no frame data after the tag byte and is skipped.
			if (packet == null || packet.getSize() < 2)
				continue;

			// the frame behind the FLV audio tag byte
			out.write(packet.getData(), 1, packet.getSize() - 1);
		}

		return out.size() > 0 ? out.toByteArray() : null;
	}

	/**
	 * For packed audio the ID3 tag goes in exactly as serialized, with no PES wrapping and no
	 * timestamp.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return serializeID3Tag(id3Frames);
	}

	/**
	 * Same as dataPacketsToMP3.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return serializeID3Tag(id3Frames);
	}

	/**
	 * A timed ID3 tag as a PES packet (private stream 1, PTS only) on the data PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = serializeID3Tag(id3Frames);
		if (tag == null)
			return null;

		int packetSize = TransportStreamUtils.TS_PACKETLEN;
		// 14 header bytes: 4 of start code and stream id, 2 of length, 2 of flags, 1 of header
		// length and 5 of PTS.
		int pesLen = 14 + tag.length;
		byte[] pes = new byte[pesLen];
		int pos = 0;
		pes[pos++] = 0;
		pes[pos++] = 0;
		pes[pos++] = 1;
		pes[pos++] = (byte)0xbd;					// private stream 1
		// Counts the bytes after the length field. A PES longer than 0xffff gets 0, which marks an
		// unbounded length.
		int pesPacketLength = pesLen - 6;
		BufferUtils.intToByteArray(pesPacketLength > 0xffff ? 0 : pesPacketLength, pes, pos, 2);
		pos += 2;
		pes[pos++] = (byte)0x84;					// marker, data alignment
		pes[pos++] = (byte)0x80;					// PTS only
		// Header data length: just the 5 PTS bytes.
		pes[pos++] = 5;
		// Prefix 0x20 is '0010', the marker for a PTS with no DTS.
		writeTimestamp(pes, pos, 0x20, timecode90);
		pos += 5;
		System.arraycopy(tag, 0, pes, pos, tag.length);

		// Divides pesLen by the payload room of a packet, rounding up. With 188-byte packets, a
		// 100-byte tag gives pesLen 114 and (114 + 183) / 184 = 1 packet.
		int packetCount = (pesLen + packetSize - 5) / (packetSize - 4);
		byte[] out = new byte[packetCount * packetSize];
		int pesPos = 0;
		for(int i = 0; i < packetCount; i++)
		{
			int ofs = i * packetSize;
			int ack = 0;
			out[ofs + ack++] = (byte)0x47;
			// The payload unit start bit is set only on the first packet, which holds the PES
			// header.
			out[ofs + ack++] = (byte)((i == 0 ? 0x40 : 0x00) | ((PID_DATA >> 8) & 0x1f));
			out[ofs + ack++] = (byte)(PID_DATA & 0xff);
			out[ofs + ack++] = (byte)(0x10 | (dataCCounter & 0x0f));
			// One counter step per packet, carried across calls and across segments.
			dataCCounter++;

			int payloadLen = Math.min(pesLen - pesPos, packetSize - 4);
			// Only the last packet can fall short, and an adaptation field fills the gap. For 114
			// payload bytes stuffLen is 70, written as length 69, a zero flags byte and 68 fill
			// bytes.
			int stuffLen = packetSize - 4 - payloadLen;
			if (stuffLen > 0)
			{
				out[ofs + 3] |= 0x20;				// adaptation field for the stuffing
				out[ofs + ack++] = (byte)(stuffLen - 1);
				// With stuffLen 1 the adaptation field is only its length byte, which holds 0.
				if (stuffLen > 1)
				{
					out[ofs + ack++] = 0;
					TransportStreamUtils.fillBlock(out, ofs + ack, stuffLen - 2);
					ack += stuffLen - 2;
				}
			}

			System.arraycopy(pes, pesPos, out, ofs + ack, payloadLen);
			pesPos += payloadLen;
		}

		return out;
	}

	// 33-bit timestamp in the PES header layout: 4-bit prefix, then 3, 15 and 15 bits, each followed by a marker bit
	private static void writeTimestamp(byte[] buffer, int pos, int prefix, long ts)
	{
		buffer[pos + 0] = (byte)(prefix | (((ts >> 30) & 0x07) << 1) | 1);
		buffer[pos + 1] = (byte)((ts >> 22) & 0xff);
		buffer[pos + 2] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		buffer[pos + 3] = (byte)((ts >> 7) & 0xff);
		buffer[pos + 4] = (byte)(((ts & 0x7f) << 1) | 1);
	}

	/**
	 * Null when there are no frames, so the callers add nothing.
	 */
	private static byte[] serializeID3Tag(ID3Frames id3Frames)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		return id3Frames.serialize(true, false, 0);
	}

	private final AMFPacket forceAACProfile(AMFPacket packet)
	{
		// FLV audio codec id 10 is AAC. The AudioSpecificConfig from byte 2 on is decoded, given
		// the forced profile and encoded back into the clone's data.
		if (forceAACProfile <= 0 || packet.getSize() < 4 || FLVUtils.getAudioCodec(packet.getFirstByte()) != 10)
			return packet;

		AMFPacket profilePacket = packet.clone();
		byte[] data = profilePacket.getData();
		AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
		frame.setProfileObjectType(forceAACProfile);
		AACUtils.encodeAACCodecConfig(frame, data, 2);
		return profilePacket;
	}

	private final byte[] writePacket(AMFPacket packet)
	{
		// Codec configs come without a holder, so they use the packet's own absolute timecode.
		return writePacket(packet, packet.getAbsTimecode());
	}

	private final byte[] writePacket(AMFPacket packet, long timecode)
	{
		try
		{
			// A failure is logged, not thrown. Whatever the writer sent before the failure is
			// still taken, and null comes back if it sent nothing.
			tsWriter.handleAMFPacket(null, null, captureTrack, packet, timecode);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).error("CupertinoTSPacketizer.writePacket: " + e.toString());
		}
		return captureTrack.take();
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	// RTPPacketizerMPEGTS unwrapped and flushed after each packet; the PAT and PMT come with each segment's header
	static class TSWriter extends RTPPacketizerMPEGTS
	{
		TSWriter()
		{
			// Writes plain TS packets with no RTP header, flushed after each packet so that take()
			// sees that packet's whole output.
			setRTPWrapped(false);
			mpegtsFlushEveryPacket = true;
			lastPAT = Long.MAX_VALUE;
		}

		void setCodecs(int videoCodec, int audioCodec)
		{
			this.videoCodec = videoCodec;
			this.audioCodec = audioCodec;
		}

		void setAudioGroupCount(int audioGroupCount)
		{
			mpegtsAudioGroupCount = audioGroupCount;
		}

		void resetTimecodes()
		{
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastPCRTimecode = -1;
			lastAACSampleRate = -1;
		}
	}

	// the transport track the TS packets are sent on: keeps them
	static class TSCaptureTrack extends RTPTrack
	{
		private ByteArrayOutputStream out = new ByteArrayOutputStream();

		TSCaptureTrack()
		{
			super("");
		}

		@Override
		public void sendRTPMessage(OutputStream outputStream, byte[] buffer, int offset, int length)
		{
			// The output stream argument is ignored; the bytes stay in the buffer until take().
			out.write(buffer, offset, length);
		}

		byte[] take()
		{
			// Returns null when nothing was written and otherwise resets the buffer, so each call
			// yields only what arrived since the last one.
			if (out.size() <= 0)
				return null;
			byte[] bytes = out.toByteArray();
			out.reset();
			return bytes;
		}
	}
}
