/*
 * Parses one RTSP request held in a caller's byte buffer and exposes its headers, method, body and
 * the owning session's details. The constructor keeps references to the buffer, offset and length.
 * It then calls parseHeaders, which finds the blank-line terminator, decodes only the header bytes
 * into a map keyed by lowercase name, and records the header length, method type, request URI and
 * a few chosen header values. The body is never copied during parsing: getBodyAsString reads it
 * later from the same buffer, just after the header. Session, vhost, address and host-port queries
 * go to the wrapped RtmpRequestMessage, and two static helpers parse headers without building an
 * instance.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Method codes returned by methodNameToType and getMethod; METHOD_UNKNOWN is also the value
	 * left when the request line cannot be parsed.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * Header values keyed by lowercase name, plus entries for the request-line parts under fixed
	 * keys; a repeated header keeps its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Bytes from offset through the end of the header terminator; 0 when no terminator was found,
	 * and then the map stays empty.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";

	/**
	 * The caller's buffer is held by reference, not copied, so the body bytes must stay in place
	 * until getBodyAsString has read them.
	 */
	private byte rawBytes[] = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;

	private RtmpRequestMessage rtmpRequest = null;

	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte buffer[], int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.rawBytes = buffer;
		this.bufferOffset = offset;
		this.bufferLength = length;
		parseRequest(buffer, offset, length);
	}

	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseHeaders(buffer, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	/**
	 * Tests twelve candidate strings in order with case-sensitive equals; the first match wins and
	 * no match yields METHOD_UNKNOWN. parseHeaders upper-cases the name before calling this, and a
	 * null name throws.
	 */
	public int methodNameToType(String name)
	{
		int result = METHOD_UNKNOWN;

		if (name.equals(FileChunk.regionMatches(49 - -15, "")))
			result = METHOD_DESCRIBE;
		else if (name.equals(FileChunk.regionMatches(47 * 9, "")))
			result = METHOD_ANNOUNCE;
		else if (name.equals(Base64.substring("", 69 + 115)))
			result = METHOD_GET_PARAMETER;
		else if (name.equals(FileChunk.regionMatches(2 - -31, "")))
			result = METHOD_OPTIONS;
		else if (name.equals(FileChunk.regionMatches(939 / 163, "")))
			result = METHOD_PAUSE;
		else if (name.equals(FileChunk.regionMatches(17 + 62, "")))
			result = METHOD_PLAY;
		else if (name.equals(FileChunk.regionMatches(23 * 21, "")))
			result = METHOD_RECORD;
		else if (name.equals(Base64.substring("", 1090 / 241)))
			result = METHOD_REDIRECT;
		else if (name.equals(FileChunk.regionMatches(13 * 7, "")))
			result = METHOD_SETUP;
		else if (name.equals(FileChunk.regionMatches(25 * 43, "")))
			result = METHOD_SET_PARAMETER;
		else if (name.equals(Base64.substring("", 737 / 213)))
			result = METHOD_TEARDOWN;
		else if (name.equals(FileChunk.regionMatches(27 * 17, "")))
			result = METHOD_GET;

		return result;
	}

	/**
	 * Parses every header line of buf into a new map without touching any instance. The first
	 * line, if non-empty, yields four entries: the whole line, the upper-cased first token, the
	 * second token without its first character (empty if missing) and the third token (empty if
	 * missing). Each later line that splits into exactly two parts becomes a lowercase-name entry,
	 * and other lines are dropped. Unlike parseHeaders, this decodes all length bytes rather than
	 * stopping at a terminator.
	 */
	public static Map<String, String> fullParseHeader(byte[] buf, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		String[] lines = null;

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			String httpRequestHeader = new String(buf, offset, length, Base64.substring("", 7 * 49));
			httpRequestHeader = httpRequestHeader.replace(FileChunk.regionMatches(-44 - 26, ""), "\n");
			// After the replacements every remaining carriage return is a newline, so splitting on
			// newline alone separates the lines; the empty pieces this leaves are skipped below.
			httpRequestHeader = httpRequestHeader.replace("\r", "\n");
			lines = httpRequestHeader.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.regionMatches(285 / 60, "") + e.toString() + "\n" + DebugUtils.formatBytes(buf));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				// Empty pieces are skipped but still counted by i, so the request-line branch runs
				// only if the very first piece is non-empty.
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String headerParts[] = lines[i].split(" ");
						headers.put(FileChunk.regionMatches(108 / 33, ""), lines[i]);
						headers.put(FileChunk.regionMatches(27 * 29, ""), headerParts[0].toUpperCase());
						headers.put(Base64.substring("", 1545 / 243), headerParts.length > 1 ? headerParts[1].substring(1) : "");
						headers.put(FileChunk.regionMatches(-66 - 12, ""), headerParts.length > 2 ? headerParts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class)
								.error(FileChunk.regionMatches(82 + 90, "") + lines[i] + Base64.substring("", 16 - 11) + e.toString());
					}
				}
				else
				{
					try
					{
						String headerParts[] = lines[i].split(Base64.substring("", 485 / 110));
						if (headerParts.length != 2)
							headerParts = lines[i].split("");

						if (headerParts.length == 2)
						{
							headers.put(headerParts[0].toLowerCase(), headerParts[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class)
								.error(FileChunk.regionMatches(18 + 88, "") + lines[i] + FileChunk.regionMatches(-6 - 47, "") + e.toString());
					}
				}

			}
		}
		return headers;
	}

	/**
	 * Returns {headerSize, contentLength}, or null when no terminator occurs within length bytes.
	 * headerSize counts through the terminator, so the body starts at offset + headerSize.
	 * contentLength stays 0 unless a matching header line is found, and the scan stops at the
	 * first one. Example: a terminator starting at index 40 gives headerSize 44, and a declared
	 * length of 120 gives {44, 120}.
	 */
	public static int[] quickParseHeader(byte buf[], int offset, int length)
	{
		int[] results = null;

		int headerSize = 0;
		int contentLength = 0;

		// Stopping below length - 3 keeps offset + i + 3 inside the window; with length 10 the
		// last i checked is 6, which reads index 9.
		for (int i = 0; i < length - 3; i++)
		{
			if (buf[offset + i] == '\r')
			{
				if (buf[offset + i] == '\r' && buf[offset + i + 1] == '\n' && buf[offset + i + 2] == '\r' && buf[offset + i + 3] == '\n')
				{
					headerSize = i + 4;
					break;
				}
			}
		}

		if (headerSize > 0)
		{
			String[] lines = null;

			byte[] headerMessage = new byte[headerSize];
			System.arraycopy(buf, offset, headerMessage, 0, headerSize);

			try
			{
				String httpRequestHeader = new String(headerMessage, FileChunk.regionMatches(1131 / 220, ""));
				httpRequestHeader = httpRequestHeader.replace(FileChunk.regionMatches(1523 / 249, ""), "\n");
				httpRequestHeader = httpRequestHeader.replace("\r", "\n");

				lines = httpRequestHeader.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.substring("", 123 + 126) + e.toString() + "\n" + DebugUtils.formatBytes(headerMessage));
			}

			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;
					// The first line is the request line and holds no header, so it is passed
					// over.
					if (i > 0)
					{
						try
						{
							String headerParts[] = lines[i].split(FileChunk.regionMatches(37 * 39, ""));
							if (headerParts.length != 2)
								headerParts = lines[i].split("");
							if (headerParts.length == 2)
							{
								if (headerParts[0].equalsIgnoreCase(Base64.substring("", 685 / 177)))
								{
									// A non-numeric value throws here; the exception is caught and
									// logged, and the scan moves on to the next line.
									contentLength = Integer.parseInt(headerParts[1]);
									break; // we have what we need
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.substring("", 69 + 19) + lines[i] + FileChunk.regionMatches(474 / 107, "") + e.toString());
						}
					}
				}
			}

			results = new int[2];
			results[0] = headerSize;
			results[1] = contentLength;
		}

		return results;
	}

	/**
	 * Finds the terminator the same way quickParseHeader does, decodes only those headerLength
	 * bytes, then reads the request line and each header line into the fields. Without a
	 * terminator it returns with headerLength 0, an empty map and METHOD_UNKNOWN.
	 */
	private final void parseHeaders(byte[] buf, int offset, int length)
	{
		String[] lines = null;

		// The logger is nulled when debug is off, so the per-line debug output below costs only a
		// null check.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// find location of header terminator
		headerLength = 0;
		// Both counters are reset before scanning so that a failed search leaves headerLength at
		// 0.
		contentLength = 0;

		for (int i = 0; i < length - 3; i++)
		{
			if (buf[offset + i] == '\r')
			{
				if (buf[offset + i] == '\r' && buf[offset + i + 1] == '\n' && buf[offset + i + 2] == '\r' && buf[offset + i + 3] == '\n')
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength <= 0)
			return;

		byte[] headerMessage = new byte[headerLength];
		System.arraycopy(buf, offset, headerMessage, 0, headerLength);

		try
		{
			String httpRequestHeader = new String(headerMessage, Base64.substring("", 81 + 121));
			lines = httpRequestHeader.split(FileChunk.regionMatches(12 - 8, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.regionMatches(3 * 33, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerMessage));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						String headerParts[] = lines[i].split(" ");
						// Fewer than three space-separated tokens is logged as an error and leaves
						// methodType and requestUri at their defaults; tokens beyond the third are
						// ignored.
						if (headerParts.length >= 3)
						{
							String method = headerParts[0].toUpperCase();
							headers.put(Base64.substring("", 575 / 124), lines[i]);
							headers.put(FileChunk.regionMatches(938 / 148, ""), method);
							headers.put(FileChunk.regionMatches(78 + 102, ""), headerParts[1]);
							headers.put(FileChunk.regionMatches(11 - 23, ""), headerParts[2]);

							methodType = methodNameToType(method);

							if (logger != null)
							{
								logger.debug(Base64.substring("", 127 - 118) + lines[i]);
								logger.debug(FileChunk.regionMatches(33 + 28, "") + method);
								logger.debug(Base64.substring("", 862 / 210) + headerParts[1]);
								logger.debug(FileChunk.regionMatches(299 / 87, "") + headerParts[2]);
							}

							// requestUri keeps the second token as given, whereas fullParseHeader
							// drops its first character.
							requestUri = headerParts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.substring("", 935 / 176) + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.regionMatches(75 - 4, "") + lines[i] + Base64.substring("", 65 + 13) + e.toString());
					}
				}
				else
				{
					try
					{
						String headerParts[] = lines[i].split(FileChunk.regionMatches(61 - 8, ""));
						if (headerParts.length != 2)
							headerParts = lines[i].split("");

						if (headerParts.length == 2)
						{
							headers.put(headerParts[0].toLowerCase(), headerParts[1]);
							if (logger != null)
								logger.debug(FileChunk.regionMatches(29 - -20, "") + headerParts[0].toLowerCase() + Base64.substring("", 61 * 59) + headerParts[1]);

							// Three headers are also copied into fields, matched
							// case-insensitively. A non-numeric value for the contentLength header
							// throws after its map entry is already stored, and the catch below
							// logs it.
							if (headerParts[0].equalsIgnoreCase(FileChunk.regionMatches(339 / 90, "")))
								contentLength = Integer.parseInt(headerParts[1]);
							else if (headerParts[0].equalsIgnoreCase(FileChunk.regionMatches(-19 + 111, "")))
								sessionHeader = headerParts[1];
							else if (headerParts[0].equalsIgnoreCase(Base64.substring("", 44 + 63)))
								transportHeader = headerParts[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.regionMatches(16 + 97, "") + lines[i] + FileChunk.regionMatches(955 / 203, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Reads from the header map rather than the contentLength field; returns 0 when the entry is
	 * absent or not an integer.
	 */
	public int getContentLength()
	{
		int iLen = 0;
		String value = headers.get(Base64.substring("", 544 / 160));
		if (value != null)
		{
			try
			{
				iLen = Integer.parseInt(value);
			}
			catch (Exception e)
			{
			}
		}
		return iLen;
	}

	public String getMethodString()
	{
		String result = headers.get(Base64.substring("", 15 * 11));
		if (result == null)
			result = FileChunk.regionMatches(19 + 75, "");
		return result;
	}

	/**
	 * Unlike getContentLength, a non-numeric value here throws NumberFormatException to the
	 * caller; an absent entry gives 0.
	 */
	public int getCSeq()
	{
		int seq = 0;
		String seqStr = headers.get(FileChunk.regionMatches(19 + 83, ""));
		if (seqStr != null)
		{
			seq = Integer.parseInt(seqStr);
		}
		return seq;
	}

	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last piece of a stored header value after splitting it, or null when that entry
	 * is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String url = headers.get(FileChunk.regionMatches(-46 + 109, ""));
		if (url != null)
		{
			String[] parts = url.split("");
			if (parts.length > 0)
			{
				trackId = parts[parts.length - 1];
			}
		}

		return trackId;
	}

	/**
	 * Copies the declared number of bytes starting right after the header in the original buffer
	 * and decodes them. If the buffer holds fewer bytes than declared, the copy throws, the error
	 * is logged and an empty string is returned. Example: offset 0, headerLength 44 and a length
	 * of 120 copy indices 44 to 163.
	 */
	public String getBodyAsString()
	{
		String body = "";

		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte[] bodyBytes = new byte[contentLength];
				System.arraycopy(rawBytes, bufferOffset + headerLength, bodyBytes, 0, contentLength);
				body = new String(bodyBytes, FileChunk.regionMatches(53 * 31, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.substring("", 35 + 10) + e.toString());
			}
		}
		return body;
	}

	/**
	 * The id is kept in the wrapped request's session info, not in this message; this returns
	 * null, and setSessionId does nothing, when there is no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;

		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Unlike getSessionId, this does not check for missing session info.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	/**
	 * Writes one stored entry first, then every other header except four excluded keys in the
	 * map's unordered iteration, then the body when the map declares a length.
	 */
	@Override
	public String toString()
	{
		String[] ignoreHeaders = new String[] { FileChunk.regionMatches(25 * 23, ""), Base64.substring("", 108 + 62), Base64.substring("", 107 + 108), FileChunk.regionMatches(92 + 114, "") };
		List<String> ignoreHeadersList = new ArrayList<String>();
		for (int i = 0; i < ignoreHeaders.length; i++)
			ignoreHeadersList.add(ignoreHeaders[i]);

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(FileChunk.regionMatches(620 / 110, ""))).append("\n");
		for (String key : headers.keySet())
		{
			if (ignoreHeadersList.contains(key))
				continue;
			sb.append(key).append(Base64.substring("", 13 * 9)).append(headers.get(key)).append("\n");
		}

		if (getContentLength() > 0)
			sb.append(Base64.substring("", 871 / 245)).append(getBodyAsString()).append(FileChunk.regionMatches(56 - 63, ""));

		return sb.toString();
	}

	/**
	 * The defer flags are only stored and returned; nothing in this class reads them.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}
