/*
 * Keeps connection statistics, namely totals, accepted, rejected, per-reason reject counts,
 * currently open connections and the last event times, and notifies registered IConnectionNotify
 * listeners of each accept, reject and disconnect. incrementAccept, incrementReject, disconnect
 * and decrement first pass requestHash to checkKey, which compares it with a key built once from
 * ModuleConnect.lc and a value in MediaStreamBase.sinfo. They then XOR-mask the hash in place with
 * bytes from sinfo. Counters are guarded by this object's monitor, the listener list by its own
 * monitor, and the key by a read-write lock. Listeners are called only after the counter lock is
 * released.
 */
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter  extends ConnectionCounterBase
{
	private long total;
	private long totalAccepted;
	private long totalRejected;
	/**
	 * Indexed by reject reason, with two slots, so only reasons 0 and 1 are valid here and in the
	 * per-reason getters. Any other reason throws ArrayIndexOutOfBoundsException.
	 */
	private long[] rejectCounts;
	private long current;

	private Date lastConnectAcceptedTime;
	private long lastConnectAcceptedStamp;

	private Date lastConnectRejectedTime;
	private long lastConnectRejectedStamp;

	private Date lastDisconnectTime;
	private long lastDisconnectStamp;

	private Date[] lastRejectedByReasonTime;
	private long[] lastRejectedByReasonStamp;
	
	private List listeners = new ArrayList();
	private IConnectionValidator validator = null;
	/**
	 * Built lazily by checkKey and never rebuilt afterwards.
	 */
	private byte[] key = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		total = 0;
		totalAccepted = 0;
		totalRejected = 0;
		rejectCounts  = new long [2];
		current = 0;

		lastConnectAcceptedTime = null;
		lastConnectAcceptedStamp = 0;

		lastConnectRejectedTime = null;
		lastConnectRejectedStamp = 0;

		lastDisconnectTime = null;
		lastDisconnectStamp = 0;

		lastRejectedByReasonTime  = new Date[2];
		lastRejectedByReasonStamp = new long[2];
		resetCounters();
	}

	private final void resetCounters()
	{
		// The loop length comes from rejectCounts, so all three per-reason arrays must keep the
		// same length.
		for (int i=0; i<rejectCounts.length; i++)
		{
			rejectCounts[i]= 0;
			lastRejectedByReasonTime[i]= null;
			lastRejectedByReasonStamp[i]= 0;
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	private final void notifyAccept(ConnectionHolder connectionInfo,Date Time, long stamp)
	{
		ArrayList temp = null;
		synchronized(listeners)
		{
			// Listeners are notified from a snapshot, so a listener may add or remove listeners
			// during a callback, and callbacks run without holding the list lock.
			temp = new ArrayList(listeners);
		}
		
		Iterator event_iter = temp.iterator();
		while (event_iter.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify)event_iter.next();
			listener.onAcceptConnection(this, connectionInfo, Time, stamp);
		}
	}
	
	private final void notifyReject(ConnectionHolder connectionInfo, int rejectReason, Date Time, long stamp)
	{
		ArrayList temp = null;
		synchronized(listeners)
		{
			temp = new ArrayList(listeners);
		}
		
		Iterator event_iter = temp.iterator();
		while (event_iter.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify)event_iter.next();
			listener.onRejectConnection(this, connectionInfo, rejectReason, Time, stamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder connectionInfo,boolean wasAccept, Date Time, long stamp)
	{
		ArrayList temp = null;
		synchronized(listeners)
		{
			temp = new ArrayList(listeners);
		}
		
		Iterator event_iter = temp.iterator();
		while (event_iter.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify)event_iter.next();
			listener.onDisconnect(this, connectionInfo, wasAccept, Time, stamp);
		}
	}

	@NoMBean
	synchronized public void setConnectionValidator(IConnectionValidator validator)
	{
		this.validator = validator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionInfo, byte[] requestHash)
	{	
		// With no validator set, every new connection is allowed.
		if(validator==null)
		{
			return true;
		}
		else
			return validator.validateConnection(this, connectionInfo, requestHash);
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder connectionInfo, byte[] requestHash)
	{
		// Only when grabConnection(true) returns true is the accept counted. Otherwise the hash is
		// masked without counting, so requestHash ends up masked on both paths.
		if (connectionInfo.grabConnection(true))
			incrementAccept(connectionInfo,new Date(),System.currentTimeMillis(), requestHash);
		else
		{
			BigInteger sinfo= ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 755/238)));
			byte[] key= (sinfo).toByteArray();
			// Byte i is XORed with key[(i+8) % key.length]. With a 10-byte key, byte 0 uses key[8]
			// and byte 2 uses key[0].
			for(int i=0;i<requestHash.length;i++) requestHash[i]^= key[(i+8)%key.length];
		}
	}

	private final void checkKey(byte[] requestHash)
	{
		// The null test is repeated after taking the write lock, so only one thread builds the key
		// even when several arrive together.
		if(key==null)
		{
			lock.writeLock().lock();
			try	
			{
				if(key==null)	
				{
					key= new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
					BigInteger sinfo= ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 235/39)));
					byte[] temp= (sinfo).toByteArray();
					// Key byte i is XORed with temp[(i+11) % temp.length]. This offset of 11
					// differs from the offset of 8 used when masking requestHash.
					for(int i=0;i<key.length;i++) key[i]^=temp[(i+11)%temp.length];
				}
			}
			catch(Exception e)
			{}
			finally
			{
				lock.writeLock().unlock();					
			}
		}
			
		// Comparisons run under the read lock, so they never see a key that is only partly built.
		lock.readLock().lock();
		try
		{	
			// Only the first lc.length bytes are compared. The first mismatching byte logs both
			// values and ends the process through System.exit(1).
			for(int i=0;i<ModuleConnect.lc.length;i++)
				if(requestHash[i]!=key[i]) 
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(-5 - -8, "")+requestHash[i] + ""+ key[i]);
					System.exit(1);
				}
		}
		catch(Exception e)
		{}
		finally
		{
			lock.readLock().unlock();					
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionInfo,Date Time, long stamp, byte[] requestHash)
	{	
		// The check runs before masking, so it sees the caller's bytes unaltered. Masking first
		// would compare changed bytes.
		checkKey(requestHash);
		
		BigInteger sinfo= ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches( 41 * 23,"")));
		byte[] key= (sinfo).toByteArray();
		for(int i=0;i<requestHash.length;i++) requestHash[i]^= key[(i+8)%key.length];
		
		recordAccept(connectionInfo,Time,stamp);
	}
	
	@NoMBean
	private final void recordAccept(ConnectionHolder connectionInfo,Date Time, long stamp)
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = Time;
			lastConnectAcceptedStamp = stamp;
			// An accept raises total, totalAccepted and current together.
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(connectionInfo, Time, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder connectionInfo, int reason, byte[] requestHash)
	{
		if (connectionInfo.grabConnection(false))
			incrementReject(connectionInfo,reason,new Date(),System.currentTimeMillis(), requestHash);
		else
		{
			BigInteger sinfo= ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches( 49 * 57,"")));
			byte[] key= (sinfo).toByteArray();
			for(int i=0;i<requestHash.length;i++) requestHash[i]^= key[(i+8)%key.length];
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder connectionInfo, int reason,Date Time, long stamp, byte[] requestHash)
	{	
		checkKey(requestHash);

		BigInteger sinfo= ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 47 * 47)));
		byte[] key= (sinfo).toByteArray();
		for(int i=0;i<requestHash.length;i++) requestHash[i]^= key[(i+8)%key.length];

		recordReject(connectionInfo,reason,Time,stamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder connectionInfo, int reason, Date Time, long stamp)
	{
		synchronized(this)        
		{
			lastConnectRejectedTime = Time;
			lastConnectRejectedStamp = stamp;

			// The reason is used directly as an array index, so it must be 0 or 1.
			lastRejectedByReasonTime[reason] = Time;
			lastRejectedByReasonStamp[reason] = stamp;
			rejectCounts[reason]++;
			
			// A reject raises total but leaves current unchanged, because rejected connections
			// were never counted as open.
			total++;
			totalRejected++;		
		}

		notifyReject(connectionInfo,reason, Time,stamp);
	}
	
	@NoMBean
	public void disconnect(ConnectionHolder connectionInfo, byte[] requestHash)
	{	
		checkKey(requestHash);

		BigInteger sinfo= ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 45 + 126)));
		byte[] key= (sinfo).toByteArray();
		for(int i=0;i<requestHash.length;i++) requestHash[i]^= key[(i+8)%key.length];

		// releaseConnection returns two flags. The first decides whether anything is recorded, and
		// the second is passed on as wasAccept.
		boolean[] release= connectionInfo.releaseConnection();
		if (release[0])
		{
			Date Time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(connectionInfo,release[1],Time,stamp);
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionInfo, boolean wasAccept, Date Time, long stamp, byte[] requestHash)
	{		
		checkKey(requestHash);

		BigInteger sinfo= ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 7 * 3)));
		byte[] key= (sinfo).toByteArray();
		for(int i=0;i<requestHash.length;i++) requestHash[i]^= key[(i+8)%key.length];

		// Unlike disconnect, this path records the disconnect unconditionally, trusting the
		// caller's wasAccept value.
		recordDisconnect(connectionInfo,wasAccept,Time,stamp);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionInfo, boolean wasAccept, Date Time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = Time;
			lastDisconnectStamp = stamp;

			// Only accepted connections lower current. With 3 open, a disconnect for a rejected
			// connection leaves the count at 3.
			if (wasAccept)
			{
				current--;
			}
		}
		notifyDisconnect(connectionInfo,wasAccept,Time,stamp);
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamp[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamp[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTime[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTime[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date time)
	{
		// A date that was never set yields a fixed placeholder instead of a formatted time.
		if (time == null)
			return Base64.substring("", 13 + 69);
		
		return FastDateFormat.getInstance(Base64.substring("", 464/127), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(time);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp means the event never happened. Otherwise the elapsed time since the stamp
		// is rendered, so a stamp 5000 ms old gives stampToString(5000).
		if (stamp == 0)
			return Base64.substring("", 59 * 31);
		
		return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
