/*
 * Checks what happens when a transcoder is made for a published live stream and its licence check
 * fails. Setup and teardown run around each test rather than once per class, so every run gets a
 * fresh vhost and application, and any publisher left open is closed first. The test registers a
 * transcoder definition "t", publishes "camera", names "t" as the stream's transcoder list and
 * calls the factory. The factory returns null and no transcoder listener hears anything. No sorter
 * thread runs, and the stream stays published with no transcoder attached.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The transcoder of a published stream, created the way the live receiver creates it: with no
 * licence key the transcoder refuses to start, and the stream goes on without it.
 */
public class LiveStreamTranscoderLicenceTest
{
	private static final String VHOST = "transcoderLicenceTest";
	private IApplicationInstance appInstance = null;
	/**
	 * A field rather than a local, so tearDown can close it even when an assertion fails partway
	 * through.
	 */
	private Publisher publisher = null;

	@Before
	public void setUp()
	{
		Logger.getRootLogger().setLevel(Level.INFO);
		if (Server.getInstance() == null)
			new Server();
		IVHost vhost = VHostSingleton.getInstance(VHOST, true);
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = new Application("app", vhost).getAppInstance("_definst_");
		appInstance.setStreamType("live");
	}

	@After
	public void tearDown()
	{
		// Null when the test failed before it created the publisher.
		if (publisher != null)
			publisher.close();
		appInstance.getApplication().shutdown(false);
		VHostSingleton.remove(VHOST);
	}

	@Test
	public void unlicensedTranscoderIsRefusedAndStreamGoesOn()
	{
		final List<String> events = new ArrayList<String>();
		// Records each transcoder lifecycle callback; an empty list later shows that none fired.
		appInstance.addLiveStreamTranscoderListener(new ILiveStreamTranscoderNotify()
		{
			public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream) { events.add("create"); }
			public void onLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream) { events.add("init"); }
			public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream) { events.add("destroy"); }
		});

		IVHost vhost = appInstance.getVHost();
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("t", LiveStreamTranscoder.class.getName());
		// The definition is stored under "t", the same key that the stream's transcoder list and
		// the factory lookup use below.
		vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put("t", item);

		publisher = Publisher.createInstance(appInstance);
		publisher.publish("camera");
		IMediaStream stream = publisher.getStream();
		stream.setLiveStreamTranscoderList("t");

		// the licence check in the transcoder's constructor refuses: no transcoder, no listener call
		ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDef("t"));
		assertNull(transcoder);
		assertTrue(events.isEmpty());

		// nothing was started for it, and the stream is still published, untranscoded
		for (Thread thread : Thread.getAllStackTraces().keySet())
			assertFalse(thread instanceof TranscoderPacketSorterSession);
		assertSame(stream, appInstance.getStreams().getStream("camera"));
		// The stream holds no transcoder under "t", since the factory made none.
		assertNull(stream.getLiveStreamTranscoder("t"));
	}
}
