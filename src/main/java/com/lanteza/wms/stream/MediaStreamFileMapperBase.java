/*
 * Read and write lookups both go through streamToFile. The write form only adds the creation of
 * missing parent folders, and neither form uses the query string.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The default stream file mapper: a stream's file is its name in the application instance's
 * stream storage folder, with the stream's extension added where the name carries none
 * ("sample" and "mp4" give sample.mp4, "sample.mov" stays). The same file is read and written;
 * for writing, the folders of a name such as "shows/today" are made. A name that leads out of
 * the folder gives no file.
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
		// No folder is made when the name was null or rejected.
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
		// lastIndexOf gives -1 when a separator is absent, so the start index becomes 0 and the
		// whole name is checked. For example, "shows.v2/clip" checks "clip" and gets the
		// extension, while "clip.v2" gets none.
		String lastPart = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		if (ext != null && ext.length() > 0 && lastPart.indexOf('.') < 0)
			fileName += "." + ext;

		String storagePath = null;
		IApplicationInstance appInstance = (stream == null || stream.getStreams() == null) ? null : stream.getStreams().getAppInstance();
		if (appInstance != null)
			storagePath = appInstance.getStreamStoragePath();

		// With no storage path, the name is resolved against the process's working directory, and
		// the folder check is skipped.
		if (storagePath == null || storagePath.length() <= 0)
			return new File(fileName);
		if (!isInsideFolder(storagePath, fileName))
			return null;
		// The File keeps the name unnormalized: "a/../b.mp4" passes the check because it resolves
		// to b.mp4 inside the folder, and it is returned as written.
		return new File(storagePath, fileName);
	}

	// whether the file of the name lies in the folder (also of the DVR stores, named by their streams)
	public static boolean isInsideFolder(String folder, String fileName)
	{
		try
		{
			// Path.startsWith compares whole name elements, so "/media2/x" is not inside "/media";
			// "../x" normalizes to a sibling of the folder and gives false.
			Path base = Paths.get(folder).toAbsolutePath().normalize();
			Path path = Paths.get(folder, fileName).toAbsolutePath().normalize();
			return path.startsWith(base);
		}
		catch (InvalidPathException e)
		{
			// A name the platform cannot parse as a path counts as outside the folder.
			return false;
		}
	}
}
