package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoLiveTest;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;

import org.junit.rules.TemporaryFolder;
import org.junit.ClassRule;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Live Smooth Streaming: the fragments a live stream's packet handler hands the packetizer, kept, trimmed and listed by the
 * manifest. The fragment writer stops at its box names (hidden), so each fragment's header here is the handler's header
 * stand-in: 16 bytes, the last 8 of them the mdat header.
 */
public class SmoothStreamingLiveTest
{
	private static final String VHOST = "smoothLiveTest";
	private static final String PACKETIZER = "m";
	private static final long SECOND = 10000000L;	// 100 ns units
	private static IApplicationInstance appInstance = null;

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void setUp()
	{
		appInstance = CupertinoLiveTest.startApplication(VHOST, PACKETIZER, LiveStreamPacketizerSmoothStreaming.class, home.getRoot().getAbsolutePath());
	}

	@AfterClass
	public static void tearDown()
	{
		appInstance.getApplication().shutdown(false);
		VHostSingleton.getInstance(VHOST).shutdown();
		VHostSingleton.remove(VHOST);
	}

	private static SmoothStreamingMediaPacket mediaPacket(int type, long timecode, int size)
	{
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte)(timecode / 10000 + i);
		SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
		packet.setType(type);
		packet.setTimecode(timecode);
		packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, size));
		return packet;
	}

	private static SmoothStreamingFragmentHeader header(long start, int mdatSize)
	{
		byte[] data = new byte[16];
		data[0] = (byte)(start / SECOND);
		data[8] = (byte)(mdatSize >> 24);
		data[9] = (byte)(mdatSize >> 16);
		data[10] = (byte)(mdatSize >> 8);
		data[11] = (byte)mdatSize;
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new RTPPacketFragment(data, 0, data.length));
		return header;
	}

	@Test
	public void packetsBecomeFragmentsThatTheManifestListsInOrder()
	{
		// the packetizer made by name as a live stream's runner makes it
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)appInstance.getStreams().getLiveStreamPacketizer("cam", PACKETIZER, true);
		SmoothStreamingMediaInfoVideo infoVideo = new SmoothStreamingMediaInfoVideo();
		infoVideo.setVideoWidth(320);
		infoVideo.setVideoHeight(240);
		SmoothStreamingMediaInfoAudio infoAudio = new SmoothStreamingMediaInfoAudio();
		infoAudio.setAudioSamplingRate(8000);
		infoAudio.setAudioChannels(1);

		// 40 fragments of 2 s each, video (10 frames) then audio (8 frames), in the order the packet handler calls
		for (int f = 0; f < 40; f++)
		{
			long start = 2 * f * SECOND;
			long end = start + 2 * SECOND;
			packetizer.startFragmentVideo(start);
			for (int i = 0; i < 10; i++)
				packetizer.addFragmentVideoMediaPacket(start, mediaPacket(9, start + i * SECOND / 5, 100 + i));
			packetizer.endFragmentVideo(start, end);
			packetizer.setFragmentVideoHeader(start, header(start, 8 + 10 * 100 + 45), infoVideo);

			packetizer.startFragmentAudio(start);
			for (int i = 0; i < 8; i++)
				packetizer.addFragmentAudioMediaPacket(start, mediaPacket(8, start + i * SECOND / 4, 20));
			packetizer.endFragmentAudio(start, end);
			packetizer.setFragmentAudioHeader(start, header(start, 8 + 8 * 20), infoAudio);
		}

		// a fragment: its header, then its samples in order; as fragment info (ismSource) its header without the mdat header
		long start = 60 * SECOND;
		RTPPacketFragmentList fragment = packetizer.getVideoPacket(start, false);
		byte[] bytes = fragment.toByteArray();
		assertEquals(16 + 10 * 100 + 45, bytes.length);
		assertEquals(60, bytes[0]);
		ByteArrayOutputStream samples = new ByteArrayOutputStream();
		for (int i = 0; i < 10; i++)
			samples.write(mediaPacket(9, start + i * SECOND / 5, 100 + i).getFragmentList().toByteArray(), 0, 100 + i);
		assertArrayEquals(samples.toByteArray(), java.util.Arrays.copyOfRange(bytes, 16, bytes.length));
		assertEquals(8, packetizer.getVideoPacket(start, true).toByteArray().length);
		assertEquals(16 + 8 * 20, packetizer.getAudioPacket(start, false).toByteArray().length);
		// a request a little off a fragment start finds it within the tolerance given, not without
		assertNull(packetizer.getVideoPacket(start + SECOND / 200, false));
		assertEquals(60, packetizer.getVideoPacket(start + SECOND / 200, false, 10).toByteArray()[0]);

		// the buffer keeps the fragments that end less than 50 s before the last one common to both tracks starts
		assertNull(packetizer.getVideoPacket(24 * SECOND, false));
		assertNull(packetizer.getAudioPacket(24 * SECOND, false));
		assertNotNull(packetizer.getVideoPacket(26 * SECOND, false));
		assertEquals(80000 - 26000, packetizer.getPlaylistDuration());

		// the manifest lists the last 24 s of both tracks in order, the last entry with its duration
		assertTrue(packetizer.isXMLIsVideo());
		assertTrue(packetizer.isXMLIsAudio());
		for (String samplesText : new String[] { packetizer.getXMLSamplesVideo(), packetizer.getXMLSamplesAudio() })
		{
			String[] lines = samplesText.split("\n");
			assertEquals(12, lines.length);
			for (int i = 0; i < 12; i++)
				assertTrue(lines[i], lines[i].contains(String.valueOf((56 + 2 * i) * SECOND)));
			assertTrue(lines[11].contains(String.valueOf(2 * SECOND)));
			assertFalse(lines[10].contains(String.valueOf(2 * SECOND)));
		}
		assertTrue(packetizer.getXMLISMC().contains(packetizer.getXMLSamplesVideo()));
	}

	@Test
	public void fragmentWhoseEndTimecodeGoesBackTakesItsDurationFromItsFrames()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)appInstance.getStreams().getLiveStreamPacketizer("cam2", PACKETIZER, true);
		SmoothStreamingMediaInfoVideo infoVideo = new SmoothStreamingMediaInfoVideo();
		long start = 10 * SECOND;
		packetizer.startFragmentVideo(start);
		for (int i = 0; i < 10; i++)
			packetizer.addFragmentVideoMediaPacket(start, mediaPacket(9, start + i * SECOND / 5, 50));
		// the stream's timecodes start again: the next fragment starts before this one
		packetizer.endFragmentVideo(start, SECOND);
		packetizer.setFragmentVideoHeader(start, header(start, 8 + 10 * 50), infoVideo);

		// 9 gaps of 200 ms between the frames, and the last gap again for the last frame
		assertEquals(2000, packetizer.getPlaylistDuration());
		assertTrue(packetizer.getXMLSamplesVideo().contains(String.valueOf(2 * SECOND)));
	}

	@Test
	public void multicastAuthorizerOfAnUnknownGroupStartsNoListener()
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long clientId = authorizers.acquireAuthorizer("no-such-group.invalid");
		assertFalse(authorizers.getAuthorizer(clientId).isAlive());
		authorizers.releaseAuthorizer(clientId);
	}
}
