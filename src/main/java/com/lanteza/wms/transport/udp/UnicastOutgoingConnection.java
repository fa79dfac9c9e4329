/*
 * Sends outgoing UDP datagrams to a single peer through an Apache MINA connector session. The
 * constructor takes the connector, its index, an RTP UDP handler and the pending connect future,
 * and marks the connection as not multicast. sendMessage later pulls the session from that future
 * and writes the caller's byte range to it. Every field is public and also has a getter and
 * setter, so any caller can swap the future or connector between sends.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase {

	/**
	 * sendMessage reads connectFuture on every call, so replacing it through the field or its
	 * setter changes where later sends go.
	 */
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	public int connectorIndex = -1;
	
	/**
	 * parent and isMulticast are inherited from the base class. The -1 default of connectorIndex
	 * is always replaced by the argument here.
	 */
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture) {
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		isMulticast = false;
	}
	
	public DatagramConnector getConnector() {
		return connector;
	}

	public void setConnector(DatagramConnector connector) {
		this.connector = connector;
	}
	
	public RTPUDPHandler getHandlerAdapter() {
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter) {
		this.handlerAdapter = handlerAdapter;
	}
	
	public ConnectFuture getConnectFuture() {
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture) {
		this.connectFuture = connectFuture;
	}
	
	public int getConnectorIndex() {
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex) {
		this.connectorIndex = connectorIndex;
	}
	
	/**
	 * Synchronized, so concurrent callers write one at a time on this connection. A send is
	 * dropped without error when the connection is not open, the future is null, or its session is
	 * null or disconnected.
	 */
	@Override
	public synchronized void sendMessage(byte data[], int offset, int len) {
		try {
			if (isOpen && connectFuture != null) {
				IoSession session = connectFuture.getSession();
				if (session != null && session.isConnected()) {
					session.write(ByteBuffer.wrap(data, offset, len));
				}
			}
		} catch (Exception e) {
			// Failures are logged and printed, never rethrown, so the caller cannot tell a failed
			// send from a successful one.
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.substring("", 107 - 9) + e.toString());
			e.printStackTrace();
		}
	}

}
