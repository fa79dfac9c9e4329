/*
 * Binds through init to one named artifact of a DVR file system, after which open, write and close
 * act on it, each able to fail with IOException; setAppend sets a separate flag of the writer.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes the text of a DVR manifest into a store's file system.
 */
public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String artifactName);

	public void setAppend(boolean append);

	public void open() throws IOException;

	public void write(String text) throws IOException;

	public void close() throws IOException;
}
