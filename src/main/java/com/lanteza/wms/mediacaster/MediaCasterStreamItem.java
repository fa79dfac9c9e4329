package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the MediaCaster for a stream.
 *
 */
public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.substring("", 43 * 57);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List <IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	private int lockCount = 0;
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	/**
	 * Gets the lock object used for synchronizing this item.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Gets the unique identifier for this item.
	 */
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	/**
	 * Returns true if this class instance is still valid. 
	 */
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}		
	}

	/**
	 * Used to invalidate this class instance.
	 */
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
				this.valid = valid;			
		}		
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		
	}
	
	public String getMediaCasterId()
	{
		return this.mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return this.mediaCaster;
		}
	}

	// The MediaCaster is created lazily, only when isCreate is true and none exists yet.
	private IMediaCaster getOrCreateMediaCaster(boolean isCreate)
	{
		synchronized(lock)
		{
			if(mediaCaster == null && isCreate)
			{
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, this.mediaCasterItem, this.streamMap.getApplicationInstance(), this.mediaCasterId, this.streamExt);
				((ApplicationInstance)this.streamMap.getApplicationInstance()).notifyMediaCasterCreate(this.mediaCaster);
			}
				
			return this.mediaCaster;
		}
	}

	/**
	 * Registers the stream player with the MediaCaster.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(true);
		if(mediaCaster == null)
			return;
		
		synchronized(lock)
		{
			if(!players.contains(player))
				players.add(player);
		}
		mediaCaster.registerPlayer(player);
		((ApplicationInstance)this.streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
	}

	/**
	 * Unregisters the stream player with the MediaCaster.
	 */
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return;

		synchronized(lock)
		{
			if(players.contains(player))
				players.remove(player);
			
			this.lastActivityTime = System.currentTimeMillis();
		}
		
		mediaCaster.unregisterPlayer(player);		
		((ApplicationInstance)this.streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}

	/**
	 * Shuts the MediaCaster down once it has been idle longer than the keep alive time, otherwise lets the MediaCaster run its own watchdog.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return false;
		
		boolean shutDown = false;
		long curTime = System.currentTimeMillis();
		int keepAliveTime = this.mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			if(lockCount==0 && players.size() == 0 && keepAliveTime > 0 && lastActivityTime > 0 && (curTime-lastActivityTime) > keepAliveTime)
			{
				shutDown = true;
				this.valid = false;
			}			
		}
		
		if(shutDown)
		{
			this.shutdown(false);
		}
		else
		{
			shutDown = mediaCaster.doWatchdog();
		}
		
		return shutDown;
	}

	/**
	 * Resets the mediacaster.
	 */
	public void reset()
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return;
		
		mediaCaster.forceReset();
	}

	/**
	 * Shuts down the mediacaster.
	 */
	public void shutdown(boolean timedOut)
	{
		IMediaCaster mediaCaster = getOrCreateMediaCaster(false);
		if(mediaCaster == null)
			return;

		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		
		try
		{
			mediaCaster.shutdown(timedOut);
		} catch(Exception e)
		{
			
		}
		
		try
		{
			((ApplicationInstance)this.streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		} catch(Exception e)
		{
			
		}
		
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return this.lockCount;
		}				
	}
	
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			this.lastActivityTime = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}
	
	public void acquire()
	{
		synchronized(lock)
		{
			this.lockCount++;
		}
		getOrCreateMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			this.lockCount--;
			this.lastActivityTime = System.currentTimeMillis();
		}		
	}

	public String getStreamExt()
	{
		return this.streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	/**
	 * Sets the shutdown on release flag.
	*/
	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	/**
	 * Gets the path for the LiveStreamPacketizer.
	 */
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	/**
	 * Sets the path for the LiveStreamPacketizer.
	 */
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	/**
	 * Gets the path for the LiveStreamRepeater.
	 */
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	/**
	 * Sets the path for the LiveStreamRepeater.
	 */
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
