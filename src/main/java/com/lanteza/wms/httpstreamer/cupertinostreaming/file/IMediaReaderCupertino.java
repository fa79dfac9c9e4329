/*
 * indexFile works on the given index, which offers addIndexItem, and fillChunk writes one of its
 * items into a chunk, optionally audio only, with the streamer context and the ID3 header and
 * footer frames passed in.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that can split its file into segments (indexFile) and fill a segment's chunk.
 */
public interface IMediaReaderCupertino extends IMediaReader
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames id3Header, ID3Frames id3Footer);
}
