/*
 * Reads bytes at arbitrary positions from a media file that the media stream resolves during init;
 * open later builds the random-access handle from the cached absolute path. Every use of that
 * handle goes through randomFileLock, so open, close, seek, getFilePointer and read from different
 * threads never touch it at the same time. With no file open, these calls return 0 or do nothing
 * instead of failing. read adds the bytes it returns to the optional stream and client IO counters
 * set through the tracker setters. Callers must run init before any other method and open before
 * reading.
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
 * Class for doing random file reads
 */
public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = ""; 		// base path of the file we want to read (typically application media directory or external directory)
	protected String mediaName = ""; 		// media name of the file we want to read
	protected String mediaExtension = ""; 	// file extension of the media stream 
	protected String fullPath = ""; 		// full path
	protected File file = null; 			// file object
	protected RandomAccessFile randomFile = null; 	// file stream
	/**
	 * Guards every read and replacement of randomFile; open, close and isOpen hold it for their
	 * whole body, while read takes it once per chunk rather than around the whole loop.
	 */
	protected Object randomFileLock = new Object();	// lock for file object

	protected int direction = 1;	// direction of read

	/**
	 * Set after the first seek failure so that later failures on this instance are not logged
	 * again.
	 */
	protected boolean sentSeekError = false;	// flag that indicates if we already sent a seek error

    protected IOPerformanceCounter streamIOPerformanceCounter = null;	// stream IO counter
    protected IOPerformanceCounter clientIOPerformanceCounter = null;	// client IO counter

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		// The stream picks the actual file from the media name, extension and its query string.
		// Only the absolute path is kept for open; the File object itself serves exists, length
		// and lastModified.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		
		fullPath = file.getAbsolutePath();
	}
	/**
	 * Returns 0 both when no file is open and when the pointer cannot be read, so a result of 0
	 * does not prove the position is at the start.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.substring("", 69 + 117)+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public void seek(long pos)
	{
		try
		{
			// A negative target such as -5 is clamped to 0 instead of letting the seek fail.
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
				String sterror = Base64.substring("", 746 / 117); 
				Throwable t = e;
				if (t != null)
				{
					// Builds the log detail from the first stack frame of the failure (class,
					// method, file and line) and then prefixes the exception text; an empty trace
					// leaves the default detail in place.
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
					sterror = t.toString() + FileChunk.regionMatches(9 - 63, "") + sterror + ""; 
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.regionMatches(1299 / 229, "")+mediaName+""+sterror+FileChunk.regionMatches(27 - 17, "")+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/*
	 * Since this class uses read which might return less
	 * bytes than read is requested, the number of bytes 
	 * actually read is returned. 
	 * 
	 * @see com.lanteza.io.IRandomAccessReader#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len)
	{
		try
		{
			int bytesRead = -1;
			int totalBytesRead = 0;
			long startReadPos = 0;
			long streamLength = 0;

			// Position and length are sampled once, before the loop. If no file is open both stay
			// 0 and the method returns 0 at once, just as it does for an empty file.
			synchronized(randomFileLock)
			{
				if(randomFile != null)
				{
					startReadPos = randomFile.getFilePointer();
					streamLength = randomFile.length();
				}
			}

			if (streamLength <= 0)
				return 0;
			
			// Keeps reading because a single read may return fewer bytes than asked. Example:
			// length 1000, pointer 900, len 200; a first read of 100 makes the total 100 and len
			// 100, and 900 + 100 is not below 1000, so the loop ends and 100 is returned.
			do
			{
				bytesRead = -1;

				synchronized(randomFileLock)
				{
					if(randomFile != null)
						bytesRead = randomFile.read(b, off + totalBytesRead, len);
				}
				
				if (bytesRead > 0) 
				{
					totalBytesRead += bytesRead;
					len -= bytesRead;
				}
	
			} while (bytesRead > 0 && len > 0 && (startReadPos + totalBytesRead) < streamLength);

            // Both counters get the same count of bytes actually read, which is 0 when nothing was
            // read.
            if (this.streamIOPerformanceCounter != null)
                this.streamIOPerformanceCounter.incrementFileIn(totalBytesRead);
            if (this.clientIOPerformanceCounter != null)
                this.clientIOPerformanceCounter.incrementFileIn(totalBytesRead);

            return totalBytesRead;
		}
		catch (Exception e)
		{
			// Bytes already copied into b before the exception are not reported; the method logs
			// and returns 0.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.substring("", 78 + 41)+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Reopening closes the current handle first, and because the monitor is reentrant,
			// close can take the same lock. The new handle starts at position 0.
			if(randomFile != null)
				close();
				
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile != null)
				randomFile.close();
			// Clearing the field is what makes isOpen false and turns later reads and seeks into
			// no-ops.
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
	 * file is assigned only by init, so this method, length and lastModified need init to have
	 * run.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.substring("", 55 * 57)+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	/**
	 * Reads the size from the File object, so it works without open, unlike read, which uses the
	 * open handle's length; returns 0 on failure.
	 */
	public long length()
	{
		try
		{
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.regionMatches(-36 - -64, "")+e.toString()); //$NON-NLS-1$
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
