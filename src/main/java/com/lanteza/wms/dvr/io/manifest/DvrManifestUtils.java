/*
 * Reads the text of DVR manifests. parseFields pulls named values out of a line.
 * parseManifestEntry turns a container manifest line into the entry class of its type, places
 * chunk artifacts in the given container and decodes the encoded codec and metadata bytes. A
 * failed parse ends in a warning and a null entry, not an exception.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names and text of the manifests a DVR store keeps in its file system: the primary manifest at the
 * store's root and one manifest of entries in each container (chunk group).
 */
public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;

	/**
	 * Name of the primary manifest at the store's root: the one DvrManifestPersister writes to, empty as there.
	 */
	public static final String PRIMARY_MANIFEST_NAME = "";
	/**
	 * createContainerManifestName appends it, so container "g1" has "g1.manifest".
	 */
	public static final String CONTAINER_MANIFEST_EXTENSION = ".manifest";

	/**
	 * A quoted value can't contain a quote; type="9" index = "4" gives type 9 and index 4.
	 */
	private static final Pattern ATTRIBUTE_FIELD = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*\"([^\"]*)\"");
	/**
	 * The \1 backreference makes the closing tag match the opening one, and [^<]* keeps a value
	 * from holding a tag; <start>100</start> gives start 100.
	 */
	private static final Pattern ELEMENT_FIELD = Pattern.compile("<([A-Za-z_][A-Za-z0-9_]*)>([^<]*)</\\1>");

	/**
	 * @return the name of the manifest of entries kept in the given container
	 */
	public static String createContainerManifestName(String containerId)
	{
		// A null container gives the extension alone.
		return (containerId == null ? "" : containerId) + CONTAINER_MANIFEST_EXTENSION;
	}

	/**
	 * Reads the named fields of a line of manifest text, written either as name="value" attributes
	 * or as &lt;name&gt;value&lt;/name&gt; elements.
	 */
	public static Map<String, String> parseFields(String text)
	{
		Map<String, String> fields = new HashMap<String, String>();
		if (text == null)
			return fields;

		Matcher matcher = ATTRIBUTE_FIELD.matcher(text);
		while (matcher.find())
			fields.put(matcher.group(1), matcher.group(2).trim());

		// Elements are read after attributes, so an element replaces an attribute of the same
		// name.
		matcher = ELEMENT_FIELD.matcher(text);
		while (matcher.find())
			fields.put(matcher.group(1), matcher.group(2).trim());

		return fields;
	}

	/**
	 * Rebuilds the manifest entry of a line of a container manifest; null when the line holds none.
	 *
	 * @param container the container whose manifest holds the line (and whose chunks it names)
	 */
	public static DvrManifestEntry parseManifestEntry(String container, String line)
	{
		Map<String, String> fields = parseFields(line);
		// Type and index are both required, so a line missing either, such as a blank one, gives
		// null.
		if (!fields.containsKey(DvrManifestEntry.MANIFESTFILE_KEY_TYPE) || !fields.containsKey(DvrManifestEntry.MANIFESTFILE_KEY_INDEX))
			return null;

		try
		{
			int type = Integer.parseInt(fields.get(DvrManifestEntry.MANIFESTFILE_KEY_TYPE));
			int index = Integer.parseInt(fields.get(DvrManifestEntry.MANIFESTFILE_KEY_INDEX));
			long start = getLong(fields, DvrManifestEntry.MANIFESTFILE_KEY_START, 0);
			// Missing or empty times default to 0, except stop, which defaults to start and so
			// gives a chunk with no stop zero length.
			long stop = getLong(fields, DvrManifestEntry.MANIFESTFILE_KEY_STOP, start);
			long packetTime = getLong(fields, DvrManifestEntry.MANIFESTFILE_KEY_PACKETTIME, 0);
			long utcTime = getLong(fields, DvrManifestEntry.MANIFESTFILE_KEY_UTCTIME, 0);

			switch (type)
			{
			case 8:
			case 9:
			case 18:
				// Audio, video and data lines all become chunk entries that carry their artifact,
				// if the line names one.
				return new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, createArtifact(container, fields));
			case 0:
				return new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, createArtifact(container, fields), decode(fields.get(DvrManifestEntry.MANIFESTFILE_KEY_METADATA)));
			case 998:
			{
				int chunkIndex = (int)getLong(fields, DvrManifestEntry.MANIFESTFILE_KEY_CHUNKINDEX, 0);
				String name = fields.get(DvrManifestEntry.MANIFESTFILE_KEY_NAME);
				// An empty name is stored as null.
				TimeMapRecord record = new TimeMapRecord(start, packetTime, utcTime, (name == null || name.length() == 0) ? null : name);
				return new DvrManifestTimeMapEntry(index, chunkIndex, start, packetTime, utcTime, record);
			}
			case 999:
			{
				MediaCodecInfoAudio audioCodec = null;
				byte[] audioBytes = decode(fields.get(DvrManifestEntry.MANIFESTFILE_KEY_AUDIO_CODEC));
				// An absent or empty codec field leaves that codec null, so a codec entry may hold
				// audio only, video only or neither.
				if (audioBytes != null)
				{
					audioCodec = new MediaCodecInfoAudio();
					audioCodec.deserialize(audioBytes, 0, audioBytes.length);
				}
				MediaCodecInfoVideo videoCodec = null;
				byte[] videoBytes = decode(fields.get(DvrManifestEntry.MANIFESTFILE_KEY_VIDEO_CODEC));
				if (videoBytes != null)
				{
					videoCodec = new MediaCodecInfoVideo();
					videoCodec.deserialize(videoBytes, 0, videoBytes.length);
				}
				return new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);
			}
			default:
				// An unknown type gives null, which DvrManifestReader drops.
				return null;
			}
		}
		catch (Exception e)
		{
			// Number format errors from parseInt and getLong, and failures while decoding or
			// deserializing, all end here.
			WMSLoggerFactory.getLogger(logClass).warn("DvrManifestUtils.parseManifestEntry: " + e.toString());
			return null;
		}
	}

	private static DvrChunkArtifact createArtifact(String container, Map<String, String> fields)
	{
		String artifact = fields.get(DvrManifestEntry.MANIFESTFILE_KEY_ARTIFACT);
		// Without an artifact name the entry carries no artifact; when a name is present and no
		// size is given, the size is 0.
		if (artifact == null || artifact.length() == 0)
			return null;
		return new DvrChunkArtifact(container == null ? "" : container, artifact, (int)getLong(fields, DvrManifestEntry.MANIFESTFILE_KEY_SIZE, 0));
	}

	private static long getLong(Map<String, String> fields, String key, long defaultValue)
	{
		String value = fields.get(key);
		if (value == null || value.length() == 0)
			return defaultValue;
		// A value that isn't a number throws NumberFormatException here, and parseManifestEntry
		// catches it.
		return Long.parseLong(value);
	}

	private static byte[] decode(String text)
	{
		// Absent or empty text gives null rather than an empty array, and callers test for null.
		if (text == null || text.length() == 0)
			return null;
		return Base64.decode(text);
	}
}
