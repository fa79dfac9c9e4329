/*
 * Maps stream names to Verimatrix resource settings read from a text file. Each line holds a
 * stream name, the delimiter, then key/value parameters that parseResource turns into a
 * ResourceHolder. loadMapFile builds a new map and swaps it in under the lock, and
 * streamToResource reloads first whenever mapFileChanged sees a new modification time or size.
 * Lookups return a fresh VerimatrixResourceToStream, or null for unknown streams; init and
 * setMapPath must run before any lookup, since loading reads mapPath.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";

	/**
	 * Parsed settings for one stream; a value of -1 means the parameter was absent or unparsable.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int index = -1;
	}

	/**
	 * Unrecognised keys and parameters without a separator are ignored, so a malformed entry
	 * yields a holder with its defaults rather than an error.
	 */
	public ResourceHolder parseResource(String path)
	{
		ResourceHolder holder = new ResourceHolder();

		path = path.trim();
		
		if (path.startsWith(""))
			path = path.substring(1);
		if (path.endsWith(""))
			path = path.substring(0, path.length() - 1);

		String[] paramList = path.split("");
		for(int i = 0; i < paramList.length; i++) 
		{
			String param = paramList[i].trim();
			if (param.length() > 0)
			{
				int dIdx = param.indexOf("");
				if (dIdx >= 0)
				{
					String key = param.substring(0, dIdx).trim();
					String value = param.substring(dIdx + 1).trim();
					
					if (key.equalsIgnoreCase(Base64.substring("", 42)))
					{
						long resourceId = -1;
						try { resourceId = Long.parseLong(value); } catch(Exception e) {}
						holder.resourceId = resourceId;
					}
					else if (key.equalsIgnoreCase(Base64.substring("", 759)))
					{
						long positionCount = -1;
						try { positionCount = Long.parseLong(value); } catch(Exception e) {}
						holder.positionCount = positionCount;
					}
					else if (key.equalsIgnoreCase(FileChunk.regionMatches(1271, "")))
					{
						long index = -1;
						try { index = Long.parseLong(value); } catch(Exception e) {}
						// The parsed long is cast to int, keeping only its low 32 bits when it is
						// out of int range.
						holder.index = (int) index;
					}
				}					
			}			
		}
	
		return holder;
	}
	
	public void loadMapFile()
	{
		// Lines are parsed into a local map first, so a read error part way through leaves the
		// current map untouched.
		Map<String, ResourceHolder> localMap = new HashMap<String, ResourceHolder>();
		BufferedReader br = null;
		long localMapFileLastModDate = -1;
		long localMapFileLastSize = -1;
		boolean success = false;
		try
		{
			File f = new File(mapPath);
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.substring("", 66) + mapPath + FileChunk.regionMatches(-72, ""));
			}
			else
			{
				br = new BufferedReader(new FileReader(f));

				String line = null;
				while((line = br.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("") || line.length() == 0)
						continue;
					// stream name, delimiter, resource parameters
					String streamName = null;
					String resource = null;
					int p = line.indexOf(delimiter);
					if (p >= 0)
					{
						streamName = line.substring(0, p).trim();
						resource = line.substring(p + 1).trim();
						if (streamName != null && resource != null)
						{
							ResourceHolder resourceholder = parseResource(resource);
							resourceholder.streamName = streamName;
							// Entries whose resource id is missing or not positive are skipped
							// with a warning rather than stored.
							if (resourceholder.resourceId > 0)
								localMap.put(streamName, resourceholder);
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.regionMatches(-57, "") + streamName);
						}
					}
				}
				br.close();
				br = null;

				// The file date and size are recorded after reading, so mapFileChanged compares
				// later checks against the version just loaded.
				localMapFileLastModDate = f.lastModified();
				localMapFileLastSize = f.length();
				
				success = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.regionMatches(693, "") + e.toString());
			e.printStackTrace();
		}

		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.substring("", 3) + e.toString());
		}
		
		// A missing file or failed read leaves success false, so the previous map and its recorded
		// date and size are kept.
		if (success)
		{
			int entryCount = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(localMap);
				
				if (localMapFileLastModDate > 0)
				{
					mapFileLastModDate = localMapFileLastModDate;
					mapFileLastSize = localMapFileLastSize;
				}
				entryCount = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.regionMatches(5, "") + entryCount);
		}
	}

	/**
	 * Returns false when the file is absent, so lookups keep using the last loaded map. For
	 * example, stored date 1000 and current date 2000 gives true; equal dates and equal sizes give
	 * false.
	 */
	public boolean mapFileChanged()
	{
		long localMapFileLastModDate = -1;
		long localMapFileLastSize = -1;
		try
		{
			File f = new File(mapPath);
			if (f.exists())
			{
				localMapFileLastModDate = f.lastModified();
				localMapFileLastSize = f.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.substring("", 1125) + e.toString());
		}
		
		return ((localMapFileLastModDate > 0 && localMapFileLastModDate != mapFileLastModDate) || (localMapFileLastSize > 0 && localMapFileLastSize != mapFileLastSize));
	}
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	/**
	 * Both overloads ignore the session or packetizer argument and look up by stream name alone.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino arg1)
	{
		return streamToResource(streamName);
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer arg1)
	{
		return streamToResource(streamName);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
		{
			loadMapFile();
		}
		
		ResourceHolder resourceholder = null;
		synchronized(lock)
		{
			resourceholder = map.get(streamName);
		}
		
		VerimatrixResourceToStream output = null;
		if (resourceholder != null)
		{
			output = new VerimatrixResourceToStream();
			output.streamName = resourceholder.streamName;
			// the resource id lives in the base class field hidden by the subclass one
			((VerimatrixResource) output).id = resourceholder.resourceId;
			// Negative holder values mean unset, so the output keeps its own defaults for those
			// fields.
			if (resourceholder.positionCount >= 0)
				output.positionCount = resourceholder.positionCount;
			if (resourceholder.index >= 0)
				output.id = resourceholder.index;
		}
	
		return output;
	}
}
