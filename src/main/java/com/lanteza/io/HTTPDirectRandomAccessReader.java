/*
 * Reads a media file over HTTP by byte range. init builds a URL from the file name, an optional
 * prefix property and the extension, then sends a single HEAD request to record status, length and
 * modification time. open checks those recorded values, and each read fetches bytes from the
 * current position with one request per call. exists, length and lastModified only report the HEAD
 * results; they never query the server again.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{

	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader reader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	/**
	 * If HEAD fails or returns null, these defaults stay: status 200 but contentLength -1, so open
	 * still refuses the file on length.
	 */
	private long status = 200L;
	private long contentLength = -1L;
	private long lastModified = -1L;
	
	public HTTPDirectRandomAccessReader()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String fileScheme, String fileName, String fileExt)
	{
		super.init(appInstance, stream, fileScheme, fileName, fileExt);				
		
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(FileChunk.regionMatches(558 / 120, ""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}

		int indexOfQ = fileName.lastIndexOf("");
		int indexOfExt = fileName.lastIndexOf("");
		boolean addExt = false;
		// The extension is appended when no extension marker is found, or when the marker sits
		// before the query marker.
		if (indexOfExt < 0)
			addExt = true;
		else if (indexOfQ >= 0 && indexOfExt < indexOfQ)
			addExt = true;
				
		if (addExt)
			fileName = fileName+""+fileExt; 
		
		url = fileName;
		if (urlPrefix != null)
			url = urlPrefix+""+fileName;

		try
		{

			URL urlObj = new URL(url);
			if (urlObj != null)
			{
				host = urlObj.getHost();
				// Port stays 80 unless the URL names one.
				if (urlObj.getPort() != -1)
					port = urlObj.getPort();
		
				path = urlObj.getPath();
				// The query is joined back onto the path so HEAD and later reads address the same
				// resource.
				if (urlObj.getQuery() != null)
					path += "" + urlObj.getQuery();
				
				reader = new HTTPByteReader(host,port);
				if (reader != null)
				{
					
					// The result is read by position: status, content length, last-modified time.
					long[] headInfo = reader.head(path);
					if (headInfo != null)
					{
						status = headInfo[0];
						contentLength = headInfo[1];
						lastModified = headInfo[2];
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is only logged; reader then stays null or the defaults remain, and open
			// rejects both cases.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.regionMatches(-53 - 23, "") + e.toString());
		}
	}

	@Override
	public void open() throws IOException
	{
		// Checks run in order: no reader, 404, any status outside 200–299, then a length of zero
		// or less; open is set only if all of them pass, so empty files are refused.
		if (reader == null)
			throw new IOException(FileChunk.regionMatches(7 + 124, "")+url);
		if (status == 404L)
			throw new IOException(FileChunk.regionMatches(846 / 158, "")+url);
		if (status < 200L || status >= 300L)
			throw new IOException(FileChunk.regionMatches(123 - 108, "")+status+FileChunk.regionMatches(18 + 56, "")+url);
		if (contentLength <= 0L)
			throw new IOException(FileChunk.regionMatches(108 + 15, "")+contentLength+FileChunk.regionMatches(20 - 48, "")+url);
		open = true;
	}
	
	@Override
	public boolean isOpen()
	{
		return open;
	}
	
	@Override
	public void close() throws IOException
	{
		open = false;
		if (reader != null)
			reader.close();
	}
	

	@Override
	public boolean exists()
	{
		return status >= 200L && status < 300L;
	}
	
	@Override
	public long lastModified()
	{
		return lastModified;
	}
	
	@Override
	public long length()
	{
		return contentLength;
	}
	
	@Override
	public int read(byte[] buffer, int bufferOffset, int bufferLength)
	{

		int thisRead = 0;
		
		// Returns 0 rather than -1 when closed, and also at end of data.
		if (!open || reader == null)
			return thisRead;

		// Clamps to the bytes remaining: contentLength 1000, pos 900 and a request of 256 become
		// 100. At or past the end the length drops to zero or below and nothing is fetched.
		if (pos+bufferLength > contentLength)
			bufferLength = (int)(contentLength - pos);
		
		if (bufferLength > 0)
		{
			HTTPByteReaderResult result = reader.read(path,pos,bufferLength);
			if (result != null && result.buffer != null && result.contentLength > 0L && result.headerLength >= 0L)
			{
				// The copy is bounded by the reported body length, the requested length and the
				// bytes actually present after the header. pos advances only by what was copied,
				// so a short response gives a short read.
				long copyLength = Math.min(result.contentLength, (long)bufferLength);
				copyLength = Math.min(copyLength, (long)result.buffer.length - result.headerLength);
				if (copyLength > 0L)
				{
					System.arraycopy(result.buffer, (int)result.headerLength, buffer, bufferOffset, (int)copyLength);
					pos += (int)copyLength;
					thisRead += (int)copyLength;
				}
			} 
		}
		
		return thisRead;
	}

}
