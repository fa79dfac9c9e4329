/*
 * Writes bytes at arbitrary positions into a media file whose path the media stream resolves
 * during init; open creates the random-access handle from that cached absolute path.
 * randomFileLock serializes open, close, seek, getFilePointer and write, and with no file open
 * those calls return 0 or do nothing. Failures in seek, write and the file queries are logged
 * instead of thrown. Callers run init, then open, then seek and write, and close when done.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class for doing random file writes
 */
public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> ownerClass = DirectRandomAccessWriter.class;
	protected String basePath = ""; 			// base path of the file (typically application media directory or external directory)
	protected String mediaName = ""; 			// media name of the file
	protected String mediaExtension = ""; 		// file extension of the media stream 
	protected String fullPath = ""; 			// full path
	protected File file = null; 				// file object
	protected RandomAccessFile randomFile = null; // file stream
	/**
	 * Held by every method that touches randomFile, so a handle cannot be closed or replaced in
	 * the middle of a write or seek.
	 */
	protected Object randomFileLock = new Object();	// lock for file object

	protected int direction = 1;	// direction of access

	/**
	 * Makes seek log only its first failure on this instance.
	 */
	protected boolean sentSeekError = false;	// flag that indicates if we already sent a seek error

    protected IOPerformanceCounter streamIOPerformanceCounter = null;	// stream IO counter
    protected IOPerformanceCounter clientIOPerformanceCounter = null;	// client IO counter

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		// The stream resolves the file from the name, extension and query string; open later uses
		// only the cached absolute path.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		
		fullPath = file.getAbsolutePath();
	}
	/**
	 * Returns 0 with no open file or on error, the same value as a real position of 0.
	 */
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if(randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", 622 / 128)+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// Negative positions are clamped to 0, so seek(-3) moves to the start.
			if (pos < 0)
				pos = 0;
			synchronized(randomFileLock)
			{
				if(randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				String sterror = FileChunk.regionMatches(118 + 103, ""); 
				Throwable t = e;
				if (t != null)
				{
					// The log detail takes class, method, file and line from the top stack frame
					// when one exists.
					StackTraceElement[] stackTrace = t.getStackTrace();
					if (stackTrace != null && stackTrace.length > 0)
					{
						StringBuffer sb = new StringBuffer();
						sb.append(stackTrace[0].getClassName());
						sb.append("");
						sb.append(stackTrace[0].getMethodName());
						sb.append("");
						sb.append(stackTrace[0].getFileName());
						sb.append("");
						sb.append(stackTrace[0].getLineNumber());
						sb.append("");
						sterror = sb.toString();
					}
					sterror = t.toString() + FileChunk.regionMatches(997 / 186, "") + sterror + ""; 
				}
				WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.regionMatches(9 + 38, "")+mediaName+""+sterror+Base64.substring("", 25 * 13)+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes all len bytes from b at the current position and advances it by len, or does nothing
	 * if closed; exceptions are logged, not rethrown.
	 */
	public void write(byte[] b, int off, int len)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if(randomFile != null)
				{
					randomFile.write(b, off, len);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", 876 / 185)+e.toString()); //$NON-NLS-1$
		}
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Any open handle is closed first; the lock is reentrant, so close can run inside it.
			if(randomFile != null)
				close();
				
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.substring("", -23 - 54)); //$NON-NLS-1$
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				randomFile.close();
			// Null after close makes isOpen false and makes write and seek no-ops.
			randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return randomFile != null?true:false;
		}
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * file is assigned only in init, so init must run before exists, length or lastModified.
	 */
	public boolean exists()
	{
		return file.exists();
	}

	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.regionMatches(10 + 109, "")+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", 84 + 99)+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}
	
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
        this.clientIOPerformanceCounter = ioPerformanceCounter;
	}

    public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
    {
        this.streamIOPerformanceCounter = ioPerformanceCounter;
    }

}
