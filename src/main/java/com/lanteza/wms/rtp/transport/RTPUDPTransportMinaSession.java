/*
 * Sends datagrams through a MINA IoSession on behalf of an RTPUDPHandler. write does nothing until
 * init has supplied a session. A write counts toward the handler's sent total only if it does not
 * throw. Exceptions are logged and not rethrown.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

@SuppressWarnings("unused")
public class RTPUDPTransportMinaSession  implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
		
	}
	
	public void init(IoSession session, RTPUDPHandler udpCapableSession)
	{
		this.session = session;
		this.udpHandler = udpCapableSession;
	}

	public void write(byte[] packet, int offset, int length, SocketAddress remoteAddress)
	{
		try
		{
			if(session!=null)
			{
				// A remote address is used only on a BroadcastIoSession. Otherwise the packet goes
				// to the session's own remote peer and remoteAddress is ignored.
				if(remoteAddress!=null && session instanceof BroadcastIoSession)
				{
					((BroadcastIoSession)session).write(ByteBuffer.wrap(packet, offset, length), remoteAddress);
				}
				else
				{
					session.write(ByteBuffer.wrap(packet, offset, length));
				}
				if(udpHandler!=null)
	        		udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.substring("", 33 * 29) + e.toString());
		}
	}	
}
