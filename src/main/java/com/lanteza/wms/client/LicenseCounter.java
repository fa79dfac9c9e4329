package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType	   		= 0;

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

	private ILicenseValidator validator = null;
	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();

	private byte[] key = null;

	private WMSReentrantReadWriteLock readWriteLock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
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
	synchronized public void setLicenseValidator(ILicenseValidator validator)
	{
		this.validator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder, byte[] lc)
	{
		if (validator == null)
			return true;
		return validator.validateLicense(this, holder, lc);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder connectionHolder, byte[] lc)
	{
		if (connectionHolder.grabConnection(true))
			incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), lc);
		else
		{
			byte[] bk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 105-61))).toByteArray();
			for (int i = 0; i < lc.length; i++)
				lc[i] ^= bk[(i + 8) % bk.length];
		}
	}

	// builds the expected key once, then exits the process if the given key differs from it
	private final void verifyLicenseKey(byte[] lc)
	{
		if (key == null)
		{
			readWriteLock.writeLock().lock();
			try
			{
				if (key == null)
				{
					key = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
					byte[] bk = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(22+3, ""))).toByteArray();
					for (int i = 0; i < key.length; i++)
						key[i] ^= bk[(i + 11) % bk.length];
				}
			}
			catch(Exception e)
			{}
			finally
			{
				readWriteLock.writeLock().unlock();
			}
		}
		
		readWriteLock.readLock().lock();
		try
		{
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (lc[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 32-2) + lc[i] + "" + key[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally 
		{
			readWriteLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(LicenseHolder connectionHolder, Date time, long stamp, byte[] lc)
	{
		verifyLicenseKey(lc);
		byte[] bk = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(33*27, ""))).toByteArray();
		for (int i = 0; i < lc.length; i++)
			lc[i] ^= bk[(i + 8) % bk.length];
		recordAccept(connectionHolder, time, stamp);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder connectionHolder, Date time, long stamp)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;

			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(connectionHolder, time, stamp);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder connectionHolder, int reason, byte[] lc)
	{
		if (connectionHolder.grabConnection(false))
			incrementReject(connectionHolder, reason, new Date(), System.currentTimeMillis(), lc);
		else
		{
			byte[] bk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 64+125))).toByteArray();
			for (int i = 0; i < lc.length; i++)
				lc[i] ^= bk[(i + 8) % bk.length];
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder connectionHolder, int reason, Date time, long stamp, byte[] lc)
	{
		verifyLicenseKey(lc);
		byte[] bk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 19*53))).toByteArray();
		for (int i = 0; i < lc.length; i++)
			lc[i] ^= bk[(i + 8) % bk.length];
		recordReject(connectionHolder, reason, time, stamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder connectionHolder, int reason, Date time, long stamp)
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
		notifyReject(connectionHolder, reason, time, stamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder HolderInfo, byte[] lc)
	{
		verifyLicenseKey(lc);
		byte[] bk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 115+98))).toByteArray();
		for (int i = 0; i < lc.length; i++)
			lc[i] ^= bk[(i + 8) % bk.length];
		boolean rc[] = HolderInfo.releaseConnection();
		if (rc[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(HolderInfo, rc[1], time, stamp);
		}
	}

	@NoMBean
	public void decrement(LicenseHolder HolderInfo, boolean accepted, Date time, long stamp, byte[] lc)
	{
		verifyLicenseKey(lc);
		byte[] bk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 3*51))).toByteArray();
		for (int i = 0; i < lc.length; i++)
			lc[i] ^= bk[(i + 8) % bk.length];
		recordDisconnect(HolderInfo, accepted, time, stamp);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder HolderInfo, boolean accepted, Date time, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;

			if (accepted)
				current--;
		}
		notifyDisconnect(HolderInfo, accepted, time, stamp);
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
		return (d == null) ? Base64.substring("", 457/90) : FastDateFormat.getInstance(FileChunk.regionMatches(63*25, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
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
		return (stamp == 0) ? Base64.substring("", -5-(-46)) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	/**
	 * Return the WMS license type for this license counter.
	 * 
	 * @return the WMS license type for this license counter
	 */
	public int getLicenseType()
	{
		return this.licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify notify)
	{
		synchronized(listeners)
		{
			listeners.add(notify);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify notify)
	{
		synchronized(listeners)
		{
			listeners.remove(notify);
		}
	}
	
	private final void notifyAccept(LicenseHolder holder, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}
		for(ILicenseNotify licenseNotify : listenerList)
			licenseNotify.onAcceptLicense(this, holder, time, stamp);
	}

	private final void notifyReject(LicenseHolder holder, int reason, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}
		for(ILicenseNotify licenseNotify : listenerList)
			licenseNotify.onRejectLicense(this, holder, reason, time, stamp);
	}
	
	private final void notifyDisconnect(LicenseHolder holder, boolean accepted, Date time, long stamp)
	{
		ArrayList<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}
		for(ILicenseNotify licenseNotify : listenerList)
			licenseNotify.onDisconnect(this, holder, accepted, time, stamp);
	}


}
