/*
 * Counts the bytes and packets of each response written to one client, grouping them under a
 * ClientResponseTracker. getPendingTracker opens a tracker. onQueWriteRequest charges each queued
 * write to that tracker and maps the write id to it. onWriteWriteRequest subtracts bytes as they
 * are sent and remembers that tracker as lastTracker. onCompleteWriteRequest drops the mapping.
 * When a tracker's last packet completes, it drains any remainder and stamps the completion time.
 * onResponseWriteStop closes the pending tracker, so later writes start a new one.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.TrackedWriteRequest;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
    private IClient                     client             = null;
    private ClientResponseTracker       pendingTracker     = null;
    private ClientResponseTracker       lastTracker        = null;
    private Map<Long, ClientResponseTracker> trackers           = new HashMap<Long, ClientResponseTracker>();
    /**
     * Limits the mismatch debug message to one per listener.
     */
    private boolean loggedClientMismatch       = false;

    public ClientWriteListener(IClient client)
    {
        this.client = client;
    }

    public synchronized void onQueWriteRequest(TrackedWriteRequest req)
    {
        // Writes queued while no tracker is open are neither counted nor mapped.
        if (pendingTracker == null)
            return;

        boolean processTracker = true;
        
        int messageSize = 0;
        
        Object msg = req.getMessage();
        
        if (msg instanceof ByteBuffer)
        {
        	ByteBuffer buf = (ByteBuffer)msg;
        	// A raw buffer counts as its limit, unless a FastMinaMessage is attached, in which
        	// case that message's size is used.
        	messageSize = buf.limit();
        	Object extra = FastMinaMessage.getExtra(buf);
        	if (extra != null && extra instanceof FastMinaMessage)
        	{
        		FastMinaMessage fmmsg = (FastMinaMessage)extra;
                messageSize = fmmsg.getSize();        		
        	}
        }
        else if (msg instanceof RtmpResponseMessage)
        {
        	RtmpResponseMessage m = (RtmpResponseMessage)msg;
        	
            // outputHeader is called with a null buffer to obtain the header length. That length
            // is added to the body length to give the full RTMP message size.
            messageSize = RtmpResponseEncoder.outputHeader(m, null) + m.getBodyLength();
        	
            if (m.getClientId() == client.getClientId())
            {
            	// Stamping the client id lets the later write and complete callbacks ignore writes
            	// that belong to other clients.
            	req.setClientId(client.getClientId());
            }
            else
            {
            	// A message for another client is left out of the tracker entirely.
            	processTracker = false;
            	if (!loggedClientMismatch)
            	{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.substring("", 363 / 57) + m.getClientId() + Base64.substring("", 58 - -3) + client.getClientId() + FileChunk.regionMatches(13 * 61, "")+client.getProtocol());            	            			
					loggedClientMismatch = true;
            	}
            }
        }
        else
            WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.substring("", 13 - -17));

        if(processTracker)
        {
            long tracking = pendingTracker.incTotalSize(messageSize);
            pendingTracker.incPacketCount();
            // The send time is set only when incTotalSize returns exactly this message's size. For
            // example, 1200 returned for a 1200-byte write sets it, and a later 2400 does not.
            if(tracking==messageSize) pendingTracker.setSendTime(System.currentTimeMillis());
            trackers.put(new Long(req.getWriteId()),pendingTracker);
        }
    }

    public void onWriteWriteRequest(TrackedWriteRequest req, long nBytes)
    {
        long writeId = req.getWriteId();
        // A negative write id marks an untracked write.
        if (writeId < 0) return;
        
        int clientId = req.getClientId();
        // A negative client id means none was stamped, so only a stamped id that differs causes
        // the write to be skipped.
        if (clientId >= 0 && clientId != client.getClientId())
        	return;
        
        ClientResponseTracker tracker = (ClientResponseTracker)trackers.get(new Long(writeId));
        if (tracker != null)
        {
            tracker.decRemaingSize(nBytes);
            lastTracker = tracker;
        }
    }

    public synchronized void onCompleteWriteRequest(TrackedWriteRequest req)
    {
    	long writeId = req.getWriteId();
    	if (writeId < 0) return;
        
        int clientId = req.getClientId();
        if (clientId >= 0 && clientId != client.getClientId())
        	return;
        
        // Removing the mapping before counting means a second completion of the same write finds
        // nothing.
        ClientResponseTracker tracker = (ClientResponseTracker)trackers.remove(new Long(writeId));
    	if (tracker != null)
    	{
	        tracker.decPacketCount();
	        if (tracker.getPacketCount() == 0)
	        {
	        	long remaining = tracker.getRemaining();
	        	// Once no packets remain, any bytes still outstanding are subtracted, so the
	        	// tracker always finishes at zero remaining.
	        	if (remaining != 0)
	        		tracker.decRemaingSize(remaining);
	        	tracker.setCompleteTime(System.currentTimeMillis());
	        }
    	}
    }

    public synchronized void onResponseWriteStart(RtmpResponseMessage msg)
    {        
    }
    
    public synchronized void onResponseWriteStop(RtmpResponseMessage msg)
    {
        // Writes already mapped keep their old tracker, and the next getPendingTracker creates a
        // new one.
        pendingTracker = null;
    }

    public synchronized ClientResponseTracker getLastTracker()
    {
        return lastTracker;
    }

    public synchronized ClientResponseTracker getPendingTracker()
    {
        // The tracker is created lazily on first request after a stop.
        if (pendingTracker == null)
            pendingTracker = new ClientResponseTracker();
        return pendingTracker;
    }
}
