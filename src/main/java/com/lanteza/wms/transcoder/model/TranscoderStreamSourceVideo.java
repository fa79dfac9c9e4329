/*
 * Holds the source video's decoding settings together with two request queues. Any thread may add
 * overlay changes and frame-grab requests under one lock. getAndClearPendingOverlays and
 * getAndClearPendingFrameGrabs each hand over the whole batch and empty the queue in one step, so
 * each request is taken only once. The plain settings fields have no locking. The log-stop flag
 * uses the object's own monitor rather than lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The source's video decoding settings: the decoder's output format (fourcc), GPU, decoding
 * parameters and deinterlacing, plus the overlays laid over and the frame grabs taken from the
 * decoded frames.
 */
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private TranscoderStreamSource source = null;
	/**
	 * Starts as FOURCC_YV12 until setFourcc changes it. toString prints it through
	 * TranscoderStreamUtils.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int GPUID = -1;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	/**
	 * getEncodingParameters returns this map itself, so callers change it in place and without any
	 * lock.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	private Object lock = new Object();
	/**
	 * Keyed by overlay index, so a second add for the same index before a drain replaces the
	 * first.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void init(TranscoderStreamSource source)
	{
		this.source = source;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public void setGPUID(int GPUID)
	{
		this.GPUID = GPUID;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(index), overlayFrame);
		}
	}

	public void clearOverlay(int index)
	{
		synchronized(lock)
		{
			// Stores null rather than removing the key. The drained map then carries the index
			// with a null frame, and isOverlayAvailable reports true until the next drain.
			overlays.put(new Integer(index), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> pending = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			pending.putAll(overlays);
			// Copy and clear happen under one lock. An overlay added by another thread therefore
			// lands in either this batch or the next, and is never dropped between them.
			overlays.clear();
		}
		return pending;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			// Each grab is queued in order as its own holder, duplicates included.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> pending = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			// As with overlays, taking and emptying happen together, so no request is handed out
			// twice.
			pending.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return pending;
	}

	public String toString()
	{
		return "{video fourcc:" + TranscoderStreamUtils.fourccToString(fourcc) + ", deinterlace:" + deinterlace + "}";
	}
}
