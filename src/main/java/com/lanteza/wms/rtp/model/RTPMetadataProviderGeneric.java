/*
 * Turns the tracks and descriptive maps of an RTP stream into one AMF-serialized metadata message.
 * The message is an AMF list made of a leading name item and a mixed array of properties. Each
 * track adds one object to a tracks array. Audio and video tracks also write their values straight
 * into the top-level properties. The stream's info map is copied as strings, with its attributes
 * map nested inside it. Any exception is logged and the method returns null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider 
{
	
	public RTPMetadataProviderGeneric()
	{
	}

	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] rtn = null;

		try
		{
			AMFDataMixedArray properties = new AMFDataMixedArray();

			AMFDataArray tracks = new AMFDataArray();
			
			// Each track becomes one object in the tracks array, in the order getTrackNames
			// returns the names.
			for(String trackId : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackId);
								
				AMFDataObj trackObj = new AMFDataObj();
				
				// The track's timescale is written as its time value, so a 90000 Hz video clock is
				// stored as 90000.
				trackObj.put(FileChunk.regionMatches(53 - -57, ""), new AMFDataItem(track.getTimescale()));

				trackObj.put(FileChunk.regionMatches(16 + 28, ""), new AMFDataItem(FileChunk.regionMatches(31 * 41, "")));

				// The codec info is an array holding a single object, which carries only the
				// track's sample type.
				AMFDataArray codecInfo = new AMFDataArray();
				AMFDataObj codecInfoObj = new AMFDataObj();
				codecInfoObj.put(Base64.substring("", 123 + 123), new AMFDataItem(track.getSampleType()));
				codecInfo.add(codecInfoObj);
				
				trackObj.put(FileChunk.regionMatches(37 + 63, ""), codecInfo);		
				
				// Audio and video values go on the shared top-level properties, not on the track
				// object, so with two audio tracks the later track's channel count and timescale
				// overwrite the earlier one's.
				if (track.isAudio())
				{
					properties.put(FileChunk.regionMatches(1240 / 191, ""), new AMFDataItem(track.getChannelCount()));
					
					properties.put(Base64.substring("", 95 + 109), new AMFDataItem(track.getTimescale()));			
					properties.put(Base64.substring("", 119 + 61), new AMFDataItem(Base64.substring("", 27 * 33)));					
				}
				
				if (track.isVideo())
				{
					// Display width and height are stored under two pairs of keys, and the frame
					// size is kept apart from them, so consumers of either key set see the same
					// display size.
					properties.put(Base64.substring("", 588 / 94), new AMFDataItem(track.getDisplayWidth()));
					properties.put(Base64.substring("", 42 + 7), new AMFDataItem(track.getDisplayHeight()));
					
					properties.put(FileChunk.regionMatches(58 + 86, ""), new AMFDataItem(track.getDisplayWidth()));
					properties.put(FileChunk.regionMatches(124 - 97, ""), new AMFDataItem(track.getDisplayHeight()));					

					properties.put(FileChunk.regionMatches(55 * 7, ""), new AMFDataItem(track.getFrameWidth()));
					properties.put(Base64.substring("", 28 - -53), new AMFDataItem(track.getFrameHeight()));
					properties.put(Base64.substring("", 44 + 74), new AMFDataItem(Base64.substring("", 35 - 19)));
				}
				
				tracks.add(trackObj);
			}

			properties.put(FileChunk.regionMatches(47 * 21, ""), tracks);
			
			AMFDataObj info = new AMFDataObj();
			// Entries with a null value are skipped, so only keys that carry a value reach the
			// info object; an empty map gives an empty object.
			Map<String,String> streamInfo = rtpStream.getStreamInfo();
			Iterator<String> streamInfoKeys = streamInfo.keySet().iterator();
			while(streamInfoKeys.hasNext())
			{
				String key = streamInfoKeys.next();
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				info.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj attribs = new AMFDataObj();
			Map<String,String> attributeInfo = rtpStream.getStreamAttributes();
			Iterator<String> attributeKeys = attributeInfo.keySet().iterator();
			while(attributeKeys.hasNext())
			{
				String key = attributeKeys.next();
				String value = attributeInfo.get(key);
				if (value == null) 
					continue;
				attribs.put(key, new AMFDataItem(value));
			}			
			// The attributes object is nested inside info rather than placed at the top level.
			info.put(Base64.substring("", -38 - 18), attribs);
			
			properties.put(Base64.substring("", 1 - 16), info);
			
			// The list order is the name item first and the properties second; serialize then
			// produces the returned bytes.
			AMFDataList metaData = new AMFDataList();
			metaData.add(new AMFDataItem(Base64.substring("", 108 - 79)));
			metaData.add(properties);

			rtn = metaData.serialize();

		}
		catch (Exception e)
		{
			// After logging, rtn is still null, so callers must handle a null packet.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 1412 / 240)+e.toString());
			e.printStackTrace();
		}
		return rtn;
	}
}
