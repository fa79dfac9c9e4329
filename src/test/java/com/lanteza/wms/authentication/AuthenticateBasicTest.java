/*
 * Checks that basic authentication refuses an HTTP request that carries no credentials. Each test
 * writes a one-user password file and registers basic authentication under the vhost's
 * authentication list. It then builds a request by hand from a raw header and expects the provider
 * to return false and set 401 on the response. The Server singleton is shared across tests in the
 * JVM, while the vhost is made fresh before each test and removed after it.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Basic authentication of an HTTP request, created through the vhost's authentication list, and
 * the password file it reads users from.
 */
public class AuthenticateBasicTest
{
	/**
	 * Names the vhost, and with a "-none" suffix also the response message.
	 */
	private static final String VHOST = "authenticateBasicTest";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IVHost vhost;

	@Before
	public void setUp()
	{
		// A Server is made only when none exists, so test classes run in one JVM share the first
		// one.
		if (Server.getInstance() == null)
			new Server();
		// The true argument makes the vhost when it does not exist yet.
		vhost = VHostSingleton.getInstance(VHOST, true);
	}

	@After
	public void tearDown()
	{
		// Removing the vhost lets the next test start from a vhost with an empty authentication
		// list.
		VHostSingleton.remove(VHOST);
	}

	@Test
	public void basicAuthenticationRefusesARequestWithoutCredentials() throws Exception
	{
		File passwords = folder.newFile("users.password");
		FileWriter writer = new FileWriter(passwords);
		writer.write("bob secret\n");
		writer.close();
		// every method that names the same file shares one reader of it
		AuthenticationPasswordFile provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwords);
		// A different File object with the same path must give back the same reader, so the lookup
		// goes by path and not by File identity.
		assertSame(provider, AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(passwords.getPath())));

		// The key "basic" has to match the name passed to createInstance just below, or the
		// factory finds no item.
		vhost.getAuthenticationList().put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, "basic");
		assertTrue(authenticate instanceof AuthenticateBasic);

		// A request line and an empty line with no Authorization header; ISO-8859-1 keeps one byte
		// per character, so header.length is the header's byte count.
		byte[] header = "GET /app/stream HTTP/1.1\r\n\r\n".getBytes("ISO-8859-1");
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(header));
		// The header length marks where the headers end inside the wrapped buffer, and a content
		// length of 0 means there is no body to read.
		message.setHeaderLength(header.length);
		message.setContentLength(0);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST + "-none");
		boolean accepted = ((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost, new HTTPRequest(message), new HTTPResponse(response));
		assertFalse(accepted);
		// The refusal is reported both by the false return and by the response code set on the
		// wrapped response message.
		assertEquals(401, response.getResponseCode());
	}
}
