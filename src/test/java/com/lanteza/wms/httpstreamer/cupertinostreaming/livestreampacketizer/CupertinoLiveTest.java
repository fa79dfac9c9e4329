/*
 * Starts one application with a packetizer registered by name, then drives
 * LiveStreamPacketizerCupertino directly with synthetic FLV packets and parses the chunks it
 * makes. For the audio and video stream it checks each MPEG-TS segment's packet framing, PAT, PMT
 * with CRC and PES timestamps, then the tail of the playlist. For the audio-only stream it checks
 * each AAC chunk's ID3 timestamp tag and ADTS frames. Chunks appear asynchronously, so each test
 * polls getChunkByFilename until the last expected chunk shows up or a deadline passes.
 * startApplication, videoFrame and packet are shared with the other live packetizer tests.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Live segmented streaming: a live stream's packets, handed to the packetizer that the stream map makes by name (as the
 * stream's packetizer runner hands them; publishing itself stops at the licence check), become MPEG-TS or packed audio
 * chunks that the live playlist lists in order.
 */
public class CupertinoLiveTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static final String VHOST = "cupertinoLiveTest";
	private static final String PACKETIZER = "c";
	private static IVHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void setUp() throws Exception
	{
		appInstance = startApplication(VHOST, PACKETIZER, LiveStreamPacketizerCupertino.class, home.getRoot().getAbsolutePath());
		vhost = appInstance.getVHost();
		// Registers the "live" stream type on the application's vhost so that getStreamClientless
		// can build MediaStreamLive streams.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance.setStreamType("live");
	}

	/**
	 * The server, a vhost with the packetizer by name and an application instance on it (also of SanJoseLiveTest and
	 * SmoothStreamingLiveTest); with a home folder the vhost is started, with its handler threads the packetizer runs on.
	 */
	public static IApplicationInstance startApplication(String vhostName, String packetizer, Class<?> packetizerClass, String home)
	{
		// Reuses a server if another test class in the same JVM has already made one.
		if (Server.getInstance() == null)
			new Server();
		// as Server.start does before the first packetizer gets an id
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		if (home != null)
			vhost.init(home);
		// Registered by name, so a later getLiveStreamPacketizer call with this name builds the
		// given class, which the tests' casts rely on.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizer, new LiveStreamPacketizerItem(packetizer, packetizerClass.getName()));
		return new Application("app", vhost).getAppInstance("_definst_");
	}

	@AfterClass
	public static void tearDown()
	{
		appInstance.getApplication().shutdown(false);
		vhost.shutdown();
		VHostSingleton.remove(VHOST);
	}

	// Baseline 3.0, 320x240
	private static final byte[] SPS = { 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4 };
	private static final byte[] PPS = { 0x68, (byte)0xCE, 0x3C, (byte)0x80 };

	private static byte[] avcConfig()
	{
		// FLV video tag body: key frame, H.264, sequence header; then the AVC decoder configuration record
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 5 tag bytes come first, then the record's fixed fields, three of them copied from
		// the SPS; the SPS length is written as two bytes with the high one 0, so SPS must stay
		// under 256 bytes.
		out.write(new byte[] { 0x17, 0, 0, 0, 0, 1, SPS[1], SPS[2], SPS[3], (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length }, 0, 13);
		out.write(SPS, 0, SPS.length);
		// Then a count of one PPS, followed by its two-byte length and its bytes.
		out.write(new byte[] { 1, 0, (byte)PPS.length }, 0, 3);
		out.write(PPS, 0, PPS.length);
		return out.toByteArray();
	}

	/** also of SanJoseLiveTest */
	public static byte[] videoFrame(boolean key, int size, int seed)
	{
		byte[] nal = new byte[size];
		// The first NAL byte differs between key and non-key frames, as does the frame-type byte
		// of the tag below.
		nal[0] = (byte)(key ? 0x65 : 0x41);
		// The filler is (seed + i*7) | 1, always odd, so no payload byte is ever zero.
		for (int i = 1; i < size; i++)
			nal[i] = (byte)(seed + i * 7 | 1);
		// FLV video tag body: frame type and codec, NAL units, composition time 0; one NAL unit with its 4-byte length
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The NAL length prefix is big-endian: a size of 300 gives 0, 0, 1, 44.
		out.write(new byte[] { (byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, (byte)(size >>> 24), (byte)(size >>> 16), (byte)(size >>> 8), (byte)size }, 0, 9);
		out.write(nal, 0, size);
		return out.toByteArray();
	}

	public static AMFPacket packet(int type, byte[] body, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	/** MPEG-2 CRC-32 (ISO 13818-1 annex B): 0 over a section with its CRC */
	private static int crc32(byte[] buf, int offset, int len)
	{
		// Bit-serial, most significant bit first, over polynomial 0x04C11DB7, starting from all
		// ones with no final XOR.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (buf[i] & 0xff) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/** the PIDs and stream types a PMT section at offset names */
	private static Map<Integer, Integer> pmtStreams(byte[] ts, int p)
	{
		// The PMT packet is read as having no adaptation field, so byte 4 is the pointer field and
		// the section begins right after it.
		int section = p + 5 + (ts[p + 4] & 0xff);
		assertEquals(2, ts[section]);
		// The 12-bit section length counts everything after the length field, CRC included, hence
		// 3 + sectionLen for the whole section.
		int sectionLen = ((ts[section + 1] & 0x0f) << 8) | (ts[section + 2] & 0xff);
		assertEquals("PMT CRC", 0, crc32(ts, section, 3 + sectionLen));
		// The program info length sits at section offsets 10 and 11, and the stream loop starts
		// after those descriptors.
		int infoLen = ((ts[section + 10] & 0x0f) << 8) | (ts[section + 11] & 0xff);
		Map<Integer, Integer> streams = new HashMap<Integer, Integer>();
		// Each stream entry is 5 bytes (type, PID, info length) plus its descriptors; stopping 4
		// bytes before the end keeps the CRC from being read as an entry, and the map goes from
		// PID to stream type.
		for (int e = section + 12 + infoLen; e < section + 3 + sectionLen - 4; e += 5 + (((ts[e + 3] & 0x0f) << 8) | (ts[e + 4] & 0xff)))
			streams.put(((ts[e + 1] & 0x1f) << 8) | (ts[e + 2] & 0xff), ts[e] & 0xff);
		return streams;
	}

	/**
	 * Checks a segment: 188-byte packets with sync bytes, a PAT naming the PMT first, the PMT naming H.264 and AAC, and the
	 * PES of each stream with rising PTS; gives the PTS of each PES start by PID.
	 */
	private static Map<Integer, List<Long>> checkSegment(byte[] ts)
	{
		assertTrue(ts.length > 0);
		// A segment must be made of whole 188-byte packets.
		assertEquals(0, ts.length % 188);
		Map<Integer, List<Long>> pts = new HashMap<Integer, List<Long>>();
		int pmtPid = -1;
		Map<Integer, Integer> streams = null;
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals("sync byte at " + p, 0x47, ts[p] & 0xff);
			int pid = ((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff);
			boolean start = (ts[p + 1] & 0x40) != 0;
			// The payload starts after the 4-byte header, plus the adaptation field's length byte
			// and contents when flag 0x20 is set.
			int payload = p + 4 + (((ts[p + 3] & 0x20) != 0) ? 1 + (ts[p + 4] & 0xff) : 0);
			if (pid == 0)
			{
				// The PAT payload starts with a pointer field, and the section follows after it.
				int section = payload + 1 + (ts[payload] & 0xff);
				assertEquals(0, ts[section]);
				assertEquals("PAT CRC", 0, crc32(ts, section, 3 + (ts[section + 2] & 0xff)));
				// The first program entry follows the 8-byte section header, and its PID, in bytes
				// 10 and 11, is the PMT's.
				pmtPid = ((ts[section + 10] & 0x1f) << 8) | (ts[section + 11] & 0xff);
			}
			else if (pid == pmtPid && streams == null)
			{
				// Only the first PMT is parsed; the streams == null test skips later repeats.
				streams = pmtStreams(ts, p);
				assertEquals(Integer.valueOf(0x1b), streams.get(256));
				assertEquals(Integer.valueOf(0x0f), streams.get(257));
			}
			else if (start && (pid == 256 || pid == 257))
			{
				assertNotNull("PAT and PMT come before the PES", streams);
				assertEquals(1, ts[payload + 2]);		// PES start code 00 00 01
				assertTrue((ts[payload + 7] & 0x80) != 0);	// PTS present
				int t = payload + 9;
				// The 33-bit PTS is spread over 5 bytes with marker bits: 3 bits in the first
				// byte, 15 in the next two and 15 in the last two; the masks drop the markers and
				// the shifts join the bits.
				long value = ((long)(ts[t] & 0x0e) << 29) | ((ts[t + 1] & 0xff) << 22) | ((ts[t + 2] & 0xfe) << 14) | ((ts[t + 3] & 0xff) << 7) | ((ts[t + 4] & 0xff) >> 1);
				List<Long> list = pts.get(pid);
				if (list == null)
					pts.put(pid, list = new ArrayList<Long>());
				if (!list.isEmpty())
					assertTrue("PTS rise on PID " + pid, value > list.get(list.size() - 1));
				list.add(value);
			}
		}
		// A segment with no PMT fails here.
		assertNotNull(streams);
		return pts;
	}

	/** feeds seconds of 5 fps H.264 (a key frame every 2 s) and 8 kHz AAC to the packetizer, as the live stream's runner does */
	private static void feed(ILiveStreamPacketizer packetizer, IMediaStream stream, int seconds)
	{
		packetizer.startStream(stream);
		// Both configuration packets go out at timecode 0 before any media.
		packetizer.handlePacket(stream, packet(9, avcConfig(), 0));
		packetizer.handlePacket(stream, packet(8, new byte[] { (byte)0xAF, 0, 0x15, (byte)0x88 }, 0)); // AAC LC, 8000 Hz, mono
		long audioSamples = 0;
		// The loop includes seconds*1000, so 125 s gives 626 video frames at 0, 200, ..., 125000,
		// with a key frame every 2000.
		for (int ms = 0; ms <= seconds * 1000; ms += 200)
		{
			// Sends each 1024-sample AAC frame timed at or before this video frame, 128 ms apart
			// at 8000 Hz: before the frame at 200 ms only the audio at 128 goes out, and the one
			// at 256 waits for the frame at 400.
			while (audioSamples * 1000 / 8000 <= ms)
			{
				byte[] aac = new byte[2 + 40];
				aac[0] = (byte)0xAF;
				// The second byte 1 marks raw AAC data, where the configuration packet has 0.
				aac[1] = 1;
				for (int i = 2; i < aac.length; i++)
					aac[i] = (byte)(i + audioSamples);
				packetizer.handlePacket(stream, packet(8, aac, audioSamples * 1000 / 8000));
				audioSamples += 1024;
			}
			packetizer.handlePacket(stream, packet(9, videoFrame(ms % 2000 == 0, 300, ms), ms));
		}
	}

	@Test(timeout = 30000)
	public void publishedStreamBecomesTSChunksListedInOrder() throws Exception
	{
		// a live stream, its codecs as its receiver sets them; the packetizer made by name as the stream's runner makes it
		IMediaStream stream = appInstance.getStreams().getStreamClientless(7, "live");
		stream.setName("cam");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		// 125 s at 10 s per chunk completes chunks up to media_12, with a 13th started.
		feed(packetizer, stream, 125);

		// 10 s chunks (the default target); the 12th is done when the 13th starts
		long deadline = System.currentTimeMillis() + 20000;
		// Polls every 20 ms; if the deadline passes, the checks below fail on a missing chunk.
		while (packetizer.getChunkByFilename("media_12.ts") == null && System.currentTimeMillis() < deadline)
			Thread.sleep(20);

		// the packetizer keeps the last 10 chunks
		assertNull(packetizer.getChunkByFilename("media_2.ts"));
		// Declared outside the chunk loop, so the audio spacing is also checked across chunk
		// boundaries.
		long lastAudioPts = -1;
		for (int i = 3; i <= 12; i++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_" + i + ".ts");
			// Chunk numbers start at 1 and chunk i starts at (i-1)*10000: media_3 at 20000 and
			// media_12 at 110000.
			assertEquals((i - 1) * 10000L, chunk.getStartTimecode());
			assertEquals(10000L, chunk.getDuration());
			// 10 s at 5 fps is 50 frames, 5 of them key frames at the 2 s marks.
			assertEquals(50, chunk.getVideoCount());
			assertEquals(5, chunk.getVideoKeyCount());
			Map<Integer, List<Long>> pts = checkSegment(bytes(chunk));
			assertEquals(50, pts.get(256).size());
			// PTS is in 90 kHz units: a chunk starting at 20000 ms must have a first video PTS of
			// 1800000.
			assertEquals((i - 1) * 10000L * 90, pts.get(256).get(0).longValue());
			// audio PES of 3 AAC frames stamped from the sample count: 3 * 1024 / 8000 s apart exactly
			for (long audioPts : pts.get(257))
			{
				if (lastAudioPts >= 0)
					assertEquals(3 * 1024 * 90000 / 8000, audioPts - lastAudioPts);
				lastAudioPts = audioPts;
			}
		}

		// the playlist lists the last 3 chunks in order: a duration line, then a line naming the chunk
		String[] lines = packetizer.getPlaylistStr().split("\n");
		int n = lines.length;
		for (int c = 0; c < 3; c++)
		{
			// Lines n-6, n-4 and n-2 must hold 10 as their only run of digits, and lines n-5, n-3
			// and n-1 must name chunks 10, 11 and 12, so the playlist ends on media_12's line.
			assertTrue(lines[n - 6 + 2 * c].matches("\\D*10\\D*"));
			assertTrue(lines[n - 5 + 2 * c], lines[n - 5 + 2 * c].matches("\\D*" + (10 + c) + "\\D*"));
		}
		assertFalse(packetizer.isEmptyPlaylist());
	}

	@Test(timeout = 30000)
	public void audioOnlyStreamBecomesPackedAACChunksWithTimestampTags() throws Exception
	{
		IMediaStream stream = appInstance.getStreams().getStreamClientless(8, "live");
		stream.setName("radio");
		stream.setPublishAudioCodecId(10);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("radio", PACKETIZER, true);
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, packet(8, new byte[] { (byte)0xAF, 0, 0x15, (byte)0x88 }, 0)); // AAC LC, 8000 Hz, mono
		// Frames come every 128 ms up to 45000 ms: 352 frames, the last one at 44928 ms.
		for (long samples = 0; samples * 1000 / 8000 <= 45000; samples += 1024)
		{
			byte[] aac = new byte[2 + 40];
			aac[0] = (byte)0xAF;
			aac[1] = 1;
			// The third byte carries the frame number modulo 256, so the ADTS check below can
			// confirm order across chunks.
			aac[2] = (byte)(samples / 1024);
			packetizer.handlePacket(stream, packet(8, aac, samples * 1000 / 8000));
		}

		long deadline = System.currentTimeMillis() + 20000;
		while (packetizer.getChunkByFilename("media_3.aac") == null && System.currentTimeMillis() < deadline)
			Thread.sleep(20);

		// with no video codec the chunks are packed audio (a chunk each 10 s of audio)
		int frameNumber = 0;
		long nextStart = 0;
		for (int i = 1; i <= 3; i++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_" + i + ".aac");
			assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
			byte[] bytes = bytes(chunk);
			// an ID3 tag first: a PRIV frame with the MPEG-2 timestamp of the chunk start
			assertEquals("ID3", new String(bytes, 0, 3, "ISO-8859-1"));
			// The ID3 size is a syncsafe integer of 7 bits per byte, plus the 10-byte tag header.
			int tagLen = 10 + ((bytes[6] & 0x7f) << 21 | (bytes[7] & 0x7f) << 14 | (bytes[8] & 0x7f) << 7 | (bytes[9] & 0x7f));
			assertEquals("PRIV", new String(bytes, 10, 4, "ISO-8859-1"));
			long timestamp = 0;
			// The last 8 bytes of the tag, read big-endian, must equal the chunk start in 90 kHz
			// units.
			for (int b = tagLen - 8; b < tagLen; b++)
				timestamp = (timestamp << 8) | (bytes[b] & 0xff);
			assertEquals(chunk.getStartTimecode() * 90, timestamp);
			// chunks follow each other, each the first 3-frame groups that reach the 10 s target
			assertEquals(nextStart, chunk.getStartTimecode());
			// A chunk ends on the first 3-frame group (384 ms) that reaches 10000 ms, so it can
			// overshoot by less than one group.
			assertTrue(chunk.getDuration() >= 10000 && chunk.getDuration() < 10000 + 3 * 128);
			nextStart += chunk.getDuration();
			// then ADTS frames of the frames in order: sync, 8000 Hz, mono, 7 + 40 bytes
			int pos = tagLen;
			while (pos < bytes.length)
			{
				assertEquals(0xFF, bytes[pos] & 0xff);
				// Mask 0xF6 keeps the sync bits and the layer bits, letting the version and
				// protection bits take either value.
				assertEquals(0xF0, bytes[pos + 1] & 0xf6);
				assertEquals(11, (bytes[pos + 2] >> 2) & 0x0f);
				// The channel configuration spans the last bit of byte 2 and the top two bits of
				// byte 3.
				assertEquals(1, ((bytes[pos + 2] & 1) << 2) | ((bytes[pos + 3] >> 6) & 3));
				// The 13-bit frame length spans bytes 3 to 5 and includes the header.
				int frameLen = ((bytes[pos + 3] & 3) << 11) | ((bytes[pos + 4] & 0xff) << 3) | ((bytes[pos + 5] & 0xff) >> 5);
				assertEquals(47, frameLen);
				// Byte 7 is the first payload byte; frameNumber runs across chunks, so each chunk
				// must start with the frame after the previous chunk's last.
				assertEquals((byte)frameNumber++, bytes[pos + 7]);
				pos += frameLen;
			}
			// No bytes may trail the last ADTS frame.
			assertEquals(bytes.length, pos);
		}
		// 234 frames of 128 ms are 29952 ms, just under the at least 30 s that three chunks cover.
		assertTrue(frameNumber >= 3 * 78);
	}
}
