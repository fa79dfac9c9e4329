/*
 * Collects the RTSP replies for one request and writes them, in the order they were added, to the
 * wrapped response's output stream or to any stream given. toString joins their text in the same
 * order.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// the RTSP replies to one request read from a connection, written in turn to its response
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
		// Runs once, at construction, before any message is added or serialized.
		this.response.initHeadersHTTP();
	}

	public void addMessage(RTSPResponseMessage message)
	{
		this.messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		serialize(response.getOutputStream());
	}

	public void serialize(OutputStream out)
	{
		for (RTSPResponseMessage msg : messages)
			msg.serialize(out);
	}

	@Override
	public String toString()
	{
		// Returns an empty string when no message was added.
		String responseStr = "";
		for (RTSPResponseMessage msg : messages)
			responseStr += msg.toString();
		return responseStr;
	}

	public void setIsDidClose(boolean val)
	{
		// Passes the flag straight to the wrapped response.
		response.setDidClose(val);
	}
}
