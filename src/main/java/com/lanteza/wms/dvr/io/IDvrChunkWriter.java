/*
 * Writes one named chunk into a file system. The calls run in the order init, open, any number of
 * writes from a slice of the caller's buffer, then close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writes one chunk artifact into a DVR file system.
 */
public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName);

	public void open() throws IOException;

	public void write(byte[] buffer, int offset, int len) throws IOException;

	public void close() throws IOException;
}
