package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Tracks connection stats
 */
public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total 			   		= 0;
	private long totalAccepted 	   		= 0;
	private long totalRejected 	   		= 0;
	private long[] rejectedByReasonCount = new long[2];

	private long current 		   		= 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime  = null;
	private long lastDisconnectStamp = 0;

	private Date  rejectedByReasonTime[]  = new Date[2];
	private long rejectedByReasonStamp[] = new long[2];

	public ConnectionCounterSimple()
	{
		reset();
	}

	/**
	 * Reset state
	 */
	private final void reset()
	{
		for (int i = 0; i < rejectedByReasonCount.length; i++)
		{
			rejectedByReasonCount[i] = 0;
			rejectedByReasonTime[i] = null;
			rejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date time, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;

			total++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date time, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;

			rejectedByReasonTime[reason] = time;
			rejectedByReasonStamp[reason] = stamp;
			rejectedByReasonCount[reason]++;

			total++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder HolderInfo, boolean accepted, Date time, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;

			if (accepted)
				current--;
		}
	}

	/**
	 * @return the current number of active wms clients
	 */
	public synchronized long getCurrent()
	{
		return current;
	}

	/**
	 * @return the "stamp" (millisecond time) of the last accepted client connection that was accepted
	 */
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	// return a status string indicating relative last event time
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	// return the time of the last accepted client connection
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	// return a status string indicating the time of the last accepted
	// client connection
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	/**
	 * @return the "stamp" (millisecond time) of the last client connection that was rejected
	 */
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	// return a status string indicating relative last event time
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	// return the time of the last rejected client connection
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	// return a status string indicating the time of the last rejected
	// client connection
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	/**
	 * Return a status string indicating the relative time of the last client connection that was rejected for a
	 * specific reason.
	 * 
	 * @param reason
	 * 		client reject reason
	 * @return the relative time of the last client connection that was rejected
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(rejectedByReasonStamp[reason]);
	}

	/**
	 * Return the "stamp" (millisecond time) of the last client connection that was rejected for the specified reason.
	 * 
	 * @param reason
	 * 		client reject reason
	 * @return the stamp (millisecond time) of the last client connection that was rejected for the specified reason
	 */
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return rejectedByReasonStamp[reason];
	}

	/**
	 * Return the time of the last client connection attempt that was rejected, given a specific rejection reason.
	 * 
	 * @param reason
	 * 		client reject reason
	 * @return the time of the last client connection attempt that was rejected
	 */
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return rejectedByReasonTime[reason];
	}

	/**
	 * Return a status string indicating the time (a date) of the last client connection attempt that was rejected,
	 * given a specific rejection reason.
	 * 
	 * @param reason
	 * 		client reject reason
	 * @return the a status string indicating the time (a date) of the last client connection attempt that was rejected
	 */
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(rejectedByReasonTime[reason]);
	}

	// return a status string indicating the relative time of the last client
	// disconnect
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	/**
	 * Return the "stamp" (millisecond time) of the last client disconnect.
	 * 
	 * @return the stamp (millisecond time) of the last client disconnect
	 */
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	/**
	 * Return the time of the last client disconnect.
	 * 
	 * @return the time of the last client disconnect
	 */
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	/**
	 * Return a status string indicating the time of the last client disconnect.
	 * 
	 * @return the status string indicating the time of the last client disconnect
	 */
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	/**
	 * Return the total number of client connections attempted.
	 * 
	 * @return the total number of client connections attempted.
	 */
	public synchronized long getTotal()
	{
		return total;
	}

	/**
	 * Return the total number of client connections that were successfully connected.
	 * 
	 * @return the total number of client connections that were successfully connected
	 */
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	/**
	 * Return the total number of client connections that were rejected and not connected.
	 * 
	 * @return the total number of client connections that were rejected and not connected
	 */
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	//
	// private methods
	//

	/**
	 * Format date
	 * 
	 * @param d
	 * 		date
	 * @return formatted Date
	 */
	private final String formatDate(Date d)
	{
		return (d == null) ? FileChunk.regionMatches(710/192, "mascu") : FastDateFormat.getInstance(FileChunk.regionMatches(59*49, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
	}

	/**
	 * Format stamp
	 * 
	 * @param stamp
	 * 		stamp to format
	 * @return string representing age
	 */
	private final String formatStamp(long stamp)
	{
		return (stamp == 0) ? Base64.substring("%);+=", 33*11) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
