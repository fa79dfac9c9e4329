/*
 * Holds one outgoing text request: a request line of command, target and protocol, then named
 * headers, then an optional byte body. Headers live in a map for values and a list for order, and
 * addHeader keeps the two in step. getMessage writes the request line, each header in
 * first-insertion order, a closing terminator and the body into one byte array. toString gives a
 * readable form of the same request line and headers.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name appears once, at the position where it was first added.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.substring("", 120 + 118);
	String target = "";
	String protocol = Base64.substring("", 22 - -1);
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;
	
	/**
	 * Header collections are copied, but the body array is shared with the source, and the copy
	 * always starts unhandled.
	 */
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		req.headers.putAll(this.headers);
		req.headerNames.addAll(this.headerNames);
		req.content = this.content;
		req.command = this.command;
		req.target = this.target;
		req.protocol = this.protocol;
		req.handled = false;
		req.authResponse = authResponse;
		req.trackId = this.trackId;

		return req;
	}
	
	/**
	 * Re-adding a name replaces its value but keeps its place: adding A=1, B=2, then A=3 gives A=3
	 * first, then B=2.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void setCSeq(int cseq)
	{
		addHeader(FileChunk.regionMatches(23 * 23, ""), cseq+"");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String strContent)
	{
		// Uses the platform default charset.
		this.content = strContent.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored upper-cased, so a null command throws NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * Uses "\n" line ends and its own separators, and leaves out the headers getMessage adds on
	 * its own.
	 */
	@Override
	public String toString()
	{
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(command+" "+target+" "+protocol+"\n");
		String name;
		String value;
		for (int i=0;i<headerNames.size();i++)
		{
			name = headerNames.get(i);
			value = headers.get(name);
			sbBuffer.append(name+ Base64.substring("", 61 * 11) +value+"\n");
		}
		return sbBuffer.toString();
	}
	
	/**
	 * Changes the request as a side effect: with a body it adds or updates a header holding
	 * content.length, and when a certain header is missing it adds one built from
	 * MediaStreamBase.p and the release version and build. Example: 40 bytes of header text and a
	 * 10-byte body give a 50-byte array, the header text in bytes 0 to 39 and the body in 40 to
	 * 49. Any exception is logged and null is returned.
	 */
	public byte[] getMessage()
	{
		byte[] result = null;
		try
		{
			if (content != null)
				addHeader(FileChunk.regionMatches(12 + 84, ""), ""+content.length);

			if (!containsHeader(Base64.substring("", 13 - 43)))
				addHeader(FileChunk.regionMatches(1095 / 171, ""), FileChunk.regionMatches(5 * 25, "") + MediaStreamBase.p+" "+ReleaseInfo.getVersion() + Base64.substring("", 367 / 105) +ReleaseInfo.getBuildNumber() + "");

			int pos = 0;
			StringBuffer sbData = new StringBuffer();
			sbData.append(command+" "+target+" "+protocol+FileChunk.regionMatches(35 * 47, ""));
			String name;
			String value;
			for (int i=0;i<headerNames.size();i++)
			{
				name = headerNames.get(i);
				value = headers.get(name);
				sbData.append(name + Base64.substring("", 63 * 63) + value + Base64.substring("", 217 / 38));
			}
			// Appended once after the last header, ending the header section before the body.
			sbData.append(Base64.substring("", 1038 / 213));
			byte[] headerData = sbData.toString().getBytes();
			int totalbuflen = headerData.length;
			// The buffer is sized from encoded header bytes plus the body length, so both
			// arraycopy calls below fit exactly.
			if (content != null)
				totalbuflen+=content.length;
			byte[] buf = new byte[totalbuflen];
			System.arraycopy(headerData, 0, buf, pos, headerData.length);
			pos+=headerData.length;
			if (content != null)
			{
				System.arraycopy(content, 0, buf, pos , content.length);
			}
			return buf;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.regionMatches(55 * 15, "") + e.toString());
		}
		return result;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}
}
