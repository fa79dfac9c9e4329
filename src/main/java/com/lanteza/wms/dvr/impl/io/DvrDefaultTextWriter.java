/*
 * Writes UTF-8 text to one artifact file whose path init fixes once. Callers set the append mode,
 * open, write any number of strings and close. The writer can be opened again after close.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes manifest text (UTF-8) to a file of the DVR file system, replacing it or appending to it.
 */
public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected String artifactName = null;
	protected File file = null;
	protected boolean append = false;
	protected Writer writer = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String artifactName)
	{
		this.artifactName = artifactName;
		// The absolute path is resolved here and kept, so open needs init to have run first.
		this.file = new File(fileSystem.getAbsolutePath(artifactName));
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// Any writer still open is closed first, so opening again doesn't leave the old stream
		// open.
		close();
		// The append flag is read only here, so setAppend must come before open to take effect;
		// with append false the file is truncated.
		writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8);
	}

	public void write(String text) throws IOException
	{
		if (writer == null)
			throw new IOException("DvrDefaultTextWriter.write: not open: " + artifactName);
		writer.write(text);
	}

	public void close() throws IOException
	{
		if (writer != null)
		{
			try
			{
				writer.close();
			}
			finally
			{
				// The field is cleared even when close throws, so a later close does nothing and
				// write then reports the artifact as not open.
				writer = null;
			}
		}
	}
}
