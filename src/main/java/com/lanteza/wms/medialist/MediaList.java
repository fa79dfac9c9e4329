/*
 * Holds an ordered list of segments with an optional name and a lazily created property map, and
 * renders them as readable text or SMIL markup. Each segment added through addSegment is handed
 * this list's lock and a back-reference to the list, and the segment in turn hands its current
 * lock to every rendition added to it. To have a whole list, segment and rendition tree guard on
 * one monitor, add a segment to the list before adding renditions to that segment. Renditions
 * added earlier keep the segment's earlier lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaList 
{
	
	protected String name = null;
	/**
	 * Kept in insertion order, with positional inserts from addSegment(int, ...). Every access
	 * here goes through the lock.
	 */
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;

	/**
	 * This monitor is passed down to each added segment, so list and segment methods exclude one
	 * another.
	 */
	protected Object lock = new Object();

	/**
	 * Builds the name line, then one id/value line per property if a property map exists (a null
	 * value gets its own placeholder text), then each segment's toString in list order.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.substring("", -54));
		str.append(Base64.substring("", 1935));
		
		str.append(this.name + FileChunk.regionMatches(4, ""));
		
		if (properties != null)
		{
			str.append(Base64.substring("", 83));
			Iterator<String> iterator = properties.keySet().iterator();
			while(iterator.hasNext())
			{
				String id = iterator.next();
				Object value = properties.get(id);
				
				str.append(id + FileChunk.regionMatches(56, "") + (value==null?FileChunk.regionMatches(103, ""):""+value.toString()+"") +"");
			}
			str.append(Base64.substring("", 4));
		}
		
		str.append(Base64.substring("", 37));
		Iterator<MediaListSegment> segItr = segments.iterator();
		while(segItr.hasNext())
		{
			MediaListSegment segment = segItr.next();
			str.append(segment.toString()+"");
		}
		str.append("");
		str.append("");
		
		return str.toString();
	}
	
	/**
	 * Wraps the SMIL output of each segment, in list order, between fixed opening and closing
	 * text.
	 */
	public String toSMILString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.substring("", 6));
		Iterator<MediaListSegment> segItr = segments.iterator();
		while(segItr.hasNext())
		{
			MediaListSegment segment = segItr.next();
			str.append(segment.toSMILString());
		}
		str.append(Base64.substring("", 4));
		return str.toString();
	}
	
	/**
	 * Drops all segments and the property map but keeps the name. clearSegments differs in that it
	 * leaves the properties.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
	/**
	 * Returns a snapshot copied under the lock, so callers can iterate or change it without
	 * affecting the list.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> segmentsList = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			segmentsList.addAll(segments);
		}
		return segmentsList;
	}
	
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * An index at or past the end appends. For example, with 2 segments, index 5 appends as the
	 * third. A negative index passes the check and reaches ArrayList.add, which throws
	 * IndexOutOfBoundsException.
	 */
	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * The removed segment keeps its lock and its back-reference to this list.
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}

	/**
	 * Returns null when the index is at or past the end. A negative index reaches ArrayList.remove
	 * and throws.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}
	
	/**
	 * Null when the index is at or past the size. A negative index throws from ArrayList.get.
	 */
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * With create true, the first call makes an empty map and later calls return that same map.
	 * With create false, this may return null.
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

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

}
