/*
 * init resolves the chunk name to a file through the file system, open starts a fresh stream on
 * it, read fills buffers from that stream, and close releases it. open and close can be called
 * again, since open first closes any earlier stream.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a chunk artifact, a file of the DVR file system, from its start.
 */
public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected String chunkName = null;
	protected File file = null;
	protected InputStream in = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.chunkName = chunkName;
		this.file = new File(fileSystem.getAbsolutePath(chunkName));
	}

	public void open() throws IOException
	{
		close();
		in = new FileInputStream(file);
	}

	public long length()
	{
		// Before init there is no file, and the length is 0.
		return file == null ? 0 : file.length();
	}

	/**
	 * Reads until len bytes are read or the file ends.
	 *
	 * @return the number of bytes read, -1 at the end of the file
	 */
	public int read(byte[] buffer, int offset, int len) throws IOException
	{
		if (in == null)
			throw new IOException("DvrDefaultChunkReader.read: not open: " + chunkName);

		int total = 0;
		// A single InputStream read may return fewer bytes than asked for, so it repeats until the
		// request is filled or the stream ends.
		while (total < len)
		{
			int count = in.read(buffer, offset + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		// Asking for 100 bytes with 30 left gives 30 and the next call gives -1; asking for 0
		// bytes gives 0.
		return (total == 0 && len > 0) ? -1 : total;
	}

	public void close() throws IOException
	{
		if (in != null)
		{
			try
			{
				in.close();
			}
			finally
			{
				in = null;
			}
		}
	}

	public String getMediaName()
	{
		return chunkName;
	}
}
