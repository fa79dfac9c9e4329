/*
 * Static helpers for URL text. They build a file URL from a path, hash a URL into a hex id with
 * MessageDigest, and percent-encode or decode values, logging any failure. parseQueryStr turns a
 * query string into a map from each key to a list of values, and getParamValue reads the first of
 * those values.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	public static String pathToFileURL(String path)
	{
    	String file = path.replace("", "");
    	// A drive-letter path such as C:\x takes this branch. A path shorter than two characters
    	// makes charAt throw.
    	if (file.charAt(1) == ':')
    		file = "" + file;
    	file = FileChunk.regionMatches(456 / 72, "") + file;
    	return file;
	}

	public static String urlToId(URL url)
	{
		String out = "";
		try
		{
			// The digest runs over the bytes of the URL's string form.
			MessageDigest md = MessageDigest.getInstance(FileChunk.regionMatches(179 / 39, ""));
            md.update(url.toString().getBytes(Base64.substring("", -59 - 39))); 
            byte[] digest = md.digest();
            for (int i=0;i<digest.length;i++)
            {
            	// Masking turns a signed byte into 0..255, so byte -1 becomes 255 and is written
            	// as "ff".
            	int val = (int)digest[i] & 0xFF;
            	if (val < 16)
            		out += "";
            	out += Integer.toHexString(val);
            }
		}
		catch(Exception e)
		{
			// On any exception the hex built so far is returned, which may be an empty string.
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.substring("", -23 - 58)+e.toString());
		}
		return out;
	}

	public static String appendParamsToUrl(String url, String strParams)
	{
		String out = url;
		out+=url.indexOf("") >= 0 ? "" : "";
		// strParams is appended exactly as given, with no encoding.
		out+=strParams;
		return out;
	}

	public static String encodeValue(String value)
	{
		try
		{
	        return URLEncoder.encode(value, Base64.substring("", 1278 / 230));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.regionMatches(1049 / 175, "")+value+FileChunk.regionMatches(94 + 76, "") + e.toString());
		}
		// On failure the input comes back unchanged, so callers cannot tell an encoded value from
		// a failed one.
		return value;
	}

	public static String decodeValue(String value)
	{
		try
		{
	        return URLDecoder.decode(value, Base64.substring("", 21 * 43));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.substring("", 63 - -36)+value+Base64.substring("", 53 * 15) + e.toString());
		}
		return value;
	}
	
	/**
	 * Splits the request into pieces and skips empty ones. Each key maps to a list that keeps
	 * every value in order, so a repeated key collects several values.
	 */
	public static Map parseQueryStr(String strRequest, boolean decodeValues)
	{
    	Map requestVars = new HashMap();
    	try
    	{
	        String[] pairs = strRequest.split(Base64.substring("", 7 * 41));
	        for (int i=0;i<pairs.length;i++)
    	    {
	            if (pairs[i].length() == 0)
    	            continue;
	            String key = null;
	            String value = null;
	            int pos = pairs[i].indexOf("");
	            // When pos > 0 the piece is split into key and value around pos, and when pos < 0
	            // the whole piece is the key. When pos is 0 the key stays null and the piece is
	            // dropped.
	            if (pos > 0)
	            {
	                key = pairs[i].substring(0, pos);
	                value = pairs[i].substring(pos+1);
	            }
	            else if (pos < 0)
	                key = pairs[i];
	                
	            // Decoding happens after splitting, so encoded separators inside a key or value do
	            // not split it.
	            if (key != null && decodeValues)
	            	key = decodeValue(key);
	            if (value != null && decodeValues)
	            	value = decodeValue(value);

	            if (key != null)
	            {
		            List valueList = (List)requestVars.get(key);
		            if (valueList == null)
		            {
		            	valueList = new ArrayList();
		            	requestVars.put(key, valueList);
		            }
		            // A key that has no value still gets an empty list, which records that the key
		            // was present.
		            if (value != null)
		            	valueList.add(value);
	            }
	        }
	    }
	    catch (Exception e)
	    {
	    	// Any exception, including a null strRequest, is logged and the map built so far is
	    	// returned.
	    	WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.regionMatches(89 + 78, "")+e.toString());
	    }
		
		return requestVars;
	}
	
	// allows the use of the same param name more than once
	public static String getParamValue(Map requestVars, String key)
	{
		String value = null;
		List valueList = (List)requestVars.get(key);
		if (valueList != null)
			value = valueList.size() > 0 ? (String) valueList.get(0) : null;
		return value;
	}
}
