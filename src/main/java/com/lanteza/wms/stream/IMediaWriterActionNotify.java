/*
 * Provides two callbacks, both given the stream: one with a key-to-value metadata map and one with
 * the finished file.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

/**
 * Listener of an application instance's media writers: metadata added to an FLV file and files
 * written to the end.
 */
public interface IMediaWriterActionNotify
{
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata);

	public void onWriteComplete(IMediaStream stream, File file);
}
