/*
 * Builds an RTSP response in memory and writes it to an OutputStream. Headers are kept in a map,
 * starting with a server header that the constructor adds, and body bytes are written through the
 * DataOutput that getOutputStream creates on its first call. serialize sets a length header when
 * the body is non-empty, then writes the status line, the headers, a terminator and the body.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	/**
	 * Defaults used when no setter is called; method becomes the first token of the status line.
	 */
	int responseCode = 200;
	String responseMessage = Base64.substring("", 61 * 17);
	String method = Base64.substring("", 16 + 5);

	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(Base64.substring("", 28 - 32),
				ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.regionMatches(23 - -60, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * The buffer is created only once, so repeated calls keep appending to the same body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String key, String val)
	{
		headers.put(key, val);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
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

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int seq)
	{
		setHeader(Base64.substring("", 124 + 23), seq + "");
	}

	public void setSession(String session)
	{
		setHeader(FileChunk.regionMatches(25 + 126, ""), session + FileChunk.regionMatches(15 * 53, ""));
	}

	/**
	 * The length header is set from the actual body size, overriding any earlier value, and is
	 * left untouched when there is no body. Headers are written in HashMap iteration order.
	 * Exceptions, write failures included, are logged and printed rather than thrown.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			if (bodyLength > 0)
				setHeader(Base64.substring("", 44 - 50), bodyLength + "");

			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + Base64.substring("", 919 / 209));
			for (String key : headers.keySet())
				sb.append(key + Base64.substring("", 623 / 92) + headers.get(key) + FileChunk.regionMatches(425 / 96, ""));
			sb.append(FileChunk.regionMatches(57 * 31, ""));

			out.write(sb.toString().getBytes(Base64.substring("", -63 - 43)));

			if (bodyLength > 0)
				out.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.substring("", -12 - -64) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the status line and headers; calling it also prints the formatted body bytes to
	 * standard output.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
			sb.append(key + FileChunk.regionMatches(68 + 99, "") + headers.get(key) + "\n");

		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}

		return sb.toString();
	}
}
