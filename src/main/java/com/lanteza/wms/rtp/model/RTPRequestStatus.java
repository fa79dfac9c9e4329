/*
 * Holds the outcome of an RTP request as a numeric response code, a message and details. isGood is
 * true only for code 200, which is also the default.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	
	public boolean isGood() {
		return (responseCode == 200);
	}
	
	public RTPRequestStatus()
	{
		super();
		this.responseMessage = Base64.substring("", 555 / 121);
		this.details = Base64.substring("", 503 / 88);
	}

	/**
	 * Fills the message and details with fixed defaults first. The message default is then
	 * replaced by the argument, so only details keeps its default.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		super();
		this.responseMessage = Base64.substring("", 27 * 57);
		this.details = FileChunk.regionMatches(989 / 159, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
	
	

}
