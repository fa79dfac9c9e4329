package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Stand-in for the write tracking that the project's patched MINA build kept in its sessions (own code, on
 * MINA 1.0's filter API). install() puts two entries in a filter chain: the last one (before the handler, so
 * it sees each message as the session was asked to write it) gives each write request an id and tells the
 * session's IWriteListeners that it is queued; the first one (beside the socket) sees the buffers that the
 * codec made of it, writes the buffers of a FastMinaMessage placeholder in its place, and when the socket
 * has sent each buffer tells the listeners how many bytes of the request were written and, after the last
 * one, that it is complete. The static helpers stand for the session members that the patched build added.
 */
public class WriteListenerFilter
{
	private static final String STATE_KEY = WriteListenerFilter.class.getName() + ".state";

	// the request that the current thread is writing, while its message passes down the chain
	private static final ThreadLocal<Pending> writing = new ThreadLocal<Pending>();

	/**
	 * Adds the filter to a chain; call it after the codec has been added.
	 */
	public static void install(DefaultIoFilterChainBuilder chain)
	{
		chain.addFirst("writeListenerHead", new Head());
		chain.addLast("writeListenerTail", new Tail());
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		if (listener != null)
			getState(session).listeners.addIfAbsent(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		State state = (State)session.getAttribute(STATE_KEY);
		if (state != null)
			state.listeners.clear();
	}

	/**
	 * The id of the oldest write request of the session that is not yet completely written, or -1.
	 */
	public static long getFirstWriteRequestId(IoSession session)
	{
		State state = (State)session.getAttribute(STATE_KEY);
		if (state == null)
			return -1;
		synchronized (state)
		{
			return state.pending.isEmpty() ? -1 : state.pending.getFirst().req.getWriteId();
		}
	}

	public static boolean isWriting()
	{
		return writing.get() != null;
	}

	private static State getState(IoSession session)
	{
		State state = (State)session.getAttribute(STATE_KEY);
		if (state != null)
			return state;
		synchronized (session)
		{
			state = (State)session.getAttribute(STATE_KEY);
			if (state == null)
			{
				state = new State();
				session.setAttribute(STATE_KEY, state);
			}
			return state;
		}
	}

	private static class Pending
	{
		final IoSession session;
		final TrackedWriteRequest req;
		int parts = 0;				// buffers handed to the socket and not yet sent
		boolean sealed = false;		// all buffers of the request have been handed to the socket
		Object placeholder = null;	// FastMinaMessage placeholder written in parts, told as sent at the end

		Pending(IoSession session, TrackedWriteRequest req)
		{
			this.session = session;
			this.req = req;
		}
	}

	private static class Part
	{
		final Pending owner;
		final boolean expanded;		// written by this filter in place of a placeholder

		Part(Pending owner, boolean expanded)
		{
			this.owner = owner;
			this.expanded = expanded;
		}
	}

	private static class State
	{
		final CopyOnWriteArrayList<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
		final LinkedList<Pending> pending = new LinkedList<Pending>();
		final Map<Object, Part> parts = new IdentityHashMap<Object, Part>();
		long nextWriteId = 0;

		Pending open(IoSession session, IoFilter.WriteRequest req)
		{
			Pending p;
			synchronized (this)
			{
				p = new Pending(session, new TrackedWriteRequest(req, nextWriteId++));
				pending.addLast(p);
			}
			for (IWriteListener listener : listeners)
			{
				try
				{
					listener.onQueWriteRequest(p.req);
				}
				catch (Throwable t)
				{
					ExceptionMonitor.getInstance().exceptionCaught(t);
				}
			}
			return p;
		}

		synchronized void addPart(Pending p, Object message, boolean expanded)
		{
			p.parts++;
			parts.put(message, new Part(p, expanded));
		}

		synchronized Part takePart(Object message)
		{
			return parts.remove(message);
		}

		// true when p is now complete
		synchronized boolean partSent(Pending p)
		{
			p.parts--;
			return finishIfDone(p);
		}

		synchronized boolean seal(Pending p)
		{
			p.sealed = true;
			return finishIfDone(p);
		}

		private boolean finishIfDone(Pending p)
		{
			if (!p.sealed || p.parts > 0)
				return false;
			pending.remove(p);
			return true;
		}

		void written(Pending p, long nBytes)
		{
			for (IWriteListener listener : listeners)
			{
				try
				{
					listener.onWriteWriteRequest(p.req, nBytes);
				}
				catch (Throwable t)
				{
					ExceptionMonitor.getInstance().exceptionCaught(t);
				}
			}
		}

		void complete(Pending p)
		{
			for (IWriteListener listener : listeners)
			{
				try
				{
					listener.onCompleteWriteRequest(p.req);
				}
				catch (Throwable t)
				{
					ExceptionMonitor.getInstance().exceptionCaught(t);
				}
			}
		}
	}

	/**
	 * Last entry: one write request as the session was asked to write it.
	 */
	private static class Tail extends IoFilterAdapter
	{
		public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
		{
			State state = getState(session);
			Pending p = state.open(session, writeRequest);
			Pending outer = writing.get();
			writing.set(p);
			try
			{
				nextFilter.filterWrite(session, writeRequest);
			}
			finally
			{
				writing.set(outer);
				if (outer == null)
					FastMinaMessage.clearExtras();
				if (state.seal(p))
					state.complete(p);
			}
		}
	}

	/**
	 * First entry: the buffers handed to the socket, and their sending.
	 */
	private static class Head extends IoFilterAdapter
	{
		public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
		{
			State state = getState(session);
			Pending p = writing.get();
			boolean own = (p == null || p.session != session);
			if (own)
				p = state.open(session, writeRequest);	// written below the last entry, or no last entry
			try
			{
				Object message = writeRequest.getMessage();
				FastMinaMessage body = (message instanceof ByteBuffer) ? FastMinaMessage.takeExtra((ByteBuffer)message) : null;
				if (body == null)
				{
					state.addPart(p, message, false);
					nextFilter.filterWrite(session, writeRequest);
					return;
				}

				p.placeholder = message;
				List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
				if (body.getBuffers() != null)
				{
					for (ByteBuffer buf : body.getBuffers())
					{
						if (buf != null && buf.hasRemaining())
							buffers.add(buf);
					}
				}
				if (buffers.isEmpty())
					buffers.add(ByteBuffer.wrap(new byte[0]));
				for (int i = 0; i < buffers.size(); i++)
				{
					ByteBuffer buf = buffers.get(i);
					boolean last = (i == buffers.size() - 1);
					state.addPart(p, buf, true);
					nextFilter.filterWrite(session, new IoFilter.WriteRequest(buf, last ? writeRequest.getFuture() : null, writeRequest.getDestination()));
				}
			}
			finally
			{
				if (own && state.seal(p))
					state.complete(p);
			}
		}

		public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			State state = (State)session.getAttribute(STATE_KEY);
			Part part = (state == null) ? null : state.takePart(message);
			if (part == null)
			{
				nextFilter.messageSent(session, message);
				return;
			}

			Pending p = part.owner;
			if (message instanceof ByteBuffer)
			{
				int nBytes = ((ByteBuffer)message).remaining();
				if (nBytes > 0)
					state.written(p, nBytes);
			}
			boolean done = state.partSent(p);
			if (!part.expanded)
				nextFilter.messageSent(session, message);
			if (done)
			{
				state.complete(p);
				if (p.placeholder != null)
					nextFilter.messageSent(session, p.placeholder);
			}
		}
	}
}
