/*
 * Holds one transcoder configuration: a single source, a map of named destinations, and name
 * groups. Every access to the destination map is synchronized on the map itself. The getters that
 * hand out names or destinations return fresh copies, so callers can iterate without holding the
 * lock. The count methods classify each destination's audio or video as pass-through or
 * transcoded, skipping destinations where that track is null. init and shutdown forward to the
 * name groups.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	/**
	 * Each placeholder name also appears in its ${...} token form, for use when substituting
	 * source values into names.
	 */
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	public static final String STREAMNAME_PLACEHOLDER = "${SourceStreamName}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${SourceAudioBitrate}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${SourceVideoBitrate}";

	/**
	 * These are negative sentinel codec values. TranscoderStreamDestination compares a track's
	 * codec against them to report pass-through or disabled.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public final static int ENCODING_IMPLEMENTATION_DEFAULT = 0;

	public final static int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public final static int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * This value equals DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC, so the two constants cannot
	 * be told apart by value.
	 */
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1; //same as ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public final static int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public final static int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;


	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;


	/**
	 * Each value packs the four characters of its name into an int with the first character in the
	 * low byte. For example, for YV12, 'Y'=0x59, 'V'=0x56, '1'=0x31 and '2'=0x32 give 0x32315659.
	 */
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564e;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;
	
	
	/**
	 * The source is created with the object and is only handed out through getSource.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keys are destination names. Every method that touches the map locks on the map instance.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public TranscoderStream()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoder)
	{
		nameGroups.init(liveStreamTranscoder,transcoder);
	}

	/**
	 * Reads the map size without taking the destinations lock.
	 */
	public boolean isEmpty()
	{
		if (destinations.size() <= 0)
			return true;
		return false;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{

	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * This method and the three counters below scan the same map under its lock. For example, with
	 * three destinations whose audio is pass-through, transcoded and null, this method returns 1,
	 * getCountOfTrueAudioEncodes returns 1, and the null one counts in neither.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;

		synchronized (destinations)
		{
			for (TranscoderStreamDestination outputStream : destinations.values())
			{
				TranscoderStreamDestinationAudio amediaEncoder = outputStream.getAudio();
				if (amediaEncoder != null && amediaEncoder.isPassThrough())
					count++;
			}
		}

		return count;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;

		synchronized (destinations)
		{
			for (TranscoderStreamDestination outputStream : destinations.values())
			{
				TranscoderStreamDestinationAudio amediaEncoder = outputStream.getAudio();
				if (amediaEncoder != null && !amediaEncoder.isPassThrough())
					count++;
			}
		}

		return count;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;

		synchronized (destinations)
		{
			for (TranscoderStreamDestination outputStream : destinations.values())
			{
				TranscoderStreamDestinationVideo vmediaEncoder = outputStream.getVideo();
				if (vmediaEncoder != null && vmediaEncoder.isPassThrough())
					count++;
			}
		}

		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;

		synchronized (destinations)
		{
			for (TranscoderStreamDestination outputStream : destinations.values())
			{
				TranscoderStreamDestinationVideo vmediaEncoder = outputStream.getVideo();
				if (vmediaEncoder != null && !vmediaEncoder.isPassThrough())
					count++;
			}
		}

		return count;
	}


	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * Putting a name that is already present replaces the earlier destination.
	 */
	public void putDestination(String name, TranscoderStreamDestination dest)
	{
		synchronized (destinations)
		{
			destinations.put(name, dest);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.get(name);
		}
	}

	/**
	 * Returns the removed destination, or null if the name was not present.
	 */
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.remove(name);
		}
	}

	/**
	 * Copies the keys into a new set under the lock, so later map changes do not affect the
	 * returned set.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> nameList = new HashSet<String>();

		synchronized (destinations)
		{
			nameList.addAll(destinations.keySet());
		}

		return nameList;
	}

	/**
	 * Returns a copy taken under the lock. Callers can iterate it safely, but its order follows
	 * HashMap iteration order.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> destList = new ArrayList<TranscoderStreamDestination>();

		synchronized (destinations)
		{
			destList.addAll(destinations.values());
		}

		return destList;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(FileChunk.regionMatches(41 * 23, ""));
		buf.append(Base64.substring("", 80 - 14)+source.toString()+FileChunk.regionMatches(127 + 45, ".!."));
		buf.append(FileChunk.regionMatches(-3 - -57, ""));
		int count = 0;
		// Iterates a snapshot from getDestinations. The count check puts a separator only between
		// entries, so one destination produces no separator.
		for (TranscoderStreamDestination dest : getDestinations())
		{
			if (count > 0)
				buf.append(Base64.substring("", -49 - -3));
			buf.append(dest.toString());
			count++;
		}
		buf.append("}");

		return buf.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}

}
