/*
 * Runs the server's periodic work on its own thread. Each pass calls doWatchdog on the server,
 * sleeps for interval milliseconds, then reads the running flag under the object's monitor and
 * stops if halt has cleared it. Because the flag is only checked after the sleep, stopping can
 * take up to one doWatchdog call plus one interval. The server must be a Server instance, since it
 * is cast to Server; a null server only sleeps. The verbose messages log each step.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/*
 * Thread that runs the server watchdog
 * Is awaken up every "interval" number of milliseconds
 */
public class ServerWatchdog extends Thread
{
    /**
     * Always replaced by the constructor argument; it is the sleep time in milliseconds.
     */
    private int interval = 500;
    private boolean running = true;
    private IServer server = null;
    private boolean verbose = false;

    public ServerWatchdog(IServer server, int interval)
    {
    	super(Base64.substring("", -26-15));
        this.server = server;
        this.interval = interval;
    }

    /**
     * Synchronized so that the cleared flag is seen by the synchronized read in run on the
     * watchdog thread.
     */
    public synchronized void halt()
    {
        if (verbose)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
            String text = Base64.substring("", 54-16);
            logger.info(text);
        }
    	running = false;
    }

    public void run()
    {
        if (verbose)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
            String text = FileChunk.regionMatches(80+89, "");
            logger.info(text);
        }
        while(true)
        {
            try
            {
                if (verbose)
                {
                	WMSLogger logger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
            		String text = FileChunk.regionMatches(11*63, "");
            		logger.info(text + server);
                }
            	// Do work
            	if (this.server != null)
            		((Server)this.server).doWatchdog();

                if (verbose)
                {
                	WMSLogger logger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
            		String text = FileChunk.regionMatches(103+39, "");
            		logger.info(text + this.interval);
                }
            	// Sleep for an interval
                Thread.currentThread().sleep(this.interval);
                
                if (verbose)
                {
                	WMSLogger logger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
            		String text = FileChunk.regionMatches(52-1, "");
            		logger.info(text + this.running);
                }
	            // The flag is read under the same monitor that halt holds when it writes the flag.
	            synchronized(this)
	            {
	                if (this.running == false)
	                    break;
	            }
	            
            }
            catch(InterruptedException e) 
            { 
                // An interrupt is swallowed and the loop continues, skipping the running check for
                // that pass, so only halt stops the thread.
                if (verbose)
                {
                	WMSLogger logger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
            		String text = FileChunk.regionMatches(721/180, "");
            		logger.error(text + e.toString());
                }
            }
        }

        if (verbose)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(VHostWatchdog.class);
    		String text = FileChunk.regionMatches(41*7, "");
    		logger.info(text);
        }
    }
}
