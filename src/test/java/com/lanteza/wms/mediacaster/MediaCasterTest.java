/*
 * Starts a server with vhost1 and its live application and registers a shoutcast media caster
 * type. It then drives media casters through the application instance: starting one by stream name
 * and type, finding it, seeing it connect to a loopback server socket, stopping it, and gating its
 * watchdog through a validator. A separate check feeds MediaCasterSessionHandler through a proxy
 * IoSession, showing that a receiver failure does not block later messages.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.module.ModuleTest;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A media caster type registered in the vhost's MediaCasterList starts a stream puller for a
 * stream name: the puller is found under its stream name and connects to its source (a shoutcast
 * source on loopback here); a type that is not registered starts nothing.
 */
public class MediaCasterTest
{
	/**
	 * A fresh folder for each test, so each server gets its own home.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server = null;
	private ServerSocket source = null;
	private IApplicationInstance appInstance = null;

	@Before
	public void setUp() throws Exception
	{
		server = ModuleTest.startServer(tmp.newFolder("home"));
		IVHost vhost = VHostSingleton.getInstance("vhost1");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");

		// the stream type and the media caster type, as the vhost's configuration loaders register them
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		// The caster type name maps to stream type live and to the receiver class the application
		// instantiates.
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()));

		// Port 0 lets the system pick a free port, bound to loopback with a backlog of 5. The 5000
		// ms timeout makes accept throw instead of hanging if the caster never connects.
		source = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		source.setSoTimeout(5000);
	}

	@After
	public void tearDown() throws Exception
	{
		// Null when setUp failed before the socket was opened.
		if (source != null)
			source.close();
		server.stopServer();
	}

	@Test(timeout = 30000)
	public void aRegisteredMediaCasterIsFoundByItsStreamNameAndConnectsToItsSource() throws Exception
	{
		// The stream name is the source URL, carrying the port picked in setUp.
		String streamName = "http://127.0.0.1:" + source.getLocalPort() + "/stream";
		assertTrue(appInstance.startMediaCasterStream(streamName, "shoutcast"));

		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
		assertNotNull("found by its stream name", item);
		assertTrue(item.getMediaCaster() instanceof ShoutCastReceiver);
		// Accepting a connection shows the receiver dialled out; try-with-resources closes it.
		try (Socket pulled = source.accept())
		{
			assertNotNull(pulled);
		}

		appInstance.stopMediaCasterStream(streamName);
		// Stopping removes the item, so the same name then finds nothing.
		assertNull(appInstance.getMediaCasterStreams().getMediaCaster(streamName));
	}

	/**
	 * Records the media caster it was asked about and answers both validation and reset with the
	 * valid field, which the test flips between watchdog runs.
	 */
	static class Validator implements IMediaCasterValidateMediaCaster
	{
		boolean valid = false;
		IMediaCaster asked = null;

		public void onValidateMediaCastersStart(IApplicationInstance appInstance)
		{
		}

		public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
		{
			asked = mediaCaster;
			return valid;
		}

		public void onValidateMediaCastersStop(IApplicationInstance appInstance)
		{
		}

		public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
		{
			return valid;
		}
	}

	@Test(timeout = 30000)
	public void aMediaCasterItsValidatorRefusesRunsNoChecks() throws Exception
	{
		Validator validator = new Validator();
		appInstance.setMediaCasterValidator(validator);
		String streamName = "http://127.0.0.1:" + source.getLocalPort() + "/stream";
		assertTrue(appInstance.startMediaCasterStream(streamName, "shoutcast"));
		MediaCaster mediaCaster = (MediaCaster)appInstance.getMediaCasterStreams().getMediaCaster(streamName).getMediaCaster();

		// Taken before any watchdog run, so a stream timeout check made afterwards moves this time
		// forward.
		long lastCheck = mediaCaster.getStreamTimeoutLastTime();
		try (Socket pulled = source.accept())
		{
			// the watchdog asks once the connection is made
			for (int i = 0; i < 100 && validator.asked == null; i++)
			{
				// Polls up to 100 times at 50 ms, about 5 s in all, until the validator has been
				// asked.
				appInstance.getMediaCasterStreams().doWatchdog();
				Thread.sleep(50);
			}
		}
		assertEquals(mediaCaster, validator.asked);
		assertEquals("a refused media caster's watchdog checks nothing", lastCheck, mediaCaster.getStreamTimeoutLastTime());

		// Once the caster is accepted, the next watchdog run checks the stream and the last-check
		// time advances.
		validator.valid = true;
		appInstance.getMediaCasterStreams().doWatchdog();
		assertTrue(mediaCaster.getStreamTimeoutLastTime() > lastCheck);
	}

	@Test
	public void aMediaCasterTypeThatIsNotRegisteredStartsNothing()
	{
		String streamName = "http://127.0.0.1:" + source.getLocalPort() + "/stream";
		// An unregistered type returns false and leaves no entry and no names.
		assertFalse(appInstance.startMediaCasterStream(streamName, "nosuchcaster"));
		assertNull(appInstance.getMediaCasterStreams().getMediaCaster(streamName));
		assertEquals(0, appInstance.getMediaCasterStreams().getMediaCasterNames().size());
	}

	// a message the data receiver fails on does not hold back the messages after it
	@Test
	public void sessionHandlerGoesOnAfterTheReceiverFailsOnAMessage()
	{
		final List<Object> queue = new ArrayList<Object>();
		// Every getAttribute call returns the same queue list and every other method returns null,
		// so the handler's per-session state is the list the test inspects.
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getAttribute") ? queue : null;
			}
		});
		final List<ByteBuffer> received = new ArrayList<ByteBuffer>();
		// The receiver throws on the first message only; later messages are accepted.
		MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, new IMediaCasterDataReceiver()
		{
			public void onData(ByteBuffer buffer)
			{
				received.add(buffer);
				if (received.size() == 1)
					throw new IllegalStateException("bad data");
			}
		});
		// The first failure may reach the caller; it is caught so the second message can still be
		// sent.
		try
		{
			handler.messageReceived(session, ByteBuffer.allocate(4));
		}
		catch (IllegalStateException e)
		{
		}
		handler.messageReceived(session, ByteBuffer.allocate(4));
		assertEquals(2, received.size());
		// The failed message is not left waiting in the session's queue.
		assertTrue(queue.isEmpty());
	}
}
