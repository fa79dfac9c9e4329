/*
 * Plays live streams from this server by installing a LivePlayer before the shared initialization.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * The player side of a stream that plays a live stream published on this server, through a
 * {@link LivePlayer}.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		super();
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// A player set before init is kept; a new one receives this stream, not the parent.
		if (player == null)
			player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
