/*
 * Runs the whole server life cycle through Bootstrap.main in its own thread, in a temporary home
 * whose log4j settings write to logs/server.log. The test polls that log until the start is
 * reported, then adds a vhost with one loopback host port and a recording HTTP provider, and
 * checks the bind. It stops the server and checks that main returns, that the port is closed and
 * that the provider saw exactly one bind and one unbind. It also checks that no thread made during
 * the run is left. The live threads are counted before the start so that the later difference
 * shows only threads the run made.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start: Bootstrap.main in a home folder (conf/, content/, logs/; no VHosts.xml), a vhost
 * started on it with a host port on loopback (its HTTP provider told of the bind), then the stop;
 * afterwards the port is closed, the provider told of the unbind and the threads the start made
 * are gone.
 */
public class BootstrapTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		// Stops a server left running when an assertion failed part way, so later tests do not
		// meet it.
		if (Server.getInstance() != null)
			Server.getInstance().stopServer();
		// The file appender points into the temporary folder, which is deleted, so log4j is reset
		// before other tests log.
		LogManager.resetConfiguration();
	}

	/**
	 * Returns a snapshot of the live threads, taken from the keys of getAllStackTraces, as a set
	 * so that two snapshots can be subtracted.
	 */
	private static Set<Thread> liveThreads()
	{
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.isAlive())
				threads.add(thread);
		}
		return threads;
	}

	/**
	 * Binding port 0 lets the OS choose a free port; the socket is closed at once, so only the
	 * number is kept.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * The 60 s limit covers the 20 s wait for the start, the 20 s join and the 10 s wait for
	 * threads to end.
	 */
	@Test(timeout = 60000)
	public void startsLogsRunsAVHostAndStops() throws Exception
	{
		File home = tmp.newFolder("home");
		File conf = new File(home, "conf");
		conf.mkdirs();
		new File(home, "content").mkdirs();
		File logs = new File(home, "logs");
		logs.mkdirs();
		File logFile = new File(logs, "server.log");
		try (FileWriter out = new FileWriter(new File(conf, "log4j.properties")))
		{
			out.write("log4j.rootLogger=INFO, file\n");
			out.write("log4j.appender.file=org.apache.log4j.FileAppender\n");
			// Java properties files treat a backslash as an escape, so Windows separators become
			// forward slashes to keep the path intact.
			out.write("log4j.appender.file.File=" + logFile.getAbsolutePath().replace('\\', '/') + "\n");
			out.write("log4j.appender.file.layout=org.apache.log4j.PatternLayout\n");
			out.write("log4j.appender.file.layout.ConversionPattern=%p %m%n\n");
		}

		// MINA's buffer pool keeps one process-wide thread from its first use on: start it before counting
		org.apache.mina.common.ByteBuffer.allocate(16).release();
		Set<Thread> before = liveThreads();
		final String homePath = home.getAbsolutePath();
		// Bootstrap.main blocks until the server stops, so it runs on its own thread while the
		// test drives the server.
		Thread main = new Thread("BootstrapMain")
		{
			public void run()
			{
				Bootstrap.main(new String[] { homePath, "start" });
			}
		};
		main.start();

		// The wait gives up after 20 s, or at once if the main thread has died, instead of
		// spinning until the test timeout.
		long deadline = System.currentTimeMillis() + 20000;
		// the start is done when its log says so
		while (!logFile.isFile() || !new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("Server started"))
		{
			if (System.currentTimeMillis() > deadline || !main.isAlive())
				fail("server did not start");
			Thread.sleep(20);
		}
		Server server = Server.getInstance();
		// The home passed as the first argument to main becomes the server home.
		assertEquals(homePath, Bootstrap.getServerHome(Bootstrap.SERVERHOME));
		assertNull("no VHosts.xml in the home", Bootstrap.getVHostsXMLURL());
		assertTrue("the server's GUIDs are kept in conf/", new File(conf, Server.GUID_FILENAME).isFile());

		// a vhost of the running server, given through the code's own calls, with one host port
		String vhostName = "vhost1";
		int port = freePort();
		VHostItem item = new VHostItem();
		item.setName(vhostName);
		item.setConfigDir(homePath);
		// The item is entered in the server's vhost map before the vhost is fetched, and its
		// config dir is what later shows up as the vhost's home path.
		server.getVHostList().getVHostMap().put(vhostName, item);
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		vhost.getHostPortsList().add(hostPort);
		final List<String> providerCalls = new ArrayList<String>();
		// The anonymous provider records each call as "bind <vhost> <port>" or "unbind <vhost>
		// <port>"; onBind also runs the default handling, while onUnbind only records.
		hostPort.addHttpProvider(new HTTPServerVersion()
		{
			public void onBind(IVHost boundVHost, HostPort boundHostPort)
			{
				super.onBind(boundVHost, boundHostPort);
				providerCalls.add("bind " + boundVHost.getName() + " " + boundHostPort.getPort());
			}

			public void onUnbind(IVHost boundVHost, HostPort boundHostPort)
			{
				providerCalls.add("unbind " + boundVHost.getName() + " " + boundHostPort.getPort());
			}
		});

		assertTrue(server.startVHost(vhostName));
		assertTrue(server.isVHostRunning(vhostName));
		assertEquals(homePath, vhost.getHomePath());
		// The acceptors map is keyed by HostPort, so the same object that was added to the list
		// must be present after the start.
		assertTrue("the host port is bound", vhost.getAcceptors().containsKey(hostPort));
		assertEquals("[bind vhost1 " + port + "]", providerCalls.toString());
		// Connecting succeeds only if something is listening on the port.
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
		}

		// Called from the test thread; the main thread should then come out of Bootstrap.main by
		// itself.
		server.stopServer();
		main.join(20000);
		assertFalse("Bootstrap.main returns when the server stops", main.isAlive());
		assertFalse(server.isRunning());
		assertFalse(server.isVHostRunning(vhostName));
		assertNull(VHostSingleton.getInstance(vhostName));
		assertEquals("[bind vhost1 " + port + ", unbind vhost1 " + port + "]", providerCalls.toString());
		// Here the connect is expected to fail, so the IOException is the passing outcome.
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			fail("the host port is still open after the stop");
		}
		catch (java.io.IOException expected)
		{
		}

		String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
		assertTrue("the start logs into logs/: " + log, log.contains("Server started") && log.contains("Server stopped"));

		// Threads may need a moment to end after the stop, so the difference from the first
		// snapshot is polled for up to 10 s.
		Set<Thread> left = new HashSet<Thread>();
		deadline = System.currentTimeMillis() + 10000;
		do
		{
			left = liveThreads();
			left.removeAll(before);
			if (left.isEmpty())
				break;
			Thread.sleep(100);
		}
		while (System.currentTimeMillis() < deadline);
		assertTrue("threads left after the stop: " + left, left.isEmpty());
	}
}
