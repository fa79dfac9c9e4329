package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Classed used for reading text files
 */
public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> ownerClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;	// pointer to the application instance
	protected IMediaStream stream;				// pointer to the related media stream
	protected String basePath;					// file path to the text file to read
	protected String mediaName;					// media name of the text file to read
	protected File file;						// file object to read from
	protected String fullPath;					// resolved full path to the text file;
	protected Object fileLock = new Object();	// lock for the File Reader object

	protected FileReader fileReader = null;		// FileReader object

	/*
	 * @see com.lanteza.io.ITextReader#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.stream.IMediaStream, java.lang.String, java.lang.String)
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

	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileReader != null)
				close();

			fileReader = new FileReader(file);
		}
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		synchronized(fileLock)
		{
			if(fileReader == null)
				return 0;
					
			return fileReader.read(cbuf, off, len);
		}
	}

	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileReader == null)
				return false;

			return fileReader.ready();
		}
	}
	
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileReader != null)
				fileReader.close();
			fileReader = null;
		}
	}
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return fileReader != null?true:false;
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
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", 90 + 114)+e.toString()); //$NON-NLS-1$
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
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.regionMatches(15 * 39, "")+e.toString()); //$NON-NLS-1$
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}
}
