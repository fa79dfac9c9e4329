/*
 * Holds one rendition of a Smooth Streaming index: its stream name, extension and bitrate label,
 * video and audio flags, bitrate numbers, play window, media info and fragment lists. open builds
 * a disconnected media stream for the name and asks the reader factory for a reader by extension.
 * Only a reader that implements IMediaReaderSmoothStreamer is configured and handed this entry,
 * and isOpen then reports true until close. getAudioFragment and getVideoFragment pass a timestamp
 * to that reader and can trim the first fragment, so they return null until open has produced a
 * reader.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;

	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the same value that the playlist index uses to mark renditions that become
	 * video entries.
	 */
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Both lists stay null until a caller sets them; nothing in this class fills them.
	 */
	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;

	/**
	 * baseReader keeps whatever the factory returned, while mediaReader is the same object cast to
	 * the Smooth interface and is set only when that cast applies; isOpen and the fragment getters
	 * look only at mediaReader.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

	protected long playStart = 0;
	/**
	 * Start 0 and duration -1 remain until the owner copies in values from its index or from a
	 * playlist rendition.
	 */
	protected long playDuration = -1;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false whenever this entry's name or extension is null, even if the other entry has
	 * the same nulls. Otherwise it compares both fields with equals and ignores the bitrate, so
	 * two renditions of one file compare equal. A null argument throws once both fields are
	 * non-null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if (streamName == null)
			return false;

		if (streamExt == null)
			return false;

		return streamName.equals(indexEntry.streamName) && streamExt.equals(indexEntry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Errors from baseReader.close are swallowed so that both references are still cleared;
	 * afterwards isOpen is false and the fragment getters return null.
	 */
	public void close()
	{
		try
		{
			if (baseReader != null)
			{
				try
				{
					baseReader.close();
				}
				catch (Exception e)
				{
				}
			}
			baseReader = null;
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.regionMatches(104 - 101, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		return mediaReader != null;
	}

	/**
	 * Each call creates a fresh MediaStreamDisconnected, names it with this entry's stream name
	 * and extension, and binds it to the application's stream map and the HTTP session, so the
	 * reader resolves the file in that context.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion,
			int smoothStreamingMediaMinorVersion)
	{
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();

			MediaStreamMap streams = appInstance.getStreams();
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpStreamerSession);

			// The local streamExt shadows the field, so the field keeps its value while the
			// factory lookup and reader init receive the extension with the suffix appended.
			streamExt = this.streamExt + FileChunk.regionMatches(35 * 27, "");
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(),
					streamExt);
			// A reader that does not implement IMediaReaderSmoothStreamer is still kept in
			// baseReader, so close can release it, but mediaReader stays null.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String streamFolderName = appInstance.getStreamStoragePath();

				mediaReader = (IMediaReaderSmoothStreamer) baseReader;
				// The flags and manifest version numbers are set before init and open, and
				// indexEntry(this) runs only after open has returned.
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);

				mediaReader.setHttpStreamerSession(httpStreamerSession);

				mediaReader.init(appInstance, stream, streamExt, streamFolderName, streamName);
				mediaReader.open(streamFolderName, streamName);
				mediaReader.indexEntry(this);
			}
			// Without a Smooth reader, both flags are cleared so that isVideo and isAudio report
			// false for an entry that cannot serve fragments.
			if (mediaReader == null)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception e)
		{
			// The entry keeps whatever fields were set before the exception; for example, if
			// mediaReader.open throws, mediaReader is already assigned and isOpen returns true.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.substring("", -27 - 41) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new list from the first fragment only and skips its first 8 bytes; any later
	 * fragments are not carried over. Example: a first fragment at offset 100 with length 20
	 * becomes offset 108 with length 12. An empty list, or a first fragment of 8 bytes or fewer,
	 * yields an empty list.
	 */
	private final RTPPacketFragmentList stripHeader(RTPPacketFragmentList rtpPacketFragmentList)
	{
		RTPPacketFragmentList newRTPPacketFragmentList = new RTPPacketFragmentList();
		List<RTPPacketFragment> rtpPacketFragments = rtpPacketFragmentList.getFragments();
		if (rtpPacketFragments.size() > 0)
		{
			RTPPacketFragment rtpPacketFragment = rtpPacketFragments.get(0);
			if (rtpPacketFragment.getLen() > 8)
			{
				newRTPPacketFragmentList.addPacketFragment(new RTPPacketFragment(rtpPacketFragment.getBuffer(), rtpPacketFragment.getOffset() + 8, rtpPacketFragment.getLen()
						- 8));
			}
		}
		return newRTPPacketFragmentList;
	}

	/**
	 * Returns null when the entry is not open; otherwise it returns the reader's audio fragments
	 * for ts, trimmed by stripHeader when asked.
	 */
	public RTPPacketFragmentList getAudioFragment(long ts, boolean stripHeader)
	{
		RTPPacketFragmentList rtpPacketFragmentList = null;
		if (mediaReader != null)
		{
			rtpPacketFragmentList = mediaReader.getAudioFragment(this, ts);
			if (stripHeader)
				rtpPacketFragmentList = stripHeader(rtpPacketFragmentList);
		}
		return rtpPacketFragmentList;
	}

	/**
	 * Mirrors getAudioFragment but asks the reader for the video fragment at ts.
	 */
	public RTPPacketFragmentList getVideoFragment(long ts, boolean stripHeader)
	{
		RTPPacketFragmentList rtpPacketFragmentList = null;
		if (mediaReader != null)
		{
			rtpPacketFragmentList = mediaReader.getVideoFragment(this, ts);
			if (stripHeader)
				rtpPacketFragmentList = stripHeader(rtpPacketFragmentList);
		}
		return rtpPacketFragmentList;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * A zero-length label is stored as null, so the getter returns either null or a non-empty
	 * string.
	 */
	public void setPlaylistBitrate(String bitrate)
	{
		if (bitrate != null && bitrate.length() == 0)
			bitrate = null;
		this.playlistBitrate = bitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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
