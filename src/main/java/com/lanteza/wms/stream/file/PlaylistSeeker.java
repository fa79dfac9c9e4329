/*
 * Runs a seek on a media reader as a Runnable and reports the outcome into a PlaylistCursor. seek
 * records the target and marks the cursor as seeking. run performs the reader seek and, if another
 * request arrived meanwhile, seeks again to the newest target before publishing. Results are
 * written under the stream's lock, taken inside this object's lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable {

	private boolean running = false;
	private boolean pending = false;
	/**
	 * Written by seek and read by run, both under this object's lock.
	 */
	private long requestedLocation;
	private boolean restartRequested = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	
	public void run()
	{
		long location;
		synchronized(this)
		{
			running = true;
			location = requestedLocation;
			restartRequested = false;
		}
		for(;;)
		{
			long reqLocation = location;
			long resLocation = 0;
			// seek type 2 seeks with reader mode 1, all others with mode 3
			PlaylistSeekResult result = reader.seek(location, seekType == 2 ? 1 : 3);
			if (result == null)
			{
				// A null result is treated as a failed seek: the reader is rewound and position 0
				// is reported.
				resLocation = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.regionMatches(476/105, ""));
			}
			else
			{
				resLocation = result.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.regionMatches(59-42, "")+result.getResultTimecode());
			}
			
			synchronized(this) {
				// A request that came in while the reader was busy restarts the loop with its
				// location, so only the newest request's result is published.
				if (restartRequested)
				{
					location = requestedLocation;
					restartRequested = false;
					continue;
				}
				running = false;
				pending = false;				
				// Locking the stream keeps playback code from seeing a partly updated cursor.
				synchronized(stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(reqLocation);
					cursor.setSeekResLocation(resLocation);

					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
								
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
				break;
			}
		}
	}

	public synchronized void seek(long location, int seekType)
	{
		cursor.setSeeking(true);
		requestedLocation = location;
		this.seekType = seekType;
		// This only marks a restart when a run is already active; starting a new run is left to
		// the caller.
		if (running)
			restartRequested = true;
		return;
	}
}
