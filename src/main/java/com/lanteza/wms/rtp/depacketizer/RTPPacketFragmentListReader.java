/*
 * Reads bytes in order across a list of RTP packet fragments as if they were one buffer. getByte
 * moves from fragment to fragment, skips empty ones and counts bytes read, while skip and get are
 * built on it and remaining measures against the total length passed to the constructor. trim is a
 * separate static helper that cuts a fragment list down to a byte length.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RTPPacketFragmentListReader
{
	private List<RTPPacketFragment> fragments = null;
	
	/**
	 * -1 means no fragment is loaded yet, so the first getByte call moves to index 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	
	private int bytesRead = 0;
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLen = 0;
	private int totalLen = 0;
	
	public RTPPacketFragmentListReader(List<RTPPacketFragment> fragments, int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}
	
	/**
	 * Keeps fragments until len bytes are covered, shortens the fragment that crosses the limit
	 * and drops every later one; for example, fragments of 100, 100 and 100 with len 150 leave 100
	 * and 50. Removal waits until the loop ends because the list is being iterated.
	 */
	public static void trim(List<RTPPacketFragment> fragments, int len)
	{
		int lenCount = 0;
		List<RTPPacketFragment> delFragments = null;
		Iterator<RTPPacketFragment> iter = fragments.iterator();
		while (iter.hasNext())
		{
			RTPPacketFragment fragment = iter.next();
			if (lenCount >= len)
			{
				if (delFragments == null)
					delFragments = new ArrayList<RTPPacketFragment>();
				delFragments.add(fragment);
			}
			else
			{
				int fragmentLen = fragment.getLen();
				if (lenCount+fragmentLen <= len)
				{
					lenCount += fragmentLen;
				}
				else
				{
					fragment.setLen(len-lenCount);
					lenCount += len-lenCount;
				}
			}
		}
		
		if (delFragments != null)
			fragments.removeAll(delFragments);
	}
	
	/**
	 * Based on the totalLen given at construction, not on the sum of the fragment lengths.
	 */
	public int remaining()
	{
		return totalLen - bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	/**
	 * Returns the byte as an unsigned value from 0 to 255. Past the last fragment the buffer is
	 * null, so it returns 0 and bytesRead does not advance.
	 */
	public int getByte()
	{
		int value = 0;
		if (fragmentIndex == -1 || fragmentPos >= bufferLen)
		{
			while (true)
			{
				fragmentIndex++;
				buffer = null;
				if (fragmentIndex < fragments.size())
				{
					RTPPacketFragment fragment = fragments.get(fragmentIndex);
					buffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					bufferLen = fragment.getLen();
					// A fragment that has a buffer but no length is skipped by moving on to the
					// next index.
					if (buffer != null && bufferLen <= 0)
						continue;
				}
				fragmentPos = 0;
				break;
			}
		}
		if (buffer != null)
		{
			value = (int)buffer[bufferOffset + fragmentPos] & 0xff;
			fragmentPos++;
			bytesRead++;
		}
		
		return value;
	}

	public void skip()
	{
		getByte();
	}
	
	public void skip(int len)
	{
		if (len <= 0)
		{
			if (len < 0)
				WMSLoggerFactory.getLogger(RTPPacketFragmentListReader.class).warn(FileChunk.regionMatches(33 * 31, "")+len);
			
			return;
		}
		// The first getByte makes sure a fragment is loaded. After that, whole runs inside the
		// current fragment are jumped by moving fragmentPos, and getByte is called only to cross
		// into the next fragment. Example: 10-byte fragments, skip 25, taking 1, then 9, then 1
		// from the next fragment, then 14.
		int k = 0;
		getByte();
		k++;
		while (k != len)
		{
			if (len-k > bufferLen - fragmentPos)
			{
				int remLen = bufferLen - fragmentPos;
				
				k = k + remLen;
				fragmentPos += remLen;
				bytesRead += remLen;

				getByte();
				k++;
			}
			else
			{
				int remLen = len-k;
				k = k + remLen;
				fragmentPos += remLen;
				bytesRead += remLen;
			}
		}
	}
	
	public void get(byte[] buf)
	{
		get(buf, 0, buf.length);
	}
	
	/**
	 * Past the end of the data, getByte fills the remaining slots with zeros.
	 */
	public void get(byte[] buf, int offset, int len)
	{
		for(int i = 0; i < len; i++)
			buf[offset+i] = (byte)getByte();
	}
}
