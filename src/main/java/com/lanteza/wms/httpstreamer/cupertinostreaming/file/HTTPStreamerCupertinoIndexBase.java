/*
 * Builds a segment playlist and serves chunks for a file-based stream from an ordered list of
 * index items that callers append through addIndexItem. The seven-argument init binds the
 * application context, session, stream name and play window, and reads the relative-path flags
 * from application and instance properties. The no-argument init loads the target chunk duration
 * once, and getPlaylistStr calls it first. getPlaylistStr walks the items twice: once to find the
 * largest rounded segment duration, then to write key lines, per-segment duration lines and
 * segment names. getChunk maps a chunk filename to a one-based item position and hands filling to
 * the abstract fillChunk, while the codec, resolution and bitrate accessors expose the audio and
 * video info held here.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Index items in playlist order; position i in this list is chunk number i+1 in getChunk and
	 * media sequence i+1 in getPlaylistStr.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target segment length in milliseconds; getPlaylistStr turns it into whole seconds by integer
	 * division, and the no-argument init may replace it from properties.
	 */
	protected int chunkDurationTarget = 10000;		// 10 seconds
	/**
	 * True until the no-argument init has read its properties, so that load happens only once per
	 * object.
	 */
	protected boolean init = true;

	/**
	 * relativePlaylistItems selects which of two segment name templates getPlaylistStr writes.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;

	/**
	 * Picks the segment file extension for normal playlists; audio-only playlists choose by
	 * audioCodec instead.
	 */
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	
	protected double duration = 0;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	public HTTPStreamerCupertinoIndexBase()
	{
		super();
	}
	
	/**
	 * Must run before the playlist and stream-name methods, which read the context, instance and
	 * session stored here. The codec ids are set to fixed values so buildVideoCodecStr and
	 * buildAudioCodecStr reach their matching cases once profile, level or object type are filled
	 * in.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String playListItemPath, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

    	WMSProperties paramsApp = appContext.getProperties();
    	WMSProperties paramsAppInstance = appInstance.getProperties();
		
    	// Four lookups alternate application and instance properties, each passed the value so far
    	// as its fallback, so a later source holding the key takes over from an earlier one.
    	relativePlaylistItems = paramsApp.getPropertyBoolean(FileChunk.regionMatches(-10 - 19, ""), relativePlaylistItems);
    	relativePlaylistItems = paramsAppInstance.getPropertyBoolean(FileChunk.regionMatches(84 + 55, ""), relativePlaylistItems);
    	relativePlaylistItems = paramsApp.getPropertyBoolean(Base64.substring("", 4 - -39), relativePlaylistItems);
    	relativePlaylistItems = paramsAppInstance.getPropertyBoolean(FileChunk.regionMatches(-2 - -27, ""), relativePlaylistItems);

    	// Same chaining for the second flag, starting from its field default of true.
    	relativePlaylistPlaylists = paramsApp.getPropertyBoolean(Base64.substring("", 470 / 107), relativePlaylistPlaylists);
    	relativePlaylistPlaylists = paramsAppInstance.getPropertyBoolean(FileChunk.regionMatches(991 / 214, ""), relativePlaylistPlaylists);
    	relativePlaylistPlaylists = paramsApp.getPropertyBoolean(FileChunk.regionMatches(53 * 3, ""), relativePlaylistPlaylists);
    	relativePlaylistPlaylists = paramsAppInstance.getPropertyBoolean(Base64.substring("", 931 / 201), relativePlaylistPlaylists);
	}
	
	/**
	 * Adjusts the stream name.
	 *
	 * @param streamName the stream name
	 * @return the string
	 */
	protected String adjustStreamName(String streamName)
	{
		String returnStr = "";
		String extToken = FileChunk.regionMatches(61 * 17, "");
		
		// Resolves any play alias for this session before the extension is split off; a null
		// result makes the method return null, which getStreamNames then drops.
		String actualStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, this.httpStreamerSession);

		if (actualStreamName != null)
		{
			// Element 0 becomes the bare stream name and element 1 the extension value.
			String[] streamExtValues = ModuleUtils.decodeStreamExtension(actualStreamName,extToken);
			actualStreamName = streamExtValues[0];
			String streamExtValue = streamExtValues[1];
			
			boolean isGroup = actualStreamName.indexOf(Base64.substring("", 55 * 47)) >= 0;
			int pos = actualStreamName.indexOf("");
			
			if (!isGroup && pos >= 0)
			{
				String tmpStreamExt = actualStreamName.substring(pos+1);
				actualStreamName = actualStreamName.substring(0,pos);
			}
		}

		return actualStreamName;
	}

	public void close()
	{
		
	}

	public void open()
	{
		
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Returns the name exactly as passed to init, without alias resolution, in a one-element list.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		
		streamNames.add(streamName);
		
		return streamNames;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		// Unlike getStreamNamesRaw, this goes through adjustStreamName; a name that does not
		// resolve gives an empty list.
		String adjStreamName = adjustStreamName(streamName);
		if (adjStreamName != null)
			streamNames.add(adjStreamName);
		
		return streamNames;
	}
	
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		
		// Reports a single combined entry, the sum of the video and audio bitrate fields, widened
		// to long.
		long streamBitrate = videoBitrate+audioBitrate;
		
		streamBitrates.add(streamBitrate);
		
		return streamBitrates;
	}

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean audioOnly)
    {
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		// Chunk numbers are one-based: chunk 1 is items.get(0). An index of 0 or less returns
		// null, and so does one beyond the list, e.g. chunk 4 with three items.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem chunkItem = null;
			if (chunkIndex-1 < items.size())
				chunkItem = items.get(chunkIndex-1);
			
			if (chunkItem != null)
			{
				// A new chunk object is created for each request and filled by the subclass.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(chunkItem,chunk,audioOnly);
			}
		}

		return chunk;
    }

	/**
	 * Inits this object from the server configuration properties.
	 */
	public void init()
	{
		// Runs once; later calls, including the one at the start of each getPlaylistStr, skip the
		// property reads.
		if (init)
		{
	    	WMSProperties paramsApp = appContext.getProperties();
	    	// Instance values come from the HTTP streamer properties here, not the general
	    	// instance properties used by the seven-argument init.
	    	WMSProperties paramsAppInstance = appContext.getAppInstance().getHTTPStreamerProperties();
			
			int defaultValue = chunkDurationTarget;
	    	// Same chain as the path flags: each lookup receives the value so far as its fallback,
	    	// starting from the field default.
	    	defaultValue = paramsApp.getPropertyInt(FileChunk.regionMatches(103 / 31, ""), defaultValue);
	    	defaultValue = paramsAppInstance.getPropertyInt(FileChunk.regionMatches(19 * 5, ""), defaultValue);
	    	defaultValue = paramsApp.getPropertyInt(FileChunk.regionMatches(-48 - 37, ""), defaultValue);
	    	defaultValue = paramsAppInstance.getPropertyInt(Base64.substring("", 551 / 166), defaultValue);
	    	chunkDurationTarget = defaultValue;
	    	
	    	init = false;
		}
	}
	
	/**
	 * Gets the playlist str.
	 *
	 * @return the playlist str
	 */
	public String getPlaylistStr(boolean audioOnlyStream)
	{
		// Loads chunkDurationTarget first so the target duration reflects configuration.
		init();
		
		StringBuffer sb = new StringBuffer();
		
		// Integer division truncates before Math.round sees the value: 10000 gives 10 and 12500
		// gives 12.
		String targetDurationStr = Math.round(chunkDurationTarget/1000)+"";
		
		int extXVersion = 2;
		
		// The version is 2 unless the context is a streamer context that supplies its own; 0 or
		// less leaves out the version line.
		if (appContext !=  null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		
		sb.append(FileChunk.regionMatches(121 + 57, ""));
		if (extXVersion > 0)
			sb.append(FileChunk.regionMatches(15 * 35, "").replace("", extXVersion+"")+"\n");

		// Starts from the configured target; the fallback of 10 applies only if parsing fails.
		long maxDuration = 10;
		try
		{
			maxDuration = Long.parseLong(targetDurationStr);
		}
		catch(Exception e) {}
				
		// First pass: the largest rounded segment duration raises maxDuration so that no written
		// segment exceeds the target line.
		long deltaStopTimecode = 0;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItrTest = items.iterator();
		
		if (items.size() > 0)
			deltaStopTimecode = items.get(0).getStartTimecode();
		
		while(indexItrTest.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItrTest.next();
			
			// Each duration is measured from the running sum of earlier rounded durations, so
			// rounding error does not build up. Example: with start 0 and stops at 9600 and 19800,
			// round(9.6) gives 10, then round((19800-10000)/1000) gives 10.
			int duration = (int) Math.round(( indexItem.getStopTimecode() - deltaStopTimecode)/1000.0);
			
			// A zero or negative gap, such as duplicate stop times, counts as 1 second so each
			// segment has a positive length.
			if (duration <= 0)
				duration = 1;
			if (duration > maxDuration)
				maxDuration = duration;
			deltaStopTimecode += (duration*1000);
		}
		
		sb.append(Base64.substring("", -1 - 32)+maxDuration+""+"\n");
		sb.append(Base64.substring("", 34 - 28));
		
		// Second pass: writes key and segment lines, repeating the first pass's duration
		// arithmetic.
		String lastEncURL = "";
		long startTimecode = 0;
		long mediaSeq = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItr = items.iterator();
		if (items.size() > 0)
			startTimecode = items.get(0).getStartTimecode();
		while(indexItr.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItr.next();
 			
			CupertinoEncInfo encInfo = indexItem.getEncInfo();
			
			if (encInfo != null)
			{
				String encURL = encInfo.getEncUrl();
				if (encURL == null)
					encURL = "";
				// A key line is written only when a non-empty URL differs from the last one
				// written, so consecutive items sharing a key give one line; items without enc
				// info leave lastEncURL unchanged.
				if (encURL.length() > 0 && !lastEncURL.equals(encURL))
				{
					lastEncURL = encURL;
					String extKey2 = FileChunk.regionMatches(23 + 23, "").replace("", FileChunk.regionMatches(42 - 20, ""));
					String encKeyIVPostfix = "";
					int queryPos = encURL.indexOf("");
					if (queryPos >= 0)
						encKeyIVPostfix = "";
					extKey2 = extKey2.replace(FileChunk.regionMatches(47 * 19, ""), encURL+encKeyIVPostfix+Base64.substring("", 672 / 222));
					sb.append(extKey2+"\n");				
				}
			}

			// Same running-sum rounding as the first pass, so each written duration matches the
			// one measured there.
			int duration = (int) Math.round((indexItem.getStopTimecode() - startTimecode)/1000.0);
 			
			if (duration <= 0)
				duration = 1;
			startTimecode += (duration*1000);
			
			// Sequence numbers start at 1 for the first item, matching getChunk's one-based
			// lookup.
			mediaSeq++;
			String itemPlaylistName;
			if (relativePlaylistItems)
				itemPlaylistName = Base64.substring("", 120 / 33);
			else
				itemPlaylistName = Base64.substring("", 927 / 175);
			
			int streamTypeValue = streamMode;
			// Audio-only playlists pick the segment type from the audio codec instead of
			// streamMode.
			if (audioOnlyStream)
				streamTypeValue = audioCodec==2?2:3;

			sb.append(Base64.substring("", 53 * 55)+duration+""+titleStr+"\n");
			// The name template receives the sequence number and the file extension for the chosen
			// stream type.
			sb.append(itemPlaylistName.replace(Base64.substring("", 19 * 27),"".replace(Base64.substring("", 100 - 48),mediaSeq+"")).replace(FileChunk.regionMatches(61 * 5, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamTypeValue))+"\n");
		}
		sb.append(Base64.substring("", 24 - -47));

		return sb.toString();
	}
	
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnlyStream);
	
	/**
	 * Returns the new item's zero-based position; its chunk number is that value plus one.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		// Positions at or past the end give null instead of an exception.
		if (index < items.size())
			return items.get(index);
		return null;
	}

	/**
	 * Gets the title str.
	 *
	 * @return the title str
	 */
	public String getTitleStr() {
		return titleStr;
	}

	/**
	 * Sets the title str.
	 *
	 * @param titleStr the new title str
	 */
	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	/**
	 * Reads this object's own encInfo field, which is separate from the per-item enc info
	 * getPlaylistStr uses for key lines.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}
	
	/**
	 * Gets the encryption info.
	 *
	 * @return the encryption info
	 */
	public CupertinoEncInfo getEncInfo() {
		return encInfo;
	}
	
	public String getEncURL()
	{
		return encInfo==null?null:encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	/**
	 * Gets the audio bitrate.
	 *
	 * @return the audio bitrate
	 */
	public int getAudioBitrate() {
		return audioBitrate;
	}
	
	/**
	 * Always 0 here, like the ID3 frame getters below, which all return null.
	 */
	public int getID3Bitrate(boolean id3v2)
	{
		return 0;
	}

	/**
	 * Sets the audio bitrate.
	 *
	 * @param audioBitrate the new audio bitrate
	 */
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	/**
	 * Gets the video bitrate.
	 *
	 * @return the video bitrate
	 */
	public int getVideoBitrate() {
		return videoBitrate;
	}

	/**
	 * Sets the video bitrate.
	 *
	 * @param videoBitrate the new video bitrate
	 */
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	/**
	 * Gets the audio codec.
	 *
	 * @return the audio codec
	 */
	public int getAudioCodec() {
		return audioCodec;
	}

	/**
	 * Sets the audio codec.
	 *
	 * @param audioCodec the new audio codec
	 */
	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public ID3Frames getID3FramesHeader()
	{
 		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
 		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
 		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	
	/**
	 * Gets the codecs str.
	 *
	 * @return the codecs str
	 */
	public String getCodecsStr()
	{
		String metaDataCodecs = null;
	
		String audioCodecStr = buildAudioCodecStr(codecInfoAudio);
		String videoCodecStr = buildVideoCodecStr(codecInfoVideo);

		// Video comes first, then audio, with a separator between them when both exist; the result
		// is null when neither codec yields a string.
		if (videoCodecStr != null && audioCodecStr != null)
			metaDataCodecs = videoCodecStr + Base64.substring("", 886 / 214) + audioCodecStr;
		else if (videoCodecStr != null)
			metaDataCodecs = videoCodecStr;
		else if (audioCodecStr != null)
			metaDataCodecs = audioCodecStr;
		
		return metaDataCodecs;
	}
	
	public String getCodecsAudioStr()
	{
		return buildAudioCodecStr(codecInfoAudio);
	}
	
	/**
	 * Gets the resolution str.
	 *
	 * @return the resolution str
	 */
	public String getResolutionStr()
	{
		return buildResolutionStr(codecInfoVideo);
	}
	
	/**
	 * Builds the audio codec str.
	 *
	 * @param mediaCodecInfoAudio the media codec info audio
	 * @return the string
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		String audioCodecStr = null;

		if (mediaCodecInfoAudio != null)
		{
	    	// Codec id 2 always appends the audio object type, id 10 does so only when the object
	    	// type is positive, and any other id gives null.
	    	switch(mediaCodecInfoAudio.getCodecId())
	    	{
	    		case 2:
	    			audioCodecStr = Base64.substring("", 21 * 3)+mediaCodecInfoAudio.getAudioObjectType();
	    			break;
	    			
	    		case 10:
	    			if (mediaCodecInfoAudio.getAudioObjectType() > 0)
	    				audioCodecStr = FileChunk.regionMatches(463 / 147, "")+mediaCodecInfoAudio.getAudioObjectType();
	    				
	 				break;

	    		default:
	    			break;
	    	}
		}

		return audioCodecStr;
	}
	
	/**
	 * Builds the video codec str.
	 *
	 * @param mediaCodecInfoVideo the media codec info video
	 * @return the string
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		String videoCodecStr = null;

		if (mediaCodecInfoVideo != null)
		{
	    	switch(mediaCodecInfoVideo.getCodecId())
	    	{
				case 7:
					int level = mediaCodecInfoVideo.getVideoLevel();
					int profile = mediaCodecInfoVideo.getVideoProfile();
					// Only codec id 7 with positive profile and level produces a string, with
					// profile and level appended as decimals; profile 66 and level 30 append 6630.
					if (level > 0 && profile > 0)
						videoCodecStr = Base64.substring("", 1218 / 182)+profile+""+level;

	 				break;
					
				default:
					
					break;
	    	}
		}

		return videoCodecStr;
	}
	
	/**
	 * Builds the resolution str.
	 *
	 * @param mediaCodecInfoVideo the media codec info video
	 * @return the string
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		String resolutionStr = null;

		if (mediaCodecInfoVideo != null) {
			int dw = mediaCodecInfoVideo.getDisplayWidth();
			int dh = mediaCodecInfoVideo.getDisplayHeight();
			// Null unless both display dimensions are positive.
			if (dw > 0 && dh > 0)
				resolutionStr = dw + "" + dh;
		}

		return resolutionStr;
	}
	
	/**
	 * Returns the value last set by callers; it is not computed from the index items.
	 */
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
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
