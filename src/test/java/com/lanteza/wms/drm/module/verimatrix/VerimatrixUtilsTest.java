package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ModuleDRMVerimatrix module's key server client, against a key server replacement on loopback that makes a key
 * for each content id and answers an error for ids starting with "fail".
 */
public class VerimatrixUtilsTest
{
	private HttpServer keyServer;
	private String baseUrl;

	static byte[] key(String contentId) throws Exception
	{
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(contentId.getBytes(StandardCharsets.UTF_8)), 16);
	}

	@Before
	public void startKeyServer() throws Exception
	{
		int port;
		ServerSocket socket = new ServerSocket(0);
		try
		{
			port = socket.getLocalPort();
		}
		finally
		{
			socket.close();
		}
		keyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		keyServer.createContext("/", exchange -> {
			String contentId = exchange.getRequestURI().getPath().substring(1);
			byte[] body;
			int code = 200;
			try
			{
				body = key(contentId);
			}
			catch (Exception e)
			{
				body = new byte[0];
			}
			if (contentId.startsWith("fail"))
			{
				code = 500;
				body = "no key".getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		keyServer.start();
		baseUrl = "http://127.0.0.1:" + port + "/";
	}

	@After
	public void stopKeyServer()
	{
		keyServer.stop(0);
	}

	// with no licence the module can't be made: the licence check throws (its message's key strings are hidden, so
	// it ends in the decoding of that message rather than in a LicensingException)
	@Test(expected = Exception.class)
	public void moduleIsRefusedWithoutLicence() throws Exception
	{
		new ModuleDRMVerimatrix();
	}

	@Test
	public void keysAndErrorsOfTheKeyServerAreReadBack() throws Exception
	{
		VerimatrixUtils.HTTPInternalResponse first = VerimatrixUtils.httpRequest(baseUrl + "stream1", "GET", 2000, null, null, 1 << 20);
		assertEquals(200, first.code);
		assertArrayEquals(key("stream1"), first.key);
		VerimatrixUtils.HTTPInternalResponse second = VerimatrixUtils.httpRequest(baseUrl + "stream2", "GET", 2000, null, null, 1 << 20);
		assertFalse(Arrays.equals(first.key, second.key));

		VerimatrixUtils.HTTPInternalResponse error = VerimatrixUtils.httpRequest(baseUrl + "fail1", "GET", 2000, null, null, 1 << 20);
		assertEquals(500, error.code);
		assertArrayEquals(new byte[0], error.key);

		// nothing listening: no answer at all
		keyServer.stop(0);
		assertEquals(0, VerimatrixUtils.httpRequest(baseUrl + "stream1", "GET", 500, null, null, 1 << 20).code);
	}
}
