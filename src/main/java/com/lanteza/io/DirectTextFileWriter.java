package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Classed used for writing text files
 */
public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> ownerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;		// pointer to the application instance
	protected IMediaStream stream;					// pointer to the related media stream
	protected String basePath;						// file path to the text file to write
	protected String mediaName;						// media name of the text file to write
	protected File file;							// file object to write to
	protected String fullPath;						// resolved full path to the text file
	protected Object fileLock = new Object();		// lock for the File Writer object

	protected FileWriter fileWriter = null;			// FileWriter object

	protected boolean append = false;				// write data to the end of file or just create a new file
	
	/*
	 * @see com.lanteza.io.ITextWriter#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.stream.IMediaStream, java.lang.String, java.lang.String)
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		file = new File(basePath,mediaName);
		
		fullPath = file.getAbsolutePath();
	}

	public void write(byte[] b, int off, int len)
	{
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter != null)
				close();

			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter != null)
				fileWriter.close();
			fileWriter = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileWriter != null?true:false;
		}
	}

	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}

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
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.regionMatches(385 / 87, "")+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", 55 * 51)+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}
	public boolean isAppend()
	{
		return append;
	}
	public void setAppend(boolean append)
	{
		this.append = append;
	}
	public void write(char[] cbuf) throws IOException
	{
		write(cbuf, 0, cbuf.length);
	}
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if(fileWriter != null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.regionMatches(139 / 34, "")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}
	public void write(String str) throws IOException
	{
		write(str, 0, str.length());
	}
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if(fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.regionMatches(37 * 5, "")+e.toString()); //$NON-NLS-1$
			e.printStackTrace();
		}
	}
}
