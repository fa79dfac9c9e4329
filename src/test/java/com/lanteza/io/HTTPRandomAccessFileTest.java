package com.lanteza.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	@Test(timeout = 30000)
	public void openGivesUpOnAServerThatNeverAnswers() throws Exception
	{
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
			assertTrue(System.currentTimeMillis() - start >= HTTPRandomAccessFile.TIMEOUT - 500);
			file.close();
		}
		finally
		{
			server.close();
		}
	}
}
