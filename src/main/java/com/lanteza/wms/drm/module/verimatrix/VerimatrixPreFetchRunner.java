/*
 * Caches Verimatrix key data by position id and fetches missing keys either on demand or in the
 * background. getKey looks in the cache and otherwise asks the key server directly, caching a good
 * response. preFetchKey queues uncached resources, and runIfNeeded hands this runner to the thread
 * pool so run can drain the queue one request at a time. trim drops entries not touched within
 * trimTimeout, and deactivate stops both draining and trimming; init must supply the pool and
 * module before any of this is used.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable 
{
	/**
	 * True while a pool thread owns run; guarded by lock so at most one worker is submitted at a
	 * time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String,VerimatrixResource> resourceList = new HashMap<String,VerimatrixResource>();
	
	/**
	 * Age limit in milliseconds for cached entries; the default 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;
	
	public VerimatrixPreFetchRunner()
	{
	}
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * A cache hit is returned without refreshing its timecode, so only preFetchKey keeps an entry
	 * alive against trim.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String name)
	{
		VerimatrixResource resource = null;
		String pos = VerimatrixResource.getPositionId(resourceId,position,name);
	
		if (resource == null)
		{
			synchronized (lock)
			{
				resource = resourceList.get(pos);
			}
			
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.regionMatches(-84, "") + pos);
			}
		}
		
		if (resource == null)
		{
			try
			{
				// When the server is unavailable, a request throws, or the key is not good,
				// nothing is cached and null is returned to the caller.
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, name, position);
					if (keyResponse.isGoodKey())
					{
						resource = new VerimatrixResource(resourceId, position, name);
						resource.keyBytes = keyResponse.key;
						resource.encUrl = keyResponse.location;
						resource.keyUrl = keyResponse.locationBase;
						resource.timecode = System.currentTimeMillis();
						
						synchronized (lock)
						{
							resourceList.put(pos, resource);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.regionMatches(6, "") + e.toString());
			}
			
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.regionMatches(-9, "") + pos);
			}
		}
		
		if (resource == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.substring("", 315) + pos);
		}
		
		return resource;
	}
	
	public void preFetchKey(long resourceId, long position, String name)
	{
		preFetchKey(new VerimatrixResource(resourceId, position, name));
	}
	
	/**
	 * A cached entry only has its timecode refreshed; an uncached one is queued unless the queue
	 * already holds an equal resource, as judged by equals.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String pos = resource.getPositionId();

		long now = System.currentTimeMillis();	
		synchronized (lock)
		{
			VerimatrixResource resourceIndexEntry = resourceList.get(pos);
			if (resourceIndexEntry != null)
			{
				resourceIndexEntry.timecode = now;
			}
			else
			{
				if (!fetchQueue.contains(resource))
				{
					fetchQueue.add(resource);
				}
			}

			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized (lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}
	
	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	

	
	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}
	
	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (active)
			{
				if (!this.isRunning && isWorkWaiting())
				{
					// Set before execute, under the lock, so a second preFetchKey arriving before
					// the worker starts does not submit another one.
					this.isRunning = true;
					threadPool.execute(this);
				}
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		boolean workWaiting = false;
		
		synchronized (lock)
		{
			workWaiting = fetchQueue.size() > 0;
		}

		return workWaiting;
	}
	
	public void deactivate()
	{
		synchronized (lock)
		{ 	
			active = false;
		}
	}
	
	public void trim()
	{
		// Entries are copied under the lock and then checked one by one, so callers of getKey are
		// not blocked for the whole scan.
		List<VerimatrixResource> resourceIndexEntries = new ArrayList<VerimatrixResource>();
		
		synchronized (lock)
		{	
			if (active)
			{
				resourceIndexEntries.addAll(resourceList.values());
			}
			else
			{
				return;
			}
		}
		
		long now = System.currentTimeMillis();	
		for (VerimatrixResource resourceIndexEntry : resourceIndexEntries)
		{
			String pos = resourceIndexEntry.getPositionId();
			boolean didTrim = false;
			synchronized (lock)
			{
				// With the default timeout, an entry stamped at 1000 is removed once now exceeds
				// 601000.
				if ((now - resourceIndexEntry.timecode) > trimTimeout)
				{
					resourceList.remove(pos);
					didTrim = true;
				}
				
				// Stops the scan part way through if deactivate was called meanwhile.
				if (!active)
					return;
			}
			
			if (didTrim && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.regionMatches(8, "") + pos);
		}
	}
	public void run()
	{
		// The first pass has no request, so it skips straight to taking the head of the queue.
		VerimatrixResource currentRequest = null;

		while (true)
		{
			try 
			{
				if (currentRequest != null)
				{
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, currentRequest.id, currentRequest.token, currentRequest.position);
						if (keyResponse.isGoodKey())
						{
							String pos = currentRequest.getPositionId();
							currentRequest.keyBytes = keyResponse.key;
							currentRequest.encUrl = keyResponse.location;
							currentRequest.keyUrl = keyResponse.locationBase;
							currentRequest.timecode = System.currentTimeMillis();
							synchronized (lock)
							{
								resourceList.put(pos, currentRequest); 
							}
						}
					}
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.substring("", 3721) + e.toString());
			}

			synchronized (lock)
			{
				// Clearing isRunning in the same locked block that sees the queue empty lets a
				// later runIfNeeded start a new worker without missing queued work.
				if (!active || fetchQueue.size() <= 0)
				{
					this.isRunning = false;
					break;
				}

				currentRequest = fetchQueue.remove(0);
			}
		}
	} 
}
