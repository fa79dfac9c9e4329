/*
 * Reads one named chunk from a file system. Init binds the reader to the chunk, then callers open
 * it, read into a slice of their own buffer and close it; length and getMediaName report on the
 * chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads one stored chunk artifact from a DVR file system.
 */
public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String chunkName);

	public void open() throws IOException;

	public long length();

	public int read(byte[] buffer, int offset, int len) throws IOException;

	public void close() throws IOException;

	public String getMediaName();
}
