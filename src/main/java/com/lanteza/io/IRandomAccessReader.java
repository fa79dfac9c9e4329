package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access reading of a media source (a file, an HTTP resource) by the media readers.
 */
public interface IRandomAccessReader
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract long getFilePointer();

	public abstract void seek(long pos);

	public abstract int read(byte[] buffer, int offset, int length);

	public abstract int getDirecton();

	public abstract void setDirecton(int direction);

	public abstract String getBasePath();

	public abstract String getMediaName();

	public abstract String getMediaExtension();

	public abstract String getPath();

	public abstract boolean exists();

	public abstract long lastModified();

	public abstract long length();
}
