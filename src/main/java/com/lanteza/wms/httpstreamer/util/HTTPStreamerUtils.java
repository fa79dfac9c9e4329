/*
 * Static helpers for the HTTP streaming layer that share no state. They map integer session type
 * and protocol codes to names, turn key strings into bytes (hex after a prefix, Base64 otherwise)
 * and read a key file into a map keyed by lowercased name. They also pick the first adapter on a
 * host port that accepts a path, and URL-decode or encode strings. Each method catches its own
 * exceptions, logs them through WMSLoggerFactory and returns a fallback (null, a partly filled
 * map, or the input as it stood) instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";
	
	/**
	 * The name set before the switch is the result for every type other than 1, 2 and 3.
	 */
	static public String httpSessionTypeToName(int type)
	{
		String name = Base64.substring("", (10-(-32)));
		switch(type)
		{
		case 1:
			name = Base64.substring("", (601/89));
			break;
		case 2:
			name = FileChunk.regionMatches((126+50), "");
			break;
		case 3:
			name = FileChunk.regionMatches((867/149), "");
			break;
		}
		return name;
	}

	/**
	 * Codes 0 through 4 each pick their own name; any other code returns the name assigned before
	 * the switch.
	 */
	static public String httpSessionProtocolToName(int protocol)
	{
		String name = Base64.substring("", (466/126));
		switch(protocol)
		{
		case 0:
			name = FileChunk.regionMatches((37*63), "");
			break;
		case 1:
			name = FileChunk.regionMatches((61-12), "");
			break;
		case 2:
			name = Base64.substring("", (56-48));
			break;
		case 3:
			name = FileChunk.regionMatches((61*47), "");
			break;
		case 4:
			name = FileChunk.regionMatches((11-8), "");
			break;
		}
		return name;
	}
	
	/**
	 * Returns null when keyStr is null, blank after trimming, or fails to decode.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] keyBytes = null;
		if (keyStr != null)
		{	
			keyStr = keyStr.trim();
			if (keyStr.length() > 0)
			{
				try
				{
					// With the prefix, the hex decoder gets the text after the first 48/24 = 2
					// characters; without it the whole trimmed string is Base64-decoded.
					if (keyStr.startsWith(FileChunk.regionMatches((68), "")))
						keyBytes = BufferUtils.decodeHexString(keyStr.substring((48/24)));
					else
						keyBytes = Base64.decode(keyStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.regionMatches((-63), "")+keyStr+FileChunk.regionMatches((99+60), "")+e.toString());
				}
			}
		}
		return keyBytes;
	}
	
	/**
	 * A line is skipped when it starts with the marker tested first or has no separator. Otherwise
	 * the trimmed text before the separator, lowercased, maps to the trimmed text after the one
	 * character at the separator index. A later line with the same name overwrites an earlier one.
	 * On a read error the map keeps whatever lines were parsed before the failure.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> keys = new HashMap<String, String>();
		
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(keyFile));
			
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(""))
					continue;
				
				int keyEndIndex = line.indexOf("");
				
				if (keyEndIndex<0)
					continue;
				
				String keyName = line.substring(0, keyEndIndex).trim();
				String keyStr = line.substring(keyEndIndex+1).trim();
				
				keys.put(keyName.toLowerCase(), keyStr);
			}
			reader.close();
			reader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.regionMatches((204/39), "")+e.toString());
		}

		// Reached with a non-null reader only when the loop threw; errors from this close are
		// ignored.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception e){}
		
		return keys;
	}

	/**
	 * Walks the port's adapter IDs in list order, skips IDs the vhost can't resolve, and returns
	 * the first adapter whose canHandle accepts filePath. Returns null when hostPort, the ID list
	 * or vhost is null, or none match.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String filePath)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		if (hostPort != null)
		{
			List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterIDs != null && vhost != null)
			{
				for(String adapterID : adapterIDs)
				{
					IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterID);
					if (adapter != null)
					{
						if (adapter.canHandle(filePath))
						{
							return adapter;
						}
					}
				}
			}
		}
		return httpStreamerAdapter;
	}
	
    public static String urlDecode(String vString)
    {
    	String oString = vString;
        try
        {
            String sHash = null;
        	// Everything from the marker onward is held back, not decoded, and re-appended after
        	// decoding the part before it.
        	int hashIndex = oString.indexOf("");
        	if (hashIndex >= 0)
        	{
        		sHash = oString.substring(hashIndex);
        		oString = oString.substring(0, hashIndex);
        	}
            oString = URLDecoder.decode(oString, FileChunk.regionMatches((59*59), ""));
            if (sHash != null)
            	oString += sHash;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.substring("", (20+38))+ vString +FileChunk.regionMatches((51*39), "")+e.toString());
        }
        return oString;
    }

    public static String urlEncode(String vString)
    {
        String oString = vString;
        
        try
        {
            // The four replace calls below rewrite substrings of the encoder output in order; if
            // encoding throws, the input comes back unchanged.
            oString = URLEncoder.encode(vString, FileChunk.regionMatches((27*45), ""));
            oString = oString.replace(Base64.substring("", (19*43)), "");
            oString = oString.replace(Base64.substring("", (-22-28)), "");
            oString = oString.replace(Base64.substring("", (87-65)), "");
            oString = oString.replace(FileChunk.regionMatches((35-10), ""), "");
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.regionMatches((726/189), "")+vString+Base64.substring("", (-46-22))+e.toString());
        }
        
        return oString;
    }

}
