/*
 * Holds the DVR settings for one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL. The accessors store and return values
 * without validation. Unless set, windowDuration starts at 0, storeName and the origin URL start
 * as null, and storageDir and archiveStrategy start from built-in defaults.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * User-configured settings associated with a {@link IApplicationInstance}
 * 
 *
 */
public class DvrApplicationContext 
{
	/**
	 * Set only by the constructor. No getter here exposes it.
	 */
	private IApplicationInstance applicationInstance = null;
	private String storageDir = Base64.substring("", -34 - -13);
	private String archiveStrategy = FileChunk.regionMatches(-64 - -57, "");
	/**
	 * Stays 0 until setWindowDuration is called. The setter accepts any int, including negatives.
	 */
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = null;

	public DvrApplicationContext(IApplicationInstance applicationInstance) 
	{
		this.applicationInstance = applicationInstance;
	}

	public String getStorageDir() 
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir) 
	{
		this.storageDir = storageDir;
	}

	public String getStoreName() 
	{
		return storeName;
	}

	public void setStoreName(String storeName) 
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy() 
	{
		return archiveStrategy;
	}
	
	public void setArchiveStrategy(String archiveStrategy) 
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration() 
	{
		return this.windowDuration;
	}

	public void setWindowDuration(int windowDuration) 
	{
		this.windowDuration = windowDuration;
	}
	
	public String getRepeaterChunkOriginUrl() 
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) 
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}


	public String toString()
	{
		// Formats five settings in order: store name, storage dir, archive strategy, window
		// duration and origin URL. The application instance is not included.
		return String.format(Base64.substring("", 3*57), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}
}
