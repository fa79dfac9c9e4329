/*
 * Creates an IMediaWriter from its name. It looks up the lowercased name in the given
 * MediaWriterList, loads that item's base class by reflection through its no-argument constructor,
 * and passes the new writer its definition and parent stream. An unknown name, or any exception
 * along the way, is logged and gives null, so callers must check the result.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public MediaWriterFactory()
	{
	}
	
    public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String mediaWriterName, IMediaStream parent)
    {
    	IMediaWriter mediaWriter = null;
    	
    	try
    	{
    		// Because the name is lowercased before lookup, "Writer" and "writer" find the same
    		// definition; a null name throws here and ends in the catch below.
    		MediaWriterItem mediaWriterItem = mediaWriterList.getMediaWriterDef(mediaWriterName.toLowerCase());
    		if(mediaWriterItem != null)
    		{
	    		mediaWriter = (IMediaWriter)Class.forName(mediaWriterItem.getBaseClass()).newInstance();
	    		if(mediaWriter != null)
	    		{
	    			mediaWriter.setMediaWriterItem(mediaWriterItem);
	    			mediaWriter.setParent(parent);
	    		}
    		}
    		else
    		{
        		WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.regionMatches(-2 - -39, "") + mediaWriterName);    			
    		}
    			
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.substring("", 19 * 31)+e.toString());
    	}

        return mediaWriter;    
    }
    
   
}
