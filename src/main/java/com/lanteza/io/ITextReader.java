package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reading of a text file (of an application or stream).
 */
public interface ITextReader
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public abstract void open() throws IOException;

	public abstract int read(char[] cbuf, int off, int len) throws IOException;

	public abstract boolean ready() throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract String getBasePath();

	public abstract String getMediaName();

	public abstract String getPath();

	public abstract boolean exists();

	public abstract long lastModified();

	public abstract long length();
}
