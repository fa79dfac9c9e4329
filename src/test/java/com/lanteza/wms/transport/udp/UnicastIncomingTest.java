/*
 * Runs UDP transports against local sockets. One datagram sent to a unicast incoming transport on
 * loopback goes through the bound RTPPort to its track, and the session chain counts it. Other
 * tests check that a multicast outgoing connection sends a byte range to its group, that the RTP
 * transport will not bind a port another socket holds, and that unbinding a multicast transport
 * closes its session. Each test builds a server and a vhost in a temp folder and shuts the vhost
 * down in finally.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A datagram sent to a unicast incoming transport bound on loopback reaches the RTP port bound
 * there, which hands it to its track: the track's RTP session counts it in.
 */
public class UnicastIncomingTest
{
	/**
	 * Home folder for each test's vhost.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void datagramReachesTheBoundPortsHandler() throws Exception
	{
		// the RTP port reads each datagram's backing array: the server must run MINA on heap buffers
		// (MINA's default is direct buffers, and nothing in the server sets it yet)
		boolean direct = ByteBuffer.isUseDirectBuffers();
		ByteBuffer.setUseDirectBuffers(false);
		new Server();
		String vhostName = "unicastIncomingTest";
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		try
		{
			vhost.init(folder.getRoot().getPath() + File.separator);

			// Session, stream and track are linked so the track's handler counts incoming data on
			// the session's counter.
			RTPSession session = new RTPSession("udp");
			RTPStream rtpStream = new RTPStream(null, "udp");
			session.addRTSPStream(rtpStream);
			RTPTrack track = new RTPTrack("trackID=1");
			rtpStream.addTrack(track);

			// Binds an ephemeral loopback port only to learn a free number, then frees it for the
			// transport.
			DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			int port = probe.getLocalPort();
			probe.close();

			RTPPort rtpPort = new RTPPort("127.0.0.1", port, "127.0.0.1", -1, false);
			rtpPort.setTrack(track);
			rtpPort.setHandler(track.getRTPMessageHandler());

			UnicastIncoming incoming = new UnicastIncoming();
			incoming.init(1, vhost);
			IUDPTransportIncomingConnection connection = incoming.bind(null, rtpPort, "127.0.0.1", port);
			assertNotNull(connection);
			try
			{
				byte[] data = new byte[172];
				// 0x80 sets the top two bits to 2, the RTP version, with all other header fields
				// zero.
				data[0] = (byte)0x80;
				DatagramSocket sender = new DatagramSocket();
				try
				{
					sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
				}
				finally
				{
					sender.close();
				}

				IOPerformanceCounter counter = session.getIOPerformanceCounter();
				// Delivery happens on another thread, so this polls every 20 ms for up to 5
				// seconds.
				long end = System.currentTimeMillis() + 5000;
				while (counter.getMessagesInCount() < 1 && System.currentTimeMillis() < end)
					Thread.sleep(20);
				assertEquals(1, counter.getMessagesInCount());
				// The counter takes the whole datagram, 172 bytes.
				assertEquals(data.length, counter.getMessagesInBytes());
			}
			finally
			{
				incoming.unbind(connection);
			}
		}
		finally
		{
			VHostSingleton.shutdown(vhostName);
			// Restores the earlier MINA buffer setting so later tests see it unchanged.
			ByteBuffer.setUseDirectBuffers(direct);
		}
	}

	private VHost startVHost(String vhostName) throws Exception
	{
		new Server();
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		vhost.init(folder.getRoot().getPath() + File.separator);
		return vhost;
	}

	// a multicast outgoing connection sends each message to its group and port
	@Test
	public void multicastConnectionSendsToItsGroup() throws Exception
	{
		String vhostName = "multicastOutgoingTest";
		VHost vhost = startVHost(vhostName);
		InetAddress group = InetAddress.getByName("239.255.42.99");
		MulticastSocket receiver = new MulticastSocket(0);
		try
		{
			// A five-second timeout makes receive fail instead of hanging if nothing arrives.
			receiver.setSoTimeout(5000);
			receiver.joinGroup(group);

			MulticastOutgoing outgoing = new MulticastOutgoing();
			outgoing.init(1, vhost);
			IUDPTransportOutgoingConnection connection = outgoing.connect(new RTPUDPDatagramConfig(), group.getHostAddress(), receiver.getLocalPort());
			assertNotNull(connection);
			try
			{
				// Offset 1 and length 3 send {2, 3, 4}, hence a packet of length 3 starting with
				// 2.
				connection.sendMessage(new byte[]{1, 2, 3, 4, 5}, 1, 3);
				DatagramPacket packet = new DatagramPacket(new byte[16], 16);
				receiver.receive(packet);
				assertEquals(3, packet.getLength());
				assertEquals(2, packet.getData()[0]);
			}
			finally
			{
				outgoing.disconnect(connection);
			}
		}
		finally
		{
			receiver.close();
			VHostSingleton.shutdown(vhostName);
		}
	}

	// a port that another socket holds is not bound: no address comes back, and it is free again once released
	@Test
	public void rtpTransportBindsNoPortThatIsInUse() throws Exception
	{
		String vhostName = "rtpTransportBindTest";
		VHost vhost = startVHost(vhostName);
		// Holds an ephemeral port so the transport finds it taken.
		DatagramSocket holder = new DatagramSocket(0);
		try
		{
			RTPUDPTransportMina transport = new RTPUDPTransportMina();
			transport.setRTPContext(vhost.getRTPContext());
			int port = holder.getLocalPort();
			RTPPort rtpPort = new RTPPort(null, port, null, -1, false);

			// bind returns null while the port is held, and an address once it is free.
			assertNull(transport.bind(new RTPUDPDatagramConfig(), rtpPort, null, port, null, -1, 1));
			holder.close();
			assertNotNull(transport.bind(new RTPUDPDatagramConfig(), rtpPort, null, port, null, -1, 1));
			transport.unbindAll();
		}
		finally
		{
			// Also closes the socket if an assertion failed before the close above.
			holder.close();
			VHostSingleton.shutdown(vhostName);
		}
	}

	// a multicast output listener stops and closes its session once it is unbound
	@Test
	public void multicastOutputStopsWhenUnbound() throws Exception
	{
		final CountDownLatch closed = new CountDownLatch(1);
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) { closed.countDown(); }
			public void handleMessage(SocketAddress remoteAddress, Object message) {}
		};
		RTPMulticastTransport transport = new RTPMulticastTransport();
		InetSocketAddress address = transport.bind(new RTPUDPDatagramConfig(), handler, null, -1, "239.255.42.98", 5004, 2);
		transport.unbind(address);
		// Waits up to 5 seconds for sessionClosed, which counts the latch down.
		assertTrue(closed.await(5, TimeUnit.SECONDS));
	}
}
