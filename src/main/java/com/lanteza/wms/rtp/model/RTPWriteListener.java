/*
 * Tracks how the writes of one response move through MINA. While a pending tracker exists, each
 * queued write adds its size and one packet to it and is mapped by write id. Bytes-written events
 * lower that tracker's remaining size and make it the last tracker. Completion events remove the
 * mapping, and once the packet count reaches zero they settle the remaining size and record the
 * completion time. getPendingTracker creates the tracker for the next response, and
 * onResponseWriteStop ends that grouping. Every method shares the object's monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.TrackedWriteRequest;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersById = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;
	
	public RTPWriteListener(RTPSession session)
	{
		super();
		this.session = session;
	}

	/**
	 * Also forgets all write id mappings, so events for earlier writes find nothing afterwards.
	 */
	public synchronized void unhook() {
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersById.clear();;
	}
	
	public synchronized void onQueWriteRequest(TrackedWriteRequest req)
	{
		// Writes queued while no pending tracker exists are not recorded, and later events for
		// their ids do nothing.
		if (pendingTracker != null) {
			boolean isTracked = true;
			int size = 0;
			
			Object message = req.getMessage();
			if(message instanceof ByteBuffer)
			{
				ByteBuffer buf = (ByteBuffer)message;
				// Only ByteBuffer messages add bytes. Any other message still counts as one
				// packet, with size zero.
				size = buf.limit();
			}
			else
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 1009 / 249));
				size = 0;
			}
			if (isTracked) {
				long totalSize = pendingTracker.incTotalSize(size);
				pendingTracker.incPacketCount();
				// first queued write of this response
				if (totalSize == size)
				{
					pendingTracker.setSendTime(System.currentTimeMillis());
				}
				
				trackersById.put(new Long(req.getWriteId()), pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(TrackedWriteRequest req, long nbytes)
	{
		long writeId = req.getWriteId();
		// Negative write ids are ignored here and in onCompleteWriteRequest.
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersById.get(new Long(writeId));
		if (tracker != null) {
			tracker.decRemaingSize(nbytes);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(TrackedWriteRequest req)
	{
		long writeId = req.getWriteId();
		if (writeId < 0)
			return;
		
		// Removing the mapping means each write id can lower a tracker's packet count at most
		// once.
		RTPResponseTracker tracker = trackersById.remove(new Long(writeId));
		if (tracker != null) {
			tracker.decPacketCount();
			if (tracker.getPacketCount() == 0)
			{
				// Any bytes that write events did not report are subtracted in one step before the
				// completion time is set.
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}
	
	public synchronized void onResponseWriteStart(RtmpResponseMessage resp)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage resp)
	{
		pendingTracker = null;
	}
	
	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Creates the tracker on first use, so writes queued after this call are grouped under it
	 * until onResponseWriteStop clears it.
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}
}
