package org.apache.mina.transport.socket.nio;

import java.net.SocketAddress;

import org.apache.mina.common.IoAcceptorConfig;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoServiceListener;
import org.apache.mina.common.IoSession;

/**
 * Stand-in for SocketAcceptor.suspend(address), which the project's patched MINA build added (own code, on
 * MINA 1.0's API): stops accepting connections on the address and leaves the sessions already accepted there
 * open. MINA 1.0's unbind closes those sessions when the bind's config says disconnectOnUnbind; a listener
 * clears that flag for this address just before the acceptor reads it.
 */
public class SocketAcceptorSupport
{
	public static void suspend(SocketAcceptor acceptor, SocketAddress address)
	{
		KeepSessions keepSessions = new KeepSessions(address);
		acceptor.addListener(keepSessions);
		try
		{
			acceptor.unbind(address);
			keepSessions.awaitDone(1000);
		}
		finally
		{
			acceptor.removeListener(keepSessions);
		}
	}

	private static class KeepSessions implements IoServiceListener
	{
		private final SocketAddress address;
		private boolean done = false;

		KeepSessions(SocketAddress address)
		{
			this.address = address;
		}

		// the acceptor's worker may tell its listeners just after unbind returns
		synchronized void awaitDone(long millis)
		{
			long end = System.currentTimeMillis() + millis;
			while (!done && System.currentTimeMillis() < end)
			{
				try
				{
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		public void serviceActivated(IoService service, SocketAddress serviceAddress, IoHandler handler, IoServiceConfig config)
		{
		}

		public synchronized void serviceDeactivated(IoService service, SocketAddress serviceAddress, IoHandler handler, IoServiceConfig config)
		{
			if (address.equals(serviceAddress) && config instanceof IoAcceptorConfig)
			{
				((IoAcceptorConfig)config).setDisconnectOnUnbind(false);
				done = true;
				notifyAll();
			}
		}

		public void sessionCreated(IoSession session)
		{
		}

		public void sessionDestroyed(IoSession session)
		{
		}
	}
}
