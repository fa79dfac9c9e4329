/*
 * Rewrites a requested stream name into one or more repeater origin URLs, unless the name matches
 * one of several marker strings. The origin URL comes from the application instance or the client;
 * client referrer data fills two placeholders, then the URL is decoded into entries. Entries with
 * an empty application or instance take the current instance's names and get the requested stream
 * name. getRepeaterOriginURLs repeats the expansion and decoding without a client and returns the
 * entries; the stream overload wraps a mapped name with unchanged play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils 
{
    
    private final static Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class ;
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
	{
        try
        {
        	// decide whether the name should be mapped onto the repeater origin URL
        	boolean inUse = true;
        	// Mapping is skipped when the alias-resolved name contains one marker string while the
        	// raw name lacks another.
        	if((((ApplicationInstance)appInstance).internalResolveStreamAlias(name).indexOf(Base64.substring("",492/115)) >= 0) && (name.indexOf(Base64.substring("",407/98)) < 0))
        		inUse = false;

        	// The later checks compare lower-cased text, so case is ignored, and any single match
        	// keeps the name unmapped.
        	String streamLC = name.toLowerCase();
        	if(inUse)
        	{
                if(streamLC.indexOf(Base64.substring("",1417/207)) >= 0)
                    inUse = false;
        	}
        	
        	if(inUse)
        	{
	        	if(streamLC.indexOf(FileChunk.regionMatches(33+63,"")) >= 0)
	        		inUse = false;
	
	        	if(streamLC.indexOf(FileChunk.regionMatches(9*35,"")) >= 0)
	        		inUse = false;
	
	        	if(streamLC.indexOf(FileChunk.regionMatches(49*9,"")) >= 0)
	        		inUse = false;

	        	if(streamLC.indexOf(Base64.substring("",741/216)) >= 0)
	        		inUse = false;
        	}
			
			if(!inUse)
				return name;

			String url = appInstance.getRepeaterOriginUrl();
			// A non-null client always overrides the application's URL, even with null, and a null
			// URL returns the name unchanged.
			if(client != null)
				url = client.getRepeaterOriginUrl();
			if(url == null)
				return name;
				        
			// Both placeholder values start from fixed defaults and change only when a referrer
			// parses as a URI; parse failures are swallowed and the default stays.
			String clientIP = FileChunk.regionMatches(57*7,"");
	    	if(client != null)
	    	{
	    		String clientReferrer = client.getProperties().getPropertyStr(Base64.substring("",405/109));
	    		if(clientReferrer != null)
		        {
		        	try
		        	{
		        		URI astra = null;
		        		astra = new URI(clientReferrer);
		        		clientIP = astra.getHost();
		        		// The port is appended with no separator, so host h with port 1935 gives
		        		// h1935, while a URI without a port reports -1 and adds nothing.
		        		if(astra.getPort() >= 0)
		        			clientIP += ""+astra.getPort();
		        	}
		        	catch (Exception e) {}
		        }
	    	}
			
			String sessionId = FileChunk.regionMatches(17*45,"");
			if(client != null)
			{
        		String sessionReferrer = client.getReferrer();
        		if(sessionReferrer != null)
		        {
		        	try
		        	{
		        		URI astra = null;
		        		astra = new URI(sessionReferrer);
		        		sessionId = astra.getHost();
		        		if(astra.getPort() >= 0)
		        			sessionId += ""+astra.getPort();
		        	}
		        	catch (Exception e) {}
		        }
			}

			Map<String, String> urlEnvMap = new HashMap<String, String>();
			urlEnvMap.put(FileChunk.regionMatches(512/108,""), clientIP);
			urlEnvMap.put(FileChunk.regionMatches(121-47,""), sessionId);
			
			// The two values replace their placeholders in the URL template before decoding.
			url = SystemUtils.expandEnvironmentVariables(url,urlEnvMap);

			LiveMediaStreamURL[] Urls = LiveMediaStreamURL.decodeURL(url,false);
			
			String mappedName = name;
			String app = appInstance.getApplication().getName();
			String Inst = appInstance.getName();
			if(Urls != null)
			{
				if(Urls.length > 0)
				{
					// name is cleared here, so an exception inside the loop returns the partly
					// joined string through the catch path.
					name = "";
					for(int i=0;i<Urls.length;i++)
					{
						LiveMediaStreamURL strmURL = Urls[i];
						// Only empty application and instance fields are filled, and every entry
						// gets the originally requested name as its stream.
						if((strmURL.getApplication().length() <= 0) && (app != null))
							strmURL.setApplication(app);
						if((strmURL.getAppInstance().length() <= 0) && (Inst != null))
							strmURL.setAppInstance(Inst);
						strmURL.setStreamName(mappedName);
						// The text appended between entries is empty, so the entry strings are
						// joined back to back.
						if(name.length() > 0)
							name += "";
						name += strmURL.toString();
					}
					
		    		WMSLoggerFactory.getLogger(logClass).debug(FileChunk.regionMatches(329/87,"")+mappedName+FileChunk.regionMatches(9*39,"")+url+FileChunk.regionMatches(35*5,"")+name);
				}
				else
				{
					// A null or empty decode result is only logged, and the original name is
					// returned.
					WMSLoggerFactory.getLogger(logClass).error(Base64.substring("",105-4)+url);                            				
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(35+42,"")+url);
			}
        }
        catch(Exception ex)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.substring("",37*7)+ex.toString());                            
    		ex.printStackTrace();
        }
    	
    	return name;
	}
	
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String url,IApplicationInstance appInstance,String name)
	{
		// Stays null if url is null or an exception occurs before decoding; an empty decoded array
		// is returned as is.
		LiveMediaStreamURL[] Urls = null; 
        try
        {
			if(url == null)
				return null;
				        
			// With no client, both placeholders always get these fixed default values.
			String clientIP = Base64.substring("",43+116);
			String sessionId = FileChunk.regionMatches(-45+67,"");
			
			Map<String, String> urlEnvMap = new HashMap<String, String>();
			urlEnvMap.put(FileChunk.regionMatches(607/183,""), clientIP);
			urlEnvMap.put(FileChunk.regionMatches(-15-57,""), sessionId);
			
			url = SystemUtils.expandEnvironmentVariables(url,urlEnvMap);

			Urls = LiveMediaStreamURL.decodeURL(url,false);
			
			String app = appInstance.getApplication().getName();
			String Inst = appInstance.getName();
			if(Urls != null)
			{
				if(Urls.length > 0)
				{
					for(int i=0;i<Urls.length;i++)
					{
						LiveMediaStreamURL strmURL = Urls[i];
						if((strmURL.getApplication().length() <= 0) && (app != null))
							strmURL.setApplication(app);
						if((strmURL.getAppInstance().length() <= 0) && (Inst != null))
							strmURL.setAppInstance(Inst);
						// Every decoded entry gets the given stream name, replacing whatever the
						// URL held.
						strmURL.setStreamName(name);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.substring("",39*23)+url);                            				
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.substring("",95+29)+url);
			}
        }
        catch(Exception ex)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.substring("",25+10)+ex.toString());                            
    		ex.printStackTrace();
        }
    	
    	return Urls;
	}

	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String streamName,String oldName,String streamExt,String subQueryStr,double playStart,double playLen,int playTransition)
	{
		IClient client = stream.getClient();
		// Uses the stream's own client; when it is null, the application's origin URL and the
		// default placeholder values apply.
		String newName = mapMediaCasterName(stream.getStreams().getAppInstance(),client,streamName);
		
		// Only the name is mapped; the remaining fields are copied through unchanged.
		MediaCasterMappedName cn = new MediaCasterMappedName();
		cn.name = newName;
		cn.oldName = oldName;
		cn.ext = streamExt;
		cn.queryStr = subQueryStr;
		cn.playStart = playStart;
		cn.playLen = playLen;
		cn.playTransition = playTransition;
		return cn;
	}
}
