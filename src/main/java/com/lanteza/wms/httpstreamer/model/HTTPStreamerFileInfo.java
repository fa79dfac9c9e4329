/*
 * Splits a stream name into a file name and an extension, and stores the size and length it is
 * given.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		this.fileName = streamName;
		this.fileExt = "";
		if (streamName != null)
		{
			int colon = streamName.indexOf(':');
			int slash = Math.max(streamName.lastIndexOf('/'), streamName.lastIndexOf('\\'));
			int dot = streamName.lastIndexOf('.');
			// 'mp4:folder/clip.mp4' takes the extension 'mp4' from the dot and the name
			// 'folder/clip.mp4'. 'mp4:clip' has no dot after the colon, so the prefix 'mp4'
			// becomes the extension and 'clip' the name.
			if (dot > slash && dot > colon)
				this.fileExt = streamName.substring(dot + 1);
			else if (colon > 0)
				this.fileExt = streamName.substring(0, colon);
			// A leading ':' leaves the extension empty but still drops the colon from the name.
			if (colon >= 0)
				this.fileName = streamName.substring(colon + 1);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
