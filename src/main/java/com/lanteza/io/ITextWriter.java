package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Writing of a text file (of an application or stream), appending or from the start.
 */
public interface ITextWriter
{
	public abstract void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public abstract void open() throws IOException;

	public abstract void write(char[] cbuf) throws IOException;

	public abstract void write(char[] cbuf, int off, int len) throws IOException;

	public abstract void write(String str) throws IOException;

	public abstract void write(String str, int off, int len) throws IOException;

	public abstract void close() throws IOException;

	public abstract boolean isOpen();

	public abstract boolean isAppend();

	public abstract void setAppend(boolean append);

	public abstract String getBasePath();

	public abstract String getMediaName();

	public abstract String getPath();

	public abstract boolean exists();

	public abstract long lastModified();

	public abstract long length();
}
