/*
 * Rebuilds audio, video and data packets that arrive in pieces into whole buffers, queues each
 * with a timecode relative to the previous packet of its track, and hands batches to a
 * MediaStreamRecordWriter that runs on a single-thread executor. Each addXxxData call fills a
 * buffer up to the packet's declared size, and a full buffer is queued through queueXxxChunk,
 * which calls flushReadyPackets. flushReadyPackets picks a sync time. Once the tracks span one
 * buffer time past it, it swaps out the pending lists, keeps back the newest packets, and passes
 * the rest to the writer. publish hands over whatever remains, waits for the writer, and resets
 * all state; data packets matching a metadata call go to the writer's metadata instead of the
 * queue.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;

public class RecordReceiver
{
	/**
	 * Equals the 5000 floor that flushReadyPackets applies to the stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;

	IMediaStream stream = null;

	/**
	 * The packet being assembled for each track, allocated at the packet's full size on its first
	 * piece; null when no packet is in progress.
	 */
	private java.nio.ByteBuffer audioBuffer = null;
	private java.nio.ByteBuffer videoBuffer = null;
	private java.nio.ByteBuffer dataBuffer = null;
	/**
	 * Pending packets per track, not yet handed to the writer; each chunk list runs parallel to
	 * its timestamp list (index i in one matches index i in the other), and dataTypes runs
	 * parallel to dataChunks.
	 */
	private java.util.List audioChunks = new java.util.ArrayList();
	private java.util.List videoChunks = new java.util.ArrayList();
	private java.util.List dataChunks = new java.util.ArrayList();
	private java.util.List audioTimestamps = new java.util.ArrayList();
	private java.util.List videoTimestamps = new java.util.ArrayList();
	private java.util.List dataTimestamps = new java.util.ArrayList();
	private java.util.List dataTypes = new java.util.ArrayList();

	/**
	 * Absolute timecode of the previous packet of each track, -1 before the first; used to turn
	 * absolute timecodes into deltas.
	 */
	private long lastAudioTs = -1L;
	private long lastVideoTs = -1L;
	private long lastDataTs = -1L;

	/**
	 * Running end time per track: it starts at the first packet's absolute timecode and adds each
	 * later delta, so it equals the latest absolute timecode of that track.
	 */
	private long audioEndTs = -1L;
	private long firstAudioTs = -1L;
	private long videoEndTs = -1L;
	private long dataEndTs = -1L;

	private long firstVideoTs = -1L;
	private long firstDataTs = -1L;

	/**
	 * Packets counted per track since the last reset; a nonzero count is what marks a track as
	 * present.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;

	/**
	 * syncTime is the start of the current flush window (-1 until chosen) and advances by one
	 * buffer time per flush; baseTime is the earliest first timecode across present tracks, set on
	 * the first flush.
	 */
	private long syncTime = -1L;
	private long baseTime = -1L;
	private boolean firstFlush = true;

	/**
	 * Whether the first pending timestamp of a track has been dealt with; a track that was still
	 * empty at the first flush gets tsOffset subtracted from its first packet later.
	 */
	private boolean audioTsAdjusted = false;
	private boolean videoTsAdjusted = false;
	private boolean dataTsAdjusted = false;
	private long tsOffset = 0;

	private long duration = 0;

	private java.util.concurrent.ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	/**
	 * When recording is false, completed packets are dropped; publishing must be true before
	 * flushReadyPackets hands anything to the writer.
	 */
	private boolean recording = true;
	private boolean publishing = false;

	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Guards the two codec ids, which are set when a packet completes and read through the
	 * synchronized getters.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Lazily builds a one-thread pool with an unbounded queue, so execute queues the writer rather
	 * than rejecting it.
	 */
	private final java.util.concurrent.ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new java.util.concurrent.ThreadPoolExecutor(1, 1, 3000L, java.util.concurrent.TimeUnit.MILLISECONDS, new java.util.concurrent.LinkedBlockingQueue());
		return executor;
	}

	/**
	 * shutdown lets already queued work finish; the field is cleared even if shutdown throws, so
	 * the next getExecutor builds a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
			try
			{
				executor.shutdown();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.regionMatches(43 * 5, "") + ex.toString());
			}
		executor = null;
	}

	/**
	 * The writer is chosen by the stream's lowercased extension from the virtual host's writers.
	 * versionFile and waitForVideoKeyFrame are copied only here, so later changes to them reach
	 * only a writer created after the next reset.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream) {
		String streamExt = stream.getExt().toLowerCase();
		IMediaWriter writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), streamExt, stream);
		writer.setVersionFile(this.versionFile);
		writer.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
		return writer;
	}

	public void init()
	{
		this.recording = true;
	}

	/**
	 * publish leaves recording false, so a second publish session clears the old state before it
	 * starts.
	 */
	public void startPublishing()
	{
		if (!this.recording)
			resetRecord();

		this.recording = true;
		this.publishing = true;
	}

	public void stopPublishing()
	{
	}

	/**
	 * Drops pending packets and all timing state, and clears both writers so ensureWriter builds
	 * new ones. Partial packet buffers, codec ids, the executor and duration are left as they are.
	 */
	public void resetRecord()
	{
		this.audioChunks = new java.util.ArrayList();
		this.videoChunks = new java.util.ArrayList();
		this.dataChunks = new java.util.ArrayList();
		this.audioTimestamps = new java.util.ArrayList();
		this.videoTimestamps = new java.util.ArrayList();
		this.dataTimestamps = new java.util.ArrayList();
		this.dataTypes = new java.util.ArrayList();

		this.lastAudioTs = -1L;
		this.lastVideoTs = -1L;
		this.lastDataTs = -1L;

		this.audioEndTs = -1L;
		this.firstAudioTs = -1L;
		this.videoEndTs = -1L;
		this.dataEndTs = -1L;

		this.firstVideoTs = -1L;
		this.firstDataTs = -1L;

		this.audioCount = 0;
		this.videoCount = 0;
		this.dataCount = 0;

		this.syncTime = -1L;
		this.baseTime = -1L;
		this.firstFlush = true;

		this.audioTsAdjusted = false;
		this.videoTsAdjusted = false;
		this.dataTsAdjusted = false;
		this.tsOffset = 0;

		this.mediaWriter = null;
		this.recordWriter = null;
	}

	/**
	 * Does nothing once a media writer exists. If creation throws, the error is logged, and the
	 * next call tries again as long as mediaWriter is still null.
	 */
	private final void ensureWriter()
	{
		if (this.mediaWriter != null)
			return;
		try
		{
			this.mediaWriter = createMediaWriter(this.stream);
			this.recordWriter = new MediaStreamRecordWriter(this.stream, this.mediaWriter);

			this.duration = 0L;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.substring("", -35 - -61) + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * A buffer left over from an unfinished packet is discarded with a warning, so the new packet
	 * starts empty.
	 */
	public void startVideoPacket()
	{
		if (this.videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 13 + 39));
			this.videoBuffer = null;
		}
	}

	/**
	 * Each call appends len bytes, and the packet is complete when the position reaches size. For
	 * example, with size 1000, pieces of 400, 400 and 200 complete it on the third call. A piece
	 * larger than the remaining space makes put throw, which is caught and logged.
	 */
	public void addVideoData(byte[] data, int offset, int len, int size, long absTimecode)
	{
		ensureWriter();
		try
		{
			if (this.videoBuffer == null)
			{
				this.videoBuffer = java.nio.ByteBuffer.allocate(size);
			}
			this.videoBuffer.put(data, offset, len);

			if (this.videoBuffer.position() == size)
			{
				// A zero-size packet has no first byte to read. For a first byte of 0x17, the low
				// nibble gives a video codec id of 7.
				if (size > 0) {
					// codec id is the low nibble of the first byte
					int videoCodecId = this.videoBuffer.get(0) & 0xF;
					synchronized (codecLock) {
						this.videoCodecId = videoCodecId;
					}
				}
				queueVideoChunk(absTimecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.substring("", 765 / 137) + ex.toString());
			ex.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (this.dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(22 + 26, ""));
			this.dataBuffer = null;
		}
	}

	/**
	 * Assembles data packets the same way as video. A completed packet that parses as a metadata
	 * call is written into the writer's metadata; any other packet is queued as a data chunk.
	 */
	public void addDataData(byte[] data, int offset, int len, int size, long absTimecode)
	{
		ensureWriter();
		try
		{
			if (this.dataBuffer == null)
			{
				this.dataBuffer = java.nio.ByteBuffer.allocate(size);
			}
			this.dataBuffer.put(data, offset, len);

			if (this.dataBuffer.position() == size)
			{
				boolean writeMeta = true;
				try
				{
					// array() returns the whole backing array. Because the buffer is exactly full,
					// its length equals size.
					this.dataBuffer.flip();
					byte[] dataBytes = this.dataBuffer.array();
					if ((dataBytes != null) && (dataBytes.length > 0))
					{
						int startOffset = 0;
						// A leading 0 byte is skipped, so AMF parsing starts at the next byte.
						if (dataBytes[0] == 0)
						{
							startOffset++;
						}

						AMFDataList amf = new AMFDataList(dataBytes, startOffset, dataBytes.length - startOffset);
						// Needs at least three values, with the first two read as strings through
						// getString; the third is taken as an AMFDataObj when it is type 3 or an
						// AMFDataMixedArray when it is type 8, as the casts below show.
						if ((amf.size() >= 3) && (amf.get(0).getType() == 2) && (amf.get(1).getType() == 2))
						{
							String funcName = amf.getString(0);
							String eventName = amf.getString(1);

							// metadata packets go to the writer's metadata instead of being queued
							if ((funcName.equals(FileChunk.regionMatches(57 * 59, ""))) && (eventName.equals(Base64.substring("", 8 - -13))))
							{
								// Once the function and event names match, the packet is never
								// queued, even when the third value is neither type 3 nor type 8.
								writeMeta = false;
								if (amf.get(2).getType() == 3)
								{
									AMFDataObj metaObj = (AMFDataObj)amf.get(2);

									java.util.List<String> keyList = metaObj.getKeys();
									for (String key : keyList)
									{
										AMFData arg = metaObj.get(key);
										if (this.mediaWriter != null)
											this.mediaWriter.putMetaData(key, arg);
									}
								}
								else if (amf.get(2).getType() == 8)
								{
									AMFDataMixedArray metaObj = (AMFDataMixedArray)amf.get(2);

									java.util.List<String> keyList = metaObj.getKeys();
									for (String key : keyList)
									{
										AMFData arg = metaObj.get(key);
										if (this.mediaWriter != null)
											this.mediaWriter.putMetaData(key, arg);
									}

								}

							}

						}

					}

				}
				catch (Exception ex)
				{
					// writeMeta keeps the value it had when the exception was thrown, so a packet
					// that fails to parse is queued as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.substring("", 78 + 91) + ex.toString());
				}

				if (writeMeta) {
					queueDataChunk(absTimecode, this.stream.getDataType());
				} else {
					// queueDataChunk normally clears the buffer, so it has to be cleared here when
					// that call is skipped.
					this.dataBuffer = null;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.regionMatches(-66 - -36, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	public void startAudioPacket()
	{
		if (this.audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(27 - -25, ""));
			this.audioBuffer = null;
		}
	}

	/**
	 * len may be 0, so a call with size 0 completes a zero-length packet at once, since position 0
	 * equals size 0. For a first byte of 0xAF, (byte >> 4) & 0xF gives an audio codec id of 10
	 * despite sign extension.
	 */
	public void addAudioData(byte[] data, int offset, int len, int size, long absTimecode)
	{
		ensureWriter();
		try
		{
			if (this.audioBuffer == null)
			{
				this.audioBuffer = java.nio.ByteBuffer.allocate(size);
			}
			if (len > 0)
				this.audioBuffer.put(data, offset, len);

			if (this.audioBuffer.position() == size)
			{
				if (size > 0) {
					// codec id is the high nibble of the first byte
					int audioCodecId = (this.audioBuffer.get(0) >> 4) & 0xF;
					synchronized (codecLock) {
						this.audioCodecId = audioCodecId;
					}
				}
				queueAudioChunk(absTimecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.regionMatches(85 + 6, "") + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * The first packet keeps its absolute timecode and later packets store deltas; for example,
	 * absolute 1000 then 1040 store 1000 then 40. lastVideoTs updates even when not recording, so
	 * deltas stay continuous. rewind resets the position so the writer reads from byte 0.
	 */
	private final void queueVideoChunk(long absTimecode)
	{
		boolean init = this.lastVideoTs == -1L;
		long tc = this.lastVideoTs == -1L ? 0L : absTimecode - this.lastVideoTs;
		tc = init ? absTimecode : tc;
		this.lastVideoTs = (absTimecode);
		if (this.recording)
		{
			this.videoBuffer.rewind();
			this.videoChunks.add(this.videoBuffer);
			this.videoTimestamps.add(new Long(tc));
			// Only the argument for the packet's own track is non-negative; the -1s tell
			// flushReadyPackets which track this packet belongs to.
			flushReadyPackets(-1L, tc, -1L);
		}
		this.videoBuffer = null;
	}

	/**
	 * Same delta scheme as video; the data type is stored alongside so the three data lists stay
	 * parallel.
	 */
	private final void queueDataChunk(long absTimecode, int dataType)
	{
		boolean init = this.lastDataTs == -1L;
		long tc = this.lastDataTs == -1L ? 0L : absTimecode - this.lastDataTs;
		tc = init ? absTimecode : tc;
		this.lastDataTs = (absTimecode);
		if (this.recording)
		{
			this.dataBuffer.rewind();
			this.dataChunks.add(this.dataBuffer);
			this.dataTimestamps.add(new Long(tc));
			this.dataTypes.add(new Integer(dataType));
			flushReadyPackets(-1L, -1L, tc);
		}
		this.dataBuffer = null;
	}

	/**
	 * Same delta scheme as video, for audio.
	 */
	private final void queueAudioChunk(long absTimecode)
	{
		boolean init = this.lastAudioTs == -1L;
		long tc = this.lastAudioTs == -1L ? 0L : absTimecode - this.lastAudioTs;
		tc = init ? absTimecode : tc;
		this.lastAudioTs = (absTimecode);
		if (this.recording)
		{
			this.audioBuffer.rewind();
			this.audioChunks.add(this.audioBuffer);
			this.audioTimestamps.add(new Long(tc));
			flushReadyPackets(tc, -1L, -1L);
		}
		this.audioBuffer = null;
	}

	private final void flushReadyPackets(long tcAudio, long tcVideo, long tcData)
	{
		ensureWriter();

		// The window is at least 5000, even when the stream reports a smaller buffer time.
		int bufferTime = Math.max(5000, this.stream.getBufferTime());

		// For audio at absolute 1000, 1023 and 1046: firstAudioTs is 1000 and audioEndTs is
		// 1000+23+23=1046. A negative delta matches none of these branches, so that packet is
		// queued but neither counted nor added to the end time.
		if (tcAudio >= 0L) {
			this.audioCount += 1;
			if (this.firstAudioTs == -1L)
			{
				this.firstAudioTs = (tcAudio);
				this.audioEndTs = (tcAudio);
			}
			else
			{
				this.audioEndTs += tcAudio;
			}
		}
		else if (tcVideo >= 0L)
		{
			this.videoCount += 1;
			if (this.firstVideoTs == -1L)
			{
				this.firstVideoTs = (tcVideo);
				this.videoEndTs = (tcVideo);
			}
			else
			{
				this.videoEndTs += tcVideo;
			}
		}
		else if (tcData >= 0L)
		{
			this.dataCount += 1;
			if (this.firstDataTs == -1L)
			{
				this.firstDataTs = (tcData);
				this.dataEndTs = (tcData);
			}
			else
			{
				this.dataEndTs += tcData;
			}
		}

		// With all three tracks present, the sync point is simply their earliest first timecode.
		if ((this.syncTime == -1L) && (this.audioCount > 0) && (this.videoCount > 0) && (this.dataCount > 0))
		{
			this.syncTime = Math.min(Math.min(this.firstAudioTs, this.firstVideoTs), this.firstDataTs);
		}

		// without all three tracks, sync on the first present track once it spans the buffer time
		if ((this.syncTime == -1L))
		{
			// Only the first present track, checked in audio, video, data order, is tested. With
			// bufferTime 5000 and firstAudioTs 1000, syncTime becomes 1000 once audioEndTs passes
			// 6000.
			if (this.audioCount > 0)
			{
				if ((this.audioEndTs > this.firstAudioTs + bufferTime))
					this.syncTime = (this.firstAudioTs);
			}
			else if (this.videoCount > 0)
			{
				if ((this.videoEndTs > this.firstVideoTs + bufferTime))
					this.syncTime = (this.firstVideoTs);
			}
			else if ((this.dataCount > 0) && (this.dataEndTs > this.firstDataTs + bufferTime))
			{
				this.syncTime = (this.firstDataTs);
			}
		}

		// Until startPublishing is called, packets only accumulate.
		if ((this.publishing) && (this.syncTime >= 0L))
		{
			long lastAudioTimeCode = 0L;

			// Absent tracks count as Long.MAX_VALUE so they never hold a flush back. The data end
			// is not part of the condition, so data alone never triggers a flush. With syncTime
			// 1000 and bufferTime 5000, audio and video must both reach 6000.
			long lastAudio1Ts = this.audioCount > 0 ? this.audioEndTs : Long.MAX_VALUE;
			long lastVideo1Ts = this.videoCount > 0 ? this.videoEndTs : Long.MAX_VALUE;
			long lastData1Ts = this.dataCount > 0 ? this.dataEndTs : Long.MAX_VALUE;
			if ((Math.min(lastAudio1Ts, lastVideo1Ts) >= this.syncTime + bufferTime))
			{
				int audioLen = this.audioTimestamps.size();
				int videoLen = this.videoTimestamps.size();
				int dataLen = this.dataTimestamps.size();

				if (this.firstFlush)
				{
					this.baseTime = Math.min(this.audioCount > 0 ? this.firstAudioTs : Long.MAX_VALUE, Math.min(this.videoCount > 0 ? this.firstVideoTs : Long.MAX_VALUE, this.dataCount > 0 ? this.firstDataTs : Long.MAX_VALUE));

					// The returned value is kept as tsOffset. Tracks that have pending packets now
					// are marked as adjusted.
					this.tsOffset = FLVUtils.adjustFirstPacketTCs(this.audioTimestamps, this.videoTimestamps, this.dataTimestamps);

					this.audioTsAdjusted = audioLen > 0;
					this.videoTsAdjusted = videoLen > 0;
					this.dataTsAdjusted = dataLen > 0;
				}

				// A track whose first packet arrives after the first flush has tsOffset subtracted
				// from that first delta exactly once.
				if (!this.audioTsAdjusted)
				{
					if (audioLen > 0)
					{
						long ts = ((Long)this.audioTimestamps.get(0)).longValue();
						this.audioTimestamps.set(0, new Long(ts - this.tsOffset));
						this.audioTsAdjusted = true;
					}
				}
				if (!this.videoTsAdjusted)
				{
					if (videoLen > 0)
					{
						long ts = ((Long)this.videoTimestamps.get(0)).longValue();
						this.videoTimestamps.set(0, new Long(ts - this.tsOffset));
						this.videoTsAdjusted = true;
					}
				}
				if (!this.dataTsAdjusted)
				{
					if (dataLen > 0)
					{
						long ts = ((Long)this.dataTimestamps.get(0)).longValue();
						this.dataTimestamps.set(0, new Long(ts - this.tsOffset));
						this.dataTsAdjusted = true;
					}

				}

				// The current lists are given to the writer and new packets go into fresh lists;
				// packets kept back are moved from the old lists into the new ones.
				java.util.List oldAudioChunks = this.audioChunks;
				java.util.List oldVideoChunks = this.videoChunks;
				java.util.List oldDataChunks = this.dataChunks;
				java.util.List oldAudioTimestamps = this.audioTimestamps;
				java.util.List oldVideoTimestamps = this.videoTimestamps;
				java.util.List oldDataTimestamps = this.dataTimestamps;
				java.util.List oldDataTypes = this.dataTypes;

				this.audioChunks = new java.util.ArrayList();
				this.videoChunks = new java.util.ArrayList();
				this.dataChunks = new java.util.ArrayList();
				this.audioTimestamps = new java.util.ArrayList();
				this.videoTimestamps = new java.util.ArrayList();
				this.dataTimestamps = new java.util.ArrayList();
				this.dataTypes = new java.util.ArrayList();

				java.util.ListIterator audioTimecodeIter = null;
				java.util.ListIterator videoTimecodeIter = null;
				java.util.ListIterator dataTimecodeIter = null;

				// packets past the current chunk boundary are moved back to the pending lists
				audioTimecodeIter = oldAudioTimestamps.listIterator(oldAudioTimestamps.size());
				// Walks back from the newest packet and adds baseTime to each stored value. It
				// stops at the first packet whose sum falls below the window end, and every packet
				// after that point is kept for the next flush. add(0) keeps the kept-back packets
				// in their original order.
				java.util.ListIterator audioChunkIter = oldAudioChunks.listIterator(oldAudioChunks.size());
				while ((audioTimecodeIter.hasPrevious()) && (audioChunkIter.hasPrevious()))
				{
					Object tc = audioTimecodeIter.previous();
					Object data = audioChunkIter.previous();

					if (this.baseTime + ((Long)tc).longValue() < this.syncTime + bufferTime) {
						break;
					}
					this.audioTimestamps.add(0, tc);
					this.audioChunks.add(0, data);
					audioTimecodeIter.remove();
					audioChunkIter.remove();
				}

				videoTimecodeIter = oldVideoTimestamps.listIterator(oldVideoTimestamps.size());
				java.util.ListIterator videoChunkIter = oldVideoChunks.listIterator(oldVideoChunks.size());
				while ((videoTimecodeIter.hasPrevious()) && (videoChunkIter.hasPrevious()))
				{
					Object tc = videoTimecodeIter.previous();
					Object data = videoChunkIter.previous();

					if (this.baseTime + ((Long)tc).longValue() < this.syncTime + bufferTime) {
						break;
					}
					this.videoTimestamps.add(0, tc);
					this.videoChunks.add(0, data);
					videoTimecodeIter.remove();
					videoChunkIter.remove();
				}

				dataTimecodeIter = oldDataTimestamps.listIterator(oldDataTimestamps.size());
				java.util.ListIterator dataTypeIter = oldDataTypes.listIterator(oldDataTypes.size());
				java.util.ListIterator dataChunkIter = oldDataChunks.listIterator(oldDataChunks.size());
				// Data walks its type list in step with the timestamps and chunks, so each
				// kept-back packet keeps its type.
				while ((dataTimecodeIter.hasPrevious()) && (dataChunkIter.hasPrevious()) && (dataTypeIter.hasPrevious()))
				{
					Object tc = dataTimecodeIter.previous();
					Object type = dataTypeIter.previous();
					Object data = dataChunkIter.previous();

					if (this.baseTime + ((Long)tc).longValue() < this.syncTime + bufferTime) {
						break;
					}
					this.dataTimestamps.add(0, tc);
					this.dataTypes.add(0, type);
					this.dataChunks.add(0, data);
					dataTimecodeIter.remove();
					dataChunkIter.remove();
				}

				if (this.recordWriter != null)
				{
					// isRunning, setRunning and publish's wait all use the writer's monitor.
					// Setting running before execute stops a later flush from submitting the
					// writer a second time while it still works through its queue.
					synchronized (this.recordWriter)
					{
						this.recordWriter.add(oldAudioChunks, oldVideoChunks, oldDataChunks, oldAudioTimestamps, oldVideoTimestamps, oldDataTimestamps, oldDataTypes, this.firstFlush, false);
						if (this.recordWriter.isRunning() == false)
						{
							this.recordWriter.setRunning(true);
							getExecutor().execute(this.recordWriter);
						}
					}

				}

				// Later flushes skip the baseTime and tsOffset setup.
				this.firstFlush = false;

				// The window moves forward by one buffer time, for example from 1000 to 6000.
				this.syncTime += (long) bufferTime;
			}
		}
	}

	/**
	 * Bytes still needed to complete the packet; for example, size 1000 with 400 received returns
	 * 600. With no packet in progress, the full size is returned.
	 */
	public int getAudioMissing(int size)
	{
		if (this.audioBuffer != null)
			size -= this.audioBuffer.position();
		return size;
	}

	public int getVideoMissing(int size)
	{
		if (this.videoBuffer != null)
			size -= this.videoBuffer.position();
		return size;
	}

	public int getDataMissing(int size)
	{
		if (this.dataBuffer != null) {
			size -= this.dataBuffer.position();
		}
		return size;
	}

	/**
	 * Hands all pending packets to the writer with the final flag set, even when no sync time was
	 * reached or publishing never started. It needs only recording to be on and at least one
	 * packet counted.
	 */
	public void publish()
	{
		try
		{
			if ((this.recording) && (this.audioCount + this.videoCount + this.dataCount > 0))
			{
				ensureWriter();
				if (this.recordWriter != null) {
					synchronized (this.recordWriter)
					{
						int audioLen = this.audioTimestamps.size();
						int videoLen = this.videoTimestamps.size();
						int dataLen = this.dataTimestamps.size();

						if ((this.firstFlush) && (audioLen + videoLen + dataLen > 0))
						{
							this.baseTime = Math.min(this.audioCount > 0 ? this.firstAudioTs : Long.MAX_VALUE, Math.min(this.videoCount > 0 ? this.firstVideoTs : Long.MAX_VALUE, this.dataCount > 0 ? this.firstDataTs : Long.MAX_VALUE));

							this.tsOffset = FLVUtils.adjustFirstPacketTCs(this.audioTimestamps, this.videoTimestamps, this.dataTimestamps);

							this.audioTsAdjusted = audioLen > 0;
							this.videoTsAdjusted = videoLen > 0;
							this.dataTsAdjusted = dataLen > 0;
						}

						if (!this.audioTsAdjusted)
						{
							if (audioLen > 0)
							{
								long ts = ((Long)this.audioTimestamps.get(0)).longValue();
								this.audioTimestamps.set(0, new Long(ts - this.tsOffset));
								this.audioTsAdjusted = true;
							}
						}

						if (!this.videoTsAdjusted)
						{
							if (videoLen > 0)
							{
								long ts = ((Long)this.videoTimestamps.get(0)).longValue();
								this.videoTimestamps.set(0, new Long(ts - this.tsOffset));
								this.videoTsAdjusted = true;
							}

						}

						if (!this.dataTsAdjusted)
						{
							if (dataLen > 0)
							{
								long ts = ((Long)this.dataTimestamps.get(0)).longValue();
								this.dataTimestamps.set(0, new Long(ts - this.tsOffset));
								this.dataTsAdjusted = true;
							}

						}

						// The live lists are passed directly; resetRecord in finally replaces
						// them, so this receiver stops touching the writer's copies.
						this.recordWriter.add(this.audioChunks, this.videoChunks, this.dataChunks, this.audioTimestamps, this.videoTimestamps, this.dataTimestamps, this.dataTypes, this.firstFlush, true);
						if (this.recordWriter.isRunning() == false)
						{
							this.recordWriter.setRunning(true);
							getExecutor().execute(this.recordWriter);
						}
					}
					// wait for the writer to finish the last chunk
					synchronized (this.recordWriter) {
						// wait releases the monitor until the writer notifies on itself, and it is
						// skipped when the writer has already stopped.
						if (this.recordWriter.isRunning() == true)
							this.recordWriter.wait();
					}
					// The executor is shut down only after the writer is done, and duration is
					// then read from the writer.
					shutdownExecutor();
					this.duration = this.recordWriter.getDuration();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.regionMatches(63 * 21, "") + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			// These run even after a failure, so the receiver always ends idle, and the next
			// startPublishing resets it again.
			this.recording = false;
			this.publishing = false;

			resetRecord();
		}

	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * When a global log value equals a particular value, this publishes the stream's file path,
	 * the path's last segment, the file size (0 if the file is missing) and the duration in
	 * seconds; for any other non-null value, size and duration are set to zero.
	 */
	public void updateLoggingValues() {
		String recordingValue = (String)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", 17 * 59));
		if (recordingValue != null) {
			if (recordingValue.equals(Base64.substring("", 45 * 11))) {
				File streamFile = this.stream.getStreamFileForRead();
				String streamPath = streamFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 35 * 51), streamPath);

				String[] streamParts = streamPath.split(Base64.substring("", 9 + 93));
				String streamName = "";
				if (streamParts.length > 0) {
					streamName = streamParts[(streamParts.length - 1)];
				}
				if (streamName.length() > 0) {
					WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(70 - 48, ""), streamName);
				}

				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(124 + 110, ""), new Long(streamFile.exists() ? streamFile
						.length() : 0L));
				// Milliseconds become seconds: a duration of 12345 is logged as 12.345.
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(41 * 41, ""), new Double(this.duration / 1000.0D));
			} else {
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(5 - -5, ""), new Long(0L));
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 661 / 147), new Double(0.0D));
			}
		}
	}

	/**
	 * Duration in seconds, for example 2500 becomes 2.5.
	 */
	public double length()
	{
		return this.duration / 1000.0D;
	}

	/**
	 * Returns 0 when there is no stream file or the file does not exist.
	 */
	public long size()
	{
		long size = 0L;
		File streamFile = this.stream.getStreamFileForRead();
		if (streamFile != null) {
			size = streamFile.exists() ? streamFile.length() : 0L;
		}
		return size;
	}

	public boolean isVersionFile() {
		return this.versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame() {
		return this.waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * -1 until the first completed video packet; each completed packet overwrites it, including
	 * any value set through the setter.
	 */
	public int getVideoCodecId() {
		synchronized (codecLock) {
			return videoCodecId;
		}
	}

	public int getAudioCodecId() {
		synchronized (codecLock) {
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId) {
		synchronized (codecLock) {
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId) {
		synchronized (codecLock) {
			this.audioCodecId = audioCodecId;
		}
	}
}
