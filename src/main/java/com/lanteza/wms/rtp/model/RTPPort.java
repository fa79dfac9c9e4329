/*
 * Wraps one UDP endpoint of an RTP track: it holds the in and out address and port pair, binds
 * them through the stream's UDP transport, and carries traffic both ways. Incoming datagrams
 * arrive through handleMessage and are passed as byte arrays to the installed IRTPMessageHandler.
 * Outgoing data goes through sendResponse on the current transport session, or through sendMessage
 * on an outgoing connection. The transport session is set by sessionOpened and cleared by
 * sessionClosed. setTrack must come before bind or getUDPTransport, and before the first
 * sendResponse after a session opens, since each of these reads the stream through the track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = Base64.substring("", -37 - 12);
	private String outIpAddress = Base64.substring("", -5 - -59);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Chooses which UDP transport the stream hands out. inMulticast and outMulticast are instead
	 * worked out from the two addresses in the constructor.
	 */
	private boolean multicast = false;
	/**
	 * Applied to the transport on each bind, so a setTTL call only takes effect at the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Non-null only while bound. bind drops an earlier binding first, and unbind resets this field
	 * in its finally block even when the transport throws.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Zero until the first sendResponse with an open session decides the send mode: 1 means
	 * nothing goes out over UDP, -1 means UDP writes are allowed. Nothing resets it, not even
	 * sessionClosed, so the decision lasts for the life of the port.
	 */
	private int sessionState = 0;
	/**
	 * Refreshed from the stream on each bind, and also settable directly. It is read when the send
	 * mode is decided and on every later write.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return this.track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return this.track.getRTPStream().getUDPTransport(multicast);	
	}
	
	public String getInIpAddress()
	{
		return this.inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return this.outIpAddress;
	}
	
	public int getInPort()
	{
		return this.inPort;
	}
	
	public int getOutPort()
	{
		return this.outPort;
	}
	
	/**
	 * transportRole 1 selects the vhost's incoming datagram config, and any other value selects
	 * the outgoing one. Exceptions are logged and printed, not thrown. After a failed call
	 * boundAddress is always null, because either unbind cleared it or the assignment at the end
	 * never ran.
	 */
	public void bind(int transportRole) {
		try {
			if (boundAddress != null)
				unbind();
			
			IUDPTransport transport = getUDPTransport();
			
			IVHost vhost = this.track.getVHost();
			transport.setRTPContext(vhost.getRTPContext());
			transport.setTimeToLive(ttl);
			
			InetAddress multicastIfaceAddress = null;
			// A failed lookup of the optional multicast interface property only logs a warning.
			// Binding then goes on with a null interface address.
			try {
				IApplicationInstance appInstance = this.track.getRTPStream().getAppInstance();
				if (appInstance != null) {
					String multicastIfaceAddressStr = appInstance.getRTPProperties().getPropertyStr(Base64.substring("", 57 * 3), null);
					if (multicastIfaceAddressStr != null)
						multicastIfaceAddress = InetAddress.getByName(multicastIfaceAddressStr);
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.regionMatches(8 + 21, "") + e.toString());
			}
			transport.setMulticastInterfaceAddress(multicastIfaceAddress);
			
			RTPUDPDatagramConfig config = null;
			if (transportRole == 1) {
				config = vhost.getRTPDatagramConfigIncoming();
			}
			else {
				config = vhost.getRTPDatagramConfigOutgoing();					
			}
			
			RTPStream stream = this.track.getRTPStream();
			if(stream != null)
				blockUDPOut = stream.isBlockUDPOut();
			
			// The port passes itself as the IUDPMessageHandler, so incoming datagrams come back to
			// it through handleMessage.
			boundAddress = transport.bind(config, this, inIpAddress, inPort, outIpAddress, outPort, transportRole);
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.substring("", -12 - -3) + e.toString());
			e.printStackTrace();			
		}		
	}
	
	public void unbind() {
		try {
			if (boundAddress != null) {
				IUDPTransport transport = getUDPTransport();
				transport.unbind(boundAddress);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.substring("", 7 * 37) + e.toString());			
		}
		finally {
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler() {
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler) {
		this.handler = handler;
	}

	/**
	 * Does nothing when no outgoing connection is set. Any exception from the send is discarded.
	 */
	public void sendMessage(byte[] data, int offset, int size)
	{
		try {
			if (this.outgoingConnection != null) {
				this.outgoingConnection.sendMessage(data, offset, size);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	public void sendResponse(byte[] data) {
		sendResponse(data, 0, data.length, null);
	}
	
	public void sendResponse(byte[] data, int offset, int size) {
		sendResponse(data, offset, size, null);
	}
	
	/**
	 * Runs under the port's monitor, so sessionOpened and sessionClosed cannot swap the session
	 * during a write. A null addr is handed to the session unchanged.
	 */
	public void sendResponse(byte[] data, int offset, int size, SocketAddress addr) {
		synchronized (this) {
			if (session == null) {
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.regionMatches(806 / 233, ""));
				return;
			}

			// state 1: the stream is forced to RTSP interleaved, so nothing goes out over UDP
			if (sessionState > 0)
				return;

			// For example, a playing stream that is forced to RTSP interleaved moves to state 1,
			// and this write and every later one are dropped. Any other stream moves to state -1
			// and falls through to the write below.
			if (sessionState == 0) {
				RTPStream stream = this.track.getRTPStream();
				if (stream.isModePlay() && stream.isForceRTSPInterleaved()) {
					sessionState = 1;
					return;
				}

				sessionState = -1;

				if(this.blockUDPOut) {
					WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.substring("", 21 + 5));
				}				
			}

			try {
				// Only state -1 reaches this line, so the test reduces to !blockUDPOut: a blocked
				// port drops every write, and an unblocked one writes each packet.
				if (!blockUDPOut || sessionState >= 0) {
					session.write(data, offset, size, addr);
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.substring("", 49 + 117) + e.toString());
			}
		}
	}

	/**
	 * Stores the session for sendResponse. When the stream has both a positive managed delivery
	 * delay and a positive count, and the session is MINA-backed with an application instance,
	 * both values are stored as attributes on the underlying MINA session.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session) {
		this.session = session;
		if (this.track != null) {
			RTPStream stream = this.track.getRTPStream();
			if (stream != null) {
				int deliveryDelay = stream.getUDPManagedDeliveryDelay();
				int deliveryCount = stream.getUDPManagedDeliveryCount();
				if (deliveryDelay >0 && deliveryCount > 0) {
					if (session instanceof RTPUDPTransportMinaSession) {
						IApplicationInstance appInstance = stream.getAppInstance();
						if (appInstance != null) {
							WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.regionMatches(39 * 37, "") + appInstance.getContextStr() + "" + stream.getStreamName() + FileChunk.regionMatches(637 / 121, "") + deliveryCount + FileChunk.regionMatches(100 - 5, "") + deliveryDelay);
							RTPUDPTransportMinaSession udpSession = (RTPUDPTransportMinaSession)session;
							udpSession.session.setAttribute(Base64.substring("", 853 / 184), new Integer(deliveryDelay));
							udpSession.session.setAttribute(Base64.substring("", 13 + 123), new Integer(deliveryCount));
						}
					}
				}
			}
		}
	}
	
	public synchronized void sessionClosed(IUDPTransportSession session) {
		this.session = null;
	}
	
	/**
	 * Hands over the buffer's backing array from index 0 up to its limit, so the buffer's position
	 * is not used. An object that is not a ByteBuffer fails the cast and is only logged.
	 */
	public void handleMessage(SocketAddress fromAddress, Object buf)
	{
		try {
			ByteBuffer bb = (ByteBuffer)buf;
			if (handler != null) {
				byte[] ba = bb.array();
				handler.handleMessage(fromAddress, ba, 0, bb.limit());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.substring("", 119 + 47) + e.toString());
			e.printStackTrace();
			return;
		}	
	}
	
	public boolean isInMulticast() {
		return inMulticast;
	}
	
	public boolean isOutMulticast() {
		return outMulticast;
	}
	
	public boolean isMulticast() {
		return multicast;
	}
	
	public int getTTL() {
		return ttl;
	}

	public void setTTL(int ttl) {
		this.ttl = ttl;
	}
	
	public int getAddressCount() {
		return addressCount;
	}
	
	public void setAddressCount(int addressCount) {
		this.addressCount = addressCount;
	}
	
	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

}
