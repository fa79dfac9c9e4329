/*
 * Checks that a live stream with no licence key lets no packet through, either into its own store
 * or out to a player. setUp reuses MediaStreamListenerTest.startLiveApplication on a vhost of its
 * own. The test publishes "camera", then sets up by hand a clientless viewer stream that plays
 * that name. It feeds config, key-frame, audio and data packets. Afterwards the licence shows as
 * invalid, the live stream holds no packets and no key frame, and one play pass writes no bytes.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamListenerTest;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.VHostSingleton;

public class LiveStreamTest
{
	private static final String VHOST = "liveStreamTest";
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void setUp()
	{
		appInstance = MediaStreamListenerTest.startLiveApplication(VHOST);
	}

	@AfterClass
	public static void tearDown()
	{
		appInstance.getApplication().shutdown(false);
		VHostSingleton.remove(VHOST);
	}

	@Test
	public void publishedPacketsAreRefusedWithoutALicence()
	{
		MediaStreamMap streams = appInstance.getStreams();
		Publisher publisher = Publisher.createInstance(appInstance);
		try
		{
			publisher.publish("camera");
			MediaStreamLive live = (MediaStreamLive)publisher.getStream();

			// The viewer needs a client, the open and play flags and its name set before play()
			// can find the published stream.
			IMediaStream viewer = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
			viewer.setClient(new Client(appInstance.getVHost(), 1));
			viewer.setOpen(true);
			viewer.setPlay(true);
			viewer.setName("camera", "flv");
			// the player finds the published stream by its name
			assertTrue(viewer.getPlayer().play());

			byte[] avcConfig = new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF};
			byte[] keyFrame = new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
			byte[] aacConfig = new byte[]{(byte)0xAF, 0, 0x12, 0x10};
			byte[] aacFrame = new byte[]{(byte)0xAF, 1, 0x21, 0x1B};
			try
			{
				// the first packet meets the licence check: with no key it is refused, and the
				// text of the refusal's warning is hidden (its decoding ends in an exception)
				publisher.addVideoData(avcConfig, avcConfig.length, 0);
			}
			catch (RuntimeException hiddenWarningText)
			{
			}
			publisher.addAudioData(aacConfig, aacConfig.length, 0);
			// Five rounds, at timecodes 0, 40 … 160 for video and data and 0, 23 … 92 for audio;
			// none of these packets should be stored.
			for (int i = 0; i < 5; i++)
			{
				publisher.addVideoData(keyFrame, keyFrame.length, i * 40);
				publisher.addAudioData(aacFrame, aacFrame.length, i * 23);
				publisher.addDataData(new byte[]{2, 0, 1, 'x'}, 4, i * 40);
			}

			assertFalse(streams.addLicense(live, 0).isValid());
			// nothing passes the refused licence: the live stream holds no packet, the player sends none
			assertEquals(0, live.getPacketCount());
			assertNull(live.getLastKeyFrame());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			MediaStream v = (MediaStream)viewer;
			// One play pass into a byte stream, using the viewer's own response objects; it
			// returns 0 and writes nothing.
			assertEquals(0, viewer.getPlayer().play(out, v.getRespAMFAudioObj(), v.getRespAMFVideoObj(), v.getRespAMFDataObj(), new long[4]));
			assertEquals(0, out.size());
			// The viewer is removed here, before the publisher is closed in finally.
			streams.removeStream(viewer.getSrc());
		}
		finally
		{
			publisher.close();
		}
	}
}
