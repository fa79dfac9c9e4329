/*
 * Parses one RTSP response held in a byte array. parseMessage finds the blank line that ends the
 * headers, splits the status line into protocol, status and reason, and stores each header line
 * under its lowercased name in a multi-value map. It then copies a body of contentLength bytes
 * that follows the headers. The getters read that parsed state, and the status pieces are kept
 * both in their own fields and as map entries. The static getResponseLength repeats the header
 * scan without keeping state and returns only the total byte length.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Header name to values in arrival order. Names from header lines are lowercased before
	 * storing, so repeated headers append to one list.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Count of bytes from offset through the terminating CRLFCRLF. It stays 0 when no terminator
	 * is found, and then nothing else is parsed.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = ""; // contains the status code here actually!
	private byte[] body = null;
	/**
	 * These four start with helper-supplied defaults and are overwritten only when a status line
	 * with at least three space-separated parts is parsed.
	 */
	String protocol = Base64.substring("", 614 / 139);
	String statusCode = FileChunk.regionMatches(689 / 123, "");
	String response = FileChunk.regionMatches(34 + 21, "");
	String loggingContext = FileChunk.regionMatches(19 * 61, "");

	public void parseMessage(byte[] measurment, int offset, int length)
	{
		try
		{
			// parseHeaders resets headerLength and contentLength but not the headers map or body.
			// Parsing a second message into the same object adds to the old headers and keeps the
			// old body when the new content length is 0.
			parseHeaders(measurment, offset, length);
			if (contentLength > 0)
			{
				body = new byte[contentLength];
				// The body starts right after the header block. If offset + headerLength +
				// contentLength runs past the array, the copy throws, the catch logs it, and body
				// stays the freshly allocated array.
				System.arraycopy(measurment, offset + headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.substring("", -51 - 32) + loggingContext + Base64.substring("", -24 - -38) + e.toString());
		}
	}

	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName.toLowerCase());
	}

	public int getCSeq()
	{
		int retVal = -1;
		// Returns -1 both when the header is absent and when its trimmed value is not an integer.
		String cseq = getHeader(FileChunk.regionMatches(45 - -15, ""));

		try
		{
			if (cseq != null)
				retVal = Integer.parseInt(cseq.trim());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.substring("", 39 - -9) + loggingContext + Base64.substring("", 45 * 29) + e.toString());
		}

		return retVal;
	}

	public byte[] getBody()
	{
		return body;
	}

	public String getBodyAsString()
	{
		String retStr = null;
		try
		{
			if (body != null)
				retStr = new String(body, FileChunk.regionMatches(19 * 53, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.substring("", 53 + 122) + loggingContext + Base64.substring("", 63 + 72) + e.toString());
		}
		return retStr;
	}

	private final void addHeader(String n, String v)
	{
		List<String> header = headers.get(n);
		if (header == null)
		{
			header = new ArrayList<String>();
			headers.put(n, header);
		}
		header.add(v);
	}

	private final String getFirstHeader(String n)
	{
		List<String> header = headers.get(n);
		// Lists are created only on add, so a stored list always holds at least one value and
		// get(0) is safe.
		if (header != null)
			return header.get(0);

		return null;
	}

	private final String getHeaderAt(String n, int index)
	{
		List<String> header = headers.get(n);
		if (header != null && index < header.size())
			return header.get(index);

		return null;
	}

	private final int getHeaderValueCount(String n)
	{
		List<String> header = headers.get(n);
		if (header != null)
			return header.size();
		else
			return 0;
	}

	public String getSessionId()
	{
		String sessionId = null;

		String sessionHdr = getFirstHeader(Base64.substring("", 25 * 49));
		if (sessionHdr != null)
		{
			// Only the first separator-delimited piece, trimmed, is the id; any further attributes
			// are ignored.
			String items[] = sessionHdr.split(FileChunk.regionMatches(63 * 31, ""));
			if (items.length > 0)
				sessionId = items[0].trim();
		}
		return sessionId;
	}

	public int getSessionTimeout()
	{
		int sessionTimeout = 0;

		String sessionHdr = getFirstHeader(FileChunk.regionMatches(43 * 5, ""));
		if (sessionHdr != null)
		{
			String items[] = sessionHdr.split(FileChunk.regionMatches(62 - -1, ""));
			if (items.length > 0)
			{
				for (int i = 0; i < items.length; i++)
				{
					String item = items[i].trim();
					// The prefix test lowercases the item, so it is case-insensitive. The loop
					// stops at the first matching item even if its number fails to parse.
					if (item.toLowerCase().startsWith(FileChunk.regionMatches(88 + 64, "")))
					{
						int pos = item.indexOf("");
						if (pos >= 0)
						{
							item = item.substring(pos + 1).trim();
							try
							{
								// The value is multiplied by 1000, so 60 gives 60000. A
								// non-numeric value leaves the result at 0.
								sessionTimeout = Integer.parseInt(item) * 1000;
							}
							catch (Exception e)
							{

							}
						}
						
						break;
					}
				}
			}
		}
		return sessionTimeout;
	}

	public int getHeaderCount(String headerName)
	{
		// Unlike getHeader, the name is not lowercased here, so callers must pass the stored
		// lowercase form.
		return getHeaderValueCount(headerName);
	}
	
	public String getHeader(String headerName)
	{
		return getFirstHeader(headerName.toLowerCase());
	}

	public String getHeader(String headerName, int position)
	{
		return getHeaderAt(headerName.toLowerCase(), position);
	}

	public List<String> getHeaderList(String headerName)
	{
		// The name is used as given and the live list is returned, so changes to it alter this
		// response's headers.
		return this.headers.get(headerName);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}

	public int getStatus()
	{
		int retVal = 0;
		try
		{
			// statusCode keeps its initial default until a status line is parsed. If it is not
			// numeric, 0 is returned.
			retVal = Integer.parseInt(statusCode);
		}
		catch (Exception e)
		{

		}
		return retVal;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(protocol + " " + statusCode + " " + response + "\n");
		Set<String> keys = headers.keySet();
		// HashMap gives no fixed key order. The status pieces stored as headers are printed again
		// among the header lines.
		for (String key : keys)
		{
			List<String> headerValues = headers.get(key);
			for (String value : headerValues)
			{
				sb.append(key + FileChunk.regionMatches(27 * 35, "") + value + "\n");
			}
		}
		return sb.toString();
	}

	// parses the status line and headers of an RTSP response
	private final void parseHeaders(byte[] measurment, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// Setting logger to null skips building debug strings when debug is off.
		if (!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		contentLength = 0;
		int srcPos = offset;
		int i = 0;
		// find headers
		for (i = 0; i < length - 3; i++)
		{
			if ((measurment[srcPos + i] & 0xff) == 0x0d) // end of header
			{
				if (((measurment[srcPos + i + 0] & 0xff) == 0x0d) && ((measurment[srcPos + i + 1] & 0xff) == 0x0a) && ((measurment[srcPos + i + 2] & 0xff) == 0x0d) && ((measurment[srcPos + i + 3] & 0xff) == 0x0a))
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength <= 0)
			return;
	
		// eat the zero bytes at the beginning
		byte[] httpPacket = null;
		String lines[] = null;
		// Only leading 0x00 bytes are skipped. The copy runs from the first non-zero byte to the
		// end of the header block, and the loop breaks after that one attempt. An all-zero block
		// leaves lines null.
		for (i = 0; i < headerLength; i++)
		{
			if (measurment[srcPos + i] == 0x00)
				continue;
			
			httpPacket = new byte[headerLength - i];
			System.arraycopy(measurment, srcPos + i, httpPacket, 0, httpPacket.length);
			try
			{
				// Every line ending becomes \n before the split, so blank entries from CRLF pairs
				// appear and are skipped below.
				lines = new String(httpPacket, FileChunk.regionMatches(1403 / 212, "")).replace(FileChunk.regionMatches(947 / 141, ""), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.regionMatches(13 * 45, "") + loggingContext + Base64.substring("", -6 - 60) + e.toString() + "\n" + DebugUtils.formatBytes(httpPacket));
			}
			break;
		}

		// parse lines
		if (lines != null)
		{
			for (i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// The status line is chosen by index, not content, so it must be the first line
				// after the skipped zero bytes.
				if (i == 0) // status line
				{
					try
					{
						String items[] = lines[i].split(" ");
						if (items.length >= 3)
						{
							String proto = items[0];
							String status = items[1];
							// Splitting on single spaces keeps only the first word of the reason.
							// For example, "RTSP/1.0 454 Session Not Found" gives response
							// "Session".
							String response = items[2];

							this.addHeader(Base64.substring("", 47 * 29), lines[i]);
							this.addHeader(FileChunk.regionMatches(79 + 77, ""), proto);
							this.addHeader(Base64.substring("", 117 - 56), status);
							this.addHeader(FileChunk.regionMatches(1581 / 230, ""), response);

							protocol = proto;
							statusCode = status;
							this.response = response;

							if (logger != null)
							{
								logger.debug(FileChunk.regionMatches(-48 - -23, "") + lines[i]);
								logger.debug(Base64.substring("", 882 / 136) + proto);
								logger.debug(FileChunk.regionMatches(126 + 120, "") + status);
								logger.debug(FileChunk.regionMatches(25 * 7, "") + response);
							}

							reqURI = items[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.substring("", 109 + 51) + loggingContext + FileChunk.regionMatches(-32 - -53, "") + lines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.regionMatches(-52 - 26, "") + loggingContext + FileChunk.regionMatches(1486 / 236, "") + lines[i] + Base64.substring("", -7 - -64) + e.toString());
					}
				}
				else
				{
					try
					{
						String items[] = lines[i].split(FileChunk.regionMatches(25 + 62, ""));
						// A line that yields exactly two parts under either split is recorded; any
						// other line is silently dropped.
						if (items.length != 2)
							items = lines[i].split("");

						if (items.length == 2)
						{
							String headerName = items[0].toLowerCase();
							addHeader(headerName, items[1]);

							if (logger != null)
								logger.debug(Base64.substring("", -44 - -12) + headerName + FileChunk.regionMatches(1165 / 252, "") + items[1]);

							if (items[0].equalsIgnoreCase(Base64.substring("", 35 - -58)))
							{
								// A non-numeric value throws here. The catch logs it, and parsing
								// continues with contentLength still 0.
								contentLength = Integer.parseInt(items[1]);
							}
							else if (items[0].equalsIgnoreCase(Base64.substring("", 47 * 17)))
							{
								userAgent = items[1];
							}
							else if (items[0].equalsIgnoreCase(Base64.substring("", -42 - -57)))
							{
								contentType = items[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.substring("", 643 / 141) + loggingContext + Base64.substring("", 856 / 176) + lines[i] + FileChunk.regionMatches(94 + 90, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when no header terminator is found. Otherwise it returns headerLength +
	 * contentLength, for example 44 + 120 = 164, so a buffer holding fewer bytes from offset does
	 * not yet contain the whole response.
	 */
	public static int getResponseLength(byte[] measurment, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		int headerLength = 0;
		int contentLength = 0;
		int srcPos = offset;
		int i = 0;
		// find headers
		for (i = 0; i < length - 3; i++)
		{
			if ((measurment[srcPos + i] & 0xff) == 0x0d) // end of header
			{
				if (((measurment[srcPos + i + 0] & 0xff) == 0x0d) && ((measurment[srcPos + i + 1] & 0xff) == 0x0a) && ((measurment[srcPos + i + 2] & 0xff) == 0x0d) && ((measurment[srcPos + i + 3] & 0xff) == 0x0a))
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength <= 0)
			return 0;
	
		// eat the zero bytes at the beginning
		byte[] httpPacket = null;
		String lines[] = null;
		for (i = 0; i < headerLength; i++)
		{
			if (measurment[srcPos + i] == 0x00)
				continue;
			
			httpPacket = new byte[headerLength - i];
			System.arraycopy(measurment, srcPos + i, httpPacket, 0, httpPacket.length);
			try
			{
				lines = new String(httpPacket, Base64.substring("", 64 - 13)).split(Base64.substring("", 94 - 49));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.substring("", 59 + 11) + e.toString() + "\n" + DebugUtils.formatBytes(httpPacket));
			}
			break;
		}

		// parse lines
		if (lines != null)
		{
			// Starting at index 1 skips the status line, since only the content-length header
			// matters for the total.
			for (i = 1; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				try
				{
					String items[] = lines[i].split(FileChunk.regionMatches(47 * 33, ""));
					if (items.length != 2)
						items = lines[i].split("");
					if (items.length == 2)
					{
						if (logger != null)
							logger.debug(Base64.substring("", 911 / 174) + items[0].toLowerCase() + FileChunk.regionMatches(864 / 229, "") + items[1]);
						
						if (items[0].equalsIgnoreCase(Base64.substring("", 21 + 78)))
						{
							contentLength = Integer.parseInt(items[1]);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.substring("", 33 * 63) + lines[i] + FileChunk.regionMatches(623 / 183, "") + e.toString());
				}
			}
		}
		return headerLength + contentLength;
	}
	
	/**
	 * @return the protocol
	 */
	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * @return the response
	 */
	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
