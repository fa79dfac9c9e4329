/*
 * Adds two steps to IMediaReader. indexFile fills a HTTPStreamerSanJoseIndexItem, and fillChunk
 * writes the fragment, given through the read-only item interface, into a packetizer chunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that can split its file into fragments (indexFile) and fill a fragment's chunk with FLV tags.
 */
public interface IMediaReaderSanJose extends IMediaReader
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);

	public void fillChunk(IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk);
}
