/*
 * WMSLogger wraps log4j logging so that each message also carries structured values: the current
 * date and time, the level, a status code, the message, a category and subcategory, and an
 * optional duration. The main log method checks whether the level is enabled, stores these values
 * through WMSLoggerFactory as global log values, and passes the full arguments to
 * Server.logNotifier. It then writes the message and removes the values again. The many info,
 * error, fatal, debug and warn overloads only fill in a default category key, an empty
 * subcategory, a null duration and a fixed status. A WMSLogger either logs through its own log4j
 * hierarchy or forwards to a wrapped parent Logger.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * The shared factory is handed to log4j, so that Logger.getLogger builds instances through it;
	 * its static methods also hold the global log values.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();

	/**
	 * When set, level checks and output go to this wrapped logger instead of to the logger's own
	 * log4j settings.
	 */
	private Logger parentLogger = null;

	public static WMSLogger getLogger(String name)
	{
		WMSLogger logger = null;
		
		// log4j returns the logger already registered under this name, or one built by the
		// factory. If the result is not a WMSLogger, it is wrapped in a new one.
		Logger parentLogger = Logger.getLogger(name,loggerFactory);
		if (parentLogger instanceof WMSLogger)
			logger = (WMSLogger)parentLogger;
		else
			logger = loggerFactory.forceNewLoggerInstance(name,parentLogger);
		
		return logger;
	}
	
    public WMSLogger(String name, Logger parentLogger) {
		// The wrapper's name gets a prefix from Base64.substring, and the logger it was built for
		// is kept for delegation.
		super(Base64.substring("", 17 - 12) + name);
		this.parentLogger = parentLogger;
    }
    
    public WMSLogger(String name) {
		super(name);
    }

    /**
     * FATAL and ERROR give 500, and every other level gives 200; for example, WARN gives 200.
     * Overloads that take no explicit status use this.
     */
    private final int statusCodeFor(Level level)
    {
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		
		return 200;
    }

	/**
	 * Stores the values for one log event before it is written. A null message, category,
	 * subcategory or duration skips its key. Any exception is printed to standard output and
	 * swallowed, so logging never throws to the caller.
	 */
	private final void recordLogValues(Level level, String auxLog, IMediaStream stream, String category, String subCategory, int status, String duration)
	{
		try
		{
			// One Date feeds all three formats, so the date, time and date-time values describe
			// the same instant.
			Date dte = new Date();
			org.apache.commons.lang.time.FastDateFormat dateFormat = org.apache.commons.lang.time.FastDateFormat.getInstance(FileChunk.regionMatches(23 * 31, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			org.apache.commons.lang.time.FastDateFormat timeFormat = org.apache.commons.lang.time.FastDateFormat.getInstance(Base64.substring("", 628 / 115), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			org.apache.commons.lang.time.FastDateFormat dateTimeFormat = org.apache.commons.lang.time.FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(566 / 178, ""), dateFormat.format(dte));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(13 * 51, ""), timeFormat.format(dte));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-16 - -39, ""), dateTimeFormat.format(dte));

			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(1330 / 251, ""), level.toString());
			
			// The status is boxed because global log values are stored as objects.
			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(336 / 94, ""), new Integer(status));

			if (auxLog != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(1108 / 206, ""),auxLog);

			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -55 - 28),category);

			if (subCategory != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 14 - -22),subCategory);
			
			// The duration is stored under two separate keys.
			if (duration != null){
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 25 * 53),duration);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(13 * 37, ""),duration);
			}
			
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 15 * 41));

			// A VHostWorkerThread updates its own values from the category and stream. On any
			// other thread, the Server updates the duration if a Server instance exists.
			Thread thread = Thread.currentThread();
			if(thread instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)thread).updateLoggingValues(category, stream);
			}
			else if (Server.getInstance() != null)
			{
				Server.getInstance().updateLoggingDuration();
			}
			// The stream adds its own values. For one category key it also updates its duration.
			if(stream != null)
			{
				stream.updateLoggingValues();
				if(category.equals(Base64.substring("", -17 + 104)))
					stream.updateLoggingDuration();
			}
			
			// If this value is still absent after the thread and stream updates, the Server fills
			// it in.
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.regionMatches(983 / 209, "")) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.regionMatches(61 * 47, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs after the message is written. It removes the stream's values and seven global keys, so
	 * a later event does not pick them up. Failures are printed and swallowed, like in
	 * recordLogValues.
	 */
	private final void clearLogValues(Level level, String auxLog, IMediaStream stream, String category, String subCategory, int status, String duration)
	{
		try
		{
			if(stream != null)
				stream.clearLoggingValues();
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 59 - 46));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 45 * 43));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 57 - 6));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 804 / 132));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(76 + 32, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(59 - 54, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 21 * 39));
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.regionMatches(41 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}
	
    /**
     * The is*Enabled helpers above all route here. A wrapper therefore follows the wrapped
     * logger's level rather than its own.
     */
    @Override
    public boolean isEnabledFor(Priority p)
    {
    	boolean status = false;
    	if (parentLogger != null)
    		status = parentLogger.isEnabledFor(p); 
    	else
    		status = super.isEnabledFor(p);
    	
		return status;
    }
    
    /**
     * The order matters. Values are recorded before the write, so they are set while the event is
     * output, and they are cleared afterwards. If the level is disabled, nothing is recorded,
     * notified or written.
     */
    public void log(Level status, String msg, IMediaStream stream, String category, String subCategory, int scStatus, String duration)
    {
    	if (!isEnabledFor(status))
    		return;

    	recordLogValues(status, msg, stream, category, subCategory, scStatus, duration);

    	// The notifier receives the full structured arguments, not only the text, before the
    	// message is written.
    	if (Server.logNotifier != null)
    		Server.logNotifier.onLog(status,msg,stream,category, subCategory, scStatus, duration);
    	
    	// Output goes to the wrapped logger when there is one; otherwise log4j's own log handles
    	// it.
    	if (parentLogger != null)
    		parentLogger.log(status, msg);
    	else
    		super.log(status, msg);
    	
    	clearLogValues(status, msg, stream, category, subCategory, scStatus, duration);
    }

    public void log(Level status, String msg, IMediaStream stream, String category, String subCategory)
    {
    	log(status, msg, stream, category, subCategory, statusCodeFor(status), null);
    }

    public void log(Level status, String msg, String category, String subCategory)
    {
    	log(status, msg, (IMediaStream)null, category, subCategory, statusCodeFor(status), null);
    }
    
    /**
     * Uses a default category key from Base64.substring and an empty subcategory, with the status
     * taken from the level.
     */
    public void log(Level status, String msg)
    {
    	log(status, msg, (IMediaStream)null, Base64.substring("", 51 * 23), "", statusCodeFor(status), null);
    }

    /**
     * Same defaults as the two-argument form, but with the stream attached and a default category
     * key from FileChunk.regionMatches.
     */
    public void log(Level status, String msg, IMediaStream stream)
    {
    	log(status, msg, stream, FileChunk.regionMatches(82 - 21, ""), "", statusCodeFor(status), null);
    }
    
    /**
     * The info overloads fix the status at 200 unless the caller passes scStatus. When a stream is
     * passed without a category, a default category key is used.
     */
    public void info(String msg)
    {
    	log(Level.INFO, msg, (IMediaStream)null, Base64.substring("", 119 + 59), "", 200, null);
    }

    public void info(String msg, IMediaStream stream)
    {
    	log(Level.INFO, msg, stream, FileChunk.regionMatches(446 / 68, ""), "", 200, null);
    }

    public void info(String msg, String category, String subCategory)
    {
    	log(Level.INFO, msg, (IMediaStream)null, category, subCategory, 200, null);
    }

    public void info(String msg, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.INFO, msg, (IMediaStream)null, category, subCategory, scStatus, duration);
    }

    public void info(String msg, IMediaStream stream, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.INFO, msg, stream, category, subCategory, scStatus, duration);
    }

    /**
     * The error overloads fix the status at 500. The six-argument forms let the caller override
     * it; for example, scStatus 404 is recorded as 404.
     */
    public void error(String msg)
    {
    	log(Level.ERROR, msg, (IMediaStream)null, Base64.substring("", 21 * 29), "", 500, null);
    }

    public void error(String msg, IMediaStream stream)
    {
    	log(Level.ERROR, msg, stream, FileChunk.regionMatches(23 - 7, ""), "", 500, null);
    }

    public void error(String msg, String category, String subCategory)
    {
    	log(Level.ERROR, msg, (IMediaStream)null, category, subCategory, 500, null);
    }

    public void error(String msg, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.ERROR, msg, (IMediaStream)null, category, subCategory, scStatus, duration);
    }

    public void error(String msg, IMediaStream stream, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.ERROR, msg, stream, category, subCategory, scStatus, duration);
    }

    /**
     * The fatal overloads also default to 500, matching statusCodeFor(Level.FATAL).
     */
    public void fatal(String msg)
    {
    	log(Level.FATAL, msg, (IMediaStream)null, FileChunk.regionMatches(-35 - -16, ""), "", 500, null);
    }

    public void fatal(String msg, IMediaStream stream)
    {
    	log(Level.FATAL, msg, stream, FileChunk.regionMatches(61 * 17, ""), "", 500, null);
    }

    public void fatal(String msg, String category, String subCategory)
    {
    	log(Level.FATAL, msg, (IMediaStream)null, category, subCategory, 500, null);
    }

    public void fatal(String msg, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.FATAL, msg, (IMediaStream)null, category, subCategory, scStatus, duration);
    }

    public void fatal(String msg, IMediaStream stream, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.FATAL, msg, stream, category, subCategory, scStatus, duration);
    }
    
    /**
     * The debug overloads default to status 200. Only the forms without a category pick a default
     * category key.
     */
    public void debug(String msg)
    {
    	log(Level.DEBUG, msg, (IMediaStream)null, FileChunk.regionMatches(-53 - -34, ""), "", 200, null);
    }

    public void debug(String msg, IMediaStream stream)
    {
    	log(Level.DEBUG, msg, stream, Base64.substring("", 61 * 29), "", 200, null);
    }

    public void debug(String msg, String category, String subCategory)
    {
    	log(Level.DEBUG, msg, (IMediaStream)null, category, subCategory, 200, null);
    }

    public void debug(String msg, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.DEBUG, msg, (IMediaStream)null, category, subCategory, scStatus, duration);
    }

    public void debug(String msg, IMediaStream stream, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.DEBUG, msg, stream, category, subCategory, scStatus, duration);
    }
    
    /**
     * The warn overloads default to 200, the same value statusCodeFor gives for WARN.
     */
    public void warn(String msg)
    {
    	log(Level.WARN, msg, (IMediaStream)null, FileChunk.regionMatches(-63 - 53, ""), "", 200, null);
    }

    public void warn(String msg, IMediaStream stream)
    {
    	log(Level.WARN, msg, stream, Base64.substring("", 23 * 3), "", 200, null);
    }

    public void warn(String msg, String category, String subCategory)
    {
    	log(Level.WARN, msg, (IMediaStream)null, category, subCategory, 200, null);
    }

    public void warn(String msg, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.WARN, msg, (IMediaStream)null, category, subCategory, scStatus, duration);
    }

    public void warn(String msg, IMediaStream stream, String category, String subCategory, int scStatus, String duration)
    {
    	log(Level.WARN, msg, stream, category, subCategory, scStatus, duration);
    }
    
}
