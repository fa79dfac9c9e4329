/*
 * Carries the audio and video codec descriptions that apply from a start time. Its type is fixed
 * at 999 and its stop equals its start, so its duration is zero. serialize writes version, type,
 * index, start, packet time and UTC time, then the length-prefixed video codec bytes and then the
 * audio codec bytes. This matches the codec branch at the end of
 * DvrManifestEntryFactory.deserialize. No stop time is stored. The manifest text holds both codecs
 * as Base64 strings.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	/*
	 * Fields
	 */
	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	/*
	 * Constructors
	 */
 	public DvrManifestCodecEntry(int index, long start, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Type 999 is the value the factory maps to a codec entry. Passing start as the stop makes
		// getDuration return 0.
		super(999, index, start, start, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dout)
	{
		try
		{
			dout.writeByte(SERIALIZE_CURRENT_VERSION);
			dout.writeInt(type);
			dout.writeInt(index); 
			// No stop field follows the start; the reader rebuilds stop from start through this
			// constructor.
			dout.writeLong(dvrStart);
			dout.writeLong(packetTime);
			dout.writeLong(utcTime);			
			{
				// A null codec is written as length 0, and the factory reads that back as null.
				if (videoCodec == null)
					dout.writeInt(0);
				else
				{
					// The buffer is sized by getSerializeSize and filled from offset 0, and its
					// length is written before it.
					int serSize = videoCodec.getSerializeSize();
					byte[] ser = new byte[serSize];
					videoCodec.serialize(ser, 0);
					dout.writeInt(ser.length);
					dout.write(ser);
				}
			}
			
			{
				// The audio block must follow the video block, because the factory reads them in
				// that order.
				if (audioCodec == null)
					dout.writeInt(0);
				else
				{
					int serSize = audioCodec.getSerializeSize();
					byte[] ser = new byte[serSize];
					audioCodec.serialize(ser, 0);
					dout.writeInt(ser.length);
					dout.write(ser);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so a partial entry may remain in the stream.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(47 * 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	
	@Override
	public String getManifestRepresentation()
	{
		// The text lists audio before video, the reverse of the binary order. A null codec or
		// empty bytes becomes an empty string through encodeBytes.
		String sbCodec = String.format(Base64.substring("", 96 - 50), 
					Base64.substring("", 802 / 144), encodeBytes((audioCodec == null) ? null : audioCodec.serialize()),
					Base64.substring("", 63 * 11), encodeBytes((videoCodec == null) ? null : videoCodec.serialize()));

		StringBuilder sb = new StringBuilder();
		sb.append(getCommonInitialTextRepString());
		sb.append(sbCodec);
		sb.append(Base64.substring("", 255 / 55));
		
		return sb.toString();
	}

	@Override
	public String toString()
	{
		// Both codecs are formatted through their own toString.
		String line = String.format(Base64.substring("", 907 / 137), 
									Base64.substring("", 3 * 41),
									type,
									index,
									DebugUtils.formatMilliseconds(dvrStart),
									DebugUtils.formatMilliseconds(dvrStop),
									videoCodec, 
									audioCodec);
		
		return line;
	}
}
