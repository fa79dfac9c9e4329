/*
 * Checks that the HTTP readers give up instead of waiting forever, using servers on the loopback
 * address. The first test opens a file on a listening socket that never accepts, and expects an
 * IOException after about TIMEOUT. The second test answers every request with a chunked reply that
 * has no length. It counts connections to show that each retry opens a new connection.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	@Test(timeout = 30000)
	public void openGivesUpOnAServerThatNeverAnswers() throws Exception
	{
		// Port 0 picks a free port. Nothing ever accepts on this socket, so the connection waits
		// in the backlog, no bytes come back, and open can only end by its read timeout.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket accepted = null;
		try
		{
			HTTPRandomAccessFile file = new HTTPRandomAccessFile();
			long start = System.currentTimeMillis();
			try
			{
				file.open("http://127.0.0.1:" + server.getLocalPort() + "/media.mp4");
				fail("opened with no answer");
			}
			catch (IOException e)
			{
				// the read timed out: no answer is no success
			}
			// The failure must come from waiting out TIMEOUT, not from an immediate refusal; it
			// may end up to 500 ms early.
			assertTrue(System.currentTimeMillis() - start >= HTTPRandomAccessFile.TIMEOUT - 500);
			file.close();
		}
		finally
		{
			// Closing in finally frees the port even when an assertion fails.
			server.close();
		}
	}

	/** A local server that gives every request the same answer, counting its connections. */
	private static ServerSocket server(final AtomicInteger connections, final String answer) throws IOException
	{
		// A backlog of 5 lets connections queue while the acceptor is between accepts.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread()
		{
			public void run()
			{
				try
				{
					// accept throws once the server socket is closed, and the catch below then
					// ends this thread.
					while (true)
					{
						final Socket socket = server.accept();
						// Counted on accept, so every connection the reader opens is seen, even
						// one closed before it sends anything.
						connections.incrementAndGet();
						Thread answerer = new Thread()
						{
							public void run()
							{
								try
								{
									// Each read of up to 4096 bytes counts as one request and gets
									// the whole fixed answer; when the client closes, read returns
									// -1 and the socket is closed.
									while (socket.getInputStream().read(new byte[4096]) > 0)
										socket.getOutputStream().write(answer.getBytes("ISO-8859-1"));
									socket.close();
								}
								catch (IOException e)
								{
								}
							}
						};
						// Daemon threads so that handlers still blocked in read do not keep the
						// JVM alive.
						answerer.setDaemon(true);
						answerer.start();
					}
				}
				catch (IOException e)
				{
					// the server was closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	@Test(timeout = 30000)
	public void aReplyWithNoLengthIsNotFollowedOnItsConnection() throws Exception
	{
		AtomicInteger connections = new AtomicInteger();
		// The body is 4 bytes in chunked encoding, and there is no Content-Length header.
		ServerSocket server = server(connections, "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nabcd\r\n0\r\n\r\n");
		try
		{
			HTTPByteReader reader = new HTTPByteReader("127.0.0.1", server.getLocalPort());
			reader.readDirect("/media.mp4", 0, 4);
			reader.readDirect("/media.mp4", 0, 4);
			// no reply gives the length asked for, so each read tries 3 times, each on a new connection: none follows a body left unread
			assertEquals(6, connections.get());
			reader.close();
		}
		finally
		{
			server.close();
		}
	}
}
