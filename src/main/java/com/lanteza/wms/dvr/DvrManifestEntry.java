/*
 * Abstract base for manifest entries. It holds type, index, start and stop timecodes, packet time
 * and UTC time, and requires each subclass to supply a binary form and a manifest text line. The
 * no-argument serialize collects a subclass's DataOutputStream output into a byte array.
 * getCommonInitialTextRepString builds the leading text that subclasses extend, and encodeBytes
 * turns null or empty arrays into an empty string instead of encoding them.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry 
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * The factory reads packetTime and utcTime only when the stored version is above 1, so this
	 * value must stay above 1 while those fields are written.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;	// 1-didn't set; 2 set packetUtcStart
	
	/**
	 * These timecodes are rendered as milliseconds by the subclasses' toString.
	 */
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;

	protected int index;
	protected int type;
	
	/*
	 * Constructors
	 */
	public DvrManifestEntry(int type, int index, long start, long stop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = start;
		this.dvrStop = stop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	/*
	 * Methods
	 */
	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}

	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	/**
	 * Codec entries store stop equal to start, so they report 0 here.
	 */
	public long getDuration()
	{
		return (dvrStop-dvrStart);
	}

	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}

	public abstract void serialize(DataOutputStream dout);

	/**
	 * Each call uses a fresh stream. Subclass writers swallow errors, so the array may be partial
	 * or empty.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bos);
		serialize(dout);
		return bos.toByteArray();
	}
	
	public abstract String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString()
	{
		// The prefix carries index, type, start, packet time and UTC time, each with its label.
		// Stop is not included; subclasses append it when they need it.
		String line = String.format(Base64.substring("", 649 / 125), 
									FileChunk.regionMatches(45 - 39, "oillr"), index,
									Base64.substring("", -61 - 22), type,
									Base64.substring("26\"61", -9 - 54), dvrStart, 
									Base64.substring("", 559 / 118), packetTime, 
									Base64.substring("", 14 - -6), utcTime); 

		return line;
	}
	
	protected String encodeBytes(byte[] bytes)
	{
		String encodedStr = "";
		// A null or zero-length array yields an empty string rather than the encoding of no bytes.
		if (bytes != null && bytes.length != 0)
			encodedStr = Base64.encodeBytes(bytes);
		return encodedStr;
	}

}
