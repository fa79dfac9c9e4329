/*
 * Looks up a stream type in the vhost, builds the stream and its optional player reflectively, and
 * links them.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Makes the streams of a {@link MediaStreamMap} by stream type: the vhost's stream type
 * definition names the stream class, the player class (none for a publish-only type) and the
 * properties the stream starts with.
 */
public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamId)
	{
		IVHost vhost = streams.getVHost();
		// A map without a vhost, a vhost without stream types, or an unknown type name all lead to
		// the logged null return below.
		StreamItem streamItem = (vhost == null || vhost.getStreamTypes() == null) ? null : vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: stream type not defined: " + streamType);
			return null;
		}

		IMediaStream stream = null;
		try
		{
			stream = (IMediaStream)Class.forName(streamItem.getBaseClass()).newInstance();
			// Set before init so that init can already read its type.
			stream.setStreamType(streamType);
			stream.init(streams, streamId, streamItem.getProperties());

			String playClass = streamItem.getPlayClass();
			// A null or empty play class leaves the stream without a player.
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass).newInstance();
				player.init(stream, streams);
				stream.setPlayer(player);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
			// Any failure here, including a class that is not an IMediaStream or IMediaStreamPlay,
			// discards the stream even if its init has already run.
			stream = null;
		}
		return stream;
	}
}
