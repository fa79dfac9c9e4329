/*
 * init only records the file system and the name; open resolves the file at that point and starts
 * writing it from empty. write appends to the open stream, and close flushes and ends it. Writes
 * are buffered, so the bytes are sure to be in the file only after close.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a chunk artifact as a file of the DVR file system, replacing any file of that name.
 */
public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem = null;
	protected String chunkName = null;
	protected OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName)
	{
		this.fileSystem = fileSystem;
		this.chunkName = chunkName;
	}

	public void open() throws IOException
	{
		// Reopening closes any earlier stream first, so its buffered bytes are written before the
		// file is truncated again.
		close();
		File file = new File(fileSystem.getAbsolutePath(chunkName));
		out = new BufferedOutputStream(new FileOutputStream(file, false));
	}

	public void write(byte[] buffer, int offset, int len) throws IOException
	{
		if (out == null)
			throw new IOException("DvrDefaultChunkWriter.write: not open: " + chunkName);
		out.write(buffer, offset, len);
	}

	public void close() throws IOException
	{
		if (out != null)
		{
			try
			{
				out.close();
			}
			finally
			{
				// Cleared even when close throws, so a later open or close does not reuse the
				// broken stream.
				out = null;
			}
		}
	}
}
