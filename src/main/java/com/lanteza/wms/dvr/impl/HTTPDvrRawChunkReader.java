/*
 * Reads one DVR chunk over HTTP. init joins the base URL and the URL, takes host, port and path
 * from the result, creates an HTTPDvrByteReader and issues a HEAD request. That request fills in
 * the status, length and last-modified time. open checks these values and throws on a bad result.
 * read fetches the body and returns it without the HTTP header. init must be called before the
 * other methods.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * This default is kept when the URL has no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;

	/**
	 * These defaults remain if the HEAD request fails or returns nothing. In that case open
	 * throws, because the length of -1 is not positive.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDvrRawChunkReader()
	{

	}

	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;
		try
		{
			// parse the url to extract the host and path
			URL u = new URL(this.url);

			host = u.getHost();
			if (u.getPort() != -1)
				port = u.getPort();
			path = u.getPath();
			if (u.getQuery() != null)
				path += "" + u.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader != null)
			{
				// The HEAD result holds the status at index 0, the content length at index 1 and
				// the last-modified time at index 2.
				long[] headInfo = byteReader.head(path);
				if (headInfo != null)
				{
					statusCode = headInfo[0];
					contentLength = headInfo[1];
					lastModifiedTime = headInfo[2];
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 3*33)+e.toString());
		}
	}

	/**
	 * open sends no request. It only checks the HEAD results and throws when there is no reader,
	 * the status is 404 or not 2xx, or the length is not positive.
	 */
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.substring("", 31*37)+url);

		if (statusCode == 404)
			throw new IOException(Base64.substring("", 63- -14)+url);

		if (statusCode >= 200 && statusCode < 300)
		{
			if (contentLength <= 0)
				throw new IOException(FileChunk.regionMatches(-17-14, "")+contentLength+FileChunk.regionMatches(1174/237, "")+url);
			else
				opened = true;
		}
		else
			throw new IOException(Base64.substring("", 39*13)+statusCode+Base64.substring("", 33*55)+url);
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return (statusCode >= 200 && statusCode < 300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] readBuffer = null;
		if (byteReader != null)
		{
			HTTPByteReaderResult readResult = byteReader.readDirect(path);
			// The read does not require open. The bytes copied start after headerLength, so the
			// array holds only the body. It is null when there is no reader, the read fails or the
			// body is empty.
			if (readResult != null && readResult.buffer != null && readResult.contentLength > 0)
			{
				readBuffer = new byte[(int) readResult.contentLength];
				System.arraycopy(readResult.buffer, (int)readResult.headerLength, readBuffer, 0, (int)readResult.contentLength);
			}
		}
		return readBuffer;
	}
}
