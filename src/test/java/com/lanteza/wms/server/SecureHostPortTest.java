/*
 * Starts a vhost of a real Server with three loopback host ports and checks which of them bind and
 * whether TLS works. One port names a key store that does not exist, one names a key store made by
 * keytool for the run, and one is plain. addHostPort reserves a free port and adds an SSL
 * configuration only when a key store path is given. sessionOf finds the handler's session data
 * for a given port by polling. The server and vhost fields are set inside the test and cleaned up
 * by tearDown.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

/**
 * Secure host ports of a vhost started by the server: one whose SSL configuration names a key store
 * made for the run completes a TLS handshake and its handler sees the session as secure; one whose
 * key store is missing stays unbound while the vhost's other ports bind.
 */
public class SecureHostPortTest
{
	private static final String VHOST = "secureHostPort";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server;
	private VHost vhost;

	@After
	public void tearDown()
	{
		server.stopVHost(VHOST);
		server.getVHostList().getVHostMap().remove(VHOST);
	}

	private HostPort addHostPort(String keyStore) throws Exception
	{
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		// The OS picks a free port, and the socket is released at once so the vhost can bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			hostPort.setPort(socket.getLocalPort());
		}
		if (keyStore != null)
		{
			// the configuration file is read through hidden names: set up through its setters
			HostPortSSLConfig sslConfig = new HostPortSSLConfig();
			sslConfig.setKeyStorePath(keyStore);
			sslConfig.setKeyStorePass("changeit");
			sslConfig.setKeyStoreType("JKS");
			sslConfig.setSSLProtocol("TLS");
			sslConfig.setAlgorithm("SunX509");
			hostPort.setSSLConfig(sslConfig);
		}
		vhost.getHostPortsList().add(hostPort);
		return hostPort;
	}

	/** The handler's information on the one session of the host port, once it has one. */
	private RtmpSessionInfo sessionOf(HostPort hostPort) throws Exception
	{
		// Polls the vhost's sessions every 20 ms for up to 10 s, matching by the very HostPort
		// object that was added; fail throws, so the final return is never reached.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline)
		{
			for (Object session : vhost.getSessions())
			{
				RtmpSessionInfo info = (RtmpSessionInfo)((IoSession)session).getAttribute(ServerHandler.WMSSESSIONINFO);
				if (info != null && info.getHostPort() == hostPort)
					return info;
			}
			Thread.sleep(20);
		}
		fail("no session on " + hostPort);
		return null;
	}

	@Test(timeout = 60000)
	public void aSecureHostPortCompletesATLSHandshakeAndOneWithoutItsKeyStoreStaysUnbound() throws Exception
	{
		File keyStore = new File(tmp.getRoot(), "server.jks");
		// keytool from the running JDK makes a self-signed 2048-bit RSA key pair for CN=localhost
		// in a JKS store, using the password the SSL configuration names; exit code 0 means the
		// store was written.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "JKS",
				"-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());

		server = new Server();
		// Four transport threads: two for each of the two ports expected to bind.
		vhost = RtmpLoopbackTest.addVHost(server, VHOST, tmp.getRoot().getAbsolutePath(), 4);
		HostPort missing = addHostPort(new File(tmp.getRoot(), "missing.jks").getPath());
		HostPort secure = addHostPort(keyStore.getPath());
		HostPort plain = addHostPort(null);
		assertTrue(server.startVHost(VHOST));

		// The port with the missing key store has no acceptor and refuses connections, while
		// startVHost still returned true for the other two.
		assertFalse(vhost.getAcceptors().containsKey(missing));
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", missing.getPort()), 2000);
			fail("a secure host port without its key store was bound");
		}
		catch (ConnectException expected)
		{
		}

		SSLContext trustAll = SSLContext.getInstance("TLS");
		// Its checks do nothing, so the self-signed certificate from keytool is accepted in the
		// handshake.
		trustAll.init(null, new TrustManager[] { new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		} }, null);
		// The plain socket opens in the same block so that both host ports have a session while
		// sessionOf looks for them.
		try (SSLSocket socket = (SSLSocket)trustAll.getSocketFactory().createSocket("127.0.0.1", secure.getPort());
				Socket plainSocket = new Socket("127.0.0.1", plain.getPort()))
		{
			socket.setSoTimeout(10000);
			socket.startHandshake();
			// The peer principal is the certificate's subject, which keytool was given as
			// CN=localhost.
			assertEquals("CN=localhost", socket.getSession().getPeerPrincipal().getName());
			assertTrue(sessionOf(secure).isSSL());
			assertFalse(sessionOf(plain).isSSL());
		}
	}
}
