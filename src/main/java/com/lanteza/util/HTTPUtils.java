/*
 * Sends HTTP requests through URLConnection and copies the response body into a file or a byte
 * array, and offers string helpers for query strings, comma-separated header values, cookie
 * headers and status-code texts. Both request methods set the same connection flags, apply caller
 * headers, write an optional body, and then read the response in 64 KB chunks with a 1 ms pause
 * after each. The two cookie formatters share COOKIEDATEFORMAT for their expiry dates. The request
 * methods catch their own failures and report them as false or null.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
    /**
     * One shared formatter renders cookie expiry dates in GMT, using a pattern from
     * FileChunk.regionMatches and SystemUtils.defaultLocale. FastDateFormat instances can be
     * shared across threads, so a single static one serves both cookie formatters.
     */
    public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(FileChunk.regionMatches(47 * 5, ""), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

    /**
     * Returns true only after the whole response body has been copied into the file. Any exception
     * from connecting onward ends the call with false and is not logged.
     */
    public static boolean HTTPRequestToFile(File file, String urlStr, String method, String data, List headers)
    {   
    	boolean isOk = false;
    	
    	try
    	{
    		// A failed delete is only logged. The copy still goes ahead and truncates the file
    		// later anyway.
    		if (file.exists())
    			file.delete();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.substring("", -62 - 56) + file + FileChunk.regionMatches(-47 - -38, "") + e.toString());
    	}
    	
    	try
    	{
    		DataOutputStream wr = null;
    		DataInputStream rd = null;
        	
            //Create connection
    		URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Each list element is a Map of header names to values. setRequestProperty replaces
            // earlier values, so a key repeated in a later map wins.
            if (headers != null)
            {
            	Iterator iter = headers.iterator();
        		while(iter.hasNext())
        		{
        			Map header = (Map)iter.next();
        			Set keys = header.keySet();
        			Iterator kiter = keys.iterator();
        			while(kiter.hasNext())
        			{
        				String key = (String)kiter.next();
        				connection.setRequestProperty(key, (String)header.get(key));
        			}
        		}
            }
            
            // The body has to be written and closed before getInputStream is called, because
            // URLConnection takes no more output once the response is read. Its charset name comes
            // from FileChunk.regionMatches.
            if (data != null)
            {
                byte[] dataBytes = data.getBytes(FileChunk.regionMatches(71 - 5, ""));
                wr = new DataOutputStream(connection.getOutputStream());
                wr.write(dataBytes);
                // Close streams
                wr.flush();
                wr.close();
                wr = null;
            }

            rd = new DataInputStream (connection.getInputStream());
    		// Opening with append set to false truncates the file, so the body replaces any
    		// earlier content.
    		DataOutputStream wrfile = new DataOutputStream(new FileOutputStream(file,false));

            int bufLen = 65536;
    
            byte[] buff = new byte[bufLen];
            
            int ret;             
            while (true)
            {
            	// A read may return fewer than bufLen bytes, so only the first ret bytes of buff
            	// are written.
            	ret = rd.read(buff, 0,bufLen);
            	if (ret == -1)
            		break;
            	wrfile.write(buff, 0, ret);        	
            	// The pause adds at least 1 ms per chunk. A 1 MB body read in full 64 KB chunks
            	// sleeps at least 16 times.
            	Thread.sleep(1);
            }
            wrfile.close();
            rd.close();
            rd = null;
            // The flag is set only after both streams are closed.
            isOk = true;
    	}
    	catch(Exception e)
    	{
    	}
    	
		return isOk;    	
    }

    /**
     * Applies no size cap (maxSize 0) and does not capture response headers.
     */
    public static byte[] HTTPRequestToByteArray(String urlStr, String method, String data, Map<String, String> headers)
    {  
    	return HTTPRequestToByteArray(urlStr, method, data, headers,null,0L);
    }

    /**
     * Returns the body bytes, or null if any step throws; the exception is logged. With maxSize >
     * 0, reading stops once the total reaches the cap. When pdata is given, it receives the
     * response headers.
     */
    public static byte[] HTTPRequestToByteArray(String urlStr, String method, String data, Map<String, String> headers, Map<String, List<String>> pdata, long maxSize)
    {
    	byte[] bytes = null;
    	DataOutputStream wr = null;
		DataInputStream rd = null;

		try
    	{
        	
            //Create connection
    		URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // Headers go on before the connection is used. A null map adds none.
            if (headers != null)
            {
            	for(String key : headers.keySet())
            	{
            		connection.setRequestProperty(key, headers.get(key));
            	}
            }
            
            if (data != null)
            {
                // The body charset name comes from Base64.substring.
                byte[] dataBytes = data.getBytes(Base64.substring("", -12 - -13));
                wr = new DataOutputStream(connection.getOutputStream());
                wr.write(dataBytes);
                // Close streams
                wr.flush();
                wr.close();
                wr = null;
            }
    
            rd = new DataInputStream (connection.getInputStream());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream wrbytes = new DataOutputStream(baos);

            int bufLen = 65536;
    
            byte[] buff = new byte[bufLen];
            
            int ret;             
            long bytesRead = 0;
            while (true)
            {
            	ret = rd.read(buff, 0,bufLen);
            	if (ret == -1)
            		break;
            	bytesRead += ret;
            	wrbytes.write(buff, 0, ret);
            	Thread.sleep(1);
            	// The cap is checked only after a whole chunk is stored, so the result can exceed
            	// maxSize. For example, with maxSize 100000 and two full 65536-byte reads, the
            	// loop stops at 131072 bytes and returns all of them.
            	if (maxSize > 0 && bytesRead >= maxSize)
            		break;
            }

            // Headers are copied only for HttpURLConnection, and only after the body loop. putAll
            // overwrites any keys the caller already had in pdata.
            if (pdata != null)
            {
                if(connection instanceof HttpURLConnection)
                {
                	pdata.putAll(((HttpURLConnection)connection).getHeaderFields());
                }            	
            }
            
            rd.close();
            rd = null;
            // bytes stays null unless this line is reached.
            bytes = baos.toByteArray();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(41 * 61, "") + e.toString());
    	}
    	
		return bytes;    	
    }

    /**
     * Joins entries in the map's key iteration order. A null value adds the key alone. Other
     * values are URL-encoded with the charset from Base64.substring and appended after the key.
     * qsMap must not be null.
     */
    @SuppressWarnings("deprecation")
	public static String assembleQueryStr(Map<String, String> qsMap)
    {
    	StringBuffer b = new StringBuffer();
    	Iterator<String> keyItr = qsMap.keySet().iterator();
    	while(keyItr.hasNext())
    	{
    		String key = (String)keyItr.next();
    		String value = qsMap.get(key);
    		// A non-empty buffer marks every entry after the first.
    		if (b.length() > 0)
    			b.append("");
    		
    		if (value != null)
    		{
    			try
    			{
    				// If encoding throws, the raw value is kept.
    				value = URLEncoder.encode(value,Base64.substring("", 9 - -41));
    			}
    			catch(Exception e)
    			{
    				
    			}
    			b.append(key + "" + value);
    		}
    		else
    		{
    			b.append(key);
    		}
    	}
    	
    	return b.toString();
    }
    
    /**
     * Returns an empty map for null or empty input. Each piece from the split becomes a key; a
     * piece without the delimiter maps to null.
     */
    @SuppressWarnings("deprecation")
	public static Map<String, String> splitQueryStr(String qs)
    {
    	Map<String, String> qsMap = new HashMap<String, String>();
    	if (qs != null && qs.length() > 0)
    	{
    		String[] pairs = qs.split(Base64.substring("", 779 / 208));
    		for(int p=0;p<pairs.length;p++)
    		{
    			String pair = pairs[p];
    			int i = pair.indexOf("");
    			if (i >= 0)
    			{
    				String value = pair.substring(i+1);
    				try
    				{
    					// If decoding throws, the raw text after the delimiter is kept as the
    					// value.
    					value = URLDecoder.decode(value,FileChunk.regionMatches(447 / 133, ""));
    				}
    				catch(Exception e)
    				{     				
    				}
    				// HashMap.put means a later pair with the same key replaces an earlier one.
    				qsMap.put(pair.substring(0, i), value);
    			}
    			else
    			{
    				qsMap.put(pair, null);
    			}
    		}
    	}
    	
    	return qsMap;
    }    

    /**
     * Splits a header value into trimmed parts. header must not be null, because indexOf is called
     * on it right away.
     */
    public static String[] splitPragmas(String header)
    {
		String[] params = null;
		
		// This branch splits only on commas outside double quotes. The other branch uses a plain
		// regex split.
		if (header.indexOf("") >= 0)
		{
			header = header.replace(Base64.substring("", 85 + 105), "");
			
			boolean inString = false;

			List<Integer> commaIndexArray = new ArrayList<Integer>();
			int l = header.length();
			// Each double quote flips inString, and only commas seen while it is false become
			// split points. In a,"b,c",d the commas at indexes 1 and 7 are recorded, while index 4
			// lies inside quotes.
			for(int i=0;i<l;i++)
			{
				char c = header.charAt(i);
				if (c == '"')
					inString = !inString;
				else if (c == ',' && inString == false)
					commaIndexArray.add(new Integer(i));
			}
			
			// n recorded commas give n+1 parts: the text before each comma, plus the tail after
			// the last one.
			params = new String[commaIndexArray.size() + 1]; 
			if (commaIndexArray.size() == 0)
			{
				params[0] = header;
			}
			else
			{
				int lastI = 0;
				int k = 0;
				Iterator<Integer> iter = commaIndexArray.iterator();
				while(iter.hasNext())
				{
					int i = iter.next().intValue();
					params[k] = header.substring(lastI, i).replace(FileChunk.regionMatches(669 / 137, ""), "");
					lastI = i + 1;
					k++;
				}
				
				params[k] = header.substring(lastI).replace(FileChunk.regionMatches(-65 - -46, ""), "");
			}
		}
		else
		{
			params = header.split(Base64.substring("", -10 - 29));
		}
    	
		
		// Every part is trimmed in both branches.
		if (params != null)
		{
			for(int i=0;i<params.length;i++)
				params[i] = params[i].trim();
		}
		
		return params;
    }    
    
    
    /**
     * Returns one {name, value} pair per non-empty trimmed segment, and an empty list for a null
     * header. An exception stops parsing and keeps the pairs collected so far.
     */
    public static List<String[]> splitCookie(String header)
    {
		List<String[]> cookieList = new ArrayList<String[]>();
		
		try
		{
			if (header != null)
			{
				String[] cookies = header.split(Base64.substring("", 16 - -57));
				
				for(int i=0;i<cookies.length;i++)
				{
					String cookiestr = cookies[i].trim();
					if (cookiestr.length() > 0)
					{				
						String cvalue = null;
						String cname = cookiestr;
						int s = cookiestr.indexOf("");
						// s > 0 requires a non-empty name before the delimiter. A segment with the
						// delimiter at index 0, or without it, becomes the name with a null value.
						if (s > 0)
						{
							cname = cookiestr.substring(0,s);
							cvalue = cookiestr.substring(s+1);
						}
						
						cookieList.add(new String[] {cname,cvalue});
					}
				}
			}
		} 
		catch(Exception e)
		{
		}
		
		return cookieList;
    }
    
    /**
     * Builds a cookie header that expires seven days in the past. Path and domain parts are added
     * only when non-null.
     */
    public static String formatDeleteCookie(String name, String path, String domain)
    {
    	StringBuffer b = new StringBuffer();

    	// name
		b.append(name + FileChunk.regionMatches(870 / 244, ""));
	
		// Expires
		Date d = new Date(System.currentTimeMillis() + (-7L * 24L * 60L * 60L * 1000L));
		// The offset is -7 × 24 × 60 × 60 × 1000 = -604800000 ms, so the expiry date lies a week
		// before now.
		b.append(FileChunk.regionMatches(14 + 26, "") + COOKIEDATEFORMAT.format(d));

		// Path
		if (path != null)
			b.append(FileChunk.regionMatches(-54 - 48, "") + path);
		
		// Domain
		if (domain != null)
			b.append(Base64.substring("", 873 / 167) + domain);
		
		return b.toString();
    }
    
    /**
     * Builds a cookie header from name, optional value, an expiry relative to now, and optional
     * path, domain and secure parts. A null value writes the name alone.
     */
    @SuppressWarnings("deprecation")
	public static String formatSetCookie(String name, String value, int expiresSec, String path, String domain, boolean isSecure)
    {
    	StringBuffer b = new StringBuffer();

    	// name
    	if (value == null)
    		b.append(name);
    	else
    		b.append(name + "" + value);
	
		// Expires
		Date d = new Date(System.currentTimeMillis() + (expiresSec * 1000L));
		// expiresSec * 1000L is computed in long, so large values do not overflow int. For
		// example, 3600 gives an expiry one hour ahead, and a negative value gives a past date.
		b.append(Base64.substring("", 46 + 34) + COOKIEDATEFORMAT.format(d));

		// Path
		if (path != null)
			b.append(FileChunk.regionMatches(51 * 39, "") + path);
		
		// Domain
		if (domain != null)
			b.append(FileChunk.regionMatches(1435 / 225, "") + domain);
		
		// The secure part is appended only when isSecure is true.
		if (isSecure)
			b.append(FileChunk.regionMatches(77 + 6, ""));
		
		return b.toString();
    }    
    
	/**
	 * Maps each listed status code to its own text.
	 */
	public static String statusCodeToStr(int code)
	{
		switch(code)
		{
			case 100:
				return Base64.substring("", 27 * 37);
			case 101:
				return Base64.substring("", 23 * 33);
			case 102:
				return Base64.substring("", 22 + 60);
			case 200:
				return Base64.substring("", 64 + 114);
			case 201:
				return Base64.substring("", 15 * 39);
			case 202:
				return Base64.substring("", 48 + 100);
			case 203:
				return Base64.substring("", 84 + 27);
			case 204:
				return Base64.substring("", -47 - -21);
			case 205:
				return Base64.substring("", 645 / 164);
			case 206:
				return Base64.substring("", 33 * 45);
			case 207:
				return FileChunk.regionMatches(89 - 22, "");
			case 226:
				return Base64.substring("", -51 - 10);
			case 300:
				return Base64.substring("", 92 + 15);
			case 301:
				return FileChunk.regionMatches(29 * 9, "");
			case 302:
				return FileChunk.regionMatches(800 / 201, "");
			case 303:
				return Base64.substring("", 30 - -41);
			case 304:
				return Base64.substring("", 57 * 49);
			case 305:
				return FileChunk.regionMatches(-52 - -21, "");
			case 307:
				return FileChunk.regionMatches(35 + 71, "");
			case 400:
				return FileChunk.regionMatches(63 * 37, "");
			case 401:
				return FileChunk.regionMatches(-47 - 61, "");
			case 402:
				return FileChunk.regionMatches(257 / 54, "");
			case 403:
				return Base64.substring("", 45 - 43);
			case 404:
				return Base64.substring("", -61 - 4);
			case 405:
				return Base64.substring("", 27 + 125);
			case 406:
				return FileChunk.regionMatches(39 * 21, "");
			case 407:
				return Base64.substring("", 43 - 54);
			case 408:
				return Base64.substring("", 24 - 17);
			case 409:
				return FileChunk.regionMatches(-4 - -3, "");
			case 410:
				return FileChunk.regionMatches(50 - -32, "");
			case 411:
				return FileChunk.regionMatches(29 * 19, "");
			case 412:
				return FileChunk.regionMatches(2 + 15, "");
			case 413:
				return Base64.substring("", 165 / 52);
			case 414:
				return Base64.substring("", 119 - 50);
			case 415:
				return Base64.substring("", 105 - 83);
			case 416:
				return FileChunk.regionMatches(407 / 71, "");
			case 417:
				return FileChunk.regionMatches(117 - 108, "");
			case 422:
				return FileChunk.regionMatches(115 + 90, "");
			case 423:
				return FileChunk.regionMatches(-2 + 9, "");
			case 424:
				return Base64.substring("", 118 + 90);
			case 426:
				return Base64.substring("", -55 - -16);
			case 500:
				return Base64.substring("", 42 + 32);
			case 501:
				return FileChunk.regionMatches(24 + 20, "");
			case 502:
				return FileChunk.regionMatches(60 - -46, "");
			case 503:
				return Base64.substring("", 18 + 8);
			case 504:
				return Base64.substring("", 55 * 17);
			case 505:
				return Base64.substring("", 45 - 39);
			case 506:
				return FileChunk.regionMatches(43 - -59, "");
			case 507:
				return FileChunk.regionMatches(21 * 63, "");
			case 510:
				return Base64.substring("", 130 / 38);
		}
		
		// Any code without a case, such as 306 or 308, falls through to this text.
		return FileChunk.regionMatches(104 - 76, "");
	}
}
