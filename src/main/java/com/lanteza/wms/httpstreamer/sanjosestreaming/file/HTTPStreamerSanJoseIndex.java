/*
 * Builds an index of one or more renditions for an HTTP stream and renders it as a playlist
 * document, binary bootstrap data and media chunks. init either parses a media list into one
 * HTTPStreamerSanJoseIndexItem per kept rendition or creates a single item for a plain file. Items
 * live in two structures: the order list, which fixes rendition order, and the items map, keyed by
 * bitrate string and used to pick a rendition. Callers index, open and close all items through
 * indexFile, open and close. getPlaylistStr, getABSTData and getChunk then read per-item timing,
 * size and bitrate data, with getPlaylistStr also re-keying the map by the bitrate it advertises.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Lookup of items by bitrate string; several renditions with the same bitrate leave only the
	 * last one put here, while order keeps them all.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * All items in insertion order; its size decides whether a bitrate lookup is needed at all.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();
	    
	@Override
	public void init(IHTTPStreamerApplicationContext appInstance, IHTTPStreamerSession httpSession, String ctx, String strmName, String strmExt, long playStart, long playDuration)
	{
		super.init(appInstance, httpSession, ctx, strmName, strmExt, playStart, playDuration);
		
		MediaStreamMap streams = this.appInstance.getStreams();
		// Each index gets its own disconnected stream with fresh default properties, attached to
		// the HTTP session, instead of a published live stream.
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(strmExt, null, strmName, null, 0, -1, 1);
		this.stream.setHTTPStreamerSession(httpSession);

		// content type 2 is a media list (playlist)
		int contentType = this.appInstance.getMediaReaderContentType(strmName);
		if (contentType == 2)
		{
			indexPlaylist();
		}
		else
		{
			// A non-playlist source becomes a single item whose name is the stream name with its
			// extension appended; it is added to order but not to items, which is enough because
			// single-item lookups read order directly.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(strmName+strmExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			synchronized(this.items)
			{
				this.order.add(item);
			}

		}
		
	}

	/**
	 * returns the raw stream names
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		// Names are returned as stored, in order, without the adjustment applied by
		// getStreamNames.
		for(HTTPStreamerSanJoseIndexItem item : this.order)
		{
			streamNames.add(item.getStreamName());
		}
		
		return streamNames;		
	}

	/**
	 * returns the cleaned stream names
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseIndexItem item : this.order)
		{
			// adjustStreamName may yield null, and such entries are dropped, so this list can be
			// shorter than order.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;		
	}

	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseIndexItem item : this.order)
		{
			// One entry per item in order, so the list lines up index for index with
			// getStreamNamesRaw.
			bitrates.add(new Long(item.getBitrate()));
		}
		
		return bitrates;
	}

	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		// Returns null when no item is keyed by this exact string, for example when the map was
		// keyed by a calculated bitrate that differs from the caller's value.
		HTTPStreamerSanJoseIndexItem item = this.items.get(bitrateStr);
		if (item != null)
		{
			streamName = adjustStreamName(item.getStreamName());
		}
		
		return streamName;
	}

	public void indexPlaylist()
	{
		// Built only to give the log messages below the application, instance, extension and
		// stream name.
		String streamPath = this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+this.streamExt+""+this.streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.substring("", 27 * 11) + streamPath + Base64.substring("", 238 / 35));
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.substring("", 53 * 41) + streamPath + FileChunk.regionMatches(-38 - 54, ""));
				else
				{
					// Only the first segment of the media list is used; renditions of any later
					// segment are not indexed.
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.regionMatches(-27 - -18, "") + streamPath + FileChunk.regionMatches(85 + 9, ""));
					else
					{
						for(MediaListRendition rendition : renditions)
						{
							int renditionType = rendition.getType();
							// Only renditions of type 9 are indexed, and audio-only ones among
							// them are skipped, so a list with no such renditions leaves order
							// empty.
							if (renditionType == 9)
							{
								boolean isWowzaAudioOnly = rendition.isWowzaAudioOnly();
								if (isWowzaAudioOnly)
									continue;
	
								String streamName = rendition.getName();
								long bitrate = rendition.getBitrateTotal();
								
								HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
								item.setStreamName(streamName);
								item.setBitrate(bitrate);
								item.setResolvePlayAlias(true);
								item.setPlayStart(getPlayStart());
								item.setPlayDuration(getPlayDuration());
								synchronized(this.items)
								{
									// Keyed by the rendition's total bitrate as a decimal string,
									// which is the form getABSTData(String) and getChunk look up.
									this.items.put(bitrate+"", item);
									this.order.add(item);
								}
								
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.substring("", 21 - -8) + streamPath + Base64.substring("", 53 * 17) + e.toString());
		}
	}
	
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Each item is indexed independently; a failure is logged with the item's context path and
		// the loop goes on to the next item.
		for (HTTPStreamerSanJoseIndexItem item : this.order)
		{
			String contextPath = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.regionMatches(47 * 3, "") + contextPath + FileChunk.regionMatches(57 * 9, "") + e.toString());
			}
		}
		
	}

	public void close()
	{
		// As in indexFile, one item failing to close does not stop the others from being closed.
		for (HTTPStreamerSanJoseIndexItem item : this.order)
		{
			String contextPath = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.substring("", -42 - -17) + contextPath + FileChunk.regionMatches(119 - 60, "") + e.toString());
			}
		}
		
	}
	
	
	public void open()
	{
		// Each item is opened in order; exceptions are logged per item and not rethrown.
		for (HTTPStreamerSanJoseIndexItem item : this.order)
		{
			String contextPath = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.regionMatches(25 - 31, "") + contextPath + Base64.substring("", 19 - -10) + e.toString());
			}
		}
		
	}
		
	//-- abst format
	public byte[] getABSTData(String bitrateStrParam)
	{
		init();
		
		byte[] abst = null;
		HTTPStreamerSanJoseIndexItem item = null;
		
		// With exactly one item the parameter is ignored; with more, the parameter must match a
		// map key exactly, and with none, or a null parameter, the result is null.
		if (this.order.size() == 1)
		{
			item = this.order.get(0);
		}
		else if (bitrateStrParam != null && this.order.size() > 1)
		{
			item = this.items.get(bitrateStrParam);
		}
		
		if (item != null)
		{
			abst = getABSTData(item);
		}
		
		return abst;
	}

	/**
	 * Returns null when the item is null, has no fragments, or writing throws; otherwise the
	 * result holds a bootstrap box that contains a segment run table and a fragment run table.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem abstItem)
	{
		init();

		byte[] abst = null;

		if (abstItem != null)
		{
			try
			{
				int entryCount = 1;
				int fragmentCount = abstItem.getIndexCount();
	
				if (fragmentCount > 0)
				{
				
					String movieIdentifier = "";
					String serverEntryTable = "";
					String qualityEntryTable = "";
					String drmData = "";
				    String segmentRunTableEntryName = "";
				    String fragmentRunTableEntryName = "";
					
					int dataSize = 0;
					
				    // The buffer size is precomputed from fixed field widths plus string lengths;
				    // with fragmentCount 3, for example, the per-fragment part adds 3 * 16 = 48
				    // bytes.
				    dataSize += 8 + 4 + 4 + 1 + 4 + 8 + 8;	
				    dataSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				    dataSize += 1 + 1 + 1;
				    dataSize += SanJoseUtilities.getABSTStringLength(serverEntryTable);
				    dataSize += SanJoseUtilities.getABSTStringLength(qualityEntryTable);
				    dataSize += SanJoseUtilities.getABSTStringLength(drmData);
				    dataSize += 1 + 8 + 4 + 1 + SanJoseUtilities.getABSTStringLength(segmentRunTableEntryName) + 4;
				    dataSize += entryCount * (4 + 4);
				    dataSize += 1 + 8 + 4 + 4 + 1 + SanJoseUtilities.getABSTStringLength(fragmentRunTableEntryName) + 4;
				    dataSize += fragmentCount * (4 + 8 + 4);
					
					
					SanJoseRandomAccessBuffer output = new SanJoseRandomAccessBuffer(dataSize);

					byte[] integer4 = new byte[4];
					byte[] integer8 = new byte[8];
					long boxStart;
		
					// bootstrap
					boxStart = output.getFilePointer();
					// Four zero bytes reserve the box size, which is written later by
					// writeAtomSize(boxStart) once the length is known.
					output.write(new byte[4]);
					output.write(FileChunk.regionMatches(55 * 37, "").getBytes());
					BufferUtils.longToByteArray(1, integer4, 0, 1);
					output.write(integer4, 0, 1);
					BufferUtils.longToByteArray(0, integer4, 0, 3);
					output.write(integer4, 0, 3);
					BufferUtils.intToByteArray(1, integer4, 0, 4);
					output.write(integer4);
					// Both conditions are the constant false, so this always evaluates to 0.
					byte abstFlags = (byte)(0 + (false?0x20:0x00) + (false?0x1:0x0));
					BufferUtils.intToByteArray(abstFlags, integer4, 0, 1);
					output.write(integer4, 0, 1);
					
				    // The constant 1000 is written in four bytes, followed by the last fragment's
				    // stop timecode in eight bytes, so the index must be non-empty, which the
				    // fragmentCount check ensures.
				    BufferUtils.longToByteArray(1000, integer8, 0, 4);
					output.write(integer8, 0, 4);
				    BufferUtils.longToByteArray(abstItem.getIndexItem(fragmentCount-1).getStopTimecode(), integer8, 0, 8);
					output.write(integer8);
				    BufferUtils.longToByteArray(0, integer8, 0, 8);
					output.write(integer8);
					output.write(movieIdentifier.getBytes());
					output.write(0);
					
					output.write(1);
				    output.write(0);
				    output.write(1);
				    output.write(serverEntryTable.getBytes());
				    output.write(0);
				    output.write(qualityEntryTable.getBytes());
				    output.write(0);
				    output.write(drmData.getBytes());
				    output.write(0);
				    // A single byte with value 1 comes right before the segment run table,
				    // matching the one table written.
				    output.write(1);
		
					// asrt
				    long asrtStart = output.getFilePointer();
					output.write(new byte[4]);
					output.write(FileChunk.regionMatches(-46 - -53, "").getBytes());
					BufferUtils.longToByteArray(1, integer4, 0, 1);
					output.write(integer4, 0, 1);
					BufferUtils.longToByteArray(0, integer4, 0, 3);
					output.write(integer4, 0, 3);
					output.write(1);
					output.write(segmentRunTableEntryName.getBytes());
				    output.write(0); // null term
	
				    BufferUtils.longToByteArray(entryCount, integer4, 0, 4);
				    output.write(integer4);
	
				    // With entryCount fixed at 1 there is one run: segment 1 holding all
				    // fragmentCount fragments.
				    int firstSegment = 0 + 1;
					for (int i = 0; i < entryCount; i++)
					{
				        BufferUtils.longToByteArray(firstSegment, integer4, 0, 4);
				        output.write(integer4);
						BufferUtils.longToByteArray(fragmentCount, integer4, 0, 4);
						output.write(integer4);
						firstSegment++;
		
					}
	
					// Called only after every entry is written, so the size covers the whole
					// table.
					output.writeAtomSize(asrtStart);
		
					// afrt
					output.write(1);
					long afrtStart = output.getFilePointer();
					output.write(new byte[4]);
					output.write(Base64.substring("", 37 + 5).getBytes());
					BufferUtils.longToByteArray(1, integer4, 0, 1);
					output.write(integer4, 0, 1);
					BufferUtils.longToByteArray(0, integer4, 0, 3);
					output.write(integer4, 0, 3);
					BufferUtils.longToByteArray(1000, integer4, 0, 4);
					output.write(integer4);
					output.write(1);
					output.write(fragmentRunTableEntryName.getBytes());
					output.write(0);
					
					BufferUtils.longToByteArray(fragmentCount, integer4, 0, 4);
					output.write(integer4);
					// Fragments are numbered from 1 and each gets its start timecode in eight
					// bytes and its duration in four; for example, start 2000 and stop 6000 give
					// duration 4000.
					for (int i = 0; i < fragmentCount; i++)
					{
						int fragmentNumber = i + 1;
						
						IHTTPStreamerSanJoseIndexItem item = abstItem.getIndexItem(i);

						long fragmentTimecode = item.getStartTimecode();
						long fragmentDuration = item.getStopTimecode() - item.getStartTimecode();
						
						BufferUtils.longToByteArray(fragmentNumber, integer4, 0, 4);
						output.write(integer4);
						BufferUtils.longToByteArray(fragmentTimecode, integer8, 0, 8);
						output.write(integer8);
						BufferUtils.longToByteArray(fragmentDuration, integer4, 0, 4);
						output.write(integer4);
					}
					
					// The inner table's size is filled in before the outer box's, and both after
					// all content, so each size covers everything written within it.
					output.writeAtomSize(afrtStart);
					output.writeAtomSize(boxStart);
		
					output.close();
		
					abst = output.toArray();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(92 - 51, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return abst;
	}
	
	public String getPlaylistStr()
	{
		init();
		
		StringBuffer playListBuffer = new StringBuffer();

		// Starting at -1 means any positive size or duration wins, and a list with no usable value
		// leaves the related element out.
		int maxWidth = -1;
		int maxHeight = -1;
		long totalDuration = -1;
		String mimeType = null;

		for (HTTPStreamerSanJoseIndexItem item : this.order)
		{
			int width = item.getWidth();
			int height = item.getHeight();
			// An item replaces the largest size only if both width and height are larger: 640x360
			// then 1280x720 ends at 1280x720, but 640x720 then 1280x360 stays at 640x720.
			if (height > 0 && width > 0 && width > maxWidth && height > maxHeight)
			{
				maxWidth = width;
				maxHeight = height;
			}
			
			// Duration and mime type come from the first item giving a non-negative duration or a
			// non-null type, not from a total over all items.
			if (totalDuration < 0)
				totalDuration = item.getTrimmedDuration();

			if (mimeType == null)
				mimeType = item.getMimeType();
		}
		
		try
		{
			playListBuffer.append(Base64.substring("", 21 * 21));
			playListBuffer.append(FileChunk.regionMatches(-51 - 31, ""));
			if (streamName != null)
				playListBuffer.append(FileChunk.regionMatches(105 - 50, "")+xmlCleanStr(streamName)+FileChunk.regionMatches(61 * 59, "") + "\n");

			if (maxWidth > 0 && maxHeight > 0)
			{
				playListBuffer.append(Base64.substring("", 23 * 35) + maxWidth + FileChunk.regionMatches(-55 - -39, "") + "\n");
				playListBuffer.append(Base64.substring("", 21 - -55) + maxHeight + FileChunk.regionMatches(-62 - -17, "") + "\n");
			}
			
			if (totalDuration > 0)
			{
				double dur = (double)totalDuration;
				// Duration is divided by 1000 and written as a decimal number, so 95500 becomes
				// 95.5.
				dur /= 1000.0d;
				playListBuffer.append(FileChunk.regionMatches(31 + 116, "") + dur + FileChunk.regionMatches(55 * 33, "") + "\n");
			}

			if (mimeType != null)
				playListBuffer.append(FileChunk.regionMatches(-5 - 1, "") + mimeType + FileChunk.regionMatches(-57 - 38, "") + "\n");

			playListBuffer.append(Base64.substring("", 42 - 25));
			playListBuffer.append(Base64.substring("", 32 + 106));

			int chunkCount = 1;
			Iterator<HTTPStreamerSanJoseIndexItem> itr = this.order.iterator();
			
	    	Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int serverIndex = 1;
			
			while(itr.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = itr.next();
				
				long itemBitrate = 0;
				long bits = item.getBitrate();
				// Falls back from the declared bitrate to the calculated one, and then to 125000
				// when neither is positive.
				if (bits > 0)
					itemBitrate = bits;
				else
				{
					long calculatedBitrate = item.getCalculatedBitrate();
					if (calculatedBitrate > 0)
						itemBitrate = calculatedBitrate;
					else
						itemBitrate = 125000L;
				}

				// Dividing by 1024 and clamping to at least 1 keeps the advertised value positive;
				// 125000 gives 122, and 500 gives 0 and so becomes 1.
				long bitrateKbits = itemBitrate / 1024;
				if (bitrateKbits <= 0)
					bitrateKbits = 1;

				String bitrateStr = "" + itemBitrate;
				String bitrateKbitsStr = "" + bitrateKbits;
				synchronized(this.items)
				{
					// The map is re-keyed with the bitrate actually advertised in the chunk URL,
					// so later getChunk and getABSTData(String) calls with that value find this
					// item.
					this.items.put(bitrateStr, item);
				}

				byte[] abstBytes = getABSTData(item);
				String hrefBase = Base64.substring("", 29 * 43);
				
				int abstIndex = 0;
				if (abstBytes != null)
				{
					// With several items, identical bootstrap bytes are written once: the CRC32 of
					// the bytes selects a cache entry, and a new index is issued only for unseen
					// content, so three renditions whose first two match get indexes 1, 1 and 2.
					if (this.order.size() > 1)
					{
				    	Checksum checksum = new CRC32();
				    	checksum.update(abstBytes, 0, abstBytes.length);
						
				    	long checksumValue = checksum.getValue();

				    	ABSTCacheItem abstCacheItem = abstCache.get(hrefBase+""+checksumValue);
				    	if (abstCacheItem == null)
				    	{
				    		abstCacheItem = new ABSTCacheItem(serverIndex++,Base64.encodeBytes(abstBytes, 8));
				    		abstCache.put(hrefBase+""+checksumValue, abstCacheItem);
				    		playListBuffer.append(FileChunk.regionMatches(679 / 115, "") + hrefBase + Base64.substring("", 653 / 189) + abstCacheItem.index + FileChunk.regionMatches(859 / 165, "") + abstCacheItem.content + FileChunk.regionMatches(98 - 93, "") + "\n");
				    	}
				    	
				    	abstIndex = abstCacheItem.index;
					}
					else
					{
						// A single item always uses index 1; when abstBytes is null, abstIndex
						// stays 0 and no bootstrap element is written.
						abstIndex = 1;
						playListBuffer.append(Base64.substring("", 23 * 27) + hrefBase + Base64.substring("", 508 / 142) + abstIndex + Base64.substring("", 287 / 43) + Base64.encodeBytes(abstBytes, 8) + FileChunk.regionMatches(46 - 16, "") + "\n");
					}
				}
				
				// resolution
				String resolutionStr = "";
				int width = item.getWidth();
				int height = item.getHeight();
				if (width > 0 && height > 0)
					resolutionStr = FileChunk.regionMatches(48 - 46, "") + width + Base64.substring("", 1480 / 252) + height + FileChunk.regionMatches(83 + 30, "");
				
				
				String urlTemplateStr = FileChunk.regionMatches(49 + 13, "");
				
				String urlTemplate1 = null;
				// Placeholders in the URL template are replaced by the play start and duration
				// when these are positive and removed otherwise, and the bitrate placeholder then
				// gets the advertised bitrate string.
				if (this.playStart > 0)
					urlTemplate1 = urlTemplateStr.replace(FileChunk.regionMatches(55 * 5, ""), FileChunk.regionMatches(47 - 14, "") + this.playStart);
				else
					urlTemplate1 = urlTemplateStr.replace(FileChunk.regionMatches(103 + 111, ""), "");

				String urlTemplate2 = null;
				if (this.playDuration > 0)
					urlTemplate2 = urlTemplate1.replace(Base64.substring("", 59 + 84), FileChunk.regionMatches(77 + 4, "") + this.playDuration);
				else
					urlTemplate2 = urlTemplate1.replace(Base64.substring("", -24 - 25), "");

				String urlTemplate3 = urlTemplate2.replace(FileChunk.regionMatches(1356 / 208, ""), bitrateStr);
				
				
				// media item element			
				playListBuffer.append(Base64.substring("", 59 * 29) + chunkCount + Base64.substring("", 262 / 67) + abstIndex + Base64.substring("", 272 / 63) + resolutionStr + Base64.substring("", 106 - 48) + bitrateKbitsStr + FileChunk.regionMatches(765 / 152, "") + urlTemplate3 + Base64.substring("", 127 + 75) + "\n");

				String metaData = item.getMetaData();
				if (metaData != null)
					playListBuffer.append(Base64.substring("", -46 - -56) + metaData + FileChunk.regionMatches(869 / 184, "") + "\n");

				playListBuffer.append(FileChunk.regionMatches(-24 - -11, ""));
				
				// Counts media elements from 1 in the order of the order list.
				chunkCount++;
			}
			
			playListBuffer.append(Base64.substring("", 55 * 13));
			
		}
		catch (Exception e)
		{
			// On an exception, whatever text was built so far is still returned, so the result may
			// be an incomplete document.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.regionMatches(31 * 11, "") + e.toString());
		}
		
		return playListBuffer.toString();
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long reqOffset)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		String bitrateStr = null;
		// A bitrate of zero or below gives no lookup key, so it works only when there is exactly
		// one item.
		if (bitrate > 0)
			bitrateStr = bitrate+"";
		
		HTTPStreamerSanJoseIndexItem item = null;
		
		if (this.order.size() == 1)
		{
			item = this.order.get(0);
		}
		else if (bitrateStr != null && this.order.size() > 1)
		{
			item = this.items.get(bitrateStr);
		}

		if (item != null)
		{
			// The requested offset is passed on unchanged; the item decides which chunk it maps to
			// and may return null.
			chunk = item.getChunk(reqOffset);
		}
		
		return chunk;		
	}
}
