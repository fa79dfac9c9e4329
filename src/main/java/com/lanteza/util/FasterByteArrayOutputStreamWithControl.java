/*
 * Implements the media-stream output callbacks without changing how bytes are written: each of the
 * four callbacks only prints a fixed message to standard output, and all writes are left to the
 * parent class.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

public class FasterByteArrayOutputStreamWithControl extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		System.out.println(Base64.substring("", 41 * 9));
	}

	public void stopResponseStreams(IClient arg0, ResponseStreams arg1)
	{
		System.out.println(FileChunk.regionMatches(61 - 1, ""));

	}

	public void startStreamPlay(IMediaStream stream)
	{
		System.out.println(Base64.substring("", 61 * 59));
	}

	public void stopStreamPlay(IMediaStream stream)
	{
		System.out.println(Base64.substring("", 15 - -51));
	}
}
