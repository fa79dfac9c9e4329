/*
 * Each message is copied, then either sent directly on the caller's thread when there is no
 * executor, or queued with its sender. A scheduled flag keeps at most one drain task on the
 * executor, so queued messages leave in queue order across all senders.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

// sends the datagrams of its connections on an executor, in the order they were handed in
public class UDPSender implements Runnable
{
	private Executor executor = null;
	private LinkedList<Object[]> queue = new LinkedList<Object[]>();
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] data, int offset, int length)
	{
		// The copy lets the caller reuse its buffer as soon as this returns.
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		if (executor == null)
		{
			sender.handleSendMessage(copy, 0, length);
			return;
		}
		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(new Object[]{sender, copy});
			// Only the call that finds no drain pending submits one; the others just enqueue.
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
				executor.execute(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.handleMessage: " + e.toString());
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
			Object[] item = null;
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					// Clearing the flag under the same lock as the empty check means any message
					// added after this point schedules a new drain.
					scheduled = false;
					return;
				}
				item = queue.removeFirst();
			}
			byte[] data = (byte[])item[1];
			// A failed send is logged, and the drain goes on with the next item.
			try
			{
				((IUDPSender)item[0]).handleSendMessage(data, 0, data.length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.run: " + e.toString());
			}
		}
	}
}
