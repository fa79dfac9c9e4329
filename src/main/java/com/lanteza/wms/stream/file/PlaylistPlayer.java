/*
 * Drives playback of a playlist of media files onto one output stream, one call to play() at a
 * time. Each call opens the current node's reader if needed and sends start, seek or unpause
 * notices. It then writes packets up to a timecode limit worked out from the client's buffer time
 * and from how far delivered data lags behind what has been written. The lag is measured with a
 * linked list of PlaylistTracker records, which are handed to the client's write listener.
 * seekTo() and pause() only record seek results on the shared cursor, and the next play() call
 * applies them; the stream object's monitor guards this shared state. At a node's end,
 * finishNode() advances to the next node or marks the playlist finished.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance is built for one playlist and one stream. Nearly every mutation of the cursor and
 * the player fields happens while holding the stream object's monitor, and bufferTime is guarded
 * by its own lock.
 */
public class PlaylistPlayer
{
	/**
	 * Seek type values stored on the cursor. play() switches on them to choose between sending a
	 * play start, a seek or an unpause notice.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * Ordered list of nodes; nodeIndex selects the one currently playing.
	 */
	private Playlist playlist = null;
	/**
	 * Reader for the current node, opened lazily. It is closed and set to null whenever the node
	 * changes, on reset(true), on shutdown() and in finalize().
	 */
	private IMediaReader reader = null;
	/**
	 * Carries the playback position, seek results, flags and write control from one play() call to
	 * the next.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index into the playlist. finishNode() may push it one past the end, but then sets it back to
	 * the last node.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last node, or a zero-length play, has been finished. While it is set,
	 * finishNode() does nothing and the steady-state write branch of play() is skipped.
	 */
	private boolean endReached = false;
	/**
	 * Scratch buffer passed to StreamUtils.directOutput. ensureBuffer() grows it to the chunk
	 * size.
	 */
	private byte[] burstBuffer = null;
	/**
	 * Header slots passed to directOutput. Slot 0 holds the type, slot 1 the data length and slot
	 * 2 the low 32 bits of the send timecode.
	 */
	private int[] chunkHeader = null;
	/**
	 * Guards bufferTime only, so setBufferTime() never has to wait for the stream monitor.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown(). After that, every play() call and every lazy open returns without
	 * writing.
	 */
	private boolean running = true;
	/**
	 * When true, the send window follows the client's measured delay. When false, each call writes
	 * a fixed minDelayTime ahead. startPlay() sets it from the player's throttled flag.
	 */
	private boolean adaptiveBuffering = true;
	/**
	 * True after a play start, seek or unpause notice has been sent and no matching stop has
	 * followed yet. This lets a later node start or node end send the stop exactly once.
	 */
	private boolean playStopPending = false;

	/**
	 * When true, video filtering and audio dropping are turned off, whatever delay is measured.
	 */
	private boolean keepFullFilter = false;
	/**
	 * Over-delay thresholds in ms. Above delayThreshold0 the video filter becomes 3, and above
	 * delayThreshold2 it becomes 1.
	 */
	private int delayThreshold0 = 1000;
	private int delayThreshold2 = 2000;
	private int videoDropDelay = 3000;
	private int audioDropDelay = 3000;
	/**
	 * Number of sends after a start or buffer change during which filtering stays off, so the
	 * opening data always goes out in full.
	 */
	private int minSendSeqCount = 2;	
	/**
	 * Configured values that minBufferTime, minDelayTime and maxDelayTime are copied from at each
	 * start. With a zero client buffer time, play() replaces them with fixed values.
	 */
	private int startBufferTime = 2000;
	private int targetDelayTime = 2000;
	private int dropDelayTime = 1000;
	/**
	 * Working window values used by the steady-state branch of play(). They are reset from the
	 * configured values each time playback starts.
	 */
	private int minBufferTime = 0;
	private int minDelayTime = 0;
	private int maxDelayTime = 0;
	/**
	 * Cap in ms on the send window: on the fill limit during a buffer fill, and on lTimeToSend in
	 * adaptive mode.
	 */
	private int maxTimecode = 8000;

	/**
	 * Source of tracker ids. The PlaylistTracker constructor pre-increments it, so ids start at 1
	 * and always rise within one player.
	 */
	private long trackerCounter = 0;
	/**
	 * Id of the tracker created when the current playback started, or -1 after a reset. Delay is
	 * measured only against trackers at or after this id.
	 */
	private long lastTrackerId = -1;
	/**
	 * Newest tracker. Older ones hang off it through previous, newest first. play() cuts the chain
	 * once it passes the last tracker the client has completed.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Video filter of the previous send, kept only so that a change can be logged.
	 */
	private int lastVideoFilter = 7;

	private long lastStartTime = 0;

	/**
	 * A seek or unpause is refused when more than this many switch trackers are still pending. A
	 * value of 0 or less turns the check off.
	 */
	private int maxPendingTrackers =4 ;
	/**
	 * Holds at most one requested switch. A newer request replaces an older one that has not been
	 * taken yet, and play() takes it atomically with getAndSet.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

 	/**
 	 * Result of the last burst check. When false, sendBurstStart() and sendBurstEnd() write
 	 * nothing.
 	 */
 	private boolean burstCapable = false;
 	/**
 	 * Whether isBurstCapable() is consulted at all. Configurable through a stream property.
 	 */
 	private boolean checkBurstCapable = true;
 	/**
 	 * True while a burst check is still owed. The first play() call that opens a reader performs
 	 * the check and clears the flag.
 	 */
 	private boolean burstChecked = true;
 	
 	
	
	/**
	 * Reads tuning values from the stream's properties and applies the seek target choices to the
	 * cursor. The stream must be non-null, because the first synchronized block locks on it before
	 * the null check.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.chunkHeader = new int[5];
		this.bufferLock = new Object();
		
		// Start from the first node, flagged as first stream, so the first play start is not sent
		// as a follow-on.
		synchronized(this.stream)
		{
			nodeIndex = 0;
			endReached = false;
			cursor.setFirstStream(true);
		}
		
		// The logger is kept only when debug is enabled, so the debug lines below cost nothing
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			WMSProperties properties = this.stream.getProperties();
			// Each property lookup falls back to the field's current value, so an absent property
			// keeps the initializer default.
			String seekTargetStr = properties.getPropertyStr(FileChunk.regionMatches(675 / 109, ""), null);
			String seekVideoTargetStr = properties.getPropertyStr(FileChunk.regionMatches(63 * 3, ""), null);
			keepFullFilter = properties.getPropertyBoolean(FileChunk.regionMatches(186 / 55, ""), keepFullFilter);
			delayThreshold0 = properties.getPropertyInt(Base64.substring("", 67 - 28), delayThreshold0);
			delayThreshold2 = properties.getPropertyInt(Base64.substring("", 43 * 17), delayThreshold2);
			
			videoDropDelay = properties.getPropertyInt(FileChunk.regionMatches(5 + 41, ""), videoDropDelay);
			// Audio drop delay first takes the resolved video value, so a configuration that sets
			// only the video drop delay changes both.
			audioDropDelay = videoDropDelay;
			audioDropDelay = properties.getPropertyInt(Base64.substring("", -7 - -28), audioDropDelay);
			
			minSendSeqCount = properties.getPropertyInt(FileChunk.regionMatches(232 / 38, ""), minSendSeqCount);
			maxPendingTrackers = properties.getPropertyInt(FileChunk.regionMatches(767 / 230, ""), maxPendingTrackers);
			startBufferTime = properties.getPropertyInt(FileChunk.regionMatches(-33 - -45, ""), startBufferTime);
			targetDelayTime = properties.getPropertyInt(Base64.substring("", 786 / 123), targetDelayTime);
			dropDelayTime = properties.getPropertyInt(Base64.substring("", 1068 / 252), dropDelayTime);
			maxTimecode = properties.getPropertyInt(FileChunk.regionMatches(15 * 25, ""), maxTimecode);
			checkBurstCapable = properties.getPropertyBoolean(FileChunk.regionMatches(98 - 76, ""), checkBurstCapable);
			
			// Prime the working window from the configured values. play() copies them again at
			// each start.
			minBufferTime = startBufferTime;
			minDelayTime = targetDelayTime;
			maxDelayTime = dropDelayTime;

			if (logger != null)
			{
				logger.debug(FileChunk.regionMatches(343 / 70, "") + keepFullFilter);
				logger.debug(FileChunk.regionMatches(-38 - -55, "") + delayThreshold0);
				logger.debug(FileChunk.regionMatches(29 + 60, "") + delayThreshold2);
				logger.debug(Base64.substring("", 839 / 121) + videoDropDelay);
				logger.debug(FileChunk.regionMatches(-6 - 39, "") + audioDropDelay);
				logger.debug(Base64.substring("", 1249 / 185) + minSendSeqCount);
				logger.debug(Base64.substring("", 21 * 41) + maxPendingTrackers);
				logger.debug(Base64.substring("", -7 - 42) + startBufferTime);
				logger.debug(FileChunk.regionMatches(38 - -20, "") + targetDelayTime);
				logger.debug(Base64.substring("", 861 / 168) + dropDelayTime);
				logger.debug(FileChunk.regionMatches(61 * 31, "") + maxTimecode);
			}
			
			// Three recognized values each set a pair of seek target and video seek target: (1,3),
			// (3,2) or (4,1). Any other value is logged as an error and the cursor keeps its
			// defaults.
			if (seekTargetStr != null)
			{
				if (seekTargetStr.trim().equalsIgnoreCase(FileChunk.regionMatches(53 + 55, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);					
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(FileChunk.regionMatches(5 - 49, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);					
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.substring("", 533 / 122)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);					
				}
				else	
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.substring("", 70 + 100) + seekTargetStr);
				
				if (logger != null)
					logger.debug(FileChunk.regionMatches(27 * 35, "") + seekTargetStr);
			}
			
			// Applied after the seek target block, so an explicit video seek target overrides the
			// video value that block chose. It accepts three values mapping to 3, 1 or 2.
			if (seekVideoTargetStr != null)
			{
				if (seekVideoTargetStr.equalsIgnoreCase(FileChunk.regionMatches(36 - -22, "")))
					cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetStr.equalsIgnoreCase(FileChunk.regionMatches(-23 - -20, "")))
					cursor.setSeekVideoTarget(1);
				else if (seekVideoTargetStr.equalsIgnoreCase(FileChunk.regionMatches(19 * 49, "")))
					cursor.setSeekVideoTarget(2);				
				else	
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.substring("", 40 - -27) + seekVideoTargetStr);
				
				if (logger != null)
					logger.debug(FileChunk.regionMatches(-46 - 30, "") + seekVideoTargetStr);
			}
		}
	}
	
	/**
	 * Returns true only when the stream has a client and that client's testFlashVersion check,
	 * given an empty array, returns zero or more.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashVerInt = client.testFlashVersion(new int[] { });
			if (flashVerInt >= 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the stream's burst start bytes before a run of packets. Any write exception is
	 * swallowed, so the packet writes that follow still run.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream mediaStream)
	{
		if (!burstCapable)
			return;
		
		byte[] burstBuffer = mediaStream.getBurstStartStop(true);
		try
		{
			out.write(burstBuffer);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Counterpart of sendBurstStart(), writing the stop bytes after the packets with the same
	 * swallowed exceptions.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream mediaStream)
	{
		if (!burstCapable)
			return;

		byte[] burstBuffer = mediaStream.getBurstStartStop(false);
		try
		{
			out.write(burstBuffer);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Only records the request. The next play() call opens the new stream and decides whether to
	 * switch at once or at the next video position.
	 */
	public void switchName(String name, String queryString, String streamExt, String uri, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, queryString, streamExt, uri, playStart , playLen, playReset));
	}

	/**
	 * Publishes the node under a global log key, so that logging calls made before clearLogNode()
	 * can read which node they concern.
	 */
	private final void putLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 31 + 46), node);
	}

	/**
	 * Prefers a node published through putLogNode() and falls back to the node at nodeIndex when
	 * none is set.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", 37 + 61));
		if (node == null)
			node = playlist.get(nodeIndex);
		return node;
	}

	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(116 - 66, ""));
	}

	/**
	 * Grows only. For example, chunk sizes 128 then 4096 allocate twice, and a later 128 reuses
	 * the 4096-byte buffer.
	 */
	private final void ensureBuffer(int chunkSize)
	{
		boolean bNew = false;
		if (burstBuffer == null)
			bNew = true;
		else if (burstBuffer.length < chunkSize)
			bNew = true;
			
		if (bNew)
			burstBuffer = new byte[chunkSize];
	}

	/**
	 * Interrupts the cursor and closes the reader under the stream monitor, so a running play()
	 * sees the change at its next break check.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}
	
	/**
	 * A full rewind to node 0, with the trackers and filter history cleared, happens only for a
	 * first stream. In every case the end-reached flag is cleared so playback can go on.
	 */
	public void reset(boolean isFirstStream)
	{
		synchronized(stream)
		{
			if (isFirstStream)
			{
				nodeIndex = 0;
				if (reader != null)
					reader.close();
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0L);
				lastTrackerId = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			endReached = false;
		}
	}

	/**
	 * Flags a fresh start with a buffer fill. The next play() call acts on these flags.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);		
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Returns 0 when no reader is open. Otherwise it writes one framing data message built by
	 * ResponseFunction, then each metadata buffer the reader holds, all stamped with lSendTC.
	 * statsArray must have at least six slots: slot 4 gets the bytes written and slot 5 the number
	 * of metadata packets.
	 */
	public int sendMetadata(OutputStream out, long[] statsArray, AMFObj metaDataObj, long lSendTC)
	{
		int totalPacketsWritten = 0;
		
		if (reader == null)
			return totalPacketsWritten;
			
		// The list elements are cast to ByteBuffer, and array() needs an accessible backing array.
		List metaList = reader.getMetadata();
		if (metaList != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureBuffer(chunkSize);
			byte data[] = null;
			ByteBuffer byteBuff = null;
			Iterator itr = metaList.iterator();
			
			ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunc.createSeekMessage(Base64.substring("", 58 - -28));
			respFunc.setSrc(stream.getSrc());
			respFunc.setType(18);
			respFunc.setTimecode(lSendTC);
			
			AMFDataObj mdf1 = new AMFDataObj();
			mdf1.put(Base64.substring("", -66 - -62), new AMFDataItem(FileChunk.regionMatches(464 / 67, "")));
			respFunc.addBody(mdf1);

			totalPacketsWritten += respFunc.write(out, true, chunkSize);
			
			// Each buffer is sent whole with a type 18 header. Only the low 32 bits of the
			// timecode fit in the header slot.
			while (itr.hasNext())
			{
				byteBuff = (ByteBuffer)itr.next();
				data = byteBuff.array();
				chunkHeader[0] = 18;
				chunkHeader[1] = data.length;
				chunkHeader[2] = (int)(lSendTC & 0xFFFFFFFFL);
				
				int bytesWritten = StreamUtils.directOutput(data, chunkHeader, true, stream.getSrc(), out, metaDataObj, burstBuffer, chunkSize);				
				
				totalPacketsWritten += bytesWritten;
				statsArray[4] += bytesWritten;
				statsArray[5] += 1;				
			}
		}
		
		return totalPacketsWritten;
	}
	
	private final int sendNodeEnd(OutputStream out, PlaylistNode node)
	{
		return finishNode(out, node, true);
	}

	/**
	 * Closes out a node once its packets are done. The timecode sent is the cursor's last timecode
	 * plus the node's playlist offset, so it sits on the playlist-wide timeline.
	 */
	private final int finishNode(OutputStream out, PlaylistNode node, boolean bSendStop)
	{
		String nodeName = node.getName();
		int totalPacketsWritten = 0;

		if (!endReached)
		{
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

			if (bSendStop)
			{
				if (stream.isSendPlayStopLogEvent())
				{
					putLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 965 / 170), "", 200, nodeName);
					clearLogNode();

					stream.notifyActionStop();
					stream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				ensureBuffer(chunkSize);

				// Advance first, then check whether the advance ran off the end of the playlist.
				nodeIndex++;
				if (nodeIndex >= playlist.size())
				{
					// Last node: write a zero-length type 8 header at the final timecode. A status
					// code 2 and a stop follow only if a start is still waiting for its stop.
					long lSendTC = cursor.getLastTC() + cursor.getStartTCOffset();
					boolean doSendStop = playStopPending;
					playStopPending = false;
					
					if (logger != null)
						logger.debug(Base64.substring("", -5 - 42) + cursor.getLastTC() + FileChunk.regionMatches(31 * 53, "") + lSendTC);
					
					chunkHeader[0] = 8;
					chunkHeader[1] = 0;
					chunkHeader[2] = (int)(lSendTC & 0xFFFFFFFFL);
					totalPacketsWritten += StreamUtils.directOutput((byte[])null, chunkHeader, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), burstBuffer, chunkSize);

					if (doSendStop)
					{
						totalPacketsWritten += stream.sendPlayStatus(out, lSendTC, 2, 0.0, 0.0);
						
						if (logger != null)
							logger.debug(FileChunk.regionMatches(145 / 47, "") + cursor.getLastTC() + Base64.substring("", -58 - -26) + lSendTC);

						totalPacketsWritten += stream.sendPlayStop(out, lSendTC, nodeName);
					}

					// Put the index back on the last node so that later calls such as length() and
					// pause() still find a valid node.
					nodeIndex = playlist.size() - 1;
					endReached = true;
				}
				else
				{
					// More nodes remain: send status code 1, close the reader and reset the cursor
					// with start and absolute timecode flags. The next play() then opens and
					// starts the following node.
					long lSendTC = cursor.getLastTC() + cursor.getStartTCOffset();
					playStopPending = false;

					if (logger != null)
						logger.debug(Base64.substring("", 33 * 33) + cursor.getLastTC() + Base64.substring("", 260 / 51) + lSendTC);

					chunkHeader[0] = 8;
					chunkHeader[1] = 0;
					chunkHeader[2] = (int)(lSendTC & 0xFFFFFFFFL);
					totalPacketsWritten += StreamUtils.directOutput((byte[])null, chunkHeader, true, stream.getSrc(), out, stream.getRespAMFAudioObj(), burstBuffer, chunkSize);
					totalPacketsWritten += stream.sendPlayStatus(out, lSendTC, 1, 0.0, 0.0);
					
					if (reader != null)
						reader.close();
					reader = null;
					
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// Ends the node without advancing. A stop is sent only if one is pending, and the
				// cursor is reset.
				long lSendTC = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean doSendStop = playStopPending;
				playStopPending = false;
				
				if (doSendStop)
				{
					if (logger != null)
						logger.debug(FileChunk.regionMatches(52 + 52, "") + cursor.getLastTC() + Base64.substring("", 53 * 3) + lSendTC);

					totalPacketsWritten += stream.sendPlayStop(out, lSendTC, nodeName);
				}
				
				cursor.reset();
			}
		}
		
		return totalPacketsWritten;
	}

	/**
	 * Creates a reader for the node without opening it. Callers open it later under the stream
	 * monitor.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * The reader type comes from the node's lowercase stream extension. It returns null when the
	 * factory has none for that extension, and callers test for null.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean doOpen)
	{
		String mediaReaderName = node.getStreamExt();
		mediaReaderName = mediaReaderName.toLowerCase();

		IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
		if (reader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			String storageDir = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, node.getStreamExt(), storageDir, node.getName());

			if (doOpen)
				reader.open(storageDir, node.getName());
		}
		return reader;
	}
	
	/**
	 * Works out and caches the node's start and stop timecodes using its own temporary reader, so
	 * the playing reader's position is untouched. Example: playStart 5000 and playLen 10000, with
	 * seeks landing at 4800 and 15200, give a duration of 10400.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{		
		IMediaReader durationReader = null;
		// The start timecode is 0 unless playStart is positive. In that case it is where a
		// target-1 seek to playStart lands, or playStart itself if the seek returns null.
		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round((double)node.getPlayStart());
				if (durationReader == null)
					durationReader = createReader(node, true);

				PlaylistSeekResult seekResult = durationReader.seek(startTC, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();
				
				if (durationReader != null)
					durationReader.close();
				durationReader = null;
			}
			node.setStartTC(startTC);
		}

		// With a positive playLen, the stop is where a target-4 seek to start plus length lands.
		// Otherwise it is the whole file's duration from the reader.
		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long nodeEndTC = 0;
				if (node.getPlayStart() > 0)
					nodeEndTC = Math.round(node.getPlayStart());
				
				nodeEndTC = nodeEndTC + Math.round(node.getPlayLen());
				
				if (durationReader == null)
					durationReader = createReader(node, true);

				PlaylistSeekResult seekResult = durationReader.seek(nodeEndTC, 4);
				if (seekResult != null)
					nodeEndTC = seekResult.getResultTimecode();
				stopTC = nodeEndTC;
				
				if (durationReader != null)
					durationReader.close();
				durationReader = null;
			}
			else
			{
				String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
				
				if (durationReader == null)
					durationReader = createReader(node, true);
				
				stopTC = durationReader.getDuration();
				
				if (durationReader != null)
					durationReader.close();
				durationReader = null;
			}

			node.setStopTC(stopTC);
		}
		
		// Clamped to zero so that a stop before the start never makes the playlist offsets run
		// backwards.
		long duration = node.getStopTC() - node.getStartTC();
		
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/**
	 * Ignores its playlist argument and walks this player's own list. The result maps node-local
	 * timecodes onto the playlist timeline: durations of earlier nodes minus this node's start.
	 * Example: one earlier 10000 ms node and a start of 2000 give 8000, so the node's first frame
	 * is sent at 10000.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;
		
		for(int i=0;i<nodeIndex;i++)
		{
			PlaylistNode node = this.playlist.get(i);
			long duration = getNodeDuration(node);
			offset += duration;
		}
		
		PlaylistNode toNode = this.playlist.get(nodeIndex);
		long startTC = toNode.getStartTC();
		offset -= startTC;
		
		return offset;
	}
	
	/**
	 * Creates at most one tracker per play() call. The countsAsSwitch flag is taken only from the
	 * call that creates it.
	 */
	private final PlaylistTracker getTracker(PlaylistTracker tracker, boolean countsAsSwitch)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.countsAsSwitch = countsAsSwitch;
		}
		return tracker;
	}
	
	/**
	 * Counts switch trackers newer than the last one the client's write listener reports as
	 * completed, starting below trackerHead. On any exception it logs and returns the count so
	 * far.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int numTrackers = 0;
		
		try
		{
			long lastIdCompleted = -1;
			if (stream != null)
			{
				String matchStreamSrc = Base64.substring("", 10 + 123) + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener cwl = client.getWriteListener();
					if (cwl != null)
					{
						ClientResponseTracker crt = cwl.getLastTracker();
						if (crt != null)
						{
							PlaylistTracker pl = (PlaylistTracker)crt.getInfo(matchStreamSrc);
							if (pl != null)
								lastIdCompleted = pl.trackerId;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				PlaylistTracker pl = trackerHead.previous;
				// Ids rise toward the head, so the walk stops at the first tracker older than the
				// completed one. With nothing completed the bound stays -1 and the whole chain is
				// walked.
				while (pl != null && pl.trackerId >= lastIdCompleted)
				{
					if (pl.countsAsSwitch)
						numTrackers++;
					pl = pl.previous;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.regionMatches(7 * 9, "") + e.toString());
		}
		
		return numTrackers;
	}
	
	/**
	 * One pass of playback, returning the summed write counts. A pass either starts (fill after a
	 * start, seek or unpause) or continues (one timed send), then pushes a tracker describing what
	 * it wrote. Each exit after enterReader() goes through the playBlock label, so leaveReader()
	 * always runs.
	 */
	@SuppressWarnings("unchecked")
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj metaDataObj, long[] statsArray)
	{
		int totalPacketsWritten = 0;

		if (playlist == null)
			return totalPacketsWritten;

		if (playlist.size() <= 0)
			return totalPacketsWritten;
		
		// setup logging
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		// Checked before entering the reader, so an interrupted or shut-down player returns 0 and
		// leaves the reader count untouched.
		synchronized(this.stream)
		{
			if (cursor.isBreakLoop() || !running)
				return totalPacketsWritten;

			cursor.enterReader();
		}

		// The chunk size is refreshed from the client on every call; all chunked writes below use
		// it.
		Client client = (Client)stream.getClient();
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		int logVideoFilter = -1;
		long logLastSend = -1;
		long logTimeToSend = -1;
		long logSendSeq = -1;

		PlaylistTracker playlistTracker = null;

		PlaylistReaderWriteResults writeResults = null;

		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this stream's trackers are stored on, and read back from, the client's
		// write listener.
		String matchStreamSrc = FileChunk.regionMatches(1452 / 248, "") + stream.getSrc();
		
		PlaylistNode node = playlist.get(nodeIndex);
		playBlock:
		{
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				// Opening happens under the monitor, and the break flags are checked first, so a
				// concurrent seek or shutdown cannot race the open.
				if (!reader.isOpen())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;	
						
						cursor.reset();

						IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();

						try
						{
							reader.open(storageDir, node.getName());
							cursor.setStartPlaying(true);

							if (!reader.isOpen() && !node.isSentStreamNotFound())
							{
								totalPacketsWritten += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.substring("", 53 * 63) + storageDir + "" + node.getName() + FileChunk.regionMatches(1244 / 250, "") + e.toString());
							e.printStackTrace();
						}		

						// A node whose file cannot be opened is ended at once. Playback moves on
						// to the next node instead of stalling.
						if (!reader.isOpen())
						{
							totalPacketsWritten += sendNodeEnd(out, node);
							break playBlock;
						}	
					}		
				}

				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();

				writeResults = cursor.getWriteResults();

				boolean bGotKeyFrame = false;

				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean gotSpecialFastPlaySettings = false;
				if (fastPlaySettings != null)
					gotSpecialFastPlaySettings = true;

				// Only playReset values above 1 count as a reset for the reader.
				boolean playReset = node.getPlayReset() > 1;

				boolean checkBandwidth = false;
				if (this.stream.getClient().getProtocol() == 1)
					checkBandwidth = true;
				
				// Burst capability is checked once, on the first pass that reaches this point.
				if (burstChecked)
				{
					if (checkBurstCapable)
						burstCapable = isBurstCapable(this.stream);	
					
					burstChecked = false;
				}
				
				// A pending switch is taken exactly once. If it cannot be applied in this pass,
				// the new reader is closed and the request is dropped.
				PlaylistSwitch pls = pendingSwitch.getAndSet(null);
				if (pls != null)
				{
					System.out.println(Base64.substring("", 13 * 45) + pls.toString());
					IMediaReader tempReader = null;
					PlaylistNode tempNode = new PlaylistNode();
					tempNode.setName(pls.name);
					tempNode.setStreamExt(pls.streamExt);

					tempReader = createReader(tempNode, true);
					if (tempReader != null)
					{
						long lastTC = cursor.getLastTC();
						long lastVideoTC = cursor.getLastVideoTC();
						
						// Nothing has been sent yet, so the node is renamed and the new reader
						// replaces the old one without any hand-over.
						if (lastTC <= 0)
						{
							System.out.println(FileChunk.regionMatches(63 * 57, ""));
							node.setName(pls.name);
							node.setStreamExt(pls.streamExt);

							if (reader != null)
								reader.close();
							reader = tempReader;							
							tempReader = null;
						}
						else
						{
							// With data already sent, the switch is made only when a video
							// timecode has been sent. bHasKeyFrame is true exactly when
							// lastVideoTC is zero or less.
							boolean bHasKeyFrame = false;
							if (lastTC > 0 && lastVideoTC <= 0)
								bHasKeyFrame = true;
							
							if (!bHasKeyFrame)
							{
								if (logger != null)
									logger.debug(FileChunk.regionMatches(103 + 120, "") + lastVideoTC);
								
								// Finds a video position in the new stream at or near the last
								// video timecode. The old reader is drained up to that point
								// before the swap.
								PlaylistSeekResult seekResult = tempReader.seek(lastVideoTC, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition tempSeekStreamVideoPos = seekResult.getVideoStreamPos();
									if (tempSeekStreamVideoPos != null)
									{
										long startTC = seekResult.getResultVideoTimecode();
										
										if (logger != null)
											logger.debug(FileChunk.regionMatches(-46 - 33, "") + lastVideoTC + "" +  startTC);		
										
										// Limit the old reader to the new stream's video timecode
										// so that the two streams join without a gap or overlap.
										writeControl.setMaxTC(startTC);											

										totalPacketsWritten += reader.writePackets(stream, out, audioObj, videoObj, metaDataObj, cursor, writeControl, writeResults, statsArray, fastPlaySettings, playReset);
										cursor.incSendSeqCount();

										if (writeControl.getVideoFilter() != 7)
											cursor.setWaitForKeyFrame(true);

										if (cursor.isDelayedFillBuffer())
											cursor.setDelayedFillBuffer(false);

										if (logger != null)
											logger.debug(FileChunk.regionMatches(624 / 152, ""));

										// Swap readers, continue from the video position found in
										// the new file, announce the switch and clear the cached
										// sample descriptions for the new codec data.
										node.setName(pls.name);
										node.setStreamExt(pls.streamExt);

										if (reader != null)
											reader.close();
										
										reader = tempReader;
										tempReader = null;
										reader.setStreamPosition(tempSeekStreamVideoPos);	

										this.stream.sendVODPlaySwitch(out, pls.name, startTC);
										cursor.resetSampleDesc();
									}
								}
							}
						}
					}
					
					if (tempReader != null)
						tempReader.close();
					tempReader = null;
				}

				boolean sendBufferResult = false;

				boolean liveWritten = false;
				
				boolean endSeek = false;
				IMediaReaderStreamPosition tempSeekStreamVideoPos = null;
				// Start phase: runs after a start, seek or unpause, sends the matching notice and
				// resets the cursor to the new start timecode.
				if (cursor.isStartPlaying())
				{		
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;	
						
						cursor.setFastPlaySettings(fastPlaySettings);

						if (cursor.isPlaylistReset())
						{
							totalPacketsWritten += this.stream.sendPlayReset(out, node.getName());
							cursor.setPlaylistReset(false);
						}

						long startTC = 0;
						long currentTC = -1;

						// The seek type was set by startPlay() or seekTo(). A fresh start seeks
						// here itself; the seek and unpause cases reuse the positions seekTo()
						// already found.
						int seekType = cursor.getSeekType();
						switch(seekType)
						{
						case SEEKTYPE_NONE:	
							// A seek to playStart is needed for a positive start, and also for a
							// node whose duration is 0.
							if (node.getPlayStart() > 0 || node.getDuration() == 0)
							{
								startTC = Math.round((double)node.getPlayStart());

								long lstart = System.currentTimeMillis(); 
								PlaylistSeekResult seekResult = reader.seek(startTC, 1);
								long lend = System.currentTimeMillis(); 

								// A failed seek falls back to the beginning of the file.
								if (seekResult == null)
								{
									startTC = 0;
									reader.rewind();
								}
								else
								{
									// Target 1 prefers the video position when it is valid,
									// otherwise the general position. Targets 3 and 4 always use
									// the general position but keep the video position so that a
									// key frame can be generated later.
									int seekTarget = cursor.getSeekTarget();
									switch(seekTarget)
									{
									case 1:
										tempSeekStreamVideoPos = seekResult.getVideoStreamPos();
										
										if ((tempSeekStreamVideoPos != null) && tempSeekStreamVideoPos.isValid())
										{
											startTC = seekResult.getResultVideoTimecode();
											reader.setStreamPosition(seekResult.getVideoStreamPos());
										}
										else	
										{
											startTC = seekResult.getResultTimecode();
											reader.setStreamPosition(seekResult.getStreamPos());
										}
										
										// the video position is only kept for zero length playback
										if (node.getPlayLen() != 0)
											tempSeekStreamVideoPos = null;										
										break;
									case 3:
										startTC = seekResult.getResultTimecode();
										tempSeekStreamVideoPos = seekResult.getVideoStreamPos();
										reader.setStreamPosition(seekResult.getStreamPos());										
										break;
									case 4:
										startTC = seekResult.getResultTimecode();
										tempSeekStreamVideoPos = seekResult.getVideoStreamPos();
										reader.setStreamPosition(seekResult.getStreamPos());
										break;
									}
								}

								if (logger != null)
									logger.debug(FileChunk.regionMatches(-7 - 60, "") + (lend - lstart) + Base64.substring("", 47 * 53) + startTC);

								cursor.setSeekReqLocation(startTC);
								cursor.setSeekResLocation(startTC);					
							}

							// Keeps the first timecode sent non-negative. Example: an offset of
							// -2000 with startTC 500 raises startTC to 2000.
							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();

							cursor.setFillBuffer(true);	

							node.setStartTC(startTC);							
							cursor.setEndTC(-1);
							
							// The end is fixed by seeking to start plus length. A play length of
							// exactly 0 instead marks a zero-length play (endSeek), which sends a
							// single frame and stops.
							if (node.getPlayLen() > 0)
							{
								long nodeEndTC = 0;
								if (node.getPlayStart() > 0)
									nodeEndTC = Math.round((double)node.getPlayStart());

								nodeEndTC = nodeEndTC + Math.round((double)node.getPlayLen());

								PlaylistSeekResult seekResult = reader.seek(nodeEndTC, 4);
								if (seekResult != null)
									nodeEndTC = seekResult.getResultTimecode();

								cursor.setEndTC(nodeEndTC);
								node.setStopTC(nodeEndTC);
							}
							else if (node.getPlayLen() == 0)
							{
								endSeek = true;
							}
							
							cursor.setSendAbsVideoTC(true);		
							cursor.setSendAbsBroadcastTC(true);
							cursor.setSendAbsAudioTC(true);

							// The offset is computed after this node's start timecode is stored,
							// because getNodeOffset() subtracts it.
							cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
							
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							
							// A start that was never stopped belongs to an earlier node. Its stop
							// is sent first, with timecode -1, so each start is paired with one
							// stop.
							if (playStopPending)
							{
								PlaylistNode tempNode = cursor.getNode();
								if (tempNode != null)
								{
									totalPacketsWritten += this.stream.sendPlayStop(out, -1, tempNode.getName());									
									putLogNode(tempNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 41 * 53), "", 200, tempNode.getName());
									clearLogNode();
			
									stream.notifyActionStop();
								}
								playStopPending = false;
							}
							long lSendTC = startTC + cursor.getStartTCOffset();
							totalPacketsWritten += this.stream.sendPlayStart(out, node.getName(), !cursor.isFirstStream(), lSendTC, cursor.getSeekTypes());
							// Every start, seek and unpause leaves a stop pending for finishNode()
							// or the zero-length path to send later.
							playStopPending = true;
							if (!endSeek)
								liveWritten = true;
							break;
						case SEEKTYPE_SEEK:
							startTC = cursor.getSeekResLocation();
							tempSeekStreamVideoPos = cursor.getSeekVideoStreamPos();

							if (startTC < 0)
								startTC = 0;

							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();

							lSendTC = startTC + cursor.getStartTCOffset();

							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							
							totalPacketsWritten += this.stream.sendPlaySeek(out, cursor.getSeekReqLocation(), lSendTC, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
							break;
						case SEEKTYPE_UNPAUSE:
							startTC = cursor.getSeekResLocation();
							tempSeekStreamVideoPos = cursor.getSeekVideoStreamPos();

							if (startTC < 0)
								startTC = 0;

							if ((startTC + cursor.getStartTCOffset()) < 0)
								startTC = -cursor.getStartTCOffset();

							lSendTC = startTC + cursor.getStartTCOffset();

							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}
							
							totalPacketsWritten += this.stream.sendUnpauseNotify(out, lSendTC, node.getName(), cursor.getSeekTypes());
							playStopPending = true;
							break;					
						}

						// Play action events and the play log line are sent for fresh starts only,
						// not for pure seeks or unpauses.
						List seekTypes = cursor.getSeekTypes();
						if (seekTypes.size() == 0 || seekTypes.contains(Integer.valueOf(SEEKTYPE_NONE)))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							stream.setSendPlayStopLogEvent(true);
							
							WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 294 / 95), new Long(startTC));
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.regionMatches(3 + 70, ""), "", 200, node.getName());
							clearLogNode();
						}

						// A disconnected client stops the pass here, after the notices but before
						// the cursor is reset.
						if (!client.isConnected())
							break playBlock;

						minBufferTime = startBufferTime;
						minDelayTime = targetDelayTime;
						maxDelayTime = dropDelayTime;

						// With no client buffer time the fixed window values 1000, 1000 and 500 ms
						// are used instead of the configured ones.
						if (getBufferTime() <= 0)
						{
							minBufferTime = 1000; 
							minDelayTime = 1000;
							maxDelayTime = 500;

							WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.regionMatches(-4 - 28, ""));
						}
						
						cursor.setLastAudioWasZero(false);

						// The cursor's per-play state all starts from startTC, so the delay
						// arithmetic in later passes measures from the new position.
						cursor.resetPacketCounts();
						
						cursor.setNode(node);
						cursor.setLastAudioTC(startTC);
						cursor.setLastVideoTC(startTC);
						cursor.setLastBroadcastTC(startTC);
						cursor.setLastVideoFastTC(startTC);

						cursor.setLastTC(startTC);
						cursor.setStartTC(startTC);
						
						cursor.setFirstStream(false);

						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();

						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);

						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);

						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						cursor.setLastAudioCodecConfig(null);				
						cursor.setLastVideoCodecConfig(null);
						
						endReached = false;

						// The tracker created here is the first one counted as a switch. Its id
						// marks where delay measurement begins for this playback.
						playlistTracker = getTracker(playlistTracker, true);
						lastTrackerId = playlistTracker.trackerId;

						reader.startPlayback();

						// Writes a zero-length type 8 header at the start timecode, when audio is
						// received and no fast-play settings apply. The timecode is truncated to
						// 32 bits, shifted by the offset and clamped at 0. The packet is counted
						// so the later check for a single audio packet can see it.
						if (cursor.isSendAbsAudioTC())
						{
							if (!gotSpecialFastPlaySettings && this.stream.isReceiveAudio())
							{
								int chunkSize = cursor.getWriteControl().getChunkSize();
								ensureBuffer(chunkSize);
								
								chunkHeader[0] = 8;
								chunkHeader[1] = 0;
								chunkHeader[2] = (int)(startTC & 0xFFFFFFFFL);
								chunkHeader[2] += cursor.getStartTCOffset();
								if (chunkHeader[2] < 0)
									chunkHeader[2] = 0;
								totalPacketsWritten += StreamUtils.directOutput((byte[])null, chunkHeader, true, stream.getSrc(), out, audioObj, burstBuffer, chunkSize);
								writeResults.incAudioPackets();
							}

							cursor.setLastAudioTC(startTC);
							cursor.setSendAbsAudioTC(false);
						}					

						// Metadata is sent at the start position unless special fast-play settings
						// are active.
						if (!gotSpecialFastPlaySettings)
						{
							long lMetaSendTC = startTC + cursor.getStartTCOffset();
							if (lMetaSendTC < 0)
								lMetaSendTC = 0;
							
							totalPacketsWritten += sendMetadata(out, statsArray, metaDataObj, lMetaSendTC);
						}
						
						int bufferTime = 0;
						int actualBufferTime = 0;
						// The client's own maximum caps the buffer time, and the capped value is
						// recorded so a later increase can be detected.
						synchronized(bufferLock)
						{
							actualBufferTime = getBufferTime();
							bufferTime = actualBufferTime;
							
							int maxBufferTime = client.getMaximumSetBufferTime();
							if (maxBufferTime > 0 && bufferTime > maxBufferTime)
								bufferTime = maxBufferTime;
							cursor.setLastSendBufferTime(bufferTime);
						}
						
						// Fill limit: while playing, one full buffer past startTC, never less than
						// minBufferTime. Example: startTC 0, bufferTime 500 and minBufferTime 2000
						// give 2000; an end of 1500 lowers it to 1499. When paused, or for a
						// zero-length play, nothing is filled and audio is skipped.
						if (cursor.isFillBuffer())
						{
							writeControl.setVideoFilter(7);				
							writeControl.setAudioFilter(false);

							if (this.stream.isPlaying() && !endSeek)
							{
								long lMaxTC = startTC + Math.max(bufferTime, minBufferTime);
								if (cursor.getEndTC() >= 0 && lMaxTC > cursor.getEndTC())
								{
									lMaxTC = cursor.getEndTC();
									if (lMaxTC > 0)
										lMaxTC = lMaxTC - 1;
								}
								
								// The fill limit is also capped at maxTimecode.
								if (lMaxTC > maxTimecode)
									lMaxTC = maxTimecode;
								writeControl.setMaxTC(lMaxTC);
							}
							else
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// A seek during play fills nothing now and flags a delayed fill. The
							// client is told to go idle at once, so the next pass comes soon.
							if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())		// break up seek fill buffer
							{
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);

								cursor.setDelayedFillBuffer(true);
								((Client)this.stream.getClient()).setImmediateIdle(true);
							}			
						}					
						sendBufferResult = cursor.isFillBuffer();					
					}
				}			
				
				// Tracks whether burst start bytes were written in this pass, so the end bytes are
				// written only after a start.
				boolean firstBurstStart = false;
				if (sendBufferResult)
				{
					cursor.setRealStartTC(cursor.getStartTC());
					cursor.setRealStartTime(System.currentTimeMillis());
					
					logVideoFilter = writeControl.getVideoFilter();
					logTimeToSend = 0;
					logSendSeq = cursor.getSendSeqCount();
					// Saved so the key-frame write below can change the position and limit, then
					// restore both.
					long priorWriteControlMaxTC = writeControl.getMaxTC();					
					
					IMediaReaderStreamPosition priorStreamPos = reader.getStreamPosition();
					
					// A key frame is generated only when the seek left a valid video position.
					boolean doWrite = false;
					if (tempSeekStreamVideoPos == null)
						doWrite = false;
					else if (tempSeekStreamVideoPos.isValid())
						doWrite = true;
					
					if (doWrite)
					{
						if (!firstBurstStart)
						{
							firstBurstStart = true;
							sendBurstStart(out, stream);
						}
						
						// Writes one generated key frame from the video position with a zero
						// limit, then returns to the prior position. Target 4 then resumes without
						// waiting for a key frame; the other targets wait for one.
						reader.setStreamPosition(tempSeekStreamVideoPos);
						
						writeControl.setMaxTC(0);				
						cursor.setForceVideoTC(cursor.getStartTC());
						cursor.setSeekStartStreamPos(priorStreamPos);
						
						totalPacketsWritten += reader.writeGeneratedKeyFrame(stream, out, audioObj, videoObj, metaDataObj, cursor, writeControl, writeResults, statsArray, fastPlaySettings, playReset);				
						
						writeControl.setSkipAudio(false);
						cursor.setSeekStartStreamPos(null);
						// restore the prior stream position and max timecode
						reader.setStreamPosition(priorStreamPos);
						writeControl.setMaxTC(priorWriteControlMaxTC);
						
						if (cursor.getSeekTarget() == 4)
							cursor.setWaitForKeyFrame(false);
						else
							cursor.setWaitForKeyFrame(true);
						bGotKeyFrame = true;
					}

					// Reduces to "a key frame was written and the fill limit is 0 or less". In
					// that case no normal packets are written, and only a zero-length play adds a
					// zero-length type 9 packet.
					if (bGotKeyFrame && (!bGotKeyFrame || priorWriteControlMaxTC <= 0) )
					{
						if (bGotKeyFrame && endSeek)
						{
							if (!firstBurstStart)
							{
								firstBurstStart = true;
								sendBurstStart(out, stream);
							}
							
							totalPacketsWritten += reader.sendZeroLengthPacket(9, 0, false, stream, out, videoObj, cursor, writeControl, writeResults, statsArray, false);	
						}
					}
					else
					{
						if (!firstBurstStart)
						{
							firstBurstStart = true;
							sendBurstStart(out, stream);
						}

						totalPacketsWritten += reader.writePackets(stream, out, audioObj, videoObj, metaDataObj, cursor, writeControl, writeResults, statsArray, fastPlaySettings, playReset);				
						writeControl.setSkipAudio(false);
					}
	
					// A delayed fill has not really sent yet, so it does not count toward
					// minSendSeqCount.
					if (!cursor.isDelayedFillBuffer())
						cursor.incSendSeqCount();
				}
				
				// Start phase clean-up: markers for a paused or zero-length start, then the flags
				// are cleared and a reached end is handled.
				if (cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;
						
						if (sendBufferResult)
						{
							// A single counted audio packet means only the header at 1084 went
							// out. In that case zero-length markers go out, plus control bytes
							// when paused.
							if (writeResults.getAudioPackets() == 1)
							{
								if (!this.stream.isPlaying() || endSeek)
								{
									int chunkSize = cursor.getWriteControl().getChunkSize();
									ensureBuffer(chunkSize);
	
									if (!gotSpecialFastPlaySettings && this.stream.isReceiveAudio())
									{
										chunkHeader[0] = 8;
										chunkHeader[1] = 0;
										chunkHeader[2] = 0;
										totalPacketsWritten += StreamUtils.directOutput((byte[])null, chunkHeader, false, stream.getSrc(), out, audioObj, burstBuffer, chunkSize);
									}
	
									if (writeResults.getVideoPackets() > 0)
									{
										if (this.stream.isReceiveVideo())
											totalPacketsWritten += reader.sendZeroLengthPacket(9, 0, false, stream, out, videoObj, cursor, writeControl, writeResults, statsArray, false);								
									}
	
									if (!this.stream.isPlaying())
										totalPacketsWritten += stream.sendControlBytes(1, out);
								}
							}
						}
							
						cursor.setFillBuffer(false);
	
						cursor.setStartPlaying(false);
	
						// A zero-length play ends right after its single frame: log stop, send
						// status 2 and stop if pending, reset, and mark the end as reached.
						if (endSeek)
						{
							boolean doSendStop = playStopPending;
							playStopPending = false;
							
							long lSendTC = cursor.getLastTC() + cursor.getStartTCOffset();
							
							if (stream.isSendPlayStopLogEvent())
							{
								putLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", -31 - 14), "", 200, node.getName());
								clearLogNode();
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
							
							if (doSendStop)
							{
								totalPacketsWritten += this.stream.sendPlayStatus(out, lSendTC, 2, 0.0, 0.0);
								totalPacketsWritten += this.stream.sendPlayStop(out, lSendTC, node.getName());							
							}
							
							cursor.reset();
							endReached = true;
						}
						else if (writeResults.isHitEnd())
							totalPacketsWritten += sendNodeEnd(out, node);
					}
				}	
							
				// Steady phase: only when this pass did no start fill and the end has not been
				// reached.
				if (sendBufferResult)
				{
					if (firstBurstStart)
						sendBurstEnd(out, stream);
				}
				else if (!endReached)
				{
					long lSend = 0;
					long lOverDelay = 0;
					long lTimeToSend = 0;
					boolean bHitEnd = false;
					
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							break playBlock;
	
						// A paused stream writes nothing in the steady phase.
						if (!this.stream.isPlaying())
							break playBlock;
	
						int bufferTime = 0;
						int actualBufferTime = 0;
						int prevBufferTime = 0;
						synchronized(bufferLock)
						{
							actualBufferTime = getBufferTime();
							bufferTime = actualBufferTime;
							
							int maxBufferTime = client.getMaximumSetBufferTime();
							if (maxBufferTime > 0 && bufferTime > maxBufferTime)
								bufferTime = maxBufferTime;
							
							prevBufferTime = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(bufferTime);
						}
						
						long lCurrentTime = System.currentTimeMillis();
	
						// The window never drops below the configured minimum, even when the
						// client asks for a smaller buffer.
						int minBufferTime = Math.max(this.minBufferTime, bufferTime);
	
						boolean seqRestarted = false;
						
						// A delayed fill, or a larger client buffer, restarts the send sequence.
						// Filtering then stays off for the next minSendSeqCount sends.
						if (cursor.isDelayedFillBuffer() || bufferTime > prevBufferTime)
						{						
							cursor.setSendSeqCount(0);
							if (bufferTime > prevBufferTime)
								seqRestarted = true;
						}
	
						// Time still owed: wall time since the start, minus media time already
						// sent, plus the buffer window. Example: 5000 ms elapsed, 4000 ms sent and
						// a 2000 ms window give lTimeToSend 3000, with lDelay 1000.
						long lElapsedTime = lCurrentTime - cursor.getRealStartTime();
						long lSentDuration = cursor.getLastTCAdj() - cursor.getStartTC();
						lTimeToSend = lElapsedTime - lSentDuration + minBufferTime;
						
						int videoFilter = 7;
						boolean dropAudio = false;
						int sendBufferTime = 0;
						
						boolean forceDrop = false;
						
						long lDelay = lTimeToSend - minBufferTime;
													
						// The client's last completed tracker tells how far delivery has got.
						// Without one, the filter stays at 7 and no drop is forced.
						ClientResponseTracker crt = writeListener.getLastTracker();
						if (crt != null)
						{
							PlaylistTracker matchTracker = (PlaylistTracker)crt.getInfo(matchStreamSrc);
							
							if (matchTracker != null)
							{
								// Takes the largest buffer time recorded on any tracker still in
								// flight, so a recent buffer shrink does not make the delay look
								// larger.
								sendBufferTime = trackerHead.sendBufferTime;
								PlaylistTracker pl = trackerHead.previous;
								
								int foundNewerSwitch = 0;
								PlaylistTracker newMatch = null;
								boolean foundLastId = false;
								
								// If the completed tracker is older than the current playback's
								// start, the start tracker is used instead once the walk finds it.
								if (matchTracker.trackerId < lastTrackerId)
									foundLastId = true;
								
								while (pl != null)
								{
									if (pl.sendBufferTime > sendBufferTime)
										sendBufferTime = pl.sendBufferTime;
									
									// Trims the chain past the completed tracker, so the list
									// length is bounded by the trackers still in flight.
									if (pl.trackerId < matchTracker.trackerId)
									{
										pl.previous = null;
										break;
									}
									
									if (foundLastId && pl.trackerId == lastTrackerId)
										newMatch = pl;
									
									if (pl.countsAsSwitch)
										foundNewerSwitch++;
									
									pl = pl.previous;
								}
								
								if (newMatch != null)
									matchTracker = newMatch;

								// Trackers from before the current start are ignored, so delay
								// from an earlier playback cannot trigger drops.
								if (matchTracker.trackerId >= lastTrackerId)
								{
									long lastCompletedBytes = crt.getSent();
									long completeSize = crt.getSize();
									
									// Timecode already delivered, found by interpolating the
									// tracker's timecode range by the share of bytes sent.
									// Example: firstTC 1000, lastTC 3000 and 500 of 1000 bytes
									// sent give 2000.
									long lastSentTC = (matchTracker.firstTC + (((matchTracker.lastTC - matchTracker.firstTC) * lastCompletedBytes) / completeSize));
									
									// Over-delay is written media ahead of delivered media, minus
									// the in-flight buffer and minDelayTime. Example: 9000 - 2000
									// - 2000 - 2000 = 3000.
									lOverDelay = trackerHead.lastTC - lastSentTC - sendBufferTime - this.minDelayTime;
									
									// Two or more newer switch trackers in flight, or an
									// over-delay beyond both drop limits, force the schedule to be
									// reset.
									if (foundNewerSwitch >= 2 || lOverDelay > Math.max(audioDropDelay, videoDropDelay))
										forceDrop = true;

									// Filters apply only after the second send. With the defaults,
									// an over-delay of 3000 exceeds delayThreshold2 but not
									// videoDropDelay, giving filter 1.
									if (cursor.getSendSeqCount() > 1)
									{
										if (lOverDelay > audioDropDelay)
											dropAudio = true;										
										
										if (lOverDelay > videoDropDelay)
											videoFilter = 0;
										else if (lOverDelay > delayThreshold2)
											videoFilter = 1;
										else if (lOverDelay > delayThreshold0)
											videoFilter = 3;
									}
								}
							}
						}
						
						if (lastVideoFilter != videoFilter)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.substring("", 19 + 98) + matchStreamSrc + Base64.substring("", 35 + 1) + lastVideoFilter + "" + videoFilter + Base64.substring("", 20 - -4) + lOverDelay + Base64.substring("", 148 / 46) + sendBufferTime);
	
						// Fast-play, keepFullFilter or an early send sequence keeps the full
						// filter 7 and audio.
						if (gotSpecialFastPlaySettings || keepFullFilter || cursor.getSendSeqCount() < minSendSeqCount)
						{
							videoFilter = 7;
							dropAudio = false;
						}
						
						int fps = stream.getReceiveVideoFPS();
						
						// Negative frame-rate values from the stream lower the filter further. -2
						// turns 7 into 3, and -3 turns 7 or 3 into 1 and waits for a key frame.
						if (fps < -1)
						{
							if (fps == -2 && videoFilter == 7)
								videoFilter = 3;
							else if (fps == -3)
							{
								if (videoFilter == 7 || videoFilter == 3)
								{
									videoFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}
						}
						
						writeControl.setVideoFilter(videoFilter);				
						writeControl.setAudioFilter(dropAudio);
						lastVideoFilter = videoFilter;
													
						logVideoFilter = writeControl.getVideoFilter();
						logTimeToSend = lDelay;
						logSendSeq = cursor.getSendSeqCount();
						logLastSend = lTimeToSend;
	
						if (cursor.isBreakLoop() || !running)
							break playBlock;
	
						if (adaptiveBuffering)
						{
							// Ahead of schedule by more than maxDelayTime: nothing is sent in this
							// pass. With the default of 1000, an lTimeToSend of -1500 skips the
							// pass.
							if (lTimeToSend < -maxDelayTime)
								break playBlock;
	
							// Each send covers at least minDelayTime.
							if (lTimeToSend < minDelayTime)
								lTimeToSend = minDelayTime;
							
							// Moves the start time so the next pass computes lTimeToSend near 0.
							// The backlog is then dropped instead of sent, and this pass writes
							// nothing.
							if (forceDrop)
							{
								cursor.setRealStartTime(lCurrentTime - lSentDuration + minBufferTime);
								break playBlock;
							}
							
							if (lTimeToSend > maxTimecode)
								lTimeToSend = maxTimecode;
						}
						else
							lTimeToSend = this.minDelayTime;	
					}
							
					// The limit is relative to the last adjusted timecode and is clipped to one
					// below the node end, which marks the node as finished.
					lSend = cursor.getLastTCAdj() + lTimeToSend;
					
					if (cursor.getEndTC() >= 0 && lSend > cursor.getEndTC())
					{
						bHitEnd = true;
						lSend = cursor.getEndTC();
						if (lSend > 0)
							lSend = lSend - 1;
					}
					
					writeControl.setMaxTC(lSend);

					if (!firstBurstStart)
					{
						firstBurstStart = true;
						sendBurstStart(out, stream);
					}
					
					long bytesWritten = reader.writePackets(stream, out, audioObj, videoObj, metaDataObj, cursor, writeControl, writeResults, statsArray, fastPlaySettings, playReset);		
					
					// Burst end bytes are written after the steady write even when burstCapable is
					// false; both burst methods return early in that case.
					sendBurstEnd(out, stream);

					totalPacketsWritten += bytesWritten;
					
					cursor.incSendSeqCount();

					if (writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);
	
					if (cursor.isDelayedFillBuffer())
						cursor.setDelayedFillBuffer(false);
					
					synchronized(this.stream)
					{
						if (!cursor.isBreakLoop() && running)
						{
							if (bHitEnd)
								writeResults.setHitEnd(true);
							
							if (writeResults.isHitEnd())
							{
								// When the node's stop was not known, the last timecode reached
								// becomes it, so later offsets are correct.
								if (writeControl.getMaxTC() != 0)
								{
									if (!node.isStopTCValid())
										node.setStopTC(cursor.getLastTC());
								}
								
								totalPacketsWritten += sendNodeEnd(out, node);
							}						
						}
					}
				}
			}
		}
		}
		
		// Always reached after playBlock, balancing the enterReader() call above.
		synchronized(this.stream)
		{
			cursor.leaveReader();
		}

		if (totalPacketsWritten > 0 && logger != null)
		{
			String logLine = "";
			logLine = logLine + FileChunk.regionMatches(33 - 21, "") + logVideoFilter;
			logLine = logLine + FileChunk.regionMatches(19 * 37, "") + logLastSend;
			logLine = logLine + FileChunk.regionMatches(7 * 47, "") + logTimeToSend + "" + delayThreshold0 + "" + delayThreshold2 + "" + videoDropDelay + "" + audioDropDelay + "";
			logLine = logLine + Base64.substring("", 104 + 49) + logSendSeq + "" + minSendSeqCount + "";
			logger.debug(FileChunk.regionMatches(35 * 59, "") + totalPacketsWritten + Base64.substring("", 118 - 18) + cursor.getLastTC() + Base64.substring("", -58 - -12) + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(logLine);
		}
		
		// Each pass that wrote something pushes a tracker for its timecode range and buffer time
		// at the head of the chain. It is also handed to the write listener so that delivery can
		// later be matched to it.
		if (writeResults != null && totalPacketsWritten > 0)
		{
			PlaylistTracker pl = getTracker(playlistTracker, false);
			pl.packetCount = totalPacketsWritten;
			pl.firstTC = writeResults.getFirstTC();
			pl.lastTC = writeResults.getLastTC();
			pl.sendBufferTime = cursor.getLastSendBufferTime();
			pl.previous = trackerHead;
			trackerHead = pl;
			
			writeListener.getPendingTracker().putInfo(matchStreamSrc, pl);
		}

		return totalPacketsWritten;
	}
	
	/**
	 * Finds the node and position for a timecode on the playlist timeline and stores the results
	 * on the cursor for the next play() call. Everything runs under the stream monitor.
	 */
	private final void seekTo(long timecode, int seekType)
	{
		if (playlist == null)
			return;

		if (playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			synchronized(this.stream)
			{
				// reject seeks while too many trackers are still pending
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					// Too many unacknowledged switches: the seek is logged with code 500 and
					// dropped, and the cursor is left unchanged.
					if (maxPendingTrackers > 0)
					{
						int numPendingTrackers = countPendingTrackers(this.stream);
						if (numPendingTrackers > maxPendingTrackers)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.substring("", 116 + 43) + numPendingTrackers + "" + maxPendingTrackers + "", stream, Base64.substring("", 22 - -2), "", 500, node.getName());
							return;
						}
					}
				}
							
				long lOrigTimecode = timecode;
				
				int playlistSize = playlist.size();
				// Maps the playlist timecode to a node. Example: durations 10000, 20000 and 5000
				// with timecode 25000 pick node 1 at local 15000. A timecode past the total picks
				// the last node, with a local time past its duration.
				if (playlistSize > 1)
				{
					long lAccTime = 0;
					long lNodeDuration = 0;

					int resultNodeIndex = -1;
					
					for(int i=0;i<playlistSize;i++)
					{
						node = playlist.get(i);
						lNodeDuration = getNodeDuration(node);

						boolean bNodeFound = false;
						if (lOrigTimecode <= (lAccTime + lNodeDuration))
							bNodeFound = true;
						else if ((i == (playlistSize - 1)))
							bNodeFound = true;
						
						if (bNodeFound)
						{
							timecode = lOrigTimecode - lAccTime; 
							resultNodeIndex = i;
							break;
						}
						lAccTime = lAccTime + lNodeDuration;			
					}

					// Only a change of node closes the reader. A seek within the same node reuses
					// the open reader.
					if (nodeIndex != resultNodeIndex)
					{
						if (reader != null)
							reader.close();
						reader = null;
						
						nodeIndex = resultNodeIndex;
						node = playlist.get(nodeIndex);
					}
				}

				if (reader == null)
					reader = openReader(node);

				if (reader != null)
				{
					if (!reader.isOpen())
					{
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();

						try
						{
							reader.open(storageDir, node.getName());
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.substring("", 63 + 46) + storageDir + "" + node.getName() + FileChunk.regionMatches(926 / 201, "") + e.toString());
						}	
					}

					// The interrupt is raised before seeking so that a running play() pass stops
					// at its next break check.
					if (reader.isOpen())
					{				
						cursor.setSeeking(true);
						cursor.setInterruptPlay();

						if (!node.isStartTCValid())
							getNodeDuration(node);
						
						// A node-local timecode is shifted by the node's start so the seek lands
						// inside the node's played range.
						long startTC = timecode + node.getStartTC();
						long tcResult = startTC;
						IMediaReaderStreamPosition tempPosition = null;

						long lstart = System.currentTimeMillis(); 
						
						int seekTarget = cursor.getSeekVideoTarget();

						// An unpause with seek target 1 seeks with target 1 instead of the
						// configured video target.
						if (cursor.getSeekTarget() == 1 && seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
							seekTarget = 1;
						
						PlaylistSeekResult seekResult = reader.seek(startTC, seekTarget);
						
						long lend = System.currentTimeMillis(); 

						// A failed seek rewinds to the file's start and reports 0 as the result.
						if (seekResult == null)
						{
							tcResult = 0;
							reader.rewind();
						}
						else
						{
							int keyframeTarget = cursor.getSeekTarget();
							switch(keyframeTarget)
							{
							case 1:
								boolean doSetPos = false;
								
								tempPosition = seekResult.getVideoStreamPos();
								if ((tempPosition != null) && tempPosition.isValid())
									doSetPos = true;
								
								if (doSetPos)
								{								
									tcResult = seekResult.getResultVideoTimecode();
									reader.setStreamPosition(seekResult.getVideoStreamPos());
									tempPosition = seekResult.getVideoStreamPos();
								}
								else	
								{
									tcResult = seekResult.getResultTimecode();
									reader.setStreamPosition(seekResult.getStreamPos());
									tempPosition = null;
								}
								
								break;
							case 3:
								tcResult = seekResult.getResultTimecode();
								tempPosition = seekResult.getVideoStreamPos();
								reader.setStreamPosition(seekResult.getStreamPos());										
								break;
							case 4:
								tcResult = seekResult.getResultTimecode();
								tempPosition = seekResult.getVideoStreamPos();
								reader.setStreamPosition(seekResult.getStreamPos());
								break;
							}
						}
						
						// Seek types accumulate until play() clears them, so play() can send the
						// right notice and decide whether to log a play start.
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(startTC);
						cursor.setSeekResLocation(tcResult);
						cursor.setSeekVideoStreamPos(tempPosition);

						cursor.setSendAbsVideoTC(true);		
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);

						cursor.setFillBuffer(true);
						
						long endTC = -1;
						// A stop that is already known is reused. Otherwise it is found by a
						// target-4 seek, which moves the reader. A node with playLen zero or less
						// has no end limit, so endTC stays -1.
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
								long nodeEndTC = 0;
								if (node.getPlayStart() > 0)
									nodeEndTC = Math.round((double)node.getPlayStart());

								nodeEndTC = nodeEndTC + Math.round((double)node.getPlayLen());

								seekResult = reader.seek(nodeEndTC, 4);
								if (seekResult != null)
									nodeEndTC = seekResult.getResultTimecode();

								node.setStopTC(nodeEndTC);
								endTC = nodeEndTC;
							}
							else
								endTC = node.getStopTC();
						}	
						cursor.setEndTC(endTC);

		
						// Recomputed for the chosen node so that seek notices carry playlist-wide
						// timecodes.
						cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
						
						cursor.setSeeking(false);
						
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 61 * 53), new Long(tcResult));					

						// An unpause re-arms the play stop log event; a plain seek logs without
						// arming it.
						if (seekType == PlaylistPlayer.SEEKTYPE_UNPAUSE)
						{		
							stream.setSendPlayStopLogEvent(true);
							
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 31 + 43), "", 200, node.getName());
							clearLogNode();
						}
						else
						{
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.regionMatches(-40 - -9, ""), "", 200, node.getName());							
							clearLogNode();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Seeks to a timecode on the playlist timeline. The reply is sent by the next play() call.
	 */
	public void seek(long timecode)
	{
		seekTo(timecode, SEEKTYPE_SEEK);		
	}
	
	public void pauseRaw(int command, long timecode)
	{

	}
	
	/**
	 * A command of -1 toggles pause, 1 pauses, and any other value unpauses. An unpause re-seeks
	 * to the given timecode through seekTo(), which re-enters the monitor already held.
	 */
	public void pause(int command, long timecode)
	{
		boolean doPause = false;
		
		synchronized(stream)
		{
			if (command == -1)
				doPause = stream.isPlaying();
			else if (command == 1)
				doPause = true;		
			
			// The stream's playing flag changes before anything is sent. The steady phase of
			// play() stops writing while it is false.
			stream.setIsPlaying(!doPause);
			
			// The pause notice and log use the node name, or the stream name when there is no
			// node.
			if (doPause)
			{
				PlaylistNode node = playlist.get(nodeIndex);							
				stream.sendPauseNotify(timecode, (node == null)?stream.getName():node.getName());
					
				if (node != null)
					putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 438 / 70), "", 200, (node == null)?stream.getName():node.getName());
				if (node != null)
					clearLogNode();
			}
			else
				seekTo(timecode, SEEKTYPE_UNPAUSE);	
		}
	}
	
	/**
	 * Only reports whether the playlist has nodes; it starts nothing.
	 */
	public boolean play()
	{
		if (playlist.size() > 0)
			return true;
		
		return false;
	}

	/**
	 * Stores the client's buffer time under bufferLock. play() reads it twice per pass and caps it
	 * at the client's maximum.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferLock)
		{ 
			this.bufferTime = bufferTime;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);		
	}
	
	/**
	 * Returns the stored buffer time under bufferLock, whatever the argument is.
	 */
	public int getBufferTime(boolean getBufferLen)
	{
		int readBufferTime = 0;
		
		synchronized(bufferLock)
		{ 
			readBufferTime = bufferTime;
		}
		
		return readBufferTime;
	}
	
	/**
	 * Raises the cursor's interrupt so that a running play() pass leaves at its next break check.
	 */
	public void interruptPlay()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Arms a fresh start with a buffer fill, to be acted on by the next play() call. Adaptive
	 * buffering follows the stream's file player throttle setting, so the stream's player must be
	 * a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);		
			cursor.setFillBuffer(true);					
			adaptiveBuffering = ((MediaStreamFilePlay)(Object)stream.getPlayer()).isThrottled();
		}
	}
	
	public void switchPlay()
	{
				
	}
	
	/**
	 * Duration of the current node in seconds, from the reader's millisecond duration. Example:
	 * 90500 ms gives 90.5. A reader that cannot be opened gives 0, because open exceptions are
	 * swallowed.
	 */
	public double length()
	{
		PlaylistNode node = playlist.get(nodeIndex);
		double length = 0;

		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return length;	
						
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();

						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}	
					}
				}

				if (reader.isOpen())
				{
					String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
					length = (double)reader.getDuration() / (double)1000;
				}
			}
		}	

		return length;
	}
	
	/**
	 * Length reported by the current node's reader, opened lazily like length(). It is 0 when the
	 * reader cannot be opened or after a shutdown.
	 */
	public long size()
	{
		PlaylistNode node = playlist.get(nodeIndex);
		long length = 0;

		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return length;	
						
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();

						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}	
					}
				}

				if (reader.isOpen())
				{
					String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();
					length = reader.getLength();
				}
			}
		}	

		return length;
	}

	/**
	 * Publishes the current node's file details, names and URI as global log values for the
	 * logging that follows.
	 */
	public void updateLoggingValues()
	{
		// Uses the node published by putLogNode() when there is one, so the values describe the
		// node being logged.
		PlaylistNode node = getCurrentNode();
		
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return;	
						
						IApplicationInstance appInstance = stream.getStreams().getAppInstance();
						String storageDir = appInstance.getStreamStoragePath();

						try
						{
							reader.open(storageDir, node.getName());
						}
						catch (Exception e)
						{
						}	
					}
				}

				if (reader.isOpen())
				{
					String storageDir = stream.getStreams().getAppInstance().getStreamStoragePath();

					WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(925 / 175, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(39 * 55, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(114 - 13, ""), new Long(reader.getLength()));
					// The duration is published in seconds, converted from the reader's
					// milliseconds.
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 9 * 9), new Double((double)reader.getDuration() / (double)1000));

					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 57 - 9), node.getName());

					if (WMSLoggerFactory.getGlobalLogValue(FileChunk.regionMatches(51 - 17, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 5 * 29), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 43 * 21), node.getName());

					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.substring("", 37 * 3)))
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -61 - -45), new Long(cursor.getLastTC()));					

					// The URI joins the client URI, the node name and the media extension. The
					// query string is appended only when it is not empty.
					String streamUri = stream.getClient().getUri() + "" + node.getName() + "" + reader.getMediaExtension();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(67 + 121, ""), streamUri);

					// With no query string, both query log keys are removed, so a value from an
					// earlier node does not carry over.
					String queryString = node.getQueryStr();
					if (queryString.length() > 0)
					{				
						WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(63 * 61, ""), queryString);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(17 - 58, ""), queryString);
						streamUri += "" + queryString;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(61 * 57, ""));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(13 - -58, ""));
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 11 * 33), streamUri);
				}
			}
		}
	}	

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}

	/**
	 * Closes a reader still open when the player is collected, ignoring any close failure.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
		}
		
		super.finalize();
	}

	/**
	 * One play() pass's write record: its timecode range, count and buffer time. It is linked to
	 * older records through previous.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		/**
		 * Assigned from the outer trackerCounter, so ids order the records by creation within one
		 * player.
		 */
		long trackerId = 0;
		/**
		 * True only for the tracker created at a playback start. These are the records counted by
		 * countPendingTrackers() and by the force-drop check.
		 */
		boolean countsAsSwitch = false;

		int sendBufferTime = 0;
		
		PlaylistTracker previous = null;

		public PlaylistTracker()
		{
			trackerId = ++trackerCounter;
		}
	}
	
	/**
	 * A switch request waiting to be taken. play() applies only its name and stream extension to
	 * the node.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String queryString = null;
		String streamExt = null;
		String uri = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;

		public PlaylistSwitch(String name, String queryString, String streamExt, String uri, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.queryString = queryString;
			this.streamExt = streamExt;
			this.uri = uri;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		/**
		 * Used for the console line printed when a switch is taken.
		 */
		@Override
		public String toString()
		{
			return Base64.substring("", 118 + 68) + name + Base64.substring("", -40 - -42);
		}
	}

}
