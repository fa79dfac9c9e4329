/*
 * Carries an outgoing command-interface response: protocol string, status code (200 unless set),
 * headers, body and an encryption key slot. CommandInterfaceRequestEncoder reads the protocol
 * string, code, headers and body to write the response out. Headers use the same case-insensitive
 * lookup as the request message, through a lower-case index to the stored name.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = Base64.substring("", 257 / 69);
	private int responseCode = 200;
	private Map<String,String> headers = new HashMap<String,String>();
	private Map<String,String> lowerCaseHeaders = new HashMap<String,String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;
	
	public void setHeader(String name, String val)
	{
		headers.put(name, val);
		lowerCaseHeaders.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String val = null;
		String realName = lowerCaseHeaders.get(name.toLowerCase());
		if (realName != null)
			val = headers.get(realName);
		
		return val;
	}
	
	public Set<String> getHeaderNames()
	{
		// Returns a copy, so changing the set leaves the stored headers as they were.
		Set<String> out = new HashSet<String>(); 
		out.addAll(headers.keySet());
		return out;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	/**
	 * Encodes the text with a charset named by a constant. An encoding failure, or a null string,
	 * throws inside the try and is swallowed, so the previous body stays in place.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(Base64.substring("", 38 - 18));
		}
		catch (Exception e)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
