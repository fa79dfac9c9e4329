/*
 * Collects several response messages for one underlying server response and writes them in order
 * to that response's output stream. The constructor calls initHeadersHTTP on the wrapped response
 * at once, and setIsDidClose passes its flag straight through to that response.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
		this.response.initHeadersHTTP();
	}

	public void addMessage(SIPResponseMessage message)
	{
		this.messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Returns a copy, so adding to or removing from the returned list leaves this collection
	 * unchanged.
	 */
	public List<SIPResponseMessage> getMessages()
	{
		List<SIPResponseMessage> list = new ArrayList<>();
		list.addAll(messages);
		return list;
	}

	public void serialize()
	{
		serialize(response.getOutputStream());
	}

	/**
	 * Messages are written in the order they were added; each one catches and logs its own write
	 * errors, so a failing message does not stop the ones after it.
	 */
	public void serialize(OutputStream out)
	{
		for (SIPResponseMessage msg : messages)
			msg.serialize(out);
	}

	@Override
	public String toString()
	{
		String responseStr = "";
		for (SIPResponseMessage msg : messages)
			responseStr += msg.toString();
		return responseStr;
	}

	public void setIsDidClose(boolean val)
	{
		response.setDidClose(val);
	}

}
