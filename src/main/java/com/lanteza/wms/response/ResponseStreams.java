/*
 * Streams register with addStreamResponse, each at most once. output drains them: it copies the
 * list, then calls each stream's player with the client's audio, video and data chunk stream
 * objects for that stream, and sums the bytes written.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playing streams of a client that have data for the next response.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public int size()
	{
		synchronized (streams)
		{
			return streams.size();
		}
	}

	public boolean isPending()
	{
		return size() > 0;
	}

	public void clear()
	{
		synchronized (streams)
		{
			streams.clear();
		}
	}

	/**
	 * Lets each pending stream's player write its packets to out; returns the count of bytes written.
	 */
	public int output(OutputStream out, IClient client)
	{
		int len = 0;
		IMediaStreamOutputControl control = (out instanceof IMediaStreamOutputControl) ? (IMediaStreamOutputControl)out : null;

		List<IMediaStream> current = null;
		synchronized (streams)
		{
			current = new ArrayList<IMediaStream>(streams);
		}

		if (control != null)
			control.startResponseStreams(client, this);

		// Only the copied streams are removed, so a stream added while startResponseStreams ran
		// stays pending for the next output.
		synchronized (streams)
		{
			streams.removeAll(current);
		}

		for (IMediaStream stream : current)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// A stream without a player is skipped; since it was already removed, it is not
				// retried.
				if (player == null)
					continue;
				if (control != null)
					control.startStreamPlay(stream);
				// A fresh scratch array for play on each stream; its contents are not read here.
				long[] counters = new long[8];
				len += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), counters);
				if (control != null)
					control.stopStreamPlay(stream);
			}
			catch (Exception e)
			{
				// The error is logged and the next stream still plays.
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}

		if (control != null)
			control.stopResponseStreams(client, this);

		return len;
	}
}
