package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

/**
 * The default stream file mapper: a stream's file is its name in the application instance's
 * stream storage folder, with the stream's extension added unless the name already ends with it.
 * The same file is read and written.
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	protected File streamToFile(IMediaStream stream, String name, String ext)
	{
		if (name == null)
			return null;

		String fileName = name;
		if (ext != null && ext.length() > 0 && !fileName.toLowerCase().endsWith("." + ext.toLowerCase()))
			fileName += "." + ext;

		String storagePath = null;
		IApplicationInstance appInstance = (stream == null || stream.getStreams() == null) ? null : stream.getStreams().getAppInstance();
		if (appInstance != null)
			storagePath = appInstance.getStreamStoragePath();

		if (storagePath == null || storagePath.length() <= 0)
			return new File(fileName);
		return new File(storagePath, fileName);
	}
}
