/*
 * Synchronized counters that any thread may update. incTotalSize adds to both the total and the
 * remaining bytes, while decRemaingSize subtracts only from remaining, which leaves what is still
 * unsent. For example, adding 1000 and 500 and then sending 1200 leaves total 1500 and remaining
 * 300.
 */
package com.lanteza.wms.rtp.model;

// bytes and writes of one RTSP response on their way out of the session
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
