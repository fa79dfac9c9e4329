/*
 * Represents one file rendition: its metadata, such as frame size, bitrates, duration, AVC level
 * and profile and MIME type, plus an ordered list of per-chunk index entries. open() resolves the
 * stream name, gets a media reader from the factory by extension, and keeps it only when it
 * implements IMediaReaderSanJose. indexFile() lets that reader fill the entry list through
 * addIndexItem, getChunk() reads one chunk through it, and close() releases it. The expected order
 * is open, indexFile, getChunk, close; the last three do nothing while no reader is held.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	/**
	 * -1 in width, height and duration marks a value not yet set.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	protected String mimeType = FileChunk.regionMatches(39*37, "");

	/**
	 * Index entries in chunk order; chunk number n maps to entry n-1.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Non-null only after open() has obtained a reader that implements IMediaReaderSanJose.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null;
	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Returns the new entry's position, so the first entry added gets 0.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Returns null when idx is at or past the end; a negative idx makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int idx)
	{
		if (idx < items.size())
			return items.get(idx);
		
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * With entries present, returns the last entry's stop timecode minus the first entry's start
	 * timecode. For example, a first start of 2000 and a last stop of 62000 give 60000; with no
	 * entries the stored duration is returned.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			return lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
		
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Does nothing before open() has set a reader; the reader adds the entries to this item.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * Exceptions are logged and not rethrown; if the reader's close throws, the field is not
	 * cleared.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.regionMatches(49-23, "") + e.toString());
		}
	}

	/**
	 * Any reader already held is closed first, so opening again releases the old one. On any
	 * exception the error is logged and mediaReader stays null.
	 */
	public void open()
	{
		if (mediaReader != null)
			close();
		
		mediaReader = null;
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			
			String splitChar = Base64.substring("", 236/47);

			String streamName = this.streamName;
			
			// Alias resolution runs only when resolvePlayAlias is set; a null result skips opening
			// entirely.
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());

			if (streamName != null)
			{
				String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, splitChar);
				streamName = streamNameExt[0];
				String ext = streamNameExt[1];
				boolean isAdvancedSecureTokenPresent = streamName.indexOf(FileChunk.regionMatches(719/142, ""))>=0;
				if (!isAdvancedSecureTokenPresent)
				{
					String streamParameters = "";
					int paramPoint = streamName.indexOf(streamParameters);
					if (paramPoint>=0)
					{
						streamParameters = streamName.substring(paramPoint + 1);
						streamName = streamName.substring(0, paramPoint);
					}
				}
				
				// The factory lookup key is the decoded extension plus a fixed suffix.
				String extOut = ext + FileChunk.regionMatches(-38+15, "");

	            // The factory can return null when no reader is registered for extOut, and open()
	            // then leaves mediaReader null.
	            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), extOut);
	            if (mediaReader != null)
	            {
	    	        String internalPath = appInstance.getStreamStoragePath();
		            mediaReader.init(appInstance, index.getStream(), extOut, internalPath, streamName);
		            mediaReader.open(internalPath, streamName);		
		            // Only a reader that implements IMediaReaderSanJose is kept; any other reader
		            // is closed and an error is logged with the index's extension and the
		            // unresolved stream name.
		            if (mediaReader instanceof IMediaReaderSanJose)
		            	this.mediaReader = (IMediaReaderSanJose)mediaReader;
		            else
		            {
		            	mediaReader.close();
		            	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.substring("", 1+9)+index.getStreamExt()+""+this.streamName);
		            }
	            }
			}
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.regionMatches(253/70, "") + e.toString());
		}
	}
	
	/**
	 * chunkNumber is 1-based: 3 reads entry 2 and builds the chunk with index 2. A number past the
	 * end returns null. 0 gives index -1, so ArrayList throws, the exception is logged and null is
	 * returned.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (mediaReader != null)
			{
				// The long is cast to int, so values outside the int range wrap.
				int nextIdx = (int)(chunkNumber - 1);
				
				if (nextIdx < items.size())
				{
					IHTTPStreamerSanJoseIndexItem item = items.get(nextIdx);
					
					chunk = new LiveStreamPacketizerSanJoseChunk(nextIdx);
					mediaReader.fillChunk(item, chunk);
					// The MDAT header is added only after the reader has filled the chunk.
					chunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.regionMatches(621/207, "") + e.toString());
		}
		
		return chunk;
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
