/*
 * Runs a vhost of a real Server on a loopback port and checks how far an RTMP session gets without
 * a licence, then drives what lies behind the licence check directly. The first test talks over a
 * socket. The other two bypass the network handler and call RTMPRequestAdapter.service or
 * NetConnectionAdapter.service with one read at a time, then read back the bytes each one writes.
 * Decoding reuses RtmpChunkTest.decode with a proxy session whose getAttribute yields the
 * sessionInfo field; serve also reads the client id from that field, so it must be set before the
 * first serve. Each test gets a fresh Server, temporary config folder and free port.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionAdapter;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * An RTMP player on a host port of a vhost started by the server (its handler unthreaded: the vhost
 * has no handler pool and the server none either, as it is not started). With no licence loaded the
 * server's handler stops every session at its licence check; what lies behind it, the handshake as far as
 * its digest and the connect command, is driven directly as the handler hands messages on.
 */
public class RtmpLoopbackTest
{
	private static final String VHOST = "rtmpLoopback";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server;
	private VHost vhost;
	private int port;

	/** A vhost of the server, not started, with no handler pool; each bound host port takes two transport threads (also of SecureHostPortTest). */
	static VHost addVHost(Server server, String name, String configDir, int transportThreads)
	{
		// The id generator is set up before any client exists, and the VHostItem goes into the
		// server's vhost map under the same name the vhost is created with, the entry that
		// tearDown takes out again.
		server.getClientIdGenerator().init(new WMSProperties());
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(configDir);
		server.getVHostList().getVHostMap().put(name, item);
		VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
		// Zero handler threads leaves the vhost without a handler pool; the transport pool size is
		// the caller's, two for each host port it binds.
		vhost.setCoreHandlerPoolSize(0);
		vhost.setCoreTransportPoolSize(transportThreads);
		return vhost;
	}

	@Before
	public void setUp() throws Exception
	{
		server = new Server();
		vhost = addVHost(server, VHOST, tmp.getRoot().getAbsolutePath() + File.separator, 2);
		// the class of response bodies is named through a hidden string: set it through the vhost's own call
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		// The OS picks a free port, and the socket is closed at once so the vhost can bind that
		// port itself.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(port);
		vhost.getHostPortsList().add(hostPort);
		assertTrue(server.startVHost(VHOST));
		// A true result together with an acceptor for the host port means the port is bound before
		// any test connects.
		assertTrue(vhost.getAcceptors().containsKey(hostPort));
	}

	@After
	public void tearDown()
	{
		server.stopVHost(VHOST);
		server.getVHostList().getVHostMap().remove(VHOST);
	}

	/** C0 (version 3) and C1 (time, zero, random bytes) as the RTMP spec gives them */
	private static byte[] c0c1()
	{
		// 1537 bytes is C0 plus a 1536-byte C1; bytes 1 to 8 stay zero for the time and zero
		// fields, and the rest get i * 7 cut to a byte (index 9 gives 63), so every call returns
		// the same bytes.
		byte[] bytes = new byte[1537];
		bytes[0] = 3;
		for (int i = 9; i < bytes.length; i++)
			bytes[i] = (byte)(i * 7);
		return bytes;
	}

	@Test(timeout = 30000)
	public void withoutALicenceTheHandshakeIsReadButNotAnswered() throws Exception
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			socket.getOutputStream().write(c0c1());
			socket.getOutputStream().flush();

			// the handler gets the bytes as an RTMP session's first message ...
			RtmpSessionInfo sessionInfo = null;
			// Polls every 20 ms for up to 10 s until the vhost has exactly one session whose info
			// reports idle running, since the handler thread gets there at its own pace.
			long deadline = System.currentTimeMillis() + 10000;
			while (sessionInfo == null || !sessionInfo.isIdleRunning())
			{
				if (System.currentTimeMillis() > deadline)
					fail("the handshake did not reach the handler");
				Thread.sleep(20);
				List<?> sessions = vhost.getSessions();
				if (sessions.size() == 1)
					sessionInfo = (RtmpSessionInfo)((IoSession)sessions.get(0)).getAttribute(ServerHandler.WMSSESSIONINFO);
			}
			assertEquals(1, sessionInfo.getProtocol());

			// ... and the licence check lets it no further: no S0/S1/S2, no client, the session not open
			socket.setSoTimeout(1000);
			// With a 1 s read timeout, a SocketTimeoutException means no S0, S1 or S2 came back;
			// any byte read fails the test.
			InputStream in = socket.getInputStream();
			try
			{
				int b = in.read();
				fail("the server answered without a licence: " + b);
			}
			catch (SocketTimeoutException expected)
			{
			}
			assertFalse(sessionInfo.isOpen());
			assertEquals(0, vhost.getClientCount());

			// the vhost's stop closes the session
			server.stopVHost(VHOST);
			// Once the vhost stops and the server closes its side, read must return -1 within 5 s.
			socket.setSoTimeout(5000);
			assertEquals(-1, in.read());
			assertTrue(vhost.getSessions().isEmpty());
		}
	}

	/**
	 * Read by the session proxy of the last test and by serve for the client id; it stays null
	 * until that test sets it.
	 */
	private RtmpSessionInfo sessionInfo;

	/** One network read through the port's decoder, handed to the RTMP adapter as the handler does; returns what it writes. */
	private byte[] serve(RtmpRequestDecoder decoder, IoSession session, byte[] bytes) throws Exception
	{
		// The decoded message is given the vhost and the client id made by the opening message,
		// which the handler would fill in before service.
		RtmpRequestMessage request = RtmpChunkTest.decode(decoder, session, bytes);
		request.setVHostName(VHOST);
		request.setClientId(sessionInfo.getClientId());
		request.setVHost(vhost);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		return written(response);
	}

	private static byte[] written(RtmpResponseMessage response)
	{
		// Joins the remaining bytes of every body buffer in order; duplicate leaves each buffer's
		// own position untouched.
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		for (ByteBuffer b : response.getBodyList())
		{
			byte[] chunk = new byte[b.remaining()];
			b.duplicate().get(chunk);
			wire.write(chunk, 0, chunk.length);
		}
		return wire.toByteArray();
	}

	/** One read of the other server's bytes handed to a player's NetConnectionAdapter, as its session handler does; returns what it writes. */
	private static byte[] serve(NetConnection netConnection, byte[] bytes)
	{
		// No decoder here: the raw bytes become the body and content length of a request, as a
		// player session hands them on.
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(bytes));
		request.setContentLength(bytes.length);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		NetConnectionAdapter.service(netConnection, request, response);
		return written(response);
	}

	@Test(timeout = 30000)
	public void asAPlayerTheHandshakeStopsAtItsSignatureAndEchoesTheServersSignature() throws Exception
	{
		// The application folder is made under the vhost's config directory before getApplication
		// asks for live.
		tmp.newFolder("live");
		NetConnection netConnection = new NetConnection(vhost.getApplication("live").getAppInstance("_definst_"), 1);
		final List<INetConnection> done = new ArrayList<INetConnection>();
		// The callback records each call, so done counts how often the handshake was reported
		// finished.
		netConnection.setHandshakeResult(new INetConnectionCallResult()
		{
			public void onResult(INetConnection nc, RequestFunction function, AMFDataList params)
			{
				done.add(nc);
			}
		});

		// C0+C1 would go out first, but the player's signature takes a digest whose MAC the crypto
		// factory makes under a hidden name: nothing is written and the handshake stays at its start
		assertEquals(0, serve(netConnection, new byte[0]).length);
		assertEquals(0, netConnection.getHandshake());

		// behind that stop: the other server's S0+S1+S2, in two reads, are answered with S1 echoed (C2)
		netConnection.setHandshake(1);
		// s is 1 + 2 * 1536 = 3073 bytes: the C0C1 pattern serves as S0 and S1, followed by 1536
		// zero bytes as S2.
		byte[] s = c0c1();
		s = Arrays.copyOf(s, 1 + 2 * 1536);
		// The first 1000 bytes fall short of S0 and S1, so nothing is written and the state stays
		// 1; the remaining 2073 bytes complete the handshake, and the answer is exactly bytes 1 to
		// 1536, S1 echoed.
		assertEquals(0, serve(netConnection, Arrays.copyOfRange(s, 0, 1000)).length);
		assertEquals(1, netConnection.getHandshake());
		assertArrayEquals(Arrays.copyOfRange(s, 1, 1537), serve(netConnection, Arrays.copyOfRange(s, 1000, s.length)));
		assertEquals(2, netConnection.getHandshake());
		assertEquals(1, done.size());
	}

	/**
	 * AMF0 string: marker 2 when asked for (object keys go without it), then a 16-bit big-endian
	 * length and the bytes; the length counts chars, so values must be single-byte ASCII.
	 */
	private static void amfString(ByteArrayOutputStream out, String value, boolean marker)
	{
		if (marker)
			out.write(2);
		out.write(value.length() >> 8);
		out.write(value.length());
		out.write(value.getBytes(), 0, value.length());
	}

	/**
	 * AMF0 number: marker 0, then the IEEE 754 bits of the double in big-endian order; write keeps
	 * only the low eight bits of each shifted value.
	 */
	private static void amfNumber(ByteArrayOutputStream out, double value)
	{
		out.write(0);
		long bits = Double.doubleToLongBits(value);
		for (int i = 7; i >= 0; i--)
			out.write((int)(bits >> (8 * i)));
	}

	@Test(timeout = 30000)
	public void behindTheLicenceCheckTheHandshakeStopsAtItsDigestAndTheConnectCommandIsRead() throws Exception
	{
		sessionInfo = new RtmpSessionInfo(false, VHOST);
		sessionInfo.setVHost(vhost);
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return sessionInfo;
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return Integer.valueOf(0);
				if (r == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
		final List<AMFDataList> connects = new ArrayList<AMFDataList>();
		// Only onVHostClientConnect does anything: it captures the connect parameters the vhost is
		// told about.
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost v) {}
			public void onVHostInit(IVHost v) {}
			public void onVHostShutdownStart(IVHost v) {}
			public void onVHostShutdownComplete(IVHost v) {}
			public void onVHostClientConnect(IVHost v, IClient client, RequestFunction function, AMFDataList params)
			{
				connects.add(params);
			}
		};
		VHostSingleton.addVHostListener(listener);
		try
		{
			// the session's first message makes its client, as the handler does
			RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
			// A type 1 message with client id -1 lets service make the client; its id is then
			// stored on sessionInfo so that serve passes it on.
			open.setType(1);
			open.setClientId(-1);
			RtmpResponseMessage opened = new RtmpResponseMessage(VHOST);
			RTMPRequestAdapter.service(open, opened);
			sessionInfo.setClientId(opened.getClientId());
			Client client = (Client)vhost.getClient(opened.getClientId());

			// C0+C1 -> S0 (version 3), then the answer stops: the server's signature (S1), as the player's
			// on the other side, takes a digest whose MAC the crypto factory makes under a hidden name
			RtmpRequestDecoder decoder = new RtmpRequestDecoder();
			byte[] c0c1 = c0c1();
			byte[] s = serve(decoder, session, c0c1);
			// The reply to C0C1 is the single byte 3, S0, and neither static handshake field of
			// RequestConnectHandshake has been set.
			assertArrayEquals(new byte[] { 3 }, s);
			assertNull(RequestConnectHandshake.clientHandshakeRTMPFMS3);
			assertNull(RequestConnectHandshake.clientHandshakeRTMPFLASH10);

			// C2 (here C1 again, as there is no S1 to echo) and a connect command (AMF0, message type 20) in 128-byte chunks on chunk stream 3
			ByteArrayOutputStream amf = new ByteArrayOutputStream();
			// Connect body: the command name, transaction id 1.0, then an object (marker 3)
			// holding string properties and the number audioCodecs, closed by an empty key and
			// marker 9.
			amfString(amf, "connect", true);
			amfNumber(amf, 1.0);
			amf.write(3);
			String[][] props = { { "app", "live" }, { "flashVer", "LNX 9,0,124,2" }, { "tcUrl", "rtmp://127.0.0.1:" + port + "/live" }, { "swfUrl", "" } };
			for (String[] prop : props)
			{
				amfString(amf, prop[0], false);
				amfString(amf, prop[1], true);
			}
			amfString(amf, "audioCodecs", false);
			amfNumber(amf, 3575);
			amf.write(new byte[] { 0, 0, 9 });
			byte[] body = amf.toByteArray();
			// The body must exceed 128 bytes so that the message needs at least one continuation
			// chunk.
			assertTrue(body.length > 128);
			ByteArrayOutputStream msg = new ByteArrayOutputStream();
			// One read carries C2 (bytes 1 to 1536 of C0C1), then a type 0 header on chunk stream
			// 3 with timestamp 0, the three-byte length, type 20 and stream id 0, then the body in
			// 128-byte pieces, each after the first led by 0xC3.
			msg.write(c0c1, 1, 1536);
			msg.write(new byte[] { 3, 0, 0, 0, (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length, 20, 0, 0, 0, 0 });
			for (int off = 0; off < body.length; off += 128)
			{
				if (off > 0)
					msg.write(0xC3);
				msg.write(body, off, Math.min(128, body.length - off));
			}
			serve(decoder, session, msg.toByteArray());

			// After C2 the client is in state 3 and one connect reached the listener; index 2 of
			// its parameters is the command object.
			assertEquals("the handshake is done", 3, client.getHandshake());
			assertEquals(1, connects.size());
			AMFDataList params = connects.get(0);
			assertEquals("connect", params.getString(0));
			AMFDataObj object = (AMFDataObj)params.get(2);
			assertEquals("live", object.getString("app"));
			assertEquals("rtmp://127.0.0.1:" + port + "/live", object.getString("tcUrl"));
			assertEquals(3575.0, object.getDouble("audioCodecs"), 0);
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
	}
}
