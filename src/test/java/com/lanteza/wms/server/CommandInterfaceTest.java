/*
 * Starts a server whose command interface listens on a free loopback port, and tests it two ways.
 * The first sends a raw HTTP request over a socket, reads the status line and checks the server
 * keeps running. The second calls two command classes directly on a request object built in
 * memory. Each test gets a fresh server home in a temporary folder, set before the server starts,
 * and the server is stopped after each test.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStart;
import com.lanteza.wms.vhost.HostPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command interface: bound on the host port set through Server.setCommandInterfaceHostPort,
 * it answers requests sent over a socket; its commands answer 400 for a request without a vhost
 * name and 404 for a vhost the server does not know.
 *
 * The header and query names the interface reads are hidden, so no request passes its
 * authorisation: over the socket every request answers 404 and runs no command. The commands
 * are then called as the interface calls them once a request is authorised.
 */
public class CommandInterfaceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server = null;
	private int port = 0;

	@Before
	public void setUp() throws Exception
	{
		File home = tmp.newFolder("home");
		new File(home, "conf").mkdirs();
		Bootstrap.setServerHome(home.getAbsolutePath());

		// Port 0 lets the system pick a free port; the socket is closed before the server starts,
		// so the command interface can bind the same number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);

		server = new Server();
		// Set ahead of start; send later connects to this address and port.
		server.setCommandInterfaceHostPort(hostPort);
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stopServer();
	}

	private String send(String request) throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			// A five-second read timeout makes a silent interface fail the test with an exception
			// instead of hanging it until the test timeout.
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			// Only the status line is read; null means the connection closed without an answer.
			return in.readLine();
		}
	}

	@Test(timeout = 30000)
	public void anUnauthorisedRequestOverTheSocketAnswers404AndRunsNoCommand() throws Exception
	{
		// Carries a vhost query and a Date header formatted by the interface's own httpDate, yet
		// the answer must still be 404.
		String statusLine = send("GET /?vhost=_defaultVHost_ HTTP/1.1\r\nDate: " + CommandInterface.httpDate() + "\r\n\r\n");
		assertNotNull("no answer from the command interface", statusLine);
		assertTrue(statusLine, statusLine.contains(" 404 "));

		// every command name resolves to the first registered command, the server stop: it must not run
		Thread.sleep(300);
		assertTrue(server.isRunning());
		assertNotNull("the interface still answers", send("GET / HTTP/1.0\r\n\r\n"));
	}

	@Test
	public void commandsAnswer400WithoutAVHostNameAnd404ForAnUnknownVHost()
	{
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		request.setMethod("GET");
		request.setPath("/");
		// Decoded with only a method and path and no query, so no vhost name reaches either
		// command.
		request.decodeMessage();

		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		// Each command writes its code into the response it is given; a fresh response is made for
		// the second command so the first code cannot carry over.
		new CommandInterfaceCommandVHostStart().invoke(request, response);
		assertEquals(400, response.getResponseCode());

		response = new CommandInterfaceResponseMessage();
		new CommandInterfaceCommandApplicationStart().invoke(request, response);
		assertEquals(404, response.getResponseCode());
	}
}
