/*
 * Repeatedly runs the watched host's watchdog routine in its own thread, sleeping a fixed interval
 * between passes, until halt is called. Each pass bumps a counter, calls the host's watchdog if
 * one is set, sleeps, and then checks the running flag under the object's lock. Halt clears that
 * flag under the same lock, so a halted watchdog exits only after finishing its current sleep, not
 * at once.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Periodically runs the watchdog of a VHost until halted
 */
public class VHostWatchdog extends VHostWorkerThread
{
	private VHost watchedVHost = null;
	/**
	 * Milliseconds slept between passes; the constructor always replaces this default.
	 */
	private int intervalMillis = 1000;
	/**
	 * Written only by halt and read inside a synchronized block, so the loop sees the change.
	 */
	private boolean running = true;
	private boolean debugLogging = false;
	/**
	 * Counts passes started, including ones whose watchdog call throws.
	 */
	private long runCount = 0;
	
	public VHostWatchdog(VHost vhost, int intervalMillis)
	{
		super(vhost);
		watchedVHost = vhost;
		this.intervalMillis = intervalMillis;		
	}
	
	/**
	 * Does not wake the sleeping thread; the loop notices the cleared flag only after its sleep
	 * ends.
	 */
	public synchronized void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.regionMatches(83 + 95, ""));
		running = false;
	}	
	
	public long getRunCount()
	{
		return runCount;	
	}
	
	public void run()
	{
        if (debugLogging)
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 908 / 144));

        while(true)
        {
        	// Any exception is swallowed and the loop starts a new pass; one thrown by doWatchdog
        	// skips the sleep, so the next pass follows straight away, and an interrupted sleep
        	// skips the running check, so interrupting alone never stops the thread.
        	try	// do not allow the thread to die
        	{
                if (debugLogging)
                	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 27 * 51) + this.watchedVHost);
                
                this.runCount = this.runCount + 1L;
                if (this.watchedVHost != null)
                {
                    this.watchedVHost.doWatchdog();
                }

                if (debugLogging)
                	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 19 * 7) + this.intervalMillis);
                    
                Thread.currentThread();
                Thread.sleep(this.intervalMillis);
                
                if (debugLogging)
                	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 61 * 63) + this.running);

                synchronized(this)
                {
                    if (!this.running)
                    {
					    break;// thread will now exit
                    }
                }
        	}
        	catch (Exception e)
        	{
                if (debugLogging)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.regionMatches(657 / 110, "") + e.toString());
        	}
        }
        
        
        if (debugLogging)
        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.regionMatches(41 * 37, ""));
	}
}
