package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoLiveTest;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;

import org.junit.rules.TemporaryFolder;
import org.junit.ClassRule;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Live F4F fragments: the chunks a live stream's packet handler writes through the packetizer, their mdat of FLV tags and
 * the bootstrap that lists them. The handler's startChunk stops where it copies the fragment box name (hidden), so the
 * test makes the chunk writer calls startChunk makes, with the 8-byte box header it puts first.
 */
public class SanJoseLiveTest
{
	private static final String VHOST = "sanJoseLiveTest";
	private static final String PACKETIZER = "s";
	private static IApplicationInstance appInstance = null;

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void setUp()
	{
		appInstance = CupertinoLiveTest.startApplication(VHOST, PACKETIZER, LiveStreamPacketizerSanJose.class, home.getRoot().getAbsolutePath());
	}

	@AfterClass
	public static void tearDown()
	{
		appInstance.getApplication().shutdown(false);
		VHostSingleton.getInstance(VHOST).shutdown();
		VHostSingleton.remove(VHOST);
	}

	private static int readInt(byte[] buf, int pos, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[pos + i] & 0xff);
		return value;
	}

	private static byte[] bytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test(timeout = 30000)
	public void packetsBecomeFragmentsListedByTheBootstrapInOrder() throws Exception
	{
		// the packetizer made by name as a live stream's runner makes it
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);

		// the chunk writer calls of the packet handler for 12 chunks of 10 s (5 fps H.264, 8 kHz AAC), timecodes past 24 bits;
		// startChunk stops at the fragment box name (hidden), so its 8-byte box header goes in as startChunk puts it
		long base = 0x1000000L + 5000;
		long audioSamples = 0;
		for (int c = 1; c <= 12; c++)
		{
			long start = base + (c - 1) * 10000L;
			packetizer.startChunkTS(c, false, 1, 7, 10, start, "", null);
			packetizer.sortTS(new SanJoseTSHolder(18, -1, new byte[8], 0, 8, start), false);
			for (long ms = start; ms < start + 10000; ms += 200)
			{
				while (base + audioSamples * 1000 / 8000 <= ms)
				{
					long tc = base + audioSamples * 1000 / 8000;
					byte[] aac = { (byte)0xAF, 1, (byte)audioSamples, 2, 3 };
					packetizer.addToChunk(new SanJosePacketHolder(CupertinoLiveTest.packet(8, aac, tc), 8, 10, false, tc));
					audioSamples += 1024;
				}
				SanJosePacketHolder video = new SanJosePacketHolder(CupertinoLiveTest.packet(9, CupertinoLiveTest.videoFrame((ms - base) % 2000 == 0, 100, (int)ms), ms), 9, 7, false, ms);
				video.setKey((ms - base) % 2000 == 0);
				packetizer.addToChunk(video);
			}
			packetizer.endChunk(start + 10000);
		}

		// the last 10 chunks are kept
		long[] range = packetizer.getChunkRange();
		assertEquals(3, range[0]);
		assertEquals(12, range[1]);
		assertTrue(packetizer.isPlaylistReady());
		for (int c = 3; c <= 12; c++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(c);
			long start = base + (c - 1) * 10000L;
			assertEquals(start, chunk.getStartTimecode());
			assertEquals(10000, chunk.getDuration());
			assertEquals(50, chunk.getVideoCount());
			assertEquals(5, chunk.getVideoKeyCount());
			byte[] mdat = bytes(chunk);
			assertEquals("the box size is written at the end", mdat.length, readInt(mdat, 0, 4));

			// FLV tags: header, data, previous tag size; timecodes (with their extended byte) rise through the fragment
			int pos = 8;
			int videoTags = 0;
			long last = -1;
			while (pos < mdat.length)
			{
				int type = mdat[pos] & 0xff;
				int size = readInt(mdat, pos + 1, 3);
				long timecode = (readInt(mdat, pos + 4, 3) & 0xffffffL) | ((mdat[pos + 7] & 0xffL) << 24);
				assertTrue(type == 8 || type == 9);
				assertEquals(0, readInt(mdat, pos + 8, 3));
				assertTrue(timecode >= last && timecode > start - 200 && timecode < start + 10000);
				last = timecode;
				if (type == 9)
				{
					assertEquals(start + 200 * videoTags, timecode);
					assertEquals(videoTags % 10 == 0 ? 0x17 : 0x27, mdat[pos + 11] & 0xff);
					videoTags++;
				}
				assertEquals(11 + size, readInt(mdat, pos + 11 + size, 4));
				pos += 11 + size + 4;
			}
			assertEquals(mdat.length, pos);
			assertEquals(50, videoTags);
		}

		// the bootstrap: its size first; its fragment run table ends with the last 5 fragments in order
		assertEquals(12, packetizer.getABSTBoostrapVersion());
		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, readInt(abst, 0, 4));
		int entries = abst.length - 5 * 16;
		assertEquals(5, readInt(abst, entries - 4, 4));
		for (int f = 0; f < 5; f++)
		{
			int e = entries + 16 * f;
			assertEquals(8 + f, readInt(abst, e, 4));
			assertEquals(base + (7 + f) * 10000L, ((long)readInt(abst, e + 4, 4) << 32) | (readInt(abst, e + 8, 4) & 0xffffffffL));
			assertEquals(10000, readInt(abst, e + 12, 4));
		}
	}

	@Test(timeout = 30000)
	public void packetsBeforeTheFirstChunkLeaveThePacketizerWorking() throws Exception
	{
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)appInstance.getStreams().getLiveStreamPacketizer("early", PACKETIZER, true);
		byte[] aac = { (byte)0xAF, 1, 0, 2, 3 };
		for (int tc = 0; tc < 3; tc++)
			packetizer.addToChunk(new SanJosePacketHolder(CupertinoLiveTest.packet(8, aac, tc), 8, 10, false, tc));
		packetizer.startChunkTS(1, false, 1, 7, 10, 100, "", null);
		packetizer.endChunk(200);
		assertNotNull(packetizer.getChunkByIndex(1));
	}
}
