/*
 * Groups the alternative renditions of one media list entry in insertion order, and renders them
 * as text or a SMIL block for MediaList. Adding a rendition gives it this segment's current lock
 * and a back-reference to the segment. MediaList later replaces this segment's lock with the
 * list's own through setLock. Renditions added before that replacement keep the segment's earlier
 * monitor, so adding the segment to its list first keeps the whole tree on one lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaListSegment 
{
	/**
	 * Replaced by the owning MediaList's lock when the segment is added there.
	 */
	protected Object lock = new Object();

	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	
	protected WMSProperties properties = null;

	/**
	 * Prints the property pairs, if a map exists, then each rendition's toString in order.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.substring("", 3));
		if (properties != null)
		{
			str.append(FileChunk.regionMatches(22, ""));
			Iterator<String> iterator = properties.keySet().iterator();
			while(iterator.hasNext())
			{
				String id = iterator.next();
				Object value = properties.get(id);
				
				str.append(id + FileChunk.regionMatches(6, "") + (value==null?Base64.substring("", 2379):""+value.toString()+"") +"");
			}
			str.append(Base64.substring("", 6));
		}

		str.append(FileChunk.regionMatches(-74, ""));
		Iterator<MediaListRendition> renItr = renditions.iterator();
		while(renItr.hasNext())
		{
			MediaListRendition rendition = renItr.next();
			str.append(rendition.toString()+"");
		}
		str.append("");
		str.append("");
		
		return str.toString();
	}

	/**
	 * Concatenates each rendition's SMIL element between fixed opening and closing text.
	 */
	public String toSMILString()
	{
		StringBuffer str = new StringBuffer();
		str.append(FileChunk.regionMatches(-13, ""));
		Iterator<MediaListRendition> renItr = renditions.iterator();
		while(renItr.hasNext())
		{
			MediaListRendition rendition = renItr.next();
			str.append(rendition.toSMILString());
		}
		str.append(FileChunk.regionMatches(159, ""));
		return str.toString();
	}

	/**
	 * Returns a copy taken under the lock, so changes to it leave this segment unchanged.
	 */
	public List<MediaListRendition> getRenditions()
	{
		List<MediaListRendition> renditionList = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			renditionList.addAll(renditions);
		}
		return renditionList;
	}

	/**
	 * Each rendition takes the monitor this segment holds at the moment of the call. A later
	 * setLock on this segment does not reach renditions that were already added.
	 */
	public void addRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	/**
	 * Out-of-range high indexes append. Negative ones throw from ArrayList.add.
	 */
	public void addRendition(int index, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			if (index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);
			
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			renditions.remove(rendition);
		}
	}

	/**
	 * Null for an index at or past the size. The removed rendition keeps its lock and
	 * back-reference.
	 */
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > index)
				rendition = renditions.remove(index);
		}
		return rendition;
	}

	/**
	 * Empties the rendition list only; the property map and list membership stay.
	 */
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
				rendition = renditions.get(0);
		}
		return rendition;
	}

	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > index)
				rendition = renditions.get(index);
		}
		return rendition;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Unsynchronized swap, done by MediaList.addSegment while it holds the list's lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * Lazily creates the map only when create is true. Otherwise the result may be null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}

}
