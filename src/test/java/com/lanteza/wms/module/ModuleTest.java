/*
 * Starts a server in a temporary home with vhost1 and its live application, and shows how the
 * application instance dispatches module handlers by method name. Modules are added by class name
 * through ModuleUtils.addModuleToApp, so the application makes the instances. They report through
 * the static calls list and reach the instance through the static appInstance field. Other checks
 * run single-chunk RTMP command messages through RequestProcessData and RequestProcessFunctions so
 * ModuleCore creates, publishes and plays streams, and notify a media writer completion to the
 * file mover. startServer is reused by MediaCasterTest.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.apache.mina.common.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An application instance created through its vhost gets modules added as its loader adds them
 * (ModuleUtils.addModuleToApp) and calls their handlers by name; where two modules hold a handler
 * of the same name, the later one is called and can hand on to the earlier one. ModuleCore's
 * static handlers are reached by RTMP command messages through the request path.
 */
public class ModuleTest
{
	/**
	 * Shared log of handler calls. The modules are built by class name, so statics are the only
	 * way the test can see them; tearDown clears it.
	 */
	static List<String> calls = new ArrayList<String>();

	public static class FirstModule
	{
		/**
		 * The handler signature the dispatcher matches: client, request function and parameter
		 * list.
		 */
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("first:" + params.getString(0));
		}
	}

	public static class SecondModule
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("second:" + params.getString(0));
			// Passes this so the dispatcher can find the same-named handler added before this
			// module and call it, which gives second, then first.
			appInstance.getModFunctions().invokePrevious("echo", this, client, function, params);
		}

		/**
		 * This method is on a module but has the wrong parameters, so the dispatcher does not
		 * treat it as a handler and invoking it by name fails.
		 */
		public void notAHandler(String text)
		{
			calls.add("notAHandler");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static so SecondModule can reach it; reset in tearDown.
	 */
	static IApplicationInstance appInstance = null;
	private Server server = null;

	@After
	public void tearDown()
	{
		// Null when startServer failed, leaving nothing to stop.
		if (server != null)
			server.stopServer();
		appInstance = null;
		calls.clear();
	}

	/** The server started in the home folder given, with vhost1 and its application folder live (also of MediaCasterTest). */
	public static Server startServer(File home) throws Exception
	{
		// The conf folder must exist in the home before the server starts from it.
		new File(home, "conf").mkdirs();
		Bootstrap.setServerHome(home.getAbsolutePath());
		Server server = new Server();
		server.start();

		// the vhost looks for an application's folder at its home path followed by the application name
		String homePath = home.getAbsolutePath() + File.separator;
		new File(homePath + "live").mkdirs();
		VHostItem item = new VHostItem();
		item.setName("vhost1");
		// The config dir ends in a separator, since application folders are found by appending the
		// name to it.
		item.setConfigDir(homePath);
		// Putting the item in the vhost map lets startVHost find vhost1 by name.
		server.getVHostList().getVHostMap().put("vhost1", item);
		assertTrue(server.startVHost("vhost1"));
		return server;
	}

	@Test(timeout = 30000)
	public void anApplicationInstanceCallsItsModulesHandlersByName() throws Exception
	{
		server = startServer(tmp.newFolder("home"));
		IVHost vhost = VHostSingleton.getInstance("vhost1");
		IApplication app = vhost.getApplication("live");
		assertNotNull("the vhost finds the application folder", app);
		appInstance = app.getAppInstance("_definst_");
		assertNotNull(appInstance);
		// Asking again for the same instance name returns the existing instance, not a new one.
		assertSame(appInstance, app.getAppInstance("_definst_"));

		assertNotNull(ModuleUtils.addModuleToApp(appInstance, "first", FirstModule.class.getName()));
		AMFDataList params = new AMFDataList();
		params.add("hello");
		// The null client and function go straight to the handler, which reads only params.
		assertTrue(appInstance.getModFunctions().invoke("echo", null, null, params));
		assertEquals("[first:hello]", calls.toString());

		calls.clear();
		assertNotNull(ModuleUtils.addModuleToApp(appInstance, "second", SecondModule.class.getName()));
		assertTrue(appInstance.getModFunctions().invoke("echo", null, null, params));
		assertEquals("[second:hello, first:hello]", calls.toString());

		calls.clear();
		assertFalse("a method without the handler's parameters is no handler", appInstance.getModFunctions().invoke("notAHandler", null, null, params));
		assertFalse(appInstance.getModFunctions().invoke("missing", null, null, params));
		// An unknown class gives null and adds no module, so no call is logged.
		assertEquals(null, ModuleUtils.addModuleToApp(appInstance, "broken", "com.lanteza.NoSuchModule"));
		assertTrue(calls.isEmpty());
	}

	/** One command message (AMF0, chunk stream 3, one chunk) on the stream given, read and handed on as RTMPRequestAdapter does. */
	private static void command(IVHost vhost, Client client, int streamId, String... args)
	{
		// Command layout: name, transaction id 1.0, an empty item in the command-object slot, then
		// the arguments.
		AMFDataList list = new AMFDataList();
		list.add(args[0]);
		list.add(1.0);
		list.add(new AMFDataItem());
		for (int i = 1; i < args.length; i++)
			list.add(args[i]);
		byte[] body = list.serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 12-byte type 0 header: chunk stream 3, zero timestamp, and a 3-byte length with only
		// its low byte set, so the body must stay under 256 bytes. Then message type 20 (AMF0
		// command) and the 4-byte little-endian message stream id, again with only its low byte
		// set.
		out.write(new byte[] { 3, 0, 0, 0, 0, 0, (byte)body.length, 20, (byte)streamId, 0, 0, 0 }, 0, 12);
		out.write(body, 0, body.length);
		byte[] bytes = out.toByteArray();
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		// The first call parses the message into functions and only the second runs them, so this
		// order is required.
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	private static Client connect(IVHost vhost)
	{
		// The client is attached to the instance, initialized by it and marked connected, as a
		// finished connect would leave it.
		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(appInstance);
		appInstance.initClient(client);
		client.setIsConnected(true);
		return client;
	}

	@Test(timeout = 30000)
	public void rtmpCommandsReachModuleCoresStaticHandlers() throws Exception
	{
		server = startServer(tmp.newFolder("home"));
		IVHost vhost = VHostSingleton.getInstance("vhost1");
		// stream types are read from a file through hidden names: set up through the vhost's own calls
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		// Set before createStream, so the streams it makes are of the live type registered above.
		appInstance.setStreamType("live");
		assertNotNull(ModuleUtils.addModuleToApp(appInstance, "base", ModuleCore.class.getName()));

		Client publisher = connect(vhost);
		command(vhost, publisher, 0, "createStream");
		// createStream answers once, and the new stream id becomes the client's last stream id.
		assertEquals("createStream answers", 1, publisher.getRespFunctions().size());
		int streamId = publisher.getLastStreamId();
		assertTrue(streamId > 0);
		// An empty name makes publish do nothing: no stream is opened and no further answer is
		// sent.
		command(vhost, publisher, streamId, "publish", "", "live");
		IMediaStream stream = appInstance.getStreams().getStream(publisher, streamId);
		assertTrue(stream instanceof MediaStreamLive);
		assertFalse("an empty name opens no stream", stream.isOpen());
		assertEquals(1, publisher.getRespFunctions().size());
		command(vhost, publisher, streamId, "publish", "camera", "live");
		assertTrue(stream.isOpen());
		assertEquals("camera", stream.getName());
		// The named publish adds two answers to the one from createStream.
		assertEquals("publish answers", 3, publisher.getRespFunctions().size());

		Client player = connect(vhost);
		command(vhost, player, 0, "createStream");
		assertEquals(1, player.getRespFunctions().size());
		int playId = player.getLastStreamId();
		// A second client plays the published name on its own stream, which then plays through the
		// live player class.
		command(vhost, player, playId, "play", "camera");
		IMediaStream play = appInstance.getStreams().getStream(player, playId);
		assertEquals("camera", play.getName());
		assertTrue(play.isPlaying());
		assertTrue(play.getPlayer() instanceof MediaStreamLivePlay);
	}

	@Test(timeout = 30000)
	public void fileMoverMovesARecordingAndKeepsOneItCouldNotCopy() throws Exception
	{
		server = startServer(tmp.newFolder("home"));
		appInstance = VHostSingleton.getInstance("vhost1").getApplication("live").getAppInstance("_definst_");
		// Made directly rather than added by class name, then started against the instance.
		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.onAppStart(appInstance);
		// its settings are read under hidden names: set as they would be read
		mover.extension = "flv";
		mover.versionExisting = false;
		// Source deletion is on, so a successful move leaves only the target.
		mover.deleteSource = true;
		MediaStreamLive stream = new MediaStreamLive();
		// A live stream initialized with id 0 and named show is the stream the recording is
		// reported for.
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("show");

		File recording = tmp.newFile("show.flv");
		Files.write(recording.toPath(), new byte[] { 1, 2, 3 });
		File target = new File(tmp.getRoot(), "moved.flv");
		mover.targetPath = target.getPath();
		// The completion notice is expected to copy the 3 bytes to the target and delete the
		// recording.
		appInstance.notifyMediaWriterOnWriteComplete(stream, recording);
		assertEquals(3, target.length());
		assertFalse(recording.exists());

		// an older target that can't be replaced (a folder that isn't empty): the recording stays
		Files.write(recording.toPath(), new byte[] { 1, 2, 3 });
		// A non-empty folder at the target path can't be replaced by the copy, so the recording is
		// kept even with deleteSource on.
		File folder = tmp.newFolder("older.flv");
		new File(folder, "inside").createNewFile();
		mover.targetPath = folder.getPath();
		appInstance.notifyMediaWriterOnWriteComplete(stream, recording);
		assertTrue(recording.exists());
	}
}
