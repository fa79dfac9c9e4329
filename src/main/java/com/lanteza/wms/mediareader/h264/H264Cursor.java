/*
 * Holds one QTMediaCursor per track and moves only the one that current() picks, so each step
 * consumes the earliest pending sample. The per-track methods reach each cursor directly for
 * seeking and time conversion, and getCurrentPosition with setCurrentPosition saves and restores
 * all three cursors at once. A null trak leaves its cursor null; every accessor then falls back to
 * -1, 0 or false, and that track counts as ended.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data tracks of an MP4 file together in decode time order: the current sample
 * is the earliest of the three tracks' samples (data, then video, then audio at the same time), typed as
 * an FLV tag (8 audio, 9 video, 18 data). Timecodes are in each track's own timescale.
 */
public class H264Cursor
{
	private static final int TYPE_AUDIO = 0x08;
	private static final int TYPE_VIDEO = 0x09;
	private static final int TYPE_DATA = 0x12;

	// indexLevel 2 keeps the first sample of each sample table entry, for fast seeks; 1 walks the tables
	private static final int INDEXLEVEL_WALK = 1;
	private static final int INDEXLEVEL_SEEK = 2;

	/**
	 * Null when the file lacks that track, and after close.
	 */
	private QTMediaCursor video = null;
	private QTMediaCursor audio = null;
	private QTMediaCursor data = null;

	public H264Cursor(QTAtomtrak trakVideo, QTAtomtrak trakAudio, QTAtomtrak trakData)
	{
		this(trakVideo, trakAudio, trakData, INDEXLEVEL_WALK);
	}

	public H264Cursor(QTAtomtrak trakVideo, QTAtomtrak trakAudio, QTAtomtrak trakData, int indexLevel)
	{
		// Levels of 2 or more build indexed cursors; levels of 1, 0 or below walk the tables.
		boolean indexed = indexLevel >= INDEXLEVEL_SEEK;
		if (trakVideo != null)
			video = new QTMediaCursor(trakVideo, indexed);
		if (trakAudio != null)
			audio = new QTMediaCursor(trakAudio, indexed);
		if (trakData != null)
			data = new QTMediaCursor(trakData, indexed);
	}

	public void close()
	{
		// After this, current() finds no track, so isAtEnd is true and every getter gives its
		// empty value.
		video = null;
		audio = null;
		data = null;
	}

	// the track whose sample comes next
	private QTMediaCursor current()
	{
		QTMediaCursor best = null;
		// Data is picked first, and a later track replaces the pick only when its time is strictly
		// earlier. Ties therefore keep the earlier pick: if data has ended and audio's compareTime
		// against video is 0, video stays current.
		if (data != null && !data.isAtEnd())
			best = data;
		if (video != null && !video.isAtEnd() && (best == null || video.compareTime(best) < 0))
			best = video;
		if (audio != null && !audio.isAtEnd() && (best == null || audio.compareTime(best) < 0))
			best = audio;
		// Null only when every present track has ended or no track exists.
		return best;
	}

	public int getCurrentType()
	{
		QTMediaCursor c = current();
		// 0 means no sample is left.
		if (c == null)
			return 0;
		if (c == video)
			return TYPE_VIDEO;
		if (c == audio)
			return TYPE_AUDIO;
		return TYPE_DATA;
	}

	public boolean isAtEnd()
	{
		return current() == null;
	}

	public void moveNextSample()
	{
		QTMediaCursor c = current();
		// Advances only the chosen track while the others keep their sample, so repeated calls
		// interleave the tracks by time.
		if (c != null)
			c.moveNext();
	}

	public void movePrevSample()
	{
		QTMediaCursor c = current();
		// Steps back whichever track is current now, which need not be the track moved last. A
		// moveNext followed by movePrev therefore does not always return to the same sample.
		if (c != null)
			c.movePrev();
	}

	public long getSample()
	{
		QTMediaCursor c = current();
		// Once all tracks have ended, getSample and getFileLoc give -1, and getSize and
		// getSampleDesc give 0.
		return c == null ? -1 : c.getSample();
	}

	public long getFileLoc()
	{
		QTMediaCursor c = current();
		return c == null ? -1 : c.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getSize();
	}

	public long getSampleDesc()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		QTMediaCursor c = current();
		// False at the end; otherwise the current track's sync flag.
		return c != null && c.isSyncSample();
	}

	public long getTimeMillis()
	{
		return getTimeScaled(1000);
	}

	// decode time of the current sample in units of 1/scale seconds
	public long getTimeScaled(int scale)
	{
		QTMediaCursor c = current();
		if (c == null)
			return 0;
		// Timecode 90000 at timescale 90000 with scale 1000 gives 90000*1000/90000 = 1000 ms.
		return scaleTime(c.getTimecode(), scale, c.getTimescale());
	}

	// composition offset of the current sample in milliseconds
	public int getCTTSMillis()
	{
		QTMediaCursor c = current();
		if (c == null)
			return 0;
		// CTTS 3003 at timescale 30000 gives 3003*1000/30000 = 100 ms, with the fraction dropped,
		// then cast to int.
		return (int)scaleTime(c.getCTTS(), 1000, c.getTimescale());
	}

	private static long scaleTime(long timecode, long scale, long timescale)
	{
		// A timescale of 0 or less yields 0 instead of dividing by zero.
		if (timescale <= 0)
			return 0;
		// Multiplying before dividing keeps precision, and the division truncates, so 1 tick at
		// timescale 44100 gives 0 ms.
		return timecode * scale / timescale;
	}

	public H264CursorPosition getCurrentPosition()
	{
		// Takes copy() of each present cursor; a missing track is saved as null.
		return new H264CursorPosition(video == null ? null : video.copy(), audio == null ? null : audio.copy(), data == null ? null : data.copy());
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// A null position is ignored, and a track missing from either this cursor or the position
		// keeps its place.
		if (position == null)
			return;
		if (video != null && position.getVideo() != null)
			video.copyFrom(position.getVideo());
		if (audio != null && position.getAudio() != null)
			audio.copyFrom(position.getAudio());
		if (data != null && position.getData() != null)
			data.copyFrom(position.getData());
	}

	public boolean containsVideo()
	{
		// A present track with no samples counts as absent.
		return video != null && video.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return audio != null && audio.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return data != null && data.getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return video == null ? 0 : video.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return audio == null ? 0 : audio.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return data == null ? 0 : data.getSampleCount();
	}

	public long getVideoSample()
	{
		// -1 when the track is missing.
		return video == null ? -1 : video.getSample();
	}

	public long getAudioSample()
	{
		return audio == null ? -1 : audio.getSample();
	}

	public long getDataSample()
	{
		return data == null ? -1 : data.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (video != null)
			video.setSample(sample);
	}

	public void setAudioSample(long sample)
	{
		if (audio != null)
			audio.setSample(sample);
	}

	public void setDataSample(long sample)
	{
		if (data != null)
			data.setSample(sample);
	}

	public void setDataAtEnd()
	{
		// Makes current() skip the data track while video and audio go on.
		if (data != null)
			data.setAtEnd(true);
	}

	public boolean isAtVideoEnd()
	{
		// A missing track counts as ended, just as current() skips it.
		return video == null || video.isAtEnd();
	}

	public boolean isAtAudioEnd()
	{
		return audio == null || audio.isAtEnd();
	}

	public boolean isAtDataEnd()
	{
		return data == null || data.isAtEnd();
	}

	public void resetVideoAtEnd()
	{
		// Clears only the end flag; the track's sample is not moved here.
		if (video != null)
			video.setAtEnd(false);
	}

	public void resetAudioAtEnd()
	{
		if (audio != null)
			audio.setAtEnd(false);
	}

	public void resetDataAtEnd()
	{
		if (data != null)
			data.setAtEnd(false);
	}

	public boolean getAudioSampleValid(long sample)
	{
		// Valid indexes run from 0 to count-1. With no audio track the count is 0, so every index
		// is invalid.
		return sample >= 0 && sample < getAudioSampleCount();
	}

	public boolean getDataSampleValid(long sample)
	{
		return sample >= 0 && sample < getDataSampleCount();
	}

	public long getAudioTimescale()
	{
		return audio == null ? 0 : audio.getTimescale();
	}

	public long videoGetTotalTrackSize()
	{
		return video == null ? 0 : video.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return audio == null ? 0 : audio.getTotalTrackSize();
	}

	public int getVideoKeyFrameCount()
	{
		return video == null ? 0 : video.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return video == null ? -1 : video.getKeyFrameSample(index);
	}

	// seekMode 1: key frame at or before sample, 2: at or after, 3: the nearer
	public long videoFindKeySample(long sample, int seekMode)
	{
		return video == null ? -1 : video.findKeySample(sample, seekMode);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(video, millis);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(audio, millis);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return timeMillisToTimecode(data, millis);
	}

	private static long timeMillisToTimecode(QTMediaCursor c, long millis)
	{
		// -1 for a missing track or a timescale of 0 or less.
		if (c == null || c.getTimescale() <= 0)
			return -1;
		// 1500 ms at timescale 48000 gives 1500*48000/1000 = 72000.
		return millis * c.getTimescale() / 1000;
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTime(video, timecode, 1000);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTime(audio, timecode, 1000);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTime(data, timecode, 1000);
	}

	// in units of 100 ns
	public long videoTimecodeToTimeSL(long timecode)
	{
		// Timecode 1 at timescale 1000 gives 1*10000000/1000 = 10000 units, which is 1 ms.
		return timecodeToTime(video, timecode, 10000000);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return timecodeToTime(audio, timecode, 10000000);
	}

	private static long timecodeToTime(QTMediaCursor c, long timecode, long scale)
	{
		// -1 for a missing track or a negative timecode; a timescale of 0 or less gives 0 through
		// scaleTime.
		if (c == null || timecode < 0)
			return -1;
		return scaleTime(timecode, scale, c.getTimescale());
	}

	public long videoTimecodeToSample(long timecode)
	{
		// A negative timecode gives -1 without asking the track.
		return video == null || timecode < 0 ? -1 : video.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audio == null || timecode < 0 ? -1 : audio.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return data == null || timecode < 0 ? -1 : data.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return video == null ? -1 : video.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audio == null ? -1 : audio.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return data == null ? -1 : data.sampleToTimecode(sample);
	}
}
