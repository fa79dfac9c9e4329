/*
 * A producer adds each message to a locked queue and submits the runner only when no run is
 * pending. run then drains the queue until it is empty and clears the flag under the same lock. A
 * message added meanwhile is therefore either drained by the current run or starts a new one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands the datagrams of one socket to their message handler on an executor, one at a time and in
 * the order they arrived (RTP depacketizers rely on it); without an executor they run in the caller.
 */
public class UDPRunner implements Runnable
{
	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	/**
	 * True from the moment a run is submitted until run finds the queue empty; it is guarded by
	 * the queue lock.
	 */
	private boolean scheduled = false;

	class Message
	{
		SocketAddress remoteAddress;
		IUDPMessageHandler handler;
		Object message;

		Message(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
		{
			this.remoteAddress = remoteAddress;
			this.handler = handler;
			this.message = message;
		}
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;
		// Read once into a local, so a concurrent setExecutor can't swap executors between the
		// null check and execute.
		Executor exec = executor;
		if (exec == null)
		{
			dispatch(new Message(remoteAddress, handler, message));
			return;
		}
		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(new Message(remoteAddress, handler, message));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
		{
			try
			{
				exec.execute(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString());
				// If the executor rejects the task, the flag is cleared so the next message
				// schedules again. The message just queued stays in the queue and is delivered on
				// that later run.
				synchronized(queue)
				{
					scheduled = false;
				}
			}
		}
	}

	public void run()
	{
		while (true)
		{
			Message message = null;
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					// Cleared under the lock while the queue is seen empty. A producer that adds
					// after this sees scheduled false and submits a new run, so no message is
					// stranded.
					scheduled = false;
					return;
				}
				message = queue.removeFirst();
			}
			// Dispatched outside the lock, so producers can keep queueing while a handler runs.
			dispatch(message);
		}
	}

	private void dispatch(Message message)
	{
		try
		{
			// Handler exceptions are logged and swallowed. If one escaped run, scheduled would
			// stay true and no later message would ever be scheduled.
			message.handler.handleMessage(message.remoteAddress, message.message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.dispatch: " + e.toString());
		}
	}
}
