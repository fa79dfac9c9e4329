/*
 * Holds media caster repeater streams acquired for an HTTP streamer until they are released.
 * lockRepeaterStreams resolves the media caster definition from the stream type and application
 * properties, then acquires one media caster stream per source id under the application's media
 * caster map write lock and records each result. unlockRepeaterStreams releases every recorded
 * stream under that same write lock. Both methods synchronize on the repeaterStreams list, used
 * here only as a monitor, and a flag lets just the first locking call do any work.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
    protected List<String> repeaterStreams = new ArrayList<String>();
    protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	protected boolean repeaterStreamsLocked = false;
	
	public HTTPStreamerMediaCasterStreamLock()
    {

    }
	
	/**
	 * Wraps the single source id in a one-element list so both overloads share one path.
	 */
	public void lockRepeaterStreams(String srcId, IApplicationInstance appInstance, String srcStream, String transportType, String streamTypeStr)
	{
		List<String> streamIds = new ArrayList<String>();
		streamIds.add(srcId);
		lockRepeaterStreams(streamIds, appInstance, srcStream, transportType, streamTypeStr);	
	}
	
	public void lockRepeaterStreams(List<String> srcIds, IApplicationInstance appInstance, String srcStream, String transportType, String streamTypeStr)
	{
		synchronized(this.repeaterStreams)
		{
			// Checked and set inside the synchronized block, so only the first call on an instance
			// proceeds and later calls return here.
			if(repeaterStreamsLocked)
				return;
			
			repeaterStreamsLocked = true;
			
		    IVHost vhost = appInstance.getVHost();
		    
			StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			// The media caster name starts from a default and may be overridden first by the
			// stream type's properties and then by the application's stream properties, the later
			// source winning.
			String mediaCasterTypeStr = Base64.substring("", 349 / 51);
			String mediaCasterStr = streamType.getProperties().getPropertyStr(Base64.substring("", 10 - 46), mediaCasterTypeStr);
			mediaCasterStr = appInstance.getStreamProperties().getPropertyStr(FileChunk.regionMatches(80 + 2, ""), mediaCasterStr);
			
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
	    	MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterStr);
	    	// Without a definition nothing is acquired: a warning carrying the resolved name is
	    	// logged and the method returns before taking the map lock.
	    	if(mediaCasterDef == null)
	    	{
		    	WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.regionMatches(1409 / 216, "")+mediaCasterStr);
	    		return;
	    	}
    		// The write lock is released in finally even when acquire throws; an exception ends
    		// the loop, so only items acquired before it stay recorded.
    		WMSReadWriteLock rwl = mediaCasterMap.getLock();
			rwl.writeLock().lock();
			try
			{
				for(String srcId: srcIds)
				{
					// Null results are skipped, so the recorded list holds only items that
					// unlockRepeaterStreams can release.
					MediaCasterStreamItem  mediaCasterStream = mediaCasterMap.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,null, srcId), srcStream, transportType, mediaCasterDef);
					if(mediaCasterStream != null)
					{
		    			repeaterStreamItems.add(mediaCasterStream);
					}
				}
			}
			catch(Exception e)
			{
    			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("", 23 * 11)+e.toString());
			}
			finally
			{
				rwl.writeLock().unlock();
			}
			
			// Logging runs after the write lock is released, one line per source id whether or not
			// its acquisition succeeded.
			for(String srcId: srcIds)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.regionMatches(7 + 85, "")+srcStream+""+transportType + "" + mediaCasterStr + FileChunk.regionMatches(15 * 9, "")+ srcId);
			}
		}
	}
	
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(this.repeaterStreams)
		{
			if(repeaterStreamsLocked)
			{
				// Nothing is released when no item was recorded or the application instance is
				// null.
				if(repeaterStreamItems.size() > 0 && appInstance != null)
				{
					List<String> lockInfoList = new ArrayList<String>();
				    MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
					WMSReadWriteLock rwl = mediaCasterMap.getLock();
					rwl.writeLock().lock();
					try
					{
						// Each recorded item is released under the write lock and its media caster
						// id collected; the ids are logged only after the lock is released.
						for(MediaCasterStreamItem mediaCasterStream:repeaterStreamItems)
						{
							if(mediaCasterStream == null)
								continue;
							mediaCasterStream.release();
							lockInfoList.add(mediaCasterStream.getMediaCasterId());
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("", 183 / 61)+e.toString());
					}
					finally
					{
						rwl.writeLock().unlock();
					}
					
					for(String sessionInfo: lockInfoList)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.substring("", 1254 / 238)+sessionInfo);
					}
				}
			}
		}
	}    
	
}
