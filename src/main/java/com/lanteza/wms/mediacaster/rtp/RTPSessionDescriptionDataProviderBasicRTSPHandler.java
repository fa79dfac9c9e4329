/*
 * Adapts MINA session events to a worker: open, close, message and idle events go straight to the
 * matching worker method. Errors are logged at debug level and the session is closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter {
	
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}
	
	/**
	 * Left empty; the worker first hears of a session when it opens.
	 */
	public void sessionCreated(IoSession session) {	}

	public void sessionOpened(final IoSession session)
	{
		this.worker.onOpen(session);
	}

	public void sessionClosed(IoSession session)
	{
		this.worker.onClose(session);
	}

	public void messageReceived(IoSession session, Object message)
	{
		// Assumes the filter chain delivers raw ByteBuffer messages; any other message type fails
		// with ClassCastException.
		this.worker.onMessage(session,(ByteBuffer)message);
	}

	public void sessionIdle(IoSession session, IdleStatus status) {
		this.worker.onIdle(session);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(FileChunk.regionMatches(1688/244, "") + cause.toString());
		// Closing here makes MINA raise sessionClosed, so the worker still gets onClose after an
		// error.
		session.close();
	}

	

}
