/*
 * Tracks which of a template's stream name groups have been sent, and drives the sending from idle
 * callbacks. init starts the clock and registers for idle calls when there is at least one group.
 * Each onIdle runs checkNameGroups, which snapshots the unsent groups under the lock and then
 * checks and sends them outside it. It unregisters once every group is in sentGroups. shutdown
 * unregisters first, so no idle check runs while the groups are being shut down.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stream name groups of a transcoder template. Once the transcoder starts, each group is
 * sent (added to the application's streams) when all its members are ready, or when the
 * transcoder's stream name group delay start timeout has passed; the vhost's idle workers
 * drive the checks until every group is sent.
 */
public class TranscoderStreamNameGroups implements IIdleNotify
{
	private Object lock = new Object();
	private List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
	/**
	 * Sent state is decided by the identity of the group objects. A group is added here only after
	 * its send call has returned.
	 */
	private Set<TranscoderStreamNameGroup> sentGroups = new HashSet<TranscoderStreamNameGroup>();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private IdleWorkersUtil idleWorkers = null;
	private long startTime = -1L;

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized(lock)
		{
			nameGroups.add(nameGroup);
		}
	}

	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate while other threads add groups.
			return new ArrayList<TranscoderStreamNameGroup>(nameGroups);
		}
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroup> groups = getNameGroups();
		for (TranscoderStreamNameGroup nameGroup : groups)
			nameGroup.init(liveStreamTranscoder, transcodingStream);

		synchronized(lock)
		{
			this.liveStreamTranscoder = liveStreamTranscoder;
			// startTime is set before registration, so the very first idle check already measures
			// the timeout from this moment.
			this.startTime = System.currentTimeMillis();
		}

		// With no groups there is nothing to wait for, so there is no idle registration.
		// checkNameGroups would still report done, since the transcoder is now set.
		if (groups.size() <= 0)
			return;

		try
		{
			IdleWorkersUtil workers = liveStreamTranscoder.getAppInstance().getVHost().getIdleWorkers();
			synchronized(lock)
			{
				idleWorkers = workers;
			}
			// Registration happens outside the lock, so an idle call that arrives at once can
			// still take the lock in checkNameGroups.
			workers.registerIdleClient(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroups.class).error("TranscoderStreamNameGroups.init: " + e.toString());
		}
	}

	public void onIdle(long currentTime)
	{
		checkNameGroups(currentTime);
	}

	/**
	 * Sends each group not sent yet whose members are all ready, or all of them once the delay
	 * start timeout has passed; true when no group is left to send.
	 */
	public boolean checkNameGroups(long currentTime)
	{
		LiveStreamTranscoder transcoder = null;
		long start = -1L;
		List<TranscoderStreamNameGroup> pending = new ArrayList<TranscoderStreamNameGroup>();
		synchronized(lock)
		{
			transcoder = liveStreamTranscoder;
			start = startTime;
			for (TranscoderStreamNameGroup nameGroup : nameGroups)
			{
				if (!sentGroups.contains(nameGroup))
					pending.add(nameGroup);
			}
		}

		if (transcoder != null)
		{
			// Example: with a timeout of 5000 and a start of 1000, every pending group is sent at
			// 6000 or later without a readiness check.
			boolean timedOut = (currentTime - start) >= transcoder.getStreamNameGroupDelayStartTimeout();
			for (TranscoderStreamNameGroup nameGroup : pending)
			{
				TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
				if (!timedOut)
					nameGroup.checkRediness(rediness);
				if (timedOut || rediness.isReady())
				{
					// send runs without the lock held, so a slow send does not block addNameGroup
					// or getNameGroups.
					nameGroup.send(transcoder);
					synchronized(lock)
					{
						sentGroups.add(nameGroup);
					}
				}
			}
		}

		boolean done = false;
		synchronized(lock)
		{
			// Stays false until init has set the transcoder, even when there are no groups.
			done = transcoder != null && sentGroups.size() >= nameGroups.size();
		}
		if (done)
			unregister();
		return done;
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		unregister();
		for (TranscoderStreamNameGroup nameGroup : getNameGroups())
			nameGroup.shutdown(liveStreamTranscoder);
	}

	private void unregister()
	{
		IdleWorkersUtil workers = null;
		synchronized(lock)
		{
			workers = idleWorkers;
			// The field is cleared under the lock, so only one caller unregisters even when
			// checkNameGroups and shutdown finish together.
			idleWorkers = null;
		}
		if (workers != null)
			workers.unregisterIdleClient(this);
	}
}
