package com.lanteza.wms.drm.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.EZDRMUtils;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The key server clients of the BuyDRM, EZDRM and Verimatrix modules (each its own request code), against a key
 * server replacement on loopback that makes a key for each content id and answers an error for ids starting with "fail".
 */
public class DRMKeyServerTest
{
	/**
	 * The server and its base URL are set up fresh for each test and are shared with the lambdas
	 * through checkKeyServer.
	 */
	private HttpServer keyServer;
	private String baseUrl;

	/**
	 * Takes the first 16 bytes of the SHA-256 of the id in UTF-8, so each id gets its own key and
	 * the test can compute the same key again to compare.
	 */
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
		// A backlog of 0 asks for the system default.
		keyServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		keyServer.createContext("/", exchange -> {
			// The content id is the path without its leading slash: "/stream1" gives "stream1".
			String contentId = exchange.getRequestURI().getPath().substring(1);
			byte[] body;
			int code = 200;
			try
			{
				body = key(contentId);
			}
			catch (Exception e)
			{
				// If the digest fails, the answer is an empty body with status 200.
				body = new byte[0];
			}
			// The "fail" rule is applied after the key is made, so it replaces any key with the
			// error text.
			if (contentId.startsWith("fail"))
			{
				code = 500;
				body = "no key".getBytes(StandardCharsets.UTF_8);
			}
			// Passing the body length gives a fixed-length response, which matches the single
			// write that follows.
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

	// with no licence no module can be made: the licence check throws (its message's key strings are hidden, so it
	// ends in the decoding of that message rather than in a LicensingException)
	@Test(expected = Exception.class)
	public void buyDrmModuleIsRefusedWithoutLicence() throws Exception
	{
		// Making the module is enough to run the licence check.
		new ModuleDRMBuyDRM();
	}

	@Test(expected = Exception.class)
	public void ezdrmModuleIsRefusedWithoutLicence() throws Exception
	{
		new ModuleDRMEZDRM();
	}

	@Test(expected = Exception.class)
	public void verimatrixModuleIsRefusedWithoutLicence() throws Exception
	{
		new ModuleDRMVerimatrix();
	}

	@Test
	public void buyDrmKeysAndErrorsAreReadBack() throws Exception
	{
		// The two helpers are called the same way; only the names of their response fields differ.
		checkKeyServer((url, timeout) -> BuyDRMUtils.httpRequest(url, "GET", timeout, null, null, 1 << 20), "code", "body", "no key".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void ezdrmKeysAndErrorsAreReadBack() throws Exception
	{
		checkKeyServer((url, timeout) -> EZDRMUtils.httpRequest(url, "GET", timeout, null, null, 1 << 20), "statusCode", "body", "no key".getBytes(StandardCharsets.UTF_8));
	}

	// Verimatrix keeps no body of an error answer
	@Test
	public void verimatrixKeysAndErrorsAreReadBack() throws Exception
	{
		// The error body is expected to be empty, and the body is read from the field named "key".
		checkKeyServer((url, timeout) -> VerimatrixUtils.httpRequest(url, "GET", timeout, null, null, 1 << 20), "code", "key", new byte[0]);
	}

	// each module's response type is its package's own, so its code and body fields are read by name
	private void checkKeyServer(BiFunction<String, Integer, Object> request, String codeField, String bodyField, byte[] errorBody) throws Exception
	{
		Object first = request.apply(baseUrl + "stream1", 2000);
		assertEquals(200, field(first, codeField));
		assertArrayEquals(key("stream1"), (byte[])field(first, bodyField));
		Object second = request.apply(baseUrl + "stream2", 2000);
		// Two ids giving different bodies shows that the body comes from the request path and is
		// not a constant.
		assertFalse(Arrays.equals((byte[])field(first, bodyField), (byte[])field(second, bodyField)));

		Object error = request.apply(baseUrl + "fail1", 2000);
		assertEquals(500, field(error, codeField));
		assertArrayEquals(errorBody, (byte[])field(error, bodyField));

		// nothing listening: no answer at all
		keyServer.stop(0);
		assertEquals(0, field(request.apply(baseUrl + "stream1", 500), codeField));
	}

	/**
	 * getDeclaredField looks only at the response's own class and not its superclasses;
	 * setAccessible allows reading private fields.
	 */
	private static Object field(Object response, String name) throws Exception
	{
		Field field = response.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(response);
	}
}
