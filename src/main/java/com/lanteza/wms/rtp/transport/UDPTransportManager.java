/*
 * Hands out the UDP acceptors and connectors shared by a vhost's transports, creating them lazily
 * and rotating through them round-robin. The two unicast counts set how many of each are created
 * before the rotation wraps. The multicast counts are only stored and printed here. init must
 * supply the vhost before the first getNext call, because each new instance is built from it.
 * Sessions passed to killSession are closed later, in doIdle.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;

	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();				
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	 

	/**
	 * Filled by killSession from any thread and drained by doIdle.
	 */
	private List<IoSession> pendingKillSessions = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(pendingKillSessions)
		{
			pendingKillSessions.add(session);
		}
	}

	public void doIdle()
	{
		// The sessions are copied out under the lock so that close runs without blocking
		// killSession. Close failures are ignored.
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized(pendingKillSessions)
		{
			sessions.addAll(pendingKillSessions);
			pendingKillSessions.clear();
		}		
		for(IoSession session : sessions)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}			
		}
		sessions.clear();
	}
   

	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		synchronized(lock)
		{
			// Grows the pool one entry at a time. Example with count 2: the first call creates A0
			// and the index becomes 1, the second creates A1 and the index becomes 0, and the
			// third returns A0 again. A count of zero makes the modulo throw ArithmeticException.
			if(acceptorIndex>=unicastAcceptors.size())
			{
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(this.vhost));
			}
			
			UDPTransportUnicastAcceptor acceptor = unicastAcceptors.get(acceptorIndex);
			acceptorIndex = ((acceptorIndex+1)%unicastIncomingProcessorCount);
			return acceptor;
		}
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		synchronized(lock)
		{
			// Same rotation as getNextAcceptor, wrapping at unicastOutgoingProcessorCount (4 by
			// default).
			if(connectorIndex>=unicastConnectors.size())
			{
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(this.vhost));
			}
			
			UDPTransportUnicastConnector connector = unicastConnectors.get(connectorIndex);
			connectorIndex = ((connectorIndex+1)%unicastOutgoingProcessorCount);
			return connector;
		}
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 * A new value takes effect at the next wrap. Entries already created past a lowered count stay
	 * in the list but are no longer handed out.
	 */
	public void setUnicastIncomingProcessorCount(int incomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = incomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int outgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = outgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of all four processor counts.
		StringBuffer s = new StringBuffer();
		s.append(FileChunk.regionMatches(41 + 73, ""));
		s.append(Base64.substring("", 1265 / 198) + unicastIncomingProcessorCount + "");
		s.append(Base64.substring("", 138 / 40) + unicastOutgoingProcessorCount + "");
		s.append(Base64.substring("", 11 * 55) + multicastIncomingProcessorCount + "");
		s.append(FileChunk.regionMatches(36 + 47, "") + multicastOutgoingProcessorCount + "");
		s.append("");
		return s.toString();
	}
	
}
