/*
 * Entry point that resolves the home folder and then does one of two things. It either asks a
 * running server to stop through its command interface, or it configures log4j and runs a Server
 * until that server stops. The home is kept in static fields that getServerHome and the path
 * helpers read; if main never ran, they are filled from the system property on first use. A
 * shutdown hook stops the server if the JVM exits while it is running, and the hook is removed
 * again after a normal stop.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.server.CommandInterface;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.PropertyConfigurator;

/**
 * The start of the program.
 *
 * Usage: Bootstrap [home [start|stop]]
 *
 * The home folder holds conf/ (Server.xml, VHosts.xml, log4j.properties, Server.guid), content/
 * and logs/; it defaults to the system property com.lanteza.wms.Home, else the current folder.
 * "start" (the default) starts the server and returns when it has stopped; "stop" sends the stop
 * command to a running server's command interface.
 */
public class Bootstrap
{
	/**
	 * Read as the fallback home and set again by initLogging, so that log4j can substitute it into
	 * paths.
	 */
	public static final String PROP_HOME = "com.lanteza.wms.Home";

	public static final int CONFIGHOME = 1;
	public static final int SERVERHOME = 2;

	private static String serverHome = null;
	private static String configHome = null;

	public static void main(String[] args)
	{
		// A command-line argument takes precedence over the property, and "." is used when neither
		// is given; the command defaults to start.
		String home = args.length > 0 ? args[0] : System.getProperty(PROP_HOME, ".");
		String command = args.length > 1 ? args[1] : "start";

		setServerHome(home);

		if (command.equalsIgnoreCase("stop"))
		{
			// Exits with status 0 only when the server answered with status 200, and with 1
			// otherwise.
			System.exit(stopServer() ? 0 : 1);
			return;
		}

		if (!command.equalsIgnoreCase("start"))
		{
			System.err.println("Usage: Bootstrap [home [start|stop]]");
			// Status 2 marks a usage error and keeps it apart from a failed stop.
			System.exit(2);
			return;
		}

		// Logging is configured only on the start path, after the home is known.
		initLogging();

		final Server server = new Server();
		Thread shutdownHook = new Thread("ServerShutdown")
		{
			public void run()
			{
				server.stopServer();
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		server.start();
		// Blocks the main thread until the server reports that it has stopped.
		server.waitForStop();

		try
		{
			// Removing the hook after a normal stop keeps stopServer from running again at exit;
			// once shutdown has begun, removal throws, and that exception is ignored.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (IllegalStateException e)
		{
			// the JVM is already shutting down
		}
	}

	/**
	 * Sets the server's home folder, which is also its configuration home.
	 */
	public static void setServerHome(String home)
	{
		// A relative home is resolved against the current folder once, so later path building no
		// longer depends on it.
		serverHome = new File(home).getAbsolutePath();
		configHome = serverHome;
	}

	private static void initLogging()
	{
		File log4jFile = new File(configHome, "conf" + File.separator + "log4j.properties");
		// log4j.properties names its log file as ${com.lanteza.wms.Home}/logs/...
		System.setProperty(PROP_HOME, serverHome);
		if (log4jFile.exists())
			PropertyConfigurator.configure(log4jFile.getPath());
		else
			System.err.println("Logging configuration missing: " + log4jFile.getPath());
	}

	/**
	 * Loads the server configuration to learn the command interface's host port and sends it the
	 * stop command.
	 */
	private static boolean stopServer()
	{
		// This Server is used only to read the configuration and is never started.
		Server server = new Server();
		server.loadConfig();
		HostPort hostPort = server.getCommandInterfaceHostPort();
		if (hostPort == null || hostPort.getPort() <= 0)
		{
			System.err.println("No command interface host port set in " + configHome + File.separator + "conf" + File.separator + Server.CONFIG_FILENAME);
			return false;
		}

		// When the configuration names no address, the loopback address is used.
		String host = hostPort.getAddress() == null ? "127.0.0.1" : hostPort.getAddress().getHostAddress();
		// A minimal HTTP/1.0 GET whose query names the stop command; the empty line ends the
		// headers.
		String request = "GET /?" + CommandInterface.QUERY_ACTION + "=" + CommandInterfaceCommandServerStop.COMMAND + " HTTP/1.0\r\n\r\n";
		try (Socket socket = new Socket(host, hostPort.getPort()))
		{
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.US_ASCII));
			out.flush();

			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			String statusLine = in.readLine();
			System.out.println("Stop: " + statusLine);
			// Success means the second field of the status line is 200, as in "HTTP/1.0 200 OK";
			// an empty reply or any other code counts as failure.
			return statusLine != null && statusLine.split(" ").length > 1 && statusLine.split(" ")[1].equals("200");
		}
		catch (Exception e)
		{
			System.err.println("Stop: " + e.toString());
		}
		return false;
	}

	/**
	 * @param which CONFIGHOME (the folder that holds conf/ and the vhosts' homes) or SERVERHOME
	 * (the installation folder)
	 */
	public static String getServerHome(int which)
	{
		// Lazy setup from the property lets callers that never went through main still get a home.
		if (serverHome == null)
			setServerHome(System.getProperty(PROP_HOME, "."));

		switch (which)
		{
			case CONFIGHOME:
				return configHome;
			case SERVERHOME:
				return serverHome;
		}
		// Any other value of which yields null.
		return null;
	}

	/**
	 * The base URL of a configuration service that the vhost and application loaders ask where a
	 * local file is missing; null: the configuration is read from files.
	 */
	public static String getConfigURL()
	{
		return null;
	}

	public static boolean isServerURLConfig()
	{
		// Always false while getConfigURL returns null.
		return getConfigURL() != null;
	}

	/**
	 * @return the path of conf/VHosts.xml, or null where the file is missing
	 */
	public static String getVHostsXMLURL()
	{
		File vhostsFile = new File(getServerHome(CONFIGHOME), "conf" + File.separator + "VHosts.xml");
		if (!vhostsFile.exists())
			return null;
		return vhostsFile.getPath();
	}

	public static String getNativeLibPath()
	{
		// For example, a home of /opt/srv gives /opt/srv/lib-native.
		return getServerHome(SERVERHOME) + File.separator + "lib-native";
	}
}
