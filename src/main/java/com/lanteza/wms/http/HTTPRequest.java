/*
 * Wraps a raw request message as an HTTP request view. The constructor copies the message's header
 * and body bytes into arrays, parses the header block into a map, then splits one stored value
 * into a URL and a query string and parses the query into a name-to-values map. Body parameters
 * are parsed lazily, at most once, when a caller invokes parseBodyForParams, and they land in the
 * same map as the query parameters. The remaining getters read these maps and fields or delegate
 * to the wrapped message for length, port, address, security and path.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Kept after parsing because content length, port, session address, SSL state and path are
	 * read from it on each call.
	 */
	private RtmpRequestMessage requestMessage = null;
	/**
	 * Holds lower-cased names from the header lines plus several fixed keys filled from the first
	 * line; a repeated header keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order, query values first and body values after them
	 * once the body is parsed.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte headerBytes[] = null;
	private byte bodyBytes[] = null;
    /**
     * Guards parseBodyParams so that a second call cannot append every body value again as a
     * duplicate.
     */
    private boolean bodyParsed = false;
	/**
	 * These three default to empty strings, so their getters return "" rather than null when the
	 * request line or stored value is missing.
	 */
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	 public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		readMessage(requestMessage);
	}
	
	/**
	 * Header bytes and body bytes are read back to back from position 0, sized by the message's
	 * header and content lengths; with header length 120 and content length 30, bytes 0 to 119
	 * become the header and bytes 120 to 149 the body.
	 */
	private final void readMessage(RtmpRequestMessage requestMessage)
	{
		ByteBuffer body = requestMessage.getBody();

		int hl = requestMessage.getHeaderLength();
		int cl = requestMessage.getContentLength();

		headerBytes = new byte[hl];
		bodyBytes = new byte[cl];
		
		// Rewinding first makes the copy independent of wherever an earlier reader left the buffer
		// position.
		body.position(0);
		body.get(headerBytes);
		body.get(bodyBytes);

		parseHeaders(headerBytes);
		
		// When this stored value is absent or empty, the URL and query string stay empty and no
		// query parameters are added.
		String request = headers.get(Base64.substring("", 244/37));
		if (request != null && request.length() != 0)
		{
			// With a separator, the query string is everything after it and the URL everything
			// before it; without one, the whole value becomes the URL.
			int ep = request.indexOf("");
			if(ep < 0)
				requestURL = request;
			else
			{
				queryString = request.substring(ep+1);
				requestURL = request.substring(0,ep);
			}
			// Query parameters are always URL-decoded, unlike body parameters, whose decoding the
			// caller chooses.
			parseParameters(queryString, true);
		}
	}
    
    /**
     * The flag is set before the null and empty checks, so an empty body still counts as parsed.
     * If the charset conversion or parsing throws, the error is logged and any parameters already
     * added remain.
     */
    private final void parseBodyParams(boolean decode)
    {
        if (bodyParsed)
            return;
        bodyParsed = true;
        if (bodyBytes == null)
        	return;
        if (bodyBytes.length == 0)
        	return;

        try
        {
            String value = new String(bodyBytes, FileChunk.regionMatches(50, ""));
            parseParameters(value,decode);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.substring("", 523/147)+e.toString());
        }
    }
    
    public void parseBodyForParams(boolean decode)
    {
    	parseBodyParams(decode);
    }
    
    /**
     * Leaves body names and values undecoded; use the boolean overload to decode them.
     */
    public void parseBodyForParams()
    {
    	parseBodyParams(false);
    }
    
    /**
     * If decoding throws, for example on a malformed percent sequence, the error is logged and the
     * input is returned unchanged.
     */
    private final String urlDecode(String value)
	{
    	String out = value;
		try
		{
			out = URLDecoder.decode(out, FileChunk.regionMatches(27, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.regionMatches(1009/171, "")+value+FileChunk.regionMatches(98+31, "")+e.toString());
		}
		
    	return out;
	}
    
    /**
     * Splits the text into parts and skips empty ones. A part with its separator after position 0
     * gives a name and a value, a part without one gives a name only, and a part with the
     * separator at position 0 is dropped. A repeated name appends to its list. A name without a
     * value still gets an empty list, so it shows in getParameterNames while getParameter returns
     * null. An exception stops the loop, but the parts added before it are kept.
     */
    private final void parseParameters(String request, boolean decode)
    {
        try
        {
        	
            String[] qs = request.split(FileChunk.regionMatches(543/85, ""));
            for (int i = 0; i < qs.length; i++)
            {
                if (qs[i].length() == 0)
                    continue;
                String name = null;
                String value = null;
                int p = qs[i].indexOf("");
                if (p > 0)
                {
                    name = qs[i].substring(0, p);
                    value = qs[i].substring(p + 1);
                }
                else if (p < 0)
                {
                    name = qs[i];
                }
                
                if (name != null && decode)
                	name = urlDecode(name);
                if (value != null && decode)
                	value = urlDecode(value);

                if (name != null)
                {
                	List<String> values = parameters.get(name);
                	if (values == null)
                	{
                		values = new ArrayList<String>();
                		parameters.put(name, values);
                	}
                	if (value != null)
                		values.add(value);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.regionMatches(42, "")+e.toString());
        }
    }

	private final void parseHeaders(byte[] headerBytes)
	{
		String[] lines = null;
		
		try {
			// If the charset is rejected, lines stays null and no headers are stored; the error is
			// logged with a formatted dump of the bytes.
			lines = (new String(headerBytes, Base64.substring("", 19 * 15))).replace(FileChunk.regionMatches(62, ""), "\n").replace("\r", "\n").split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.substring("", 61 - 28) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				// This tests index 0, not the first non-empty line, so if the first entry is
				// empty, no later line is taken as the request line.
				if (i == 0)
				{
					try
					{
						// The line is split on spaces. The full line is stored, along with token 0
						// upper-cased, token 1 without its first character, and token 2 or "". For
						// "get /live/a HTTP/1.1" that stores "GET", "live/a" and "HTTP/1.1". A
						// one-token line throws at requestURI after the earlier puts, so those
						// puts are kept and the error is logged.
						String[] l = lines[i].split(" ");
						headers.put(FileChunk.regionMatches(-48, ""), lines[i]);
						headers.put(Base64.substring("", 47*39), l[0].toUpperCase());
						headers.put(FileChunk.regionMatches(6, ""), l.length > 1 ? l[1].substring(1) : "");
						headers.put(FileChunk.regionMatches(104, ""), l.length > 2 ? l[2] : "");
						requestURI = l[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.regionMatches(1155, "")+lines[i]+Base64.substring("", 109 - 92)+e.toString());
					}
				}
				else
				{
					try
					{
						// If the first split does not give exactly two parts, a second split is
						// tried. Lines still not in two parts are dropped, and values are stored
						// untrimmed under lower-cased names.
						String[] l = lines[i].split(FileChunk.regionMatches(46, ""));
						if (l.length != 2)
							l = lines[i].split("");

						if (l.length == 2)
						{
							headers.put(l[0].toLowerCase(), l[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.regionMatches(27 * 39, "")+lines[i]+Base64.substring("", 43 * 25)+e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Lower-casing the argument matches the stored header names whatever case the caller uses; a
	 * null argument throws.
	 */
	public String getHeader(String header)
	{
		return headers.get(header.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for a non-numeric one, so 0 cannot tell these apart
	 * from a real zero.
	 */
	public int getIntHeader(String header)
	{
		try
		{
			String value = headers.get(header.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Returns a copy, so changes by the caller do not touch the parsed headers.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> out = new HashSet<String>();
		out.addAll(headers.keySet());
		return out;
	}
	
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> out = new HashMap<String, String>();
		out.putAll(headers);
		return out;
	}
	
	public String getMethod()
	{
		return getHeader(FileChunk.regionMatches(117 - 25, ""));
	}

	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * Comes from the message's own content length, not from any parsed header.
	 */
	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}

	public String getRequestURI()
	{
		// Second token of the first line with its leading character kept, or "" if no request line
		// was parsed.
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}

	public String getContentType()
	{
		return getHeader(Base64.substring("", -19 - -25));
	}

	/**
	 * Returns the first value only; null for an unknown name or a name given without a value.
	 */
	public String getParameter(String name)
	{
    	List<String> values = parameters.get(name);
    	if (values != null)
		{
    		if (values.size() > 0)
    			return values.get(0);
			return null;
		}
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> out = new HashSet<String>();
		out.addAll(parameters.keySet());
		return out;
	}

	/**
	 * Returns null for an unknown name and an empty array for a name given without a value.
	 */
	public String[] getParameterValues(String name)
	{
    	List<String> values = parameters.get(name);
    	if (values != null)
		{
			String[] out = new String[values.size()];
			int i = 0;
			for(Iterator<String> iter = values.iterator(); iter.hasNext();)
			{
				out[i] = iter.next();
				i++;
			}
			return out;
		}
		return null;
	}
	
	/**
	 * Returns the live map, so changes by the caller alter this request, and a later body parse
	 * adds to what the caller holds.
	 */
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}

	/**
	 * Each call gives a fresh stream positioned at the start of the same body array.
	 */
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(Base64.substring("", -19 - -31));
	}

	public String getScheme()
	{
		// A fixed string that does not depend on isSecure.
		return Base64.substring("", 367/61);
	}

	/**
	 * Built from the product constant, release version and build number, not from any request
	 * header.
	 */
	public String getServerName()
	{
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.substring("", 81+18)+ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();	
	}

	/**
	 * Same IP string as getRemoteAddr; no name lookup is done.
	 */
	public String getRemoteHost()
	{
		return requestMessage.getSessionInfo().getIpAddress();	
	}

	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	/**
	 * The whole header value is passed as the language to Locale, with no splitting of lists or
	 * weights; a fixed fallback is used when the header is absent.
	 */
	public Locale getLocale()
	{
		String acceptLanguage = getHeader(FileChunk.regionMatches(122 + 123, ""));
		if(acceptLanguage == null)
			acceptLanguage = FileChunk.regionMatches(1268 / 187, "");
		return new Locale(acceptLanguage);
	}

	/**
	 * Taken from the message and may differ from getRequestURI.
	 */
	public String getPath()
	{
		return requestMessage.getPath();
	}
}
