/*
 * Parses one request from a byte range into a map of header values plus a few cached fields, then
 * serves typed reads over them. The constructor stores the buffer reference, offset and length,
 * then runs parseHeaders at once. That method finds the blank line ending the header block and
 * records the request line and each name-value header. It also caches method type, request URI,
 * content length, content type and transport. Later getters re-read the map or the stored buffer,
 * so the buffer must stay unchanged while the message is used, and session details are reached
 * through the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.sip;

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

/**
 * This class contains the SIP request headers as well as the content
 * 
 */
public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Request-line pieces sit under fixed computed keys and every other header under its
	 * lowercased name; a later line with the same name replaces an earlier one.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including the terminating blank line, so the body starts at
	 * dataOffset + headerLength; it stays 0 when no terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String contentType = "";
	private String transport = "";
	/**
	 * Reference to the caller's buffer, not a copy; getBodyAsString reads the body from it later.
	 */
	private byte[] rawData = null;
	private int dataOffset = 0;
	private int dataLength = 0;

	private RtmpRequestMessage rtmpRequest = null;

	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * rtmpRequest must be non-null for the vhost, session and address getters, which dereference
	 * it directly. Parsing runs here, and per-line failures are caught and logged, so a bad header
	 * line leaves that line out of the map rather than failing construction.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		rawData = data;
		dataOffset = offset;
		dataLength = length;
		parseRequest(data, offset, length);
	}
	
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	/**
	 * Exact-match lookup: ordinary headers are stored lowercased, so a mixed-case key returns
	 * null, as does an absent header.
	 */
	public String getHeader(String key)
	{
		return this.headers.get(key);
	}
	
	/**
	 * Compares against each known name in turn and returns the first match, or METHOD_UNKNOWN. The
	 * comparison is case-sensitive, which is why parseHeaders uppercases the token first;
	 * methodName must not be null.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;
		if (methodName.equals(Base64.substring("", 54 - -41)))
			methodType = METHOD_INVITE;
		else if (methodName.equals(FileChunk.regionMatches(28 + 51, "")))
			methodType = METHOD_ACK;
		else if (methodName.equals(FileChunk.regionMatches(15 - 18, "")))
			methodType = METHOD_CANCEL;
		else if (methodName.equals(FileChunk.regionMatches(797 / 132, "")))
			methodType = METHOD_OPTIONS;
		else if (methodName.equals(Base64.substring("", 43 * 57)))
			methodType = METHOD_BYE;
		else if (methodName.equals(FileChunk.regionMatches(56 - 53, "")))
			methodType = METHOD_REFER;
		else if (methodName.equals(Base64.substring("", 39 * 51)))
			methodType = METHOD_NOTIFY;
		else if (methodName.equals(FileChunk.regionMatches(-38 - 49, "")))
			methodType = METHOD_MESSAGE;
		else if (methodName.equals(FileChunk.regionMatches(21 + 98, "")))
			methodType = METHOD_SUBSCRIBE;
		else if (methodName.equals(FileChunk.regionMatches(15 * 19, "")))
			methodType = METHOD_INFO;
		else if (methodName.equals(FileChunk.regionMatches(7 - -60, "")))
			methodType = METHOD_REGISTER;
		return methodType;
	}

	/**
	 * Parses the whole given range, not only up to the blank line, and returns a fresh map without
	 * touching any instance. Line endings are turned into newlines before splitting, so empty
	 * lines appear and are skipped. Only index 0 is treated as the request line, so text starting
	 * with a line break records no request line. Each line has its own try, so one bad line is
	 * logged while the rest still parse.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int off, int len)
	{
		Map<String, String> headers = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] headerLines = null;
		try
		{
			// A range outside data or an unsupported charset name throws here; the error is logged
			// and an empty map is returned.
			String header = new String(data, off, len, FileChunk.regionMatches(57 * 15, ""));
			header = header.replace(Base64.substring("", -10 - -8), "\n");
			header = header.replace("\r", "\n");
			headerLines = header.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.regionMatches(19 * 41, "") + e.toString() + "\n" + DebugUtils.formatBytes(data));
		}
		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				if (i == 0)
				{
					try
					{
						String[] parts = headerLines[i].split(" ");
						headers.put(FileChunk.regionMatches(106 - 98, ""), headerLines[i]);
						headers.put(FileChunk.regionMatches(282 / 76, ""), parts[0].toUpperCase());
						// substring(1) drops the first character of the second token, so the line
						// "X /a b" stores "a". Missing tokens become empty strings, and an empty
						// second token would make substring throw and be logged.
						headers.put(Base64.substring("", -32 - 11), parts.length > 1 ? parts[1].substring(1) : "");
						headers.put(Base64.substring("", 72 + 63), parts.length > 2 ? parts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 39 * 15) + headerLines[i] + Base64.substring("", 37 * 47) + e.toString());
					}
				}
				else
				{
					try
					{
						// When the first split does not give exactly two parts a second split is
						// tried, and a line that still does not give two parts is dropped
						// silently.
						String[] parts = headerLines[i].split(Base64.substring("", 2 + 125));
						if (parts.length != 2)
							parts = headerLines[i].split("");
						if (parts.length == 2)
							headers.put(parts[0].toLowerCase(), parts[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.regionMatches(15 * 13, "") + headerLines[i] + Base64.substring("", -45 - 4) + e.toString());
					}
				}
			}
		}
		return headers;
	}
	
	/**
	 * Cheap check on a buffer: returns null when no CR LF CR LF appears in the range, else
	 * {headerLength, contentLength}. For the range "A\r\n\r\n" (len 5) the match is at x = 1, so
	 * headerLength is 5. contentLength stays 0 when no matching line is found.
	 */
	public static int[] quickParseHeader(byte[] data, int off, int len)
	{
		int[] ret = null;

		int contentLength = 0;
		int headerLength = 0;
		// Stopping before len - 3 keeps data[off + x + 3] inside the range, so a range shorter
		// than 4 bytes never matches.
		for (int x = 0; x < len - 3; x++)
		{
			if (	data[off + x] == '\r' &&
					data[off + x] == '\r' &&
					data[off + x + 1] == '\n' &&
					data[off + x + 2] == '\r' &&
					data[off + x + 3] == '\n')
			{
				headerLength = x + 4;
				break;
			}
		}
		if (headerLength > 0)
		{
			String[] headerLines = null;
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(data, off, headerBytes, 0, headerLength);
			try
			{
				String header = new String(headerBytes, Base64.substring("", 875/198));
				header = header.replace(FileChunk.regionMatches(11 * 53, ""), "\n");
				header = header.replace("\r", "\n");
				headerLines = header.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.regionMatches(61 * 53, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}

			if (headerLines != null)
			{
				for (int i = 0; i < headerLines.length; i++)
				{
					if (headerLines[i].length() == 0)
						continue;

					if (i > 0)
					{
						try
						{
							String[] parts = headerLines[i].split(FileChunk.regionMatches(53 * 49, ""));
							if (parts.length != 2)
								parts = headerLines[i].split("");
							// Stops at the first line whose name matches case-insensitively. A
							// non-numeric value throws, is logged, and the scan moves on to later
							// lines.
							if (parts.length == 2 && parts[0].equalsIgnoreCase(Base64.substring("", 111 + 20)))
							{
								contentLength = Integer.parseInt(parts[1]);
								break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 1223/243) + headerLines[i] + FileChunk.regionMatches(9 * 33, "") + e.toString());
						}
					}
				}
			}
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}

		return ret;
	}
	
	/**
	 * Fills the instance fields and header map. headerLength and contentLength are reset first, so
	 * a repeat call through parseRequest recomputes them, but the map keeps entries from earlier
	 * calls.
	 */
	private final void parseHeaders(byte[] data, int off, int len)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		this.headerLength = 0;
		this.contentLength = 0;
		for (int x = 0; x < len - 3; x++)
		{
			if (	data[off + x] == '\r' &&
					data[off + x] == '\r' &&
					data[off + x + 1] == '\n' &&
					data[off + x + 2] == '\r' &&
					data[off + x + 3] == '\n')
			{
				this.headerLength = x + 4;
				break;
			}
		}
		// Without a terminating blank line nothing is parsed: the map stays empty and methodType
		// stays METHOD_UNKNOWN.
		if (this.headerLength <= 0)
			return;

		String[] headerLines = null;

		byte[] headerBytes = new byte[this.headerLength];
		System.arraycopy(data, off, headerBytes, 0, this.headerLength);
		try
		{
			String header = new String(headerBytes, Base64.substring("", 49 * 33));
			// Unlike the static helpers, no carriage returns are rewritten here, so the computed
			// separator alone decides where lines break.
			headerLines = header.split(Base64.substring("", 63 * 11));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 39 - 61) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] parts = headerLines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and ignored, leaving methodType and requestUri at their defaults; tokens
						// past the third are ignored.
						if (parts.length >= 3)
						{
							String methodName = parts[0].toUpperCase();
							this.headers.put(Base64.substring("", 13 * 51), headerLines[i]);
							this.headers.put(FileChunk.regionMatches(4 - -1, ""), methodName);
							this.headers.put(Base64.substring("", 923 / 247), parts[1]);
							this.headers.put(FileChunk.regionMatches(-1 - 41, ""), parts[2]);
							this.methodType = this.methodNameToType(methodName);

							if (logger != null)
							{
								logger.debug(FileChunk.regionMatches(8 - 53, "") + ((String) headerLines[i]));
								logger.debug(Base64.substring("", 82 + 16) + methodName);
								logger.debug(Base64.substring("", -28 - 52) + parts[1]);
								logger.debug(Base64.substring("", 59 * 29) + parts[2]);
							}
							this.requestUri = parts[1];
						}
						else
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.regionMatches(-31 - 7, "") + headerLines[i]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", -55 + 62) + headerLines[i] + Base64.substring("", 50 + 87) + e.toString());
					}
				}
				else
				{
					try
					{
						String parts[] = headerLines[i].split(FileChunk.regionMatches(55 * 43, ""));
						if (parts.length != 2)
							parts = headerLines[i].split("");
						if (parts.length != 2)
							continue;

						// The header is stored before its value is parsed, so a non-numeric length
						// still leaves the raw string in the map. The exception then leaves the
						// contentLength field at 0.
						this.headers.put(parts[0].toLowerCase(), parts[1]);

						if (logger != null)
						{
							logger.debug(FileChunk.regionMatches(-4 - 62, "") + parts[0].toLowerCase() + Base64.substring("", 30 - -19) + parts[1]);
						}
						// Name matches here are case-insensitive, unlike getHeader.
						if (parts[0].equalsIgnoreCase(Base64.substring("", 66 + 27)))
							this.contentLength = Integer.parseInt(parts[1]);
						else if (parts[0].equalsIgnoreCase(Base64.substring("", 56 + 109)))
							this.contentType = parts[1];
						else if (parts[0].equalsIgnoreCase(Base64.substring("", 63 - -25)))
							this.transport = parts[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.substring("", 521/152) + headerLines[i] + Base64.substring("", 61 * 53) + e.toString());
					}
				}

			}
		}
	}

	/**
	 * Reads the value from the map rather than the contentLength field, returning 0 when it is
	 * missing or not an integer; a negative value is returned unchanged.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String lenstr = this.headers.get(FileChunk.regionMatches(49 * 37, ""));

		if (lenstr != null)
		{
			try
			{
				contentLength = Integer.parseInt(lenstr);
			}
			catch (Exception e)
			{
			}
		}
		return contentLength;
	}

	/**
	 * Returns the stored first request-line token, or a computed fallback when no request line was
	 * parsed.
	 */
	public String getMethodString()
	{
		String methodString = this.headers.get(FileChunk.regionMatches(-37 - -58, ""));
		if (methodString == null)
			methodString = FileChunk.regionMatches(8 + 80, "");

		return methodString;
	}

	/**
	 * Takes the first space-separated token of the stored value, so "12 X" gives 12; a missing
	 * header or non-numeric token gives 0.
	 */
	public int getCSeq()
	{
		int cSeq = 0;
		String cSeqString = this.headers.get(FileChunk.regionMatches(1024/226, ""));

		if (cSeqString != null)
		{
			String[] parts = cSeqString.split(" ");
			if (parts.length > 0)
			{
				try
				{
					cSeq = Integer.parseInt(parts[0]);
				}
				catch (Exception e)
				{
				}
			}
		}
		return cSeq;
	}

	public int getMethod()
	{
		return this.methodType;
	}

	/**
	 * Returns the last element after splitting the stored value with an empty pattern, or null
	 * when the header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String trackIdString = this.headers.get(FileChunk.regionMatches(3 - -57, ""));

		if (trackIdString != null)
		{
			String[] parts = trackIdString.split("");
			if (parts.length > 0)
				trackId = parts[parts.length - 1];
		}
		return trackId;
	}

	/**
	 * Copies getContentLength() bytes starting right after the header block in the stored buffer.
	 * If the buffer is too short the copy throws, the error is logged and an empty string is
	 * returned, as happens for a zero or negative length.
	 */
	public String getBodyAsString()
	{
		String bodyStr = "";
		int contentLength = this.getContentLength();
		if (contentLength > 0)
		{
			try
			{
				byte[] bodyBytes = new byte[contentLength];
				System.arraycopy(this.rawData, this.dataOffset + this.headerLength, bodyBytes, 0, contentLength);

				bodyStr = new String(bodyBytes, Base64.substring("", 47 * 21));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.regionMatches(-40 - -7, "") + e.toString());
			}
		}

		return bodyStr;
	}

	/**
	 * Reads through the wrapped request's session info and returns null when that info is absent;
	 * setSessionId likewise does nothing then.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo rtmpSessionInfo = this.rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null)
			sessionId = rtmpSessionInfo.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo rtmpSessionInfo = this.rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null)
			rtmpSessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return this.rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		return this.rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return this.rtmpRequest.getHostPort();
	}

	/**
	 * Starts with the value under one computed key, then lists every other header except four
	 * excluded keys in HashMap iteration order, which is unspecified. The body is appended only
	 * when getContentLength() is positive.
	 */
	@Override
	public String toString()
	{
		String[] hdrStr = { Base64.substring("", 394/87), FileChunk.regionMatches(17 * 37, ""), Base64.substring("", 9 * 43), FileChunk.regionMatches(-3 + 7, "") };
		List<String> commonHeader = new ArrayList<String>();
		for (int i = 0; i < hdrStr.length; i++)
			commonHeader.add(hdrStr[i]);

		StringBuffer sb = new StringBuffer();
		sb.append((String) this.headers.get(Base64.substring("", 13 - -44)) + "\n");
		for (String key : this.headers.keySet())
		{
			if (commonHeader.contains(key))
				continue;
			sb.append(key + FileChunk.regionMatches(49 * 31, "") + this.headers.get(key) + "\n");
		}
		if (this.getContentLength() > 0)
			sb.append(FileChunk.regionMatches(873 / 132, "") + this.getBodyAsString() + Base64.substring("", 692/161));
		return sb.toString();
	}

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
