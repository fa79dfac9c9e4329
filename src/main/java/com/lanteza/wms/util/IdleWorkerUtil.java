/*
 * A background thread that repeatedly calls onIdle on every registered IIdleNotify client, then
 * sleeps for whatever remains of the poll period. Registration and removal synchronize on the
 * worker, and the loop copies the client list under the same lock before each pass, so clients can
 * be added or removed while a pass runs. halt clears the running flag, which the loop checks
 * between clients and around the sleep. The thread also records the latest and longest pass
 * duration and how often a pass overran its period.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		// The thread name is a fixed prefix followed by the index, so workers can be told apart.
		super(Base64.substring("", -1 - -23) + index);

		this.index = index;
		this.pollFreq = pollFreq;
	}

	public synchronized void halt()
	{
		this.running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		for (;;)
		{
			List<IIdleNotify> tempList = new ArrayList<IIdleNotify>();

			try
			{
				tempList.clear();
				synchronized (this)
				{
					tempList.addAll(idleClients);
				}

				// One timestamp is given to every client in the pass and also marks the start used
				// to time the pass.
				final long poll_time = System.currentTimeMillis();

				for (IIdleNotify idleClient : tempList)
				{
					if (idleClient == null)
						continue;
					try
					{
						idleClient.onIdle(poll_time);
					}
					catch (Exception e)
					{
						// A failing client is logged and skipped so the remaining clients still
						// receive the call.
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.regionMatches(111 + 42, "") + e.toString());
					}
					if (running == false)
						break;
				}

				lastProcessingTime = (int) (System.currentTimeMillis() - poll_time);

				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// With pollFreq 100 and a 30 ms pass the thread sleeps 70 ms; a 98 ms pass leaves
				// 2, below the minimum of 5, so fellBehindCount rises and it sleeps 5 instead.
				int sleepTime = pollFreq - lastProcessingTime;
				int minTime = getMinimumWaitTime();
				if (sleepTime < minTime)
				{
					fellBehindCount++;
					
					sleepTime = minTime;
				}

				if (running == false)
					break;

				tempList.clear();

				if (sleepTime > 0)
					sleep(sleepTime);

				if (running == false)
					break;
			}
			catch (InterruptedException e)
			{
				// An interrupt during the sleep is logged and the loop moves on to the next pass.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.regionMatches(986 / 234, "") + e.toString());
			}
		}
	}
}
