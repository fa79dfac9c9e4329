/*
 * Keeps the playback state of one file stream between the calls of its player and reader. Readers
 * are counted under the object's lock. A writing loop polls isBreakLoop, which reads two volatile
 * flags without locking, to learn that it should stop. The last timecodes sent feed calcTCAdj,
 * which maps them through any fast play settings, and the compare methods tell a writer whether a
 * codec configuration differs from the one recorded last. Apart from the reader count and those
 * two flags, fields are read and written without any locking.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state of one file stream that the {@link PlaylistPlayer} and its media reader share:
 * the seek request, the timecodes sent so far, the flags for absolute timecodes and key frames,
 * the codec configurations already sent, and the write control and results of each write.
 * A reader breaks out of its write loop while {@link #isBreakLoop()} is true.
 */
public class PlaylistCursor
{
	/**
	 * Created once and never replaced; reset here does not clear it, so its limits from one item
	 * remain until it is reset itself.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	/**
	 * Guarded by the object's lock; only enterReader, leaveReader and setInterruptPlay touch it.
	 */
	private int readerCount = 0;
	private volatile boolean interruptPlay = false;
	private volatile boolean seeking = false;

	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * Both seek targets start at 1 and reset leaves them, so a value set for one item carries into
	 * the next.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 1;
	/**
	 * The single current seek type and the list of requested ones are kept apart; reset clears
	 * both, and the list is not synchronized.
	 */
	private int seekType = PlaylistPlayer.SEEKTYPE_NONE;
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	/**
	 * Absolute timecodes are sent by default, and reset turns all three back on for each new item.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean waitForKeyFrame = false;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;
	/**
	 * -1 is its unset value, which reset restores.
	 */
	private long forceVideoTC = -1;

	/**
	 * lastTC follows whichever of the audio, video and broadcast setters ran last, not the largest
	 * of the three.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long startTC = 0;
	private long endTC = -1;
	private long startTCOffset = 0;
	private long realStartTC = 0;
	private long realStartTime = 0;

	private int sendSeqCount = 0;
	private int lastSendBufferTime = 0;

	/**
	 * The sample descriptions start at -1 and return to it through resetSampleDesc, which reset
	 * also calls.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Null until a configuration is recorded; while null, the compare methods always report a
	 * change.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;

	/**
	 * Counted up by the inc methods and zeroed only by resetPacketCounts, which reset calls.
	 */
	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	public PlaylistCursor()
	{
	}

	/**
	 * Clears the play state of the current item before the next one (or the same one again) starts;
	 * the seek targets, the first-stream and playlist-reset flags and the chunk size stay.
	 */
	public void reset()
	{
		// Leaves readerCount, interruptPlay, seeking, fastPlaySettings and the write control as
		// they are, so a reader inside and a pending interrupt survive the move to the next item.
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		node = null;

		seekType = PlaylistPlayer.SEEKTYPE_NONE;
		seekTypes.clear();
		seekReqLocation = 0;
		seekResLocation = 0;
		seekVideoStreamPos = null;
		seekStartStreamPos = null;

		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		waitForKeyFrame = false;
		lastAudioWasZero = false;
		videoCanPFrame = true;
		videoCanDFrame = true;
		forceVideoTC = -1;

		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		startTC = 0;
		endTC = -1;
		startTCOffset = 0;
		realStartTC = 0;
		realStartTime = 0;

		sendSeqCount = 0;
		lastSendBufferTime = 0;

		// Sample descriptions go back to -1 and codec configurations to null, so the compare
		// methods report the next item's first configurations as changed.
		resetSampleDesc();
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
		resetPacketCounts();
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Returns the write results, cleared for the write that follows.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Every call clears the shared object, so a writer must fetch it once per write and keep
		// that reference; a second call mid-write wipes the counts gathered so far.
		writeResults.reset();
		return writeResults;
	}

	// reader entry and interruption

	public synchronized void enterReader()
	{
		// Each enterReader must be matched by a leaveReader, or the interrupt flag is never
		// cleared.
		readerCount++;
	}

	public synchronized void leaveReader()
	{
		// An unmatched leave is ignored rather than driving the count below zero.
		if (readerCount > 0)
			readerCount--;
		// When the last reader leaves, a pending interrupt is dropped, so the next reader to enter
		// is not stopped by a request meant for an earlier one.
		if (readerCount == 0)
			interruptPlay = false;
	}

	/**
	 * Makes a reader that is writing now stop at its next packet; with no reader inside there is
	 * nothing to interrupt.
	 */
	public synchronized void setInterruptPlay()
	{
		if (readerCount > 0)
			interruptPlay = true;
	}

	public boolean isBreakLoop()
	{
		// Read without the lock; interruptPlay falls back to false on the last leaveReader, while
		// seeking stays true until setSeeking(false) is called.
		return interruptPlay || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	// play flags

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	// seeking

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public void addSeekType(int seekType)
	{
		// Duplicates are kept, in the order added.
		seekTypes.add(Integer.valueOf(seekType));
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	// timecode flags

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	// timecodes; the last timecode of any type written is also kept as the last timecode

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Also becomes the last timecode of any type, which getLastTCAdj then maps.
		this.lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Adds delta to the running fast-play video timecode; a negative delta moves it back.
		this.lastVideoFastTC += delta;
	}

	/**
	 * Maps a media timecode to play time: with fast play settings the distance from the fast play
	 * start is divided by the speed multiplier, in either direction; without them it is unchanged.
	 */
	public long calcTCAdj(long timecode)
	{
		FastPlaySettings settings = fastPlaySettings;
		// A missing or non-positive multiplier means normal speed, which also keeps the division
		// below away from zero.
		if (settings == null || settings.getMultiplier() <= 0)
			return timecode;
		long fromTC = settings.getStartTC();
		// Example: start 1000, multiplier 2, timecode 5000 gives 1000 + round(4000 / 2) = 3000;
		// timecode 600 gives 1000 + round(400 / 2) = 1200, since the distance is taken as
		// absolute.
		return fromTC + Math.round((double)Math.abs(timecode - fromTC) / settings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	// send pacing

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	// codec configurations already sent

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	/**
	 * Returns true when the audio codec configuration equals the one sent last; otherwise keeps it
	 * as the last one and returns false, so the caller sends it.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Arrays.equals compares contents, so an equal but separate array counts as unchanged; a
		// null argument never matches, because the stored value is then either null or non-null
		// and unequal.
		if (lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig))
			return true;
		// The caller's array itself is kept, not a copy, so changing it afterwards changes what
		// later calls compare against.
		lastAudioCodecConfig = codecConfig;
		return false;
	}

	/**
	 * As {@link #compareAndSetAudioCodecConfig(byte[])} for the video codec configuration.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		if (lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig))
			return true;
		lastVideoCodecConfig = codecConfig;
		return false;
	}

	// packet counts

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
}
