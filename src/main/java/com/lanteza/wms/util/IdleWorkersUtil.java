/*
 * start creates the configured number of daemon workers (at least one), each recorded with a load
 * of zero. registerIdleClient gives a client to the least-loaded worker and counts it there;
 * unregisterIdleClient reverses that. halt empties all three maps under the lock, then stops,
 * reports and joins the workers outside it. The setters only affect workers built by a later
 * start.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle workers of a vhost: a set of IdleWorkerUtil threads that call their registered
 * clients' onIdle in turn. Each new client goes to the worker that holds the fewest.
 */
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;

	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private Map<IdleWorkerUtil, Integer> workerLoads = new HashMap<IdleWorkerUtil, Integer>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public synchronized void start()
	{
		// A second start while workers exist does nothing. After halt the list is empty, so start
		// builds a fresh set.
		if (workers.size() > 0)
			return;

		// A worker count of zero or less still yields one worker.
		int count = Math.max(1, workerCount);
		for (int i = 0; i < count; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			workerLoads.put(worker, 0);
			worker.start();
			// start is synchronized, so listeners run here while this object's lock is held.
			notifyCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized (this)
		{
			// The copy-then-clear under the lock makes registrations arriving after this point
			// find no worker and log a warning. The halting and joining below happen without
			// holding the lock.
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			clientWorkers.clear();
			workerLoads.clear();
		}

		for (IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			notifyDestroy(worker);
		}

		for (IdleWorkerUtil worker : stopped)
		{
			try
			{
				// Waits at most one second per worker.
				worker.join(1000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag and stops waiting for the remaining workers.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Null clients and clients already registered are ignored.
		if (client == null || clientWorkers.containsKey(client))
			return;

		IdleWorkerUtil target = null;
		int targetLoad = Integer.MAX_VALUE;
		for (IdleWorkerUtil worker : workers)
		{
			int load = workerLoads.get(worker);
			// Strict less-than keeps the first worker in list order on ties: loads {2, 1, 1, 3}
			// pick the second worker.
			if (load < targetLoad)
			{
				target = worker;
				targetLoad = load;
			}
		}

		// No workers exist before start or after halt, so the client is not registered.
		if (target == null)
		{
			WMSLoggerFactory.getLogger(IdleWorkersUtil.class).warn("IdleWorkersUtil.registerIdleClient: idle workers not running");
			return;
		}

		target.registerIdleClient(client);
		clientWorkers.put(client, target);
		workerLoads.put(target, targetLoad + 1);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil worker = clientWorkers.remove(client);
		// A client that was never registered, or was already removed, is ignored.
		if (worker == null)
			return;

		worker.unregisterIdleClient(client);
		Integer load = workerLoads.get(worker);
		if (load != null)
			workerLoads.put(worker, Math.max(0, load - 1));
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		// Listeners have their own lock, so adding or removing one never waits on start or halt.
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private void notifyCreate(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> copy = null;
		synchronized (listeners)
		{
			// Listeners are called on a copy, so one may add or remove listeners from its
			// callback.
			copy = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		for (IIdleWorkerNotify listener : copy)
			listener.onIdleWorkerCreate(worker);
	}

	private void notifyDestroy(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> copy = null;
		synchronized (listeners)
		{
			copy = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		for (IIdleWorkerNotify listener : copy)
			listener.onIdleWorkerDestroy(worker);
	}

	/**
	 * Takes effect only at the next start that builds workers.
	 */
	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}
