package com.lanteza.wms.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4LATM;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * RTP playback and publishing: frames go through a packetizer onto an interleaved RTSP channel
 * (RTP on channel 0, RTCP on 1) and the packets back through the depacketizer of a published
 * stream, which hands the frames to its media stream. The RTP stream's media stream is handed in
 * by the test: RTPStream.createStream needs an application instance of a started server.
 */
public class RTPMediaTest
{
	// the frames a media stream receives from a depacketizer: {type, timecode, bytes}
	static class Sink extends MediaStreamDisconnected
	{
		final List<Object[]> packets = new CopyOnWriteArrayList<Object[]>();
		volatile int audioCodecId = -1;

		public void startVideoPacket()
		{
			packets.add(new Object[]{9, videoTC, new ByteArrayOutputStream()});
		}

		public void startAudioPacket()
		{
			packets.add(new Object[]{8, audioTC, new ByteArrayOutputStream()});
		}

		public void addVideoData(byte[] data, int offset, int len)
		{
			((ByteArrayOutputStream)packets.get(packets.size()-1)[2]).write(data, offset, len);
		}

		public void addAudioData(byte[] data, int offset, int len)
		{
			addVideoData(data, offset, len);
		}

		public void setPublishAudioCodecId(int audioCodecId)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	private static RTPTrack track(RTPStream rtpStream, int type, int timescale)
	{
		RTPSession session = new RTPSession(rtpStream.getStreamId());
		session.addRTSPStream(rtpStream);
		RTPTrack track = new RTPTrack("trackID=" + type);
		rtpStream.addTrack(track);
		track.setTrackType(type);
		track.setTimescale(timescale);
		track.setWaitForFirstEnd(false);
		return track;
	}

	private static RTPTrack playTrack(int type, int timescale)
	{
		RTPTrack track = track(new RTPStream(null, "play"), type, timescale);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		return track;
	}

	private static RTPStream publishStream(final Sink sink)
	{
		return new RTPStream(null, "publish")
		{
			public IMediaStream getStream()
			{
				return sink;
			}
		};
	}

	private static IRTPDePacketizer start(IRTPDePacketizer dePacketizer, RTPTrack track)
	{
		dePacketizer.setProperties(new WMSProperties());
		dePacketizer.init(null, null);
		dePacketizer.startup(track);
		return dePacketizer;
	}

	// the interleaved channel's frames: {channel, bytes}
	private static List<Object[]> channelFrames(byte[] out)
	{
		List<Object[]> frames = new ArrayList<Object[]>();
		int pos = 0;
		while (pos + 4 <= out.length)
		{
			assertEquals('$', out[pos]);
			int len = BufferUtils.byteArrayToInt(out, pos+2, 2);
			byte[] data = new byte[len];
			System.arraycopy(out, pos+4, data, 0, len);
			frames.add(new Object[]{(int)out[pos+1], data});
			pos += 4 + len;
		}
		assertEquals(out.length, pos);
		return frames;
	}

	private static void deliver(IRTPDePacketizer dePacketizer, RTPTrack track, List<Object[]> frames)
	{
		for (Object[] frame : frames)
		{
			byte[] data = (byte[])frame[1];
			if ((Integer)frame[0] == 1)
				dePacketizer.handleRTCPPacket(null, track, data, 0, data.length);
			else
				dePacketizer.handleRTPPacket(null, track, data, 0, data.length);
		}
	}

	private static AMFPacket amf(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	private static byte[] nal(int header, int size)
	{
		byte[] nal = new byte[size];
		nal[0] = (byte)header;
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(1 + (i * 31) % 251);
		return nal;
	}

	// an FLV video tag body: frame type and codec, AVC NALU packet, composition time 0, length-prefixed NAL units
	private static byte[] videoBody(boolean key, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key ? 0x17 : 0x27);
		out.write(1);
		out.write(new byte[3], 0, 3);
		for (byte[] nal : nals)
		{
			out.write(BufferUtils.intToByteArray(nal.length, 4), 0, 4);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	private static byte[] payload(Object[] sinkPacket)
	{
		return ((ByteArrayOutputStream)sinkPacket[2]).toByteArray();
	}

	private List<byte[]> h264Bodies()
	{
		return h264Bodies(4);
	}

	private List<byte[]> h264Bodies(int count)
	{
		List<byte[]> bodies = new ArrayList<byte[]>();
		byte[] sps = {0x67, 0x42, 0x00, 0x1e, (byte)0x95, (byte)0xa8, 0x28, 0x0f, 0x64};
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		bodies.add(videoBody(true, sps, pps, nal(0x65, 3000)));
		for (int i = 1; i < count; i++)
			bodies.add(videoBody(false, nal(0x41, 600 + i)));
		return bodies;
	}

	private List<Object[]> packetizeH264(List<byte[]> bodies)
	{
		RTPTrack playTrack = playTrack(9, 90000);
		IRTPPacketizer packetizer = new RTPPacketizerRFC3984H264();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < bodies.size(); i++)
			packetizer.handleAMFPacket(out, null, playTrack, amf(9, bodies.get(i)), 1000 + 40*i);
		List<Object[]> frames = channelFrames(out.toByteArray());
		int rtpCount = 0;
		for (Object[] frame : frames)
		{
			if ((Integer)frame[0] == 0)
			{
				rtpCount++;
				assertTrue(((byte[])frame[1]).length <= 12 + 1360);
			}
		}
		// one packet for each NAL unit, FU-A fragments of 1358 bytes for one larger than a packet
		int expected = 0;
		for (byte[] body : bodies)
		{
			for (int pos = 5; pos < body.length; pos += 4 + BufferUtils.byteArrayToInt(body, pos, 4))
			{
				int size = BufferUtils.byteArrayToInt(body, pos, 4);
				expected += size <= 1360 ? 1 : (size - 1 + 1357) / 1358;
			}
		}
		assertEquals(expected, rtpCount);
		return frames;
	}

	private void assertH264Frames(Sink sink, List<byte[]> bodies)
	{
		// the AVC decoder configuration goes ahead, then each frame whole; the last two stay held back
		assertEquals(3, sink.packets.size());
		byte[] config = payload(sink.packets.get(0));
		assertEquals(0x17, config[0]);
		assertEquals(0, config[1]);
		for (int i = 0; i < 2; i++)
		{
			assertEquals(9, sink.packets.get(1+i)[0]);
			assertEquals(40L*i, sink.packets.get(1+i)[1]);
			assertArrayEquals(bodies.get(i), payload(sink.packets.get(1+i)));
		}
	}

	@Test
	public void h264FrameLargerThanAPacketComesBackWhole()
	{
		List<byte[]> bodies = h264Bodies();
		List<Object[]> frames = packetizeH264(bodies);

		Sink sink = new Sink();
		RTPTrack track = track(publishStream(sink), 9, 90000);
		deliver(start(new RTPDePacketizerRFC3984H264(), track), track, frames);

		assertH264Frames(sink, bodies);
	}

	@Test
	public void h264PacketsOutOfOrderAreSortedBack() throws Exception
	{
		List<byte[]> bodies = h264Bodies();
		List<Object[]> frames = packetizeH264(bodies);
		// the sender report first, then the RTP packets backwards
		List<Object[]> shuffled = new ArrayList<Object[]>(frames.subList(1, frames.size()));
		Collections.reverse(shuffled);
		shuffled.add(0, frames.get(0));
		assertEquals(1, shuffled.get(0)[0]);

		Sink sink = new Sink();
		RTPTrack track = track(publishStream(sink), 9, 90000);
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerRFC3984H264());
		start(sorter, track);
		try
		{
			deliver(sorter, track, shuffled);
			long end = System.currentTimeMillis() + 5000;
			while (sink.packets.size() < 3 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			Thread.sleep(100);
		}
		finally
		{
			sorter.shutdown(track);
		}
		assertH264Frames(sink, bodies);
	}

	// a packet that the wrapped depacketizer fails on is not handed to it again
	@Test
	public void packetSorterHandsOnAFailedPacketOnce() throws Exception
	{
		final AtomicInteger calls = new AtomicInteger();
		RTPTrack track = track(publishStream(new Sink()), 9, 90000);
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerRFC3984H264()
		{
			public void handleRTPPacket(java.net.SocketAddress address, RTPTrack rtpTrack, byte[] data, int offset, int length)
			{
				calls.incrementAndGet();
				throw new IllegalStateException();
			}
		});
		start(sorter, track);
		try
		{
			send(sorter, track, false, rtpPacket(0x1111, 96, 90000, nal(0x41, 50)));
			Thread.sleep(1000);
		}
		finally
		{
			sorter.shutdown(track);
		}
		assertEquals(1, calls.get());
	}

	// MPEG-TS rechunking: once no buffered packet goes on from a cut TS packet, the cut one is dropped, not completed from the next
	@Test
	public void rechunkerDropsACutTSPacketThatNothingContinues()
	{
		final List<byte[]> out = new ArrayList<byte[]>();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption rechunker = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		rechunker.setDePacketizer(new RTPDePacketizerRFC3984H264()
		{
			public void handleRTPPacket(java.net.SocketAddress address, RTPTrack rtpTrack, byte[] data, int offset, int length)
			{
				out.add(java.util.Arrays.copyOfRange(data, offset, offset + length));
			}
		});
		// one TS packet and the first 100 bytes of another, then 41 whole TS packets of another stream
		List<byte[]> packets = new ArrayList<byte[]>();
		packets.add(new byte[288]);
		for (int i = 0; i < 41; i++)
			packets.add(nal(0x47, 188));
		packets.get(0)[0] = 0x47;
		packets.get(0)[188] = 0x47;
		for (byte[] packet : packets)
			rechunker.handleRTPPacket(null, null, packet, 0, packet.length);

		assertEquals(2, out.size());
		assertArrayEquals(java.util.Arrays.copyOf(packets.get(0), 188), out.get(0));
		assertArrayEquals(packets.get(1), out.get(1));
	}

	// a lost packet: the frame it belonged to is not handed on, the frames around it come whole
	@Test
	public void h264FrameWithALostPacketIsLeftOut()
	{
		List<byte[]> bodies = h264Bodies(7);
		bodies.set(2, videoBody(false, nal(0x41, 3000)));
		List<Object[]> frames = packetizeH264(bodies);
		// the sender report, the five packets of the key frame, frame 1, then the middle one of frame 2's three is lost
		frames.remove(1 + 5 + 1 + 1);

		Sink sink = new Sink();
		RTPTrack track = track(publishStream(sink), 9, 90000);
		deliver(start(new RTPDePacketizerRFC3984H264(), track), track, frames);

		assertTrue(sink.packets.size() >= 4);
		for (int i = 1; i < sink.packets.size(); i++)
		{
			int frame = (int)((Long)sink.packets.get(i)[1] / 40);
			assertTrue(frame != 2 && (i < 3 ? frame == i - 1 : frame > 2));
			assertArrayEquals(bodies.get(frame), payload(sink.packets.get(i)));
		}
	}

	// a frame wrapped in an extra length field with start codes in it: its NAL units are read back one by one
	@Test
	public void h264ConfigBehindALengthFieldAndStartCodesReadsBack()
	{
		byte[] sps = {0x67, 0x42, 0, 0x1e};
		byte[] pps = {0x68, (byte)0xce, 0x38, (byte)0x80};
		byte[] wrapped = {0, 0, 0, 16, 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte)0xce, 0x38, (byte)0x80};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(wrapped, 0, wrapped.length));
		RTPPacketCodecConfigInfo config = packet.getH264CodecConfigInfo(track(new RTPStream(null, "wrapped"), 9, 90000));
		assertArrayEquals(sps, config.sps);
		assertArrayEquals(pps, config.ppss.get(0));
	}

	// the LATM description takes its sample rate from the stream's audio config, not from the video's
	@Test
	public void latmDescriptionTakesTheAudioConfig()
	{
		// AAC LC, 48 kHz, mono; H.264 sequence header
		AMFPacket audioConfig = amf(8, new byte[] {(byte)0xaf, 0, 0x11, (byte)0x88});
		AMFPacket videoConfig = amf(9, new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff});
		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		assertEquals(48000, packetizer.getDescribeInfo(playTrack(8, 0), null, audioConfig, videoConfig, 1, 0).getTimescale());
	}

	/*
	 * AAC: the packetizer's half of the round trip. The depacketizer reads its twelve RFC 3640
	 * settings (sizelength, indexlength...) from the track info under names that the present code
	 * hides, and the SDP parser that would fill them is hidden too: the depacketizer gets as far as
	 * naming the stream's audio codec, and hands no frames on.
	 */
	@Test
	public void aacFramesGoOutAsRFC3640PacketsWithTheirTimecodes()
	{
		RTPTrack playTrack = playTrack(8, 44100);
		IRTPPacketizer packetizer = new RTPPacketizerMPEG4AAC();
		int[] sizes = {200, 2000, 300};
		long[] timecodes = {1000, 1023, 1046};
		List<byte[]> aus = new ArrayList<byte[]>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < sizes.length; i++)
		{
			byte[] body = nal(0xaf, sizes[i] + 2);
			body[1] = 1;
			byte[] au = new byte[sizes[i]];
			System.arraycopy(body, 2, au, 0, au.length);
			aus.add(au);
			packetizer.handleAMFPacket(out, null, playTrack, amf(8, body), timecodes[i]);
		}
		List<Object[]> frames = channelFrames(out.toByteArray());
		assertEquals(1, frames.get(0)[0]);

		// each access unit: 1024 samples after the one before, behind a 16-bit AU header of its size and index 0
		int next = 1;
		int lastSeq = -1;
		for (int i = 0; i < aus.size(); i++)
		{
			ByteArrayOutputStream au = new ByteArrayOutputStream();
			boolean marker = false;
			while (!marker)
			{
				byte[] rtp = (byte[])frames.get(next++)[1];
				assertEquals(0x80, rtp[0] & 0xff);
				assertEquals(97, rtp[1] & 0x7f);
				int seq = BufferUtils.byteArrayToInt(rtp, 2, 2);
				assertTrue(lastSeq == -1 || seq == lastSeq + 1);
				lastSeq = seq;
				assertEquals(44100 + 1024L*i, BufferUtils.byteArrayToLong(rtp, 4, 4));
				assertEquals(16, BufferUtils.byteArrayToInt(rtp, 12, 2));
				assertEquals(aus.get(i).length << 3, BufferUtils.byteArrayToInt(rtp, 14, 2));
				au.write(rtp, 16, rtp.length - 16);
				marker = (rtp[1] & 0x80) != 0;
			}
			assertArrayEquals(aus.get(i), au.toByteArray());
		}
		assertEquals(frames.size(), next);
		assertEquals(5, next);

		Sink sink = new Sink();
		RTPTrack track = track(publishStream(sink), 8, 44100);
		deliver(start(new RTPDePacketizerMPEG4AAC(), track), track, frames);
		assertEquals(10, sink.audioCodecId);
	}

	private static byte[] senderReport(long ssrc, long ntpSeconds, long ntpFraction, long rtpTimestamp)
	{
		byte[] sr = new byte[28];
		sr[0] = (byte)0x80;
		sr[1] = (byte)200;
		BufferUtils.intToByteArray(6, sr, 2, 2);
		BufferUtils.longToByteArray(ssrc, sr, 4, 4);
		BufferUtils.longToByteArray(ntpSeconds, sr, 8, 4);
		BufferUtils.longToByteArray(ntpFraction, sr, 12, 4);
		BufferUtils.longToByteArray(rtpTimestamp, sr, 16, 4);
		return sr;
	}

	private static byte[] rtpPacket(long ssrc, int payloadType, long timestamp, byte[] payload)
	{
		byte[] rtp = new byte[12 + payload.length];
		rtp[0] = (byte)0x80;
		rtp[1] = (byte)(0x80 | payloadType);
		BufferUtils.intToByteArray(1, rtp, 2, 2);
		BufferUtils.longToByteArray(timestamp, rtp, 4, 4);
		BufferUtils.longToByteArray(ssrc, rtp, 8, 4);
		System.arraycopy(payload, 0, rtp, 12, payload.length);
		return rtp;
	}

	private static void send(IRTPDePacketizer dePacketizer, RTPTrack track, boolean rtcp, byte[] packet)
	{
		if (rtcp)
			dePacketizer.handleRTCPPacket(null, track, packet, 0, packet.length);
		else
			dePacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	/*
	 * Each track's sender report pairs an NTP time with an RTP timestamp: the audio report stands half
	 * a second after the video one, so audio 100 ms past its report lands 500 ms after video 100 ms
	 * past its own. A report from another source than the track's RTP packets is left aside.
	 */
	@Test
	public void senderReportsLineTheTracksUpOnTheSendersClock()
	{
		long ntpSeconds = 3900000000L;
		RTPStream rtpStream = publishStream(new Sink());
		RTPTrack video = track(rtpStream, 9, 90000);
		RTPTrack audio = new RTPTrack("trackID=8");
		rtpStream.addTrack(audio);
		audio.setTrackType(8);
		audio.setTimescale(44100);
		IRTPDePacketizer videoIn = start(new RTPDePacketizerRFC3984H264(), video);
		IRTPDePacketizer audioIn = start(new RTPDePacketizerMPEG4AAC(), audio);

		send(videoIn, video, true, senderReport(0x1111, ntpSeconds, 0, 90000));
		send(videoIn, video, false, rtpPacket(0x1111, 96, 90000 + 9000, nal(0x41, 50)));
		send(audioIn, audio, false, rtpPacket(0x2222, 97, 44100 + 4410, new byte[]{0, 16, 1, 0, 1, 2}));
		send(audioIn, audio, true, senderReport(0x2222, ntpSeconds, 0x80000000L, 44100));
		send(audioIn, audio, true, senderReport(0x3333, ntpSeconds + 100, 0, 44100));

		assertEquals(0, ((IRTPTimecodeProvider)videoIn).getAdjTimecode(video));
		assertEquals(500, ((IRTPTimecodeProvider)audioIn).getAdjTimecode(audio));
	}

	// G.711 and MPEG-4 part 2 tracks answer the RTCP listeners with the timecode of their last packet
	@Test
	public void g711AndMpeg4TracksGiveRTCPListenersTheirLastTimecode()
	{
		IRTPDePacketizer[] dePacketizers = {new RTPDePacketizerRFC3106MPEG4(), new RTPDePacketizerG711ALaw()};
		for (int i = 0; i < dePacketizers.length; i++)
		{
			int timescale = i == 0 ? 90000 : 8000;
			RTPTrack track = track(publishStream(new Sink()), i == 0 ? 9 : 8, timescale);
			IRTPDePacketizer in = start(dePacketizers[i], track);
			send(in, track, true, senderReport(0x1111, 3900000000L, 0, timescale));
			send(in, track, false, rtpPacket(0x1111, 96, timescale + timescale/10, nal(0xb6, 160)));
			assertEquals(0, ((IRTPTimecodeProvider)in).getAdjTimecode(track));
		}
	}

	// a video track of the sink's stream, its depacketizer started and its sender's report in
	private static RTPTrack reportedVideoTrack(Sink sink, IRTPDePacketizer dePacketizer)
	{
		RTPTrack track = track(publishStream(sink), 9, 90000);
		send(start(dePacketizer, track), track, true, senderReport(0x1111, 3900000000L, 0, 90000));
		return track;
	}

	// RFC 2190: a frame goes out once a packet of the next timestamp comes (the first one, maybe cut, is left out)
	@Test
	public void h263FrameGoesOutWhenTheNextOneStarts()
	{
		Sink sink = new Sink();
		IRTPDePacketizer in = new RTPDePacketizerRFC2190H263();
		RTPTrack track = reportedVideoTrack(sink, in);
		byte[] frame = nal(0, 40);
		frame[1] = 0;
		for (int i = 0; i < 3; i++)
			send(in, track, false, rtpPacket(0x1111, 34, 90000 + 3000*i, frame));

		assertEquals(1, sink.packets.size());
		assertEquals(9, sink.packets.get(0)[0]);
		byte[] out = payload(sink.packets.get(0));
		assertArrayEquals(java.util.Arrays.copyOfRange(frame, 2, 40), java.util.Arrays.copyOfRange(out, out.length - 38, out.length));
	}

	// screen codec: after a lost packet the frame that starts next goes out alone, not behind the cut one
	@Test
	public void screenCodecFrameAfterALostPacketGoesOutAlone()
	{
		Sink sink = new Sink();
		IRTPDePacketizer in = new RTPDePacketizerScreenCodec();
		RTPTrack track = reportedVideoTrack(sink, in);
		byte[] cut = rtpPacket(0x1111, 96, 90000, nal(0x40, 100));
		byte[] whole = rtpPacket(0x1111, 96, 93000, nal(0x60, 10));
		BufferUtils.intToByteArray(3, whole, 2, 2);
		send(in, track, false, cut);
		send(in, track, false, whole);

		assertEquals(1, sink.packets.size());
		byte[] out = payload(sink.packets.get(0));
		assertTrue(out.length < 100);
		assertArrayEquals(java.util.Arrays.copyOfRange(whole, 14, whole.length), java.util.Arrays.copyOfRange(out, out.length - 8, out.length));
	}
}
