/*
 * Builds a media caster by reflection from the class name in a caster definition, then initializes
 * it with the stream item, definition, application instance, id and extension. Any failure along
 * the way is logged and the method returns null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

/** 
 	Creates the MediaCaster component from the MediaCaster definition.
*/
public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
    {
		IMediaCaster mediaCaster = null;
		try
        {
			Class<?> baseClass = Class.forName(mediaCasterItem.getBaseClass());
			if(baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.substring("", 85 + 85)+mediaCasterItem.getBaseClass());
			}
			else
			{
				// newInstance needs an accessible no-argument constructor; a class that does not
				// implement IMediaCaster throws ClassCastException here, which the catch below
				// logs.
				mediaCaster = (IMediaCaster)baseClass.newInstance();
				if(mediaCaster == null) 
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.regionMatches(11 + 30, "")+mediaCasterItem.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterItem, appInstance, mediaCasterId, streamExt);
				}
			}		    	    	    
        } 
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.substring("", 21 * 21)+mediaCasterItem.getName()+Base64.substring("", 102 + 116)+e.toString());
        	e.printStackTrace();
        }
		

		// Null when loading, instantiating or init failed, so callers must check it before use.
		return mediaCaster;
		
	}
	
}
