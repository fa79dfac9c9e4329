package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

/**
 * The default stream file mapper: a stream's file is its name in the application instance's
 * stream storage folder, with the stream's extension added where the name carries none
 * ("sample" and "mp4" give sample.mp4, "sample.mov" stays). The same file is read and written;
 * for writing, the folders of a name such as "shows/today" are made.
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
		File file = streamToFile(stream, name, ext);
		File folder = file == null ? null : file.getParentFile();
		if (folder != null && !folder.exists())
			folder.mkdirs();
		return file;
	}

	protected File streamToFile(IMediaStream stream, String name, String ext)
	{
		if (name == null)
			return null;

		String fileName = name;
		String lastPart = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		if (ext != null && ext.length() > 0 && lastPart.indexOf('.') < 0)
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
