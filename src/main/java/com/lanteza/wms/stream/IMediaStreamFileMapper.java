/*
 * Offers two forms each for reading and writing; MediaStreamFileMapperBase fills the one-argument
 * form from the stream's name, extension and query, then ignores the query when it builds the
 * path.
 */
package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream (its name, extension and query string) to the file that it is read from or
 * recorded to.
 */
public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query);

	public File streamToFileForWrite(IMediaStream stream);

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}
