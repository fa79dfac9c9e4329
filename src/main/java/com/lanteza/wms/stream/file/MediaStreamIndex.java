/*
 * Keeps a seek index for a media stream: a growable long array in which entry n holds the value
 * recorded for second n, with m_length counting the entries in use. indexFileSet fills it and
 * indexFileShrink trims spare capacity. indexFileGet maps a timecode in milliseconds to the
 * nearest recorded entry.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex {

	private long m_index[] = null;
	private int m_length = 0;
	private boolean m_hitEnd = false;

	public MediaStreamIndex()
	{
	}
	
	public void reset()
	{
		m_index = null;
		m_length = 0;
		m_hitEnd = false;
	}

	@Override
	public MediaStreamIndex clone()
	{
		// Copies the array contents, so the clone can grow or shrink without affecting this index;
		// a null index gives a clone of length 0.
		MediaStreamIndex copy = new MediaStreamIndex();
		copy.m_length = 0;
		copy.m_hitEnd = this.m_hitEnd;
		if (this.m_index != null)
		{
			copy.m_index = new long[this.m_index.length];
			System.arraycopy(this.m_index, 0, copy.m_index, 0, copy.m_index.length);
			copy.m_length = this.m_length;
		}
		
		return copy;
	}
	
	public void indexFileDump()
	{
    	WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.substring("",-9 - -34)+m_length);
    	for(int i=0;i<m_length;i++)
    	{
        	WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(FileChunk.regionMatches(120-64, "")+i+Base64.substring("",975)+m_index[i]);
    	}
		
	}
	
	public void indexFileIncSize(int newLen)
	{
		int curLen = m_index == null ? 0 : m_index.length;
		
		if (newLen > curLen)
		{
			long newIndex[] = new long[newLen];
			if (m_index != null)
				System.arraycopy(m_index, 0, newIndex, 0, m_index.length);
			
			m_index = newIndex;
		}
	}
	
	public void indexFileShrink()
	{
		if (m_index == null)
			return;
		
		if (m_length == 0)
		{
			m_index = null;
			return;
		}
		
		if (m_length == m_index.length)
			return;
		
		long newIndex[] = new long[m_length];
		System.arraycopy(m_index, 0, newIndex, 0, m_length);
		m_index = newIndex;
	}
	
	public void indexFileSet(int pos, long packetSeek)
	{
		int curLen = m_index == null ? 0 : m_index.length;
		// Capacity grows in steps of 3600 entries, one hour at one entry per second. Setting pos 0
		// on an empty index allocates 3600 entries, and pos 3600 then grows it to 7200.
		int indexExpand = 60*60*1000/1000;
		if  (pos >= curLen)
		{
			indexFileIncSize(curLen+indexExpand);
		}
		
		// A pos more than one step past the capacity, for example 8000 on a 3600-entry array, is
		// ignored without storing anything.
		if (pos >= m_index.length)
		{
			return;
		}
		
		m_index[pos] = packetSeek;
		// The length becomes pos+1 even when pos is lower than before, so setting an earlier slot
		// cuts off all later entries.
		m_length = pos+1;
	}
	
	public long indexFileGet(long timecodeMS)
	{
		if (timecodeMS < 0)
			timecodeMS = 0;
		// For example, 2500 ms gives slot 2; with only 2 entries recorded it is clamped to slot 1.
		int pos = (int)(timecodeMS / 1000);
		if (m_index != null)
		{
			if (pos >= m_length)
			{
				pos = m_length-1;
			}

			return m_index[pos];
		}
		
		// -1 means no index has been built yet.
		return -1;
	}

	public long indexFileLast()
	{
		if (m_index != null)
			return m_index[m_length-1];
		
		return -1;
	}


	public long get(int pos)
	{
		return m_index[pos];
	}
	
	public boolean isHitEnd() {
		return m_hitEnd;
	}

	public void setHitEnd(boolean m_hitEnd) {
		this.m_hitEnd = m_hitEnd;
	}

	public long[] getIndex() {
		return m_index;
	}

	public void setIndex(long[] m_index) {
		this.m_index = m_index;
	}

	public int getLength() {
		return m_length;
	}

	public void setLength(int m_length) {
		this.m_length = m_length;
	}
}
