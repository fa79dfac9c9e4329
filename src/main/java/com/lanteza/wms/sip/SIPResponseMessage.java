/*
 * Builds one response message from a status line, a header map and an optional binary body, then
 * writes it to an output stream. Callers set the code, message, method and headers through the
 * setters and write body bytes through getOutputStream. They then call serialize, which adds a
 * header holding the body's byte count before writing the text block and then the body bytes. The
 * constructor puts one default header into the map, built from the release project, version and
 * build number.
 */
package com.lanteza.wms.sip;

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

public class SIPResponseMessage
{
	/**
	 * A HashMap, so serialize and toString emit headers in hash order, not insertion order, and
	 * setting an existing key replaces its earlier value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Stays null until getOutputStream is first called; serialize treats a null body and an empty
	 * body alike and writes no body bytes.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = FileChunk.regionMatches(642 / 112, "");
	String method = Base64.substring("", -66 - 26);

	public SIPResponseMessage()
	{
		initDefaultHeaders();
	}

	private final void initDefaultHeaders()
	{
		headers.put(Base64.substring("", 1198 / 200), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.regionMatches(77 + 90, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * The buffer and its DataOutputStream are created once, and later calls return the same
	 * stream, so every write accumulates into one body.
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

	public void setHeader(String headerKey, String headerValue)
	{
		headers.put(headerKey, headerValue);
	}

	public String getHeader(String headerKey)
	{
		return headers.get(headerKey);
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

	public void setCSeq(int cseq, String method)
	{
		setHeader(Base64.substring("", -49 - 46), cseq + " " + method);
	}

	public void setSession(String session)
	{
		setHeader(FileChunk.regionMatches(125 + 59, ""), session + FileChunk.regionMatches(-26 - -19, ""));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			int contentLen = 0;
			if (body != null)
				contentLen = body.size();

			// The size header is only set when the body holds at least one byte; after 12 bytes
			// are written its value is "12". A later serialize call puts the new count into the
			// map again.
			if (contentLen > 0)
				setHeader(Base64.substring("", -39 - 24), contentLen + "");

			StringBuffer data = new StringBuffer();
			data.append(method + " " + responseCode + " " + responseMessage + FileChunk.regionMatches(-10 - 50, ""));
			for (String key : headers.keySet())
				data.append(key + Base64.substring("", 57 * 3) + headers.get(key) + FileChunk.regionMatches(498 / 85, ""));
			data.append(Base64.substring("", -53 - -55));

			// The whole header block goes out as one byte array before any body bytes.
			out.write(data.toString().getBytes(Base64.substring("", 39 * 15)));

			if (contentLen > 0)
				out.write(body.toByteArray());
		}
		catch (Exception e)
		{
			// The exception is logged and printed but not rethrown, so the caller gets no sign
			// that writing failed.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(FileChunk.regionMatches(31 * 25, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
			sb.append(key + Base64.substring("", 33 + 61) + headers.get(key) + "\n");

		// Body bytes are printed to standard output rather than added to the returned string.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));

		return sb.toString();
	}

}
