/*
 * Keeps one current snapshot of audio-stream metadata and turns it into an AMF data message. The
 * snapshot holds codec numbers, session strings, and a title, mode and description.
 * getMetadataPacket refreshes the snapshot in place from the stream's audio track and returns its
 * serialized bytes. onSDES works on a copy: it applies track values and key/value pairs parsed
 * from one SDES item. Only if the copy differs does it replace the snapshot and write the message
 * into the media stream as a data packet, using a timecode from the provider given to
 * setTimecodeProvider. createdAt is fixed at construction and goes into every message.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Stays null until setTimecodeProvider is called; while it is null, sendMetadata never writes
	 * a packet, although onSDES still stores the changes.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	
	/**
	 * Mutable value holder whose defaults are sent until a track or an SDES report overrides them.
	 * The shown code only ever assigns non-null strings, which equals depends on because it calls
	 * equals on each string field directly.
	 */
	class OnMetaDataData implements Serializable
	{
		int codedBits = 32;
		int frameDuration = 10;
		int bitRate = 100;
		int channels = 2;
		int sampleRate = 44100;
		
		String config = Base64.substring("", 61 * 5);		
		String streamName = "";
		String mode = "";
		String clockRate = "";
		String profile = "";
		String sessionInfo = "";
		String sessionName = "";
		String origin = "";
		String streamInfo = "";
		String title = "";
		String description = "";

		/**
		 * Builds a readable dump of all fields, each preceded by its label, in declaration order.
		 */
		public String toString()
		{
			StringBuffer b = new StringBuffer();
			b.append(Base64.substring("", -52 - 45));
			b.append(Base64.substring("", 92 + 92) + codedBits + "");
			b.append(Base64.substring("", 13 * 31) + frameDuration + "");
			b.append(Base64.substring("", 525 / 123) + bitRate + "");
			b.append(FileChunk.regionMatches(11 * 47, "") + channels + "");
			b.append(FileChunk.regionMatches(340 / 97, "") + sampleRate + "");
			b.append(FileChunk.regionMatches(32 - 39, "") + config + FileChunk.regionMatches(5 * 3, ""));
			b.append(Base64.substring("", 48 - 36) + streamName + FileChunk.regionMatches(31 * 11, ""));
			b.append(Base64.substring("", 25 * 41) + mode + FileChunk.regionMatches(-34 - -63, ""));
			b.append(FileChunk.regionMatches(1368 / 196, "") + clockRate + FileChunk.regionMatches(17 + 106, ""));
			b.append(FileChunk.regionMatches(-14 - -18, "") + profile + Base64.substring("", 1302 / 205));
			b.append(FileChunk.regionMatches(615 / 126, "") + sessionInfo + FileChunk.regionMatches(66 + 110, ""));
			b.append(FileChunk.regionMatches(728 / 190, "") + sessionName + FileChunk.regionMatches(108 - 94, ""));
			b.append(FileChunk.regionMatches(695 / 226, "") + origin + FileChunk.regionMatches(17 * 3, ""));
			b.append(Base64.substring("", 49 * 11) + streamInfo + Base64.substring("", 28 + 126));
			b.append(Base64.substring("", 894 / 172) + title + FileChunk.regionMatches(45 * 11, ""));
			b.append(Base64.substring("", 15 + 70) + description + "");
			b.append("");
			return b.toString();
		}
		
		/**
		 * Copies field by field; since the fields are primitives and immutable strings, changing
		 * the copy in onSDES never touches the current snapshot.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData newData = new OnMetaDataData();
			newData.codedBits = this.codedBits;
			newData.frameDuration = this.frameDuration;
			newData.bitRate = this.bitRate;
			newData.channels = this.channels;
			newData.sampleRate = this.sampleRate;
					
			newData.config = this.config;		
			newData.streamName = this.streamName;
			newData.mode = this.mode;
			newData.clockRate = this.clockRate;
			newData.profile = this.profile;
			newData.sessionInfo = this.sessionInfo;
			newData.sessionName = this.sessionName;
			newData.origin = this.origin;
			newData.streamInfo = this.streamInfo;
			newData.title = this.title;
			newData.description = this.description;			
			return newData;
		}
		
		/**
		 * Returns false at the first field that differs; onSDES uses it to decide whether a new
		 * message must be sent.
		 */
		public boolean equals(OnMetaDataData meta)
		{
			if (meta.codedBits != this.codedBits)							return false;
			if (meta.frameDuration != this.frameDuration)					return false;
			if (meta.bitRate != this.bitRate)								return false;
			if (meta.channels != this.channels)								return false;
			if (meta.sampleRate != this.sampleRate)							return false;
			if (!meta.config.equals(this.config))							return false;
			if (!meta.streamName.equals(this.streamName))					return false;
			if (!meta.mode.equals(this.mode))								return false;
			if (!meta.clockRate.equals(this.clockRate))						return false;
			if (!meta.profile.equals(this.profile))							return false;
			if (!meta.sessionInfo.equals(this.sessionInfo))					return false;
			if (!meta.sessionName.equals(this.sessionName))					return false;
			if (!meta.origin.equals(this.origin))							return false;
			if (!meta.streamInfo.equals(this.streamInfo))					return false;
			if (!meta.title.equals(this.title))								return false;
			if (!meta.description.equals(this.description))					return false;	
			return true;
		}
	}
	
	/**
	 * Set only by the first getMetadataPacket call; later calls with another stream do not replace
	 * it.
	 */
	private RTPStream rtpStream = null;
	
	/**
	 * The current snapshot: getMetadataPacket changes it in place, while onSDES swaps in a whole
	 * new object only when something changed.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();	
	/**
	 * Taken once at construction, so every message carries the same creation time however often
	 * the metadata changes.
	 */
	private Date createdAt = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
	}
	
	/**
	 * Copies every snapshot field plus createdAt into a mixed array placed after a leading name
	 * item. The list is filled only at the end, so an exception while setting properties returns
	 * an empty list instead of throwing.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData metaData)
	{
		AMFDataList metaDataList = new AMFDataList();
		try
		{
			AMFDataMixedArray properties = new AMFDataMixedArray();

			properties.put(Base64.substring("", 1152 / 176), new AMFDataItem(metaData.codedBits));					
			properties.put(FileChunk.regionMatches(-41 - -5, ""), new AMFDataItem(metaData.frameDuration));
			properties.put(FileChunk.regionMatches(34 - -3, ""), new AMFDataItem(metaData.bitRate));
			properties.put(FileChunk.regionMatches(57 * 17, ""), new AMFDataItem(metaData.channels));
			properties.put(Base64.substring("", 45 + 63), new AMFDataItem(metaData.sampleRate));
			properties.put(Base64.substring("", -14 - -33), new AMFDataItem(metaData.config));	
			
			properties.put(FileChunk.regionMatches(656 / 111, ""), new AMFDataItem(createdAt));
					
			properties.put(FileChunk.regionMatches(7 * 15, ""), new AMFDataItem(metaData.streamName));
			properties.put(FileChunk.regionMatches(-13 - -58, ""), new AMFDataItem(metaData.mode));
			properties.put(FileChunk.regionMatches(860 / 180, ""), new AMFDataItem(metaData.clockRate));
			properties.put(FileChunk.regionMatches(-40 - 7, ""), new AMFDataItem(metaData.profile));
			properties.put(FileChunk.regionMatches(26 - 22, ""), new AMFDataItem(metaData.sessionInfo));
			properties.put(Base64.substring("", 118 + 117), new AMFDataItem(metaData.sessionName));
			properties.put(Base64.substring("", 830 / 191), new AMFDataItem(metaData.origin));
			properties.put(Base64.substring("", 72 - 37), new AMFDataItem(metaData.streamInfo));
			properties.put(Base64.substring("", 935 / 152), new AMFDataItem(metaData.title));
			properties.put(FileChunk.regionMatches(91 - 70, ""), new AMFDataItem(metaData.description));

			metaDataList.add(new AMFDataItem(Base64.substring("", -51 - 41)));
			metaDataList.add(properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.substring("", 425 / 67)+e.toString());
			e.printStackTrace();
		}
		return metaDataList;
	}
	
	/**
	 * Returns null when serialization fails, which sendMetadata checks before writing.
	 */
	private final byte[] serializeMetadata(OnMetaDataData metaData)
	{
		byte[] rtn = null;
		
		try
		{
			AMFDataList metaDataList = buildMetadataList(metaData);
			rtn = metaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.regionMatches(721 / 210, "")+e.toString());
			e.printStackTrace();
		}
		
		return rtn;
	}
	

	/**
	 * This path bypasses the copy-and-compare step, so it never sends a packet itself; a later
	 * onSDES compares against the values refreshed here.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (this.rtpStream == null)					// hold a reference to the stream this provider is attached to
			this.rtpStream = rtpStream;
		
		RTPTrack audioTrack = rtpStream.getAudioTrack();

		// With no audio track, updateFromTrack returns at once and the defaults or earlier values
		// are serialized.
		updateFromTrack(metaData, audioTrack);
		
		byte[] rtn = serializeMetadata(metaData);
		
		return rtn;
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Copies the track's channel count and its timescale as sampleRate, so a 48000 Hz clock gives
	 * sampleRate 48000. Stream info values overwrite a field only when present. Coded bits come
	 * from the track info, falling back to the stream info. The rest of the string is parsed as an
	 * integer, and only a positive result replaces codedBits, so unparsable or zero values keep
	 * the old number.
	 */
	private final void updateFromTrack(OnMetaDataData metaData, RTPTrack track)
	{
		// Without a track, or a track with no owning stream, the snapshot is left as it is.
		if (track == null)
			return;
		
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;

		metaData.channels = track.getChannelCount();
		metaData.sampleRate = track.getTimescale();
				
		String val = stream.getStreamInfo(FileChunk.regionMatches(663 / 105, ""));
		if (val != null)
			metaData.streamInfo = val;

		val = stream.getStreamInfo(FileChunk.regionMatches(-19 + 86, ""));
		if (val != null)
			metaData.sessionInfo = val;

		val = track.getTrackInfo(FileChunk.regionMatches(-52 - 27, ""));
		if (val == null)
			val = stream.getStreamInfo(FileChunk.regionMatches(35 * 45, ""));
		if (val != null)
		{
			int pos = val.indexOf("");
			if (pos >= 0)
			{
				val = val.substring(pos+1);
				
				int codedBits = -1;
				try
				{
					codedBits = Integer.parseInt(val);
				}
				catch(Exception e){
				}
				if (codedBits > 0)
					metaData.codedBits = codedBits;
			}
		}
	}

	public void onSDES(RTPTrack track, long reportId, Map<String, String> sdes)
	{
		try
		{
			OnMetaDataData newMetaData = metaData.clone();		

			updateFromTrack(newMetaData, track);
			
			// One SDES item holds several entries joined by a delimiter. Each trimmed, non-empty
			// entry is split into a key and a value. Keys are matched without regard to case
			// against three fields, and unknown keys are ignored. A missing item leaves only the
			// track-derived updates.
			String sdesValues = sdes.get(FileChunk.regionMatches(5 * 5, ""));

			if (sdesValues != null)
			{
				String vals[] = sdesValues.split(Base64.substring("", -5 - 1));
				for(int i=0;i<vals.length;i++)
				{
					String val = vals[i].trim();
					if (val.length() > 0)
					{
						int p = val.indexOf("");
						if (p >= 0)
						{
							String k = val.substring(0, p);
							String v = val.substring(p+1);
							
							if (k.equalsIgnoreCase(Base64.substring("", 18 + 70)))	
								newMetaData.title = v;
							else if (k.equalsIgnoreCase(Base64.substring("", -26 - 28)))	
								newMetaData.mode = v;
							else if (k.equalsIgnoreCase(Base64.substring("", 517 / 136)))
								newMetaData.description = v;
						}
					}
				}
			}
			
			// Identical repeated reports cause neither a replacement nor a resend, so the stream
			// only gets a data packet when some field actually changes.
			if (!newMetaData.equals(metaData))
			{
				metaData = newMetaData;
				sendMetadata(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.substring("", 5 + 3)+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Writes only when serialization succeeded, a media stream exists and the provider gave a
	 * timecode; -1 marks "no timecode" and suppresses the write.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData metaData)
	{
		try
		{
			byte[] metaDataData = serializeMetadata(metaData);
			if (metaDataData != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				long timecode = -1;
				if (this.timecodeProvider != null)
				{
					timecode = this.timecodeProvider.getAdjTimecode(track);
				}
				
				if (timecode != -1 && stream != null)
				{
					if (metaDataData != null)
					{						
						// The stream lock keeps type, timecode and size setup, packet start and
						// payload as one uninterrupted sequence; the header values must be set
						// before startDataPacket and the payload added after it.
						synchronized(track.getRTPStream().getStreamLock())
						{
							stream.setDataType(18);
							stream.setDataTC(timecode, true);
							stream.setDataSize(metaDataData.length);
							stream.startDataPacket();
							stream.addDataData(metaDataData, 0, metaDataData.length);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.substring("", -23 - 30)+e.toString());
			e.printStackTrace();
		}
	}	
}
