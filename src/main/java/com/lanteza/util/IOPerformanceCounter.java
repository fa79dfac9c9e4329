/*
 * Keeps running totals of message counts and byte counts in three groups: inbound with file bytes,
 * outbound with file bytes, and lost. Each group has its own lock, so updating one group never
 * waits on another. The increment methods add to a group and return its new total, and the getters
 * read under the same lock. add, doSet, addDifference and clear merge, replace or zero totals
 * group by group. The rate getters pass a total to computeRate, which keeps sliding-window state
 * per slot in four parallel arrays; each slot is updated under the lock of its group.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter {
	/**
	 * When true, several increment methods print the amount and the expected new total before they
	 * take the lock.
	 */
	private boolean debugLog = false;

	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;

	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;

	/**
	 * lockIn guards the inbound totals and slots 0, 3 and 6; lockOut guards the outbound totals
	 * and slots 1, 4 and 7; lockLoss guards the loss totals and slots 2 and 5.
	 */
	private Object lockIn = new Object();
	private Object lockOut = new Object();
	private Object lockLoss = new Object();

	/**
	 * Span in milliseconds that the window must age before a snapshot is taken, and again before
	 * that snapshot becomes the new base.
	 */
	private long windowMillis = 2000;

	// 0 = in message count
	// 1 = out message count
	// 2 = loss message count
	// 3 = in message bytes
	// 4 = out message bytes
	// 5 = loss message bytes
	// 6 = in file bytes
	// 7 = out file bytes
	private long windowBaseValues[] = new long[8];
	/**
	 * Total captured at the switch time; it becomes the new base when the window rolls forward.
	 */
	private long windowNextValues[] = new long[8];
	/**
	 * Time at which the base value was captured; the rate is measured from here, and -1 means no
	 * base yet.
	 */
	private long windowStartTimes[] = new long[8];
	/**
	 * Time the pending next base was captured, or -1 when no snapshot is pending.
	 */
	private long windowSwitchTimes[] = new long[8];

	/**
	 * Copies the four window fields of one slot; the caller holds that slot's group lock.
	 */
	private void copySlot(int slot, IOPerformanceCounter copy)
	{
		copy.windowBaseValues[slot] = windowBaseValues[slot];
		copy.windowNextValues[slot] = windowNextValues[slot];
		copy.windowStartTimes[slot] = windowStartTimes[slot];
		copy.windowSwitchTimes[slot] = windowSwitchTimes[slot];
	}

	/**
	 * Locks each group in turn and holds only one lock at a time. The copy gets totals and window
	 * state for slots 0 to 5 only; slots 6 and 7 and debugLog keep the values from the copy's
	 * constructor. The copy is consistent within a group, but one group may be copied before a
	 * concurrent update to another.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		IOPerformanceCounter copy = new IOPerformanceCounter();

		synchronized (lockIn)
		{
			copy.messagesInCount = messagesInCount;
			copy.messagesInBytes = messagesInBytes;
			copy.fileInBytes = fileInBytes;
			copySlot(0,copy);
			copySlot(3,copy);
		}

		synchronized (lockOut)
		{
			copy.messagesOutCount = messagesOutCount;
			copy.messagesOutBytes = messagesOutBytes;
			copy.fileOutBytes = fileOutBytes;
			copySlot(1,copy);
			copySlot(4,copy);
		}

		synchronized (lockLoss)
		{
			copy.messagesLossCount = messagesLossCount;
			copy.messagesLossBytes = messagesLossBytes;
			copySlot(2,copy);
			copySlot(5,copy);
		}

		return copy;
	}

	/**
	 * Every slot starts with base 0 at the construction time and no pending switch, so the first
	 * rate is the total divided by the time elapsed since construction.
	 */
	public IOPerformanceCounter()
	{
		long time = System.currentTimeMillis();
		for(int i=0;i<8;i++)
		{
			windowBaseValues[i] = 0;
			windowNextValues[i] = 0;
			windowStartTimes[i] = time;
			windowSwitchTimes[i] = -1;
		}
	}

	public void dummy()
	{
	}
	
	/**
	 * Adds current minus old for each total, which turns two snapshots of one counter into an
	 * increment; a null old adds current's full totals. For example, current in-count 10 and old 7
	 * add 3. Window state is not touched.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter current, IOPerformanceCounter old)
	{
		synchronized (lockIn)
		{
			messagesInCount += current.messagesInCount - (old==null?0:old.messagesInCount);
			messagesInBytes += current.messagesInBytes - (old==null?0:old.messagesInBytes);
			fileInBytes += current.fileInBytes - (old==null?0:old.fileInBytes);
		}

		synchronized (lockOut)
		{
			messagesOutCount += current.messagesOutCount - (old==null?0:old.messagesOutCount);
			messagesOutBytes += current.messagesOutBytes - (old==null?0:old.messagesOutBytes);
			fileOutBytes += current.fileOutBytes - (old==null?0:old.fileOutBytes);
		}

		synchronized (lockLoss)
		{
			messagesLossCount += current.messagesLossCount - (old==null?0:old.messagesLossCount);
			messagesLossBytes += current.messagesLossBytes - (old==null?0:old.messagesLossBytes);
		}
	}

	/**
	 * Zeroes the totals only; the window arrays keep their bases and times.
	 */
	@NoMBean
	public void clear()
	{
		synchronized (lockIn)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}

		synchronized (lockOut)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}

		synchronized (lockLoss)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}
	}

	/**
	 * Reads the other counter through its getters, which take that counter's locks while this
	 * counter's lock of the same group is held.
	 */
	@NoMBean
	public void add(IOPerformanceCounter ioPerfCntr)
	{
		synchronized (lockIn)
		{
			this.messagesInCount += ioPerfCntr.getMessagesInCount();
			this.messagesInBytes += ioPerfCntr.getMessagesInBytes();
			this.fileInBytes += ioPerfCntr.getFileInBytes();
		}

		synchronized (lockOut)
		{
			this.messagesOutCount += ioPerfCntr.getMessagesOutCount();
			this.messagesOutBytes += ioPerfCntr.getMessagesOutBytes();
			this.fileOutBytes += ioPerfCntr.getFileOutBytes();
		}

		synchronized (lockLoss)
		{
			this.messagesLossCount += ioPerfCntr.getMessagesLossCount();
			this.messagesLossBytes += ioPerfCntr.getMessagesLossBytes();
		}

	}

	/**
	 * Replaces the totals with the other counter's values group by group; window state stays as it
	 * was.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter ioPerfCntr)
	{
		synchronized (lockIn)
		{
			this.messagesInCount = ioPerfCntr.getMessagesInCount();
			this.messagesInBytes = ioPerfCntr.getMessagesInBytes();
			this.fileInBytes = ioPerfCntr.getFileInBytes();
		}

		synchronized (lockOut)
		{
			this.messagesOutCount = ioPerfCntr.getMessagesOutCount();
			this.messagesOutBytes = ioPerfCntr.getMessagesOutBytes();
			this.fileOutBytes = ioPerfCntr.getFileOutBytes();
		}

		synchronized (lockLoss)
		{
			this.messagesLossCount = ioPerfCntr.getMessagesLossCount();
			this.messagesLossBytes = ioPerfCntr.getMessagesLossBytes();
		}
	}

	/**
	 * Adds count messages and their bytes at once, and returns the new byte total, not the count.
	 */
	@NoMBean
	public long incrementMessagesIn(long messageBytes, long count)
	{
		if (debugLog)
			System.out.println(FileChunk.regionMatches(932 / 202, "") + messageBytes + "" + (messagesInBytes + messageBytes));

		long ret = 0;
		synchronized (lockIn)
		{
			messagesInCount += count;
			messagesInBytes += messageBytes;
			ret = messagesInBytes;
		}
		return ret;
	}

	/**
	 * Adds bytes without counting a message, for example when one message arrives in several
	 * parts.
	 */
	@NoMBean
	public long incrementBytesIn(long messageBytes)
	{
		if (debugLog)
			System.out.println(Base64.substring("", 23 * 13) + messageBytes + "" + (messagesInBytes + messageBytes));

		long ret = 0;
		synchronized (lockIn)
		{
			messagesInBytes += messageBytes;
			ret = messagesInBytes;
		}
		return ret;
	}

	/**
	 * Returns the new message count; the no-byte increments return counts and the others return
	 * byte totals.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		long ret = 0;
		synchronized (lockIn)
		{
			messagesInCount ++;
			ret = messagesInCount;
		}
		return ret;
	}

	/**
	 * Counts one message and returns the new inbound byte total.
	 */
	@NoMBean
	public long incrementMessagesIn(long messageBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.regionMatches(7 + 72, "") + messageBytes + "" + (messagesInBytes + messageBytes));

		long ret = 0;
		synchronized (lockIn)
		{
			messagesInCount ++;
			messagesInBytes += messageBytes;
			ret = messagesInBytes;
		}
		return ret;
	}


	/**
	 * Counts one outbound message and returns the outbound byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long messageBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.regionMatches(8 - -11, "") + messageBytes + "" + (messagesOutBytes + messageBytes));

		long ret  = 0;
		synchronized (lockOut)
		{
			messagesOutCount ++;
			messagesOutBytes += messageBytes;
			ret = messagesOutBytes;
		}
		return ret;
	}

	/**
	 * Counts one lost message and returns the loss byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long messageBytes)
	{
		long ret = 0;
		synchronized (lockLoss)
		{
			messagesLossCount ++;
			messagesLossBytes += messageBytes;
			ret = messagesLossBytes;
		}
		return ret;
	}

	/**
	 * Returns the byte total, not the count, like the inbound version.
	 */
	@NoMBean
	public long incrementMessagesOut(long messageBytes, long count)
	{
		if (debugLog)
			System.out.println(Base64.substring("", 25 * 35) + messageBytes + "" + (messagesOutBytes + messageBytes));

		long ret  = 0;
		synchronized (lockOut)
		{
			messagesOutCount += count;
			messagesOutBytes += messageBytes;
			ret = messagesOutBytes;
		}
		return ret;
	}

	@NoMBean
	public long incrementMessagesLoss(long messageBytes, long count)
	{
		long ret = 0;
		synchronized (lockLoss)
		{
			messagesLossCount += count;
			messagesLossBytes += messageBytes;
			ret = messagesLossBytes;
		}
		return ret;
	}

	/**
	 * Adds outbound bytes only; the message count stays as it is.
	 */
	@NoMBean
	public long incrementBytesOut(long messageBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.regionMatches(62 - -41, "") + messageBytes + "" + (messagesOutBytes + messageBytes));

		long ret  = 0;
		synchronized (lockOut)
		{
			messagesOutBytes += messageBytes;
			ret = messagesOutBytes;
		}
		return ret;
	}

	@NoMBean
	public long incrementBytesLoss(long messageBytes)
	{
		long ret = 0;
		synchronized (lockLoss)
		{
			messagesLossBytes += messageBytes;
			ret = messagesLossBytes;
		}
		return ret;
	}

	@NoMBean
	public long incrementMessagesOut()
	{
		long ret  = 0;
		synchronized (lockOut)
		{
			messagesOutCount ++;
			ret = messagesOutCount;
		}
		return ret;
	}

	@NoMBean
	public long incrementMessagesLoss()
	{
		long ret = 0;
		synchronized (lockLoss)
		{
			messagesLossCount ++;
			ret = messagesLossCount;
		}
		return ret;
	}

	/**
	 * File bytes are kept apart from message bytes but share lockIn, so one lock covers every
	 * inbound total.
	 */
	@NoMBean
	public long incrementFileIn(long messageBytes)
	{
		long ret = 0;
		synchronized (lockIn)
		{
			fileInBytes += messageBytes;
			ret = fileInBytes;
		}
		return ret;
	}

	/**
	 * Shares lockOut with the outbound message totals.
	 */
	@NoMBean
	public long incrementFileOut(long messageBytes)
	{
		long ret = 0;
		synchronized (lockOut)
		{
			fileOutBytes += messageBytes;
			ret = fileOutBytes;
		}
		return ret;
	}

	/**
	 * Each getter reads under its group lock, so a long value is never read half-written during a
	 * concurrent increment.
	 */
	public long getMessagesInCount()
	{
		long ret = 0;
		synchronized (lockIn)
		{
			ret = messagesInCount;
		}
		return ret;
	}

	public long getMessagesOutCount()
	{
		long ret = 0;
		synchronized (lockOut)
		{
			ret = messagesOutCount;
		}
		return ret;
	}
	
	public long getMessagesLossCount()
	{
		long ret = 0;
		synchronized (lockLoss)
		{
			ret = messagesLossCount;
		}
		return ret;
	}

	public long getMessagesInBytes()
	{
		long ret = 0;
		synchronized (lockIn)
		{
			ret = messagesInBytes;
		}
		return ret;
	}

	public long getFileInBytes()
	{
		long ret = 0;
		synchronized (lockIn)
		{
			ret = fileInBytes;
		}
		return ret;
	}

	public long getMessagesOutBytes()
	{
		long ret = 0;
		synchronized (lockOut)
		{
			ret = messagesOutBytes;
		}
		return ret;
	}

	@NoMBean
	public long getFileOutBytes()
	{
		long ret = 0;
		synchronized (lockOut)
		{
			ret = fileOutBytes;
		}
		return ret;
	}

	public long getMessagesLossBytes()
	{
		long ret = 0;
		synchronized (lockLoss)
		{
			ret = messagesLossBytes;
		}
		return ret;
	}

	/**
	 * Returns a per-second rate, round((value - base) * 1000 / (now - start)). Once the window is
	 * older than windowMillis, the value and time are saved as a pending snapshot; windowMillis
	 * after that, the snapshot becomes the base. For example, with base 0 at t=0: a call at t=2500
	 * with value 500 returns 200 and saves 500 at 2500. A call at t=4600 with value 900 returns
	 * 196 and moves the base to 500 at 2500. The window only moves when this is called, and the
	 * caller holds the slot's lock.
	 */
	private final long computeRate(int slot, long value)
	{
		long ret = 0L;
		long time = System.currentTimeMillis();
		// With no base, this call only records one and returns 0.
		if (windowStartTimes[slot] == -1)
		{
			windowStartTimes[slot] = time;
			windowBaseValues[slot]   = value;
		}
		else
		{
			long timeDiff = time - windowStartTimes[slot];
			// Guards against division by zero when two calls fall in the same millisecond; the
			// rate is then 0.
			if (timeDiff > 0)
				ret = Math.round(((double)(value - windowBaseValues[slot]) * 1000.0) / (double)(timeDiff));

			// The two-step roll keeps the measured span at windowMillis or more once warmed, so a
			// rate never rests on a few milliseconds of data.
			if (windowSwitchTimes[slot] == -1)
			{
				if (time - windowStartTimes[slot] > windowMillis)
				{
					windowSwitchTimes[slot] = time;
					windowNextValues[slot] = value;
				}
			}
			else
			{
				if (time - windowSwitchTimes[slot] > windowMillis)
				{
					windowStartTimes[slot] = windowSwitchTimes[slot];
					windowBaseValues[slot]  = windowNextValues[slot];
					windowSwitchTimes[slot] = -1;
					windowNextValues[slot] = 0;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Holding the group lock keeps the total and this slot's window arrays in step with concurrent
	 * increments.
	 */
	public long getMessagesInCountRate()
	{
		long ret=0L;
		synchronized (lockIn)
		{
			ret = computeRate(0, messagesInCount);
		}

		return ret;
	}

	public long getMessagesOutCountRate()
	{
		long ret=0L;
		synchronized (lockOut)
		{
			ret = computeRate(1, messagesOutCount);
		}

		return ret;
	}

	public long getMessagesLossCountRate()
	{
		long ret=0L;
		synchronized (lockLoss)
		{
			ret = computeRate(2, messagesLossCount);
		}

		return ret;
	}

	/**
	 * computeRate yields a rounded long, so the double results of the byte-rate getters have no
	 * fractional part.
	 */
	public double getMessagesInBytesRate()
	{
		double ret=0.0;
		synchronized (lockIn)
		{
			ret = computeRate(3, messagesInBytes);
		}

		return ret;
	}

	public double getFileInBytesRate()
	{
		double ret=0.0;
		synchronized (lockIn)
		{
			ret = computeRate(6, fileInBytes);
		}

		return ret;
	}

	public double getMessagesOutBytesRate()
	{
		double ret=0.0;
		synchronized (lockOut)
		{
			ret = computeRate(4, messagesOutBytes);
		}

		return ret;
	}

	@NoMBean
	public double getFileOutBytesRate()
	{
		double ret=0.0;
		synchronized (lockOut)
		{
			ret = computeRate(7, fileOutBytes);
		}

		return ret;
	}

	public double getMessagesLossBytesRate()
	{
		double ret=0.0;
		synchronized (lockLoss)
		{
			ret = computeRate(5, messagesLossBytes);
		}

		return ret;
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}

}
