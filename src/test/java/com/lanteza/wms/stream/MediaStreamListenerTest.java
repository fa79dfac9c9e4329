/*
 * Follows a live stream's life as seen by listeners on an application instance's stream map. A
 * stream listener records each create and destroy and, on create, attaches an action listener, so
 * publish and unpublish land in the same list in the order they happen. The main test publishes,
 * republishes under a new name and closes, then checks the whole sequence and that the map is
 * empty. Two short tests cover a map with no application and a publishing provider whose name no
 * reader serves. startLiveApplication is public so other live stream tests can build the same
 * setup.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stream.publish.PublishingProviderMediaReader;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class MediaStreamListenerTest
{
	private static final String VHOST = "streamListenerTest";
	/**
	 * Made once in setUp and shared by every test; tearDown shuts its application down.
	 */
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void setUp()
	{
		appInstance = startLiveApplication(VHOST);
	}

	/** An application instance on a new vhost, its streams live streams (also of LiveStreamTest). */
	public static IApplicationInstance startLiveApplication(String vhostName)
	{
		Logger.getRootLogger().setLevel(Level.INFO);
		if (Server.getInstance() == null)
			new Server();
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		// Maps the "live" stream type to the live stream and live play classes, so streams made
		// after setStreamType("live") are MediaStreamLive.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("_definst_");
		appInstance.setStreamType("live");
		return appInstance;
	}

	@AfterClass
	public static void tearDown()
	{
		appInstance.getApplication().shutdown(false);
		VHostSingleton.remove(VHOST);
	}

	private static String name(IMediaStream stream)
	{
		// Destroyed streams may no longer have a name; "-" stands in for null in the event text.
		return stream.getName() == null ? "-" : stream.getName();
	}

	@Test
	public void publishedStreamReachesListenersInOrder()
	{
		final List<String> events = new ArrayList<String>();
		final IMediaStreamActionNotify actions = new IMediaStreamActionNotify()
		{
			public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) { events.add("play " + streamName); }
			public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) { events.add("publish " + streamName); }
			public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) { events.add("unpublish " + streamName); }
			public void onPause(IMediaStream stream, boolean isPause, long location) { events.add("pause"); }
			public void onSeek(IMediaStream stream, double location) { events.add("seek"); }
			public void onStop(IMediaStream stream) { events.add("stop"); }
		};
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStreamNotify streamListener = new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				events.add("create " + stream.getStreamType());
				// Attached at create, before publish runs, so the publish event is already caught.
				stream.addClientListener(actions);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
				events.add("destroy " + name(stream));
			}
		};
		streams.addMediaStreamListener(streamListener);
		try
		{
			Publisher publisher = Publisher.createInstance(appInstance);
			publisher.publish("camera");
			IMediaStream stream = publisher.getStream();
			assertTrue(stream instanceof MediaStreamLive);
			assertSame(stream, streams.getStream("camera"));
			// The create event comes before the publish event.
			assertEquals(Arrays.asList("create live", "publish camera"), events);

			// publishing under another name unpublishes the first stream
			publisher.publish("studio");
			assertNull(streams.getStream("camera"));
			assertNotSame(stream, publisher.getStream());
			publisher.close();
			// Each stream is unpublished before it is destroyed: republishing ends camera, close
			// ends studio, eight events in all.
			assertEquals(Arrays.asList("create live", "publish camera", "unpublish camera", "destroy camera",
					"create live", "publish studio", "unpublish studio", "destroy studio"), events);
			assertNull(streams.getStream("studio"));
			assertEquals(0, streams.getCount());

			// a closed publisher sends nothing on
			publisher.addAudioData(new byte[]{(byte)0xAF, 1, 0}, 3, 0);
			// Audio sent after close makes no new stream, so the count stays at the 8 above.
			assertEquals(8, events.size());
		}
		finally
		{
			// Removed so later tests on the shared instance do not write into this list.
			streams.removeMediaStreamListener(streamListener);
		}
	}

	// a stream asked for with no client takes the default stream type, none here, and no client
	@Test
	public void streamMadeWithoutAClient()
	{
		MediaStreamMap streams = new MediaStreamMap(null);
		// A map with a null owner has no default stream type, so asking for a stream with create
		// set gives null.
		assertNull(streams.getStream((com.lanteza.wms.client.IClient)null, 1, true));
	}

	@Test
	public void fileWithNoReaderEndsItsPlay()
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish("clip");
		PublishingProviderMediaReader provider = new PublishingProviderMediaReader(publisher, 0, "none:clip");
		// play returns false for this name, which no media reader serves.
		assertFalse(provider.play(publisher));
		publisher.close();
	}
}
