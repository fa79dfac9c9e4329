/*
 * Rebuilds manifest entries from the binary form the entry classes write. It reads a version byte
 * and a type int, then picks a layout by type. Type 0 yields a metadata entry when metadata bytes
 * follow; 8, 9 and 18 yield chunk entries; 998 yields a time-map entry; 999 yields a codec entry;
 * any other type yields null. Fields added in version 2 (packet time, UTC time and the time-map
 * chunk index) are read only when the version is above 1, so version-1 records still parse. Any
 * exception while reading is logged and returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] bytes)
	{
		// ByteBuffer.wrap shares the array and starts reading at position 0.
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		try
		{
			// These defaults of 0 stand for version-1 records, which carry no packet or UTC time.
			long packetTime = 0L;
			long utcTime = 0L;
			
			byte version = bb.get();
			int type = bb.getInt();
			switch(type)
			{
			case 0:
			{
				int index = bb.getInt();
				long dvrStart = bb.getLong();
				// Type 0 records hold no stop time, unlike chunk types.
				if (version > 1)
				{
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				int len = bb.getInt();
				String container = null;
				if (len > 0)
				{
					byte[] bytes = new byte[len];
					bb.get(bytes,0,len);
					container = new String(bytes);
				}
				int ilen = bb.getInt();
				String artifact = null;
				if (ilen > 0)
				{
					byte[] bytes = new byte[ilen];
					bb.get(bytes,0,ilen);
					artifact = new String(bytes);
				}
				int vlen = bb.getInt();
				DvrChunkArtifact chunkArtifact = null;
				// The artifact is built only when both strings are present. vlen is read either
				// way so the next field stays aligned.
				if (container != null && artifact != null)
					chunkArtifact = new DvrChunkArtifact(container, artifact, vlen);

				int metaLen = bb.getInt();
				// A positive metadata length selects the metadata entry. Zero falls through to the
				// codec reading below.
				if (metaLen > 0)
				{
					byte[] metaBytes = new byte[metaLen];
					bb.get(metaBytes,0,metaLen);
					return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, chunkArtifact, metaBytes);
				}
				// without metadata bytes the remaining buffer is read as a codec entry
				break;
			}
			// These three types share the chunk layout that DvrManifestChunkEntry.serialize
			// writes, including the stop time.
			case 8:
			case 9:
			case 18:
			{
				int index = bb.getInt();
				long dvrStart = bb.getLong();
				long dvrStop = bb.getLong();
				if (version > 1)
				{
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				int len = bb.getInt();
				String container = null;
				if (len > 0)
				{
					byte[] bytes = new byte[len];
					bb.get(bytes,0,len);
					container = new String(bytes);
				}
				int ilen = bb.getInt();
				String artifact = null;
				if (ilen > 0)
				{
					byte[] bytes = new byte[ilen];
					bb.get(bytes,0,ilen);
					artifact = new String(bytes);
				}
				int vlen = bb.getInt();
				DvrChunkArtifact chunkArtifact = null;
				if (container != null && artifact != null)
					chunkArtifact = new DvrChunkArtifact(container, artifact, vlen);
								
				DvrEncryptionInfoHolder encryptions = null;
				// A zero length leaves encryptions null. Otherwise the holder decodes its own
				// bytes.
				int encLen = bb.getInt();
				if (encLen > 0)
				{
					byte[] encBytes = new byte[encLen];
					bb.get(encBytes,0,encLen);
					encryptions = new DvrEncryptionInfoHolder();
					encryptions.deserialize(encBytes);
				}
				return new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, chunkArtifact, encryptions); 
			}
			case 998:
			{
				int index = bb.getInt();
				long start = bb.getLong();
				// In version 2, chunkIndex comes before the packet and UTC times. For version 1 it
				// stays 0.
				int chunkIndex = 0; 
				if (version > 1)
				{
					chunkIndex = bb.getInt();
					packetTime = bb.getLong();
					utcTime = bb.getLong();
				}
				
				TimeMapRecord timemapRec = null;
				// A zero length means no time-map record, and the entry is built with null.
				int trlen = bb.getInt();
				if (trlen > 0)
				{
					byte[] trbytes = new byte[trlen];
					bb.get(trbytes,0,trlen);
					timemapRec = new TimeMapRecord();
					timemapRec.deserialize(trbytes, 0, trlen);
				}

				return new DvrManifestTimeMapEntry(index, chunkIndex, start, packetTime, utcTime, timemapRec);
			}
			case 999:
				break;
			default:
				return null;
			}

			// codec entry
			int index = bb.getInt();
			long start = bb.getLong();

			if (version > 1)
			{
				packetTime = bb.getLong();
				utcTime = bb.getLong();
			}
			
			MediaCodecInfoVideo videoCodec = null;
			// Video is read before audio, matching DvrManifestCodecEntry.serialize.
			int vvidlen = bb.getInt();
			if (vvidlen > 0)
			{
				byte[] videobytes = new byte[vvidlen];
				bb.get(videobytes,0,vvidlen);
				videoCodec = new MediaCodecInfoVideo();
				videoCodec.deserialize(videobytes, 0, vvidlen);
			}
			MediaCodecInfoAudio audioCodec = null;
			int vaudlen = bb.getInt();
			if (vaudlen > 0)
			{
				byte[] audiobytes = new byte[vaudlen];
				bb.get(audiobytes,0,vaudlen);
				audioCodec = new MediaCodecInfoAudio();
				audioCodec.deserialize(audiobytes, 0, vaudlen);
			}
			
			return new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);
		}
		catch (Exception e)
		{
			// A short buffer or a bad length ends here with null, the same result as an unknown
			// type.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", -22 - 18) + e.toString());
			e.printStackTrace();
			return null;
		}
	}

	
}
