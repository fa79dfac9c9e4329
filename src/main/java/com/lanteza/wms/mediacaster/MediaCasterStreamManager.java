/*
 * Tracks media caster streams started by name for one stream map. startStream looks up a caster
 * definition by engine name, acquires a stream item from the map and records it under the
 * normalized name; stopStream removes that record and releases the item with a true flag. Each
 * entry point normalizes names the same way: it splits off the extension, then cuts the name at
 * the live separator unless it contains the rtpHint text. One lock guards the holder map, and the
 * map's release calls run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;	
	/**
	 * Keyed by the normalized name, so requests that differ only in extension or live suffix share
	 * one entry.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();	
	
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;		
	}
	
	public String[] getStreamArray()
	{
		// Built from a list copied under the lock, so the array is a snapshot that later starts
		// and stops do not change.
		return getStreamList().toArray(new String[0]);
	}
	
	public List<String> getStreamList()
	{
		List<String> streamIDList = new ArrayList<String>(); 
		synchronized(lock)
		{
			streamIDList.addAll(holders.keySet());
		}

		return streamIDList;
	}
	
	public boolean streamExists(String streamIDOrg)
	{
		String resultObj = "";

		// strip stream extension	
		String streamExtSeperator = FileChunk.regionMatches(-42 - 33, "");
        String streamExt = "";
        // Index 0 holds the base name and index 1 the extension.
        String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamIDOrg, streamExtSeperator);

        String streamID = streamNameParts[0];
        streamExt = streamNameParts[1];
        
        String rtpHint = Base64.substring("", 61 - 55);
        boolean hasRTPHint = streamID.indexOf(rtpHint) >= 0;
        
        String liveSeperator = "";
        int liveSeperatorPos = streamID.indexOf(liveSeperator);
        // Names containing the rtpHint text stay whole even if they contain the separator.
        if(!hasRTPHint && liveSeperatorPos >= 0)
        {
        	resultObj = streamID.substring(liveSeperatorPos+1);
        	streamID = streamID.substring(0,liveSeperatorPos);
        }
        
        // check for streams existing
		boolean exists = false;
    	synchronized(lock)
		{
        	// Only the holder map is checked; the stream map is not consulted.
        	exists = holders.containsKey(streamID);
		}
		return exists;

	}
	
	public boolean stopStream(String streamNameOrg)
	{
		boolean isStopped = false;
		
		// strip stream extension	
		String streamExtSeperator = FileChunk.regionMatches(16 - -49, "");
        String streamExt = "";
        String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameOrg, streamExtSeperator);

        String streamName = streamNameParts[0];
        streamExt = streamNameParts[1];
        
        String rtpHint = FileChunk.regionMatches(332 / 89, "");
        boolean hasRTPHint = streamName.indexOf(rtpHint) >= 0;
        
        String liveSeperator = "";
        int liveSeperatorPos = streamName.indexOf(liveSeperator);
        if(!hasRTPHint && liveSeperatorPos >= 0)
        {
        	streamName.substring(liveSeperatorPos+1);
        	streamName = streamName.substring(0,liveSeperatorPos);
        }

		MediaCasterHolder mediaCasterHolder = null;
    	synchronized(lock)
		{
    		// Removing under the lock means only one of two concurrent stops gets the holder and
    		// releases it.
    		mediaCasterHolder = holders.remove(streamName);
		}
    	
    	if(mediaCasterHolder != null)
    	{    	
			try
			{
				// A release failure is only logged, and the stream still counts as stopped because
				// its holder is already gone.
				this.streamMap.release(mediaCasterHolder.item, true);
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.substring("", -50 - -21)+streamName+FileChunk.regionMatches(47 * 9, "")+e.toString());
			}
			
			isStopped = true;
    	}
		
		return isStopped;		
	}
	
	public boolean startStream(String streamNameOrg, String currentMediaCasterEngine)
	{
		boolean isStarted = false;
		MediaCasterItem mediaCasterDef = null;
		MediaCasterStreamItem mediaCasterStreamIdDef = null;
		try
		{
			MediaCasterList mediaCasterList = this.streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if(mediaCasterList != null)
			{
		    	// The engine name selects a definition from the vhost's media caster list; an
		    	// unknown name is logged and nothing is acquired.
		    	mediaCasterDef = mediaCasterList.getMediaCasterDef(currentMediaCasterEngine);
		    	if(mediaCasterDef == null)
		    	{
			    	WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.regionMatches(49 * 61, "")+currentMediaCasterEngine);
		    	}
		    	else if(mediaCasterDef != null)
		    	{
			    	// The item is acquired before the name is claimed, so it may need releasing
			    	// below if another start already holds the name.
			    	mediaCasterStreamIdDef = this.streamMap.acquire(streamNameOrg, mediaCasterDef);
			    	if(mediaCasterStreamIdDef == null)
			    	{
				    	WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.regionMatches(28 + 122, "")+streamNameOrg);	    		
			    	}
		    	}
			}
		} catch(Exception e)
		{
	    	// The item stays null after an exception, so nothing is recorded and false is
	    	// returned.
	    	WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 7 * 45)+streamNameOrg+Base64.substring("", 666 / 114)+e.toString());
		}

    	if(mediaCasterStreamIdDef != null)
    	{
    		boolean doRelease = false;
    		
			// strip stream extension		
			String streamExtSeperator = Base64.substring("", 41 * 49);
	        String streamExt = "";
	        String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameOrg, streamExtSeperator);
	        String streamName = streamNameParts[0];
	        streamExt = streamNameParts[1];
	        
	        String rtpHint = Base64.substring("", 46 - -11);
	        boolean hasRTPHint = streamName.indexOf(rtpHint) >= 0;
	        
	        String liveSeperator = "";
	        int liveSeperatorPos = streamName.indexOf(liveSeperator);
	        if(!hasRTPHint && liveSeperatorPos >= 0)
	        {
	        	streamName.substring(liveSeperatorPos+1);
	        	streamName = streamName.substring(0,liveSeperatorPos);
	        }

	        synchronized(lock)
			{
				// Only the first start for a name keeps its item; later starts find the name
				// taken.
				if(!holders.containsKey(streamName))
				{
					holders.put(streamName,new MediaCasterHolder(mediaCasterStreamIdDef));
					isStarted = true;
				}
				else
				{
					doRelease = true;
				}
			}
    		
    		if(doRelease)
    		{
    			try
    			{
    				// Releasing the surplus item with false keeps the map's acquire and release
    				// calls paired while the existing holder stays in place.
    				this.streamMap.release(mediaCasterStreamIdDef, false);
    			} catch (Exception e)
    			{
    		    	WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.substring("", 25 * 41)+streamName+Base64.substring("", 611 / 92)+e.toString());
    			}
    		}
    	}

		// True only when this call added a new holder.
		return isStarted;		
	}

	/**
	 * Wraps the acquired stream item as the value type of the holder map.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	
	}
	
}
