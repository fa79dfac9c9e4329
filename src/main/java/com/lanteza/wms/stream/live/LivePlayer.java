/*
 * Feeds a live stream's buffered packets to one playing client, remembering the sequence number of
 * the last packet handled so later calls resume after it. The play methods choose between two
 * modes. When the requested length is zero, a single key frame is sent. Otherwise a continuous
 * mode waits for the buffer to fill, rebases timecodes to the first packet sent, drops frames and
 * audio when the client falls behind, and can hand over to another stream at a matching key frame.
 * Mutable playback state is shared between calls and guarded by the lock object, while a pending
 * stream switch arrives through an atomic reference. reset and resetNoLookup rewind this state so
 * the next play call starts over, and close clears only the resume position.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Timing record used only when init creates timecodeDebug. For audio and for video it keeps a
	 * wall-clock and timecode baseline, so that logged packets show how far their send time drifts
	 * from the pace of their timecodes.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMillis = -1L;
		long videoStartTC = -1L;
		long videoLastTC = -1L;
		int videoCount = 0;

		long audioStartMillis = -1L;
		long audioStartTC = -1L;
		long audioLastTC = -1L;
		int audioCount = 0;

		/**
		 * Wall-clock time of the previous playAllInternal call, or -1 before the first, used to
		 * log the gap between calls.
		 */
		long lastCallMillis = -1L;
	}

	/**
	 * Describes one batch of packets written in a playAllInternal pass: the absolute timecodes of
	 * its first and last sent packets and its byte length. It is attached to the client write
	 * listener's pending tracker, and a later pass reads it back to estimate how much of the batch
	 * has reached the client.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0L;
		public long firstTC = -1L;
		public long lastTC = -1L;
		public long trackerSeq = 0L;

		public LiveTracker()
		{
			// Numbers trackers in creation order from the enclosing player's counter, so that
			// trackers made before trackerStartSeq can be ignored when measuring lag.
			trackerSeq = ++LivePlayer.this.trackerSeqSource;
		}
	}

	/**
	 * Source of LiveTracker sequence numbers; it is only ever incremented, so the first tracker
	 * gets 1.
	 */
	protected long trackerSeqSource = 0L;
	protected IMediaStreamPlay stream = null;
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	/**
	 * Sequence number of the last packet handled in the current stream, or -1 to start from the
	 * oldest buffered packet; playAllInternal resumes at the packet after it.
	 */
	protected long lastSeq = -1L;
	protected long lastAudioTC = -1L;
	protected long lastVideoTC = -1L;
	protected long lastDataTC = -1L;
	protected long lastTC = -1L;
	/**
	 * Absolute timecode of the first audio, video or data packet sent, which is subtracted from
	 * later timecodes; -1 means not yet set, and it is 0 when absolute timecodes are kept.
	 */
	protected long firstPacketTC = -1L;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1L;
	/**
	 * While true, video packets are skipped until a key frame arrives. It is set after a sequence
	 * gap, when video receiving is turned back on, and after passes that filtered down to key
	 * frames only.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0L;
	/**
	 * Video filter from the last lag measurement; 7 lets every frame type pass.
	 */
	protected int lastTCFilter = 7;
	/**
	 * Tracker of the most recent batch sent; its last timecode is compared with the estimated
	 * client position to measure lag.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Timecode span between the newest buffered packet and the instant-on start position. It is
	 * subtracted from the measured lag, so the amount deliberately buffered does not count as
	 * delay.
	 */
	protected long trackerBufferTime = 0L;
	/**
	 * Sequence number of the tracker created with the first key-frame send. Trackers from before
	 * it are not used for lag measurement, and -1 accepts any tracker.
	 */
	protected long trackerStartSeq = -1L;
	protected boolean sendStreamNotFound = true;
	/**
	 * When set, the first send waits until the buffered packets span the client buffer time, or
	 * until that much wall-clock time has passed.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time at which the buffer wait began, or -1 when no wait has started.
	 */
	protected long waitForBufferFillStarTime = -1L;

	/**
	 * Upper bound in milliseconds on the buffer wait; the client buffer time is capped to this
	 * value.
	 */
	protected int maximumLiveLatency = 8000; // ms
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0; // ms
	/**
	 * Lag thresholds in milliseconds. Beyond them playAllInternal narrows the video filter to 3,
	 * then 1, then 0, and above behindDropAudio it stops sending audio.
	 */
	protected int behindDropDFrames = 500; // ms
	protected int behindDropPFrames = 1500; // ms
	protected int behindDropKFrames = 3000; // ms
	protected int behindDropAudio = 3000; // ms

	/**
	 * Client audio and video receive settings seen at the last send. Each pass compares them with
	 * the current settings to detect changes that need a reset packet or a wait for a key frame.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Values stored by setName. A playLen of 0 selects single key-frame play, and a positive
	 * playLen stops playback once the rebased timecode reaches it.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playTransition = 0;


	/**
	 * Set once playback has stopped; both play paths then return 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Records that some pass found an empty buffer; from then on the instant-on start search is
	 * skipped when waitForBufferFill is off.
	 */
	protected boolean bufferEmptyOnce = false;

	/**
	 * Guards the playback state in the play, close and reset paths; setLock lets a caller share
	 * this lock with other code.
	 */
	protected Object lock = new Object();
	/**
	 * Pending switch to another stream. switchName sets it without taking the lock, and playAll
	 * consumes it once the switch key frame is reached.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	/**
	 * When true, timecodes are sent unchanged instead of rebased to the first packet. It is forced
	 * on when the client reports live repeater capabilities, and resetInternal does not clear it.
	 */
	protected boolean sendOriginalTimecodes = false;
	/**
	 * packetsSent counts every packet passed to packetOutput. startPacketsSent holds its value at
	 * the start of a play call, so the burst start and end markers bracket only calls that
	 * actually send something.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;

	/**
	 * Passed through to StreamUtils.packetOutput. Once enough packets have been sized, it is
	 * recomputed by comparing the average packet size with referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last 8 audio or video packet sizes with a running total, indexed by the count
	 * modulo the array length.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0L;
	protected long avgPacketSizeTotal = 0L;
	protected int referenceWritePacketSizeThreshold = 500;

	/**
	 * Lets init turn off the burst check; isBurstCapable then stays false, so no burst markers are
	 * written.
	 */
	private boolean checkBurstCapable = true;

	/**
	 * Created by init only when the debug property or debug logging is on; while it is null, no
	 * timecode debug lines are logged.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Queries the client's version check and treats a non-negative result as support; a stream
	 * without a client never qualifies.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] { }) >= 0;
		return false;
	}

	/**
	 * Uses the same client check as isEnhancedSeekCapable, here to decide whether burst start and
	 * stop markers are written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] { }) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes when the client supports bursts; any exception from
	 * the write is swallowed, so playback carries on.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;

		byte[] buff = stream.getBurstStartStop(true);
		try
		{
			out.write(buff);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Counterpart of sendBurstStart that writes the burst-stop bytes, also ignoring write
	 * exceptions.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (!isBurstCapable)
			return;

		byte[] buff = stream.getBurstStartStop(false);
		try
		{
			out.write(buff);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Every AMFPacket this class writes goes through here. The first packet of a play call is
	 * preceded by a burst-start marker; it is recognised because the counter still equals the
	 * value saved at the start of the call. The return value is the byte count reported by
	 * StreamUtils.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int maxChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);

		packetsSent++;
		return StreamUtils.packetOutput(out, stream, packet, timecode, amfObj, workBuffer, maxChunkSize, referenceWrite);
	}

	/**
	 * Writes the sequence for a switch point, all at the same timecode: an audio reset, a video
	 * reset when the codec nibble is 7, play status and play start, a second audio reset, an
	 * optional seek data message with its packet, then the key frame with its reset and
	 * enhanced-seek markers and an optional tail packet. Returns the summed write length.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent, long timecode, byte videoFirstByte, AMFPacket seekPacket, AMFPacket tailPacket, AMFPacket keyFrame)
	{
		int len = 0;

		Client client = (Client)stream.getClient();
		// The client must be a Client. The work buffer is grown to its send chunk size before any
		// write.
		int maxChunkSize = client.getSendChunkSize();
		checkWorkBuffer(maxChunkSize);

		AMFPacket resetAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (resetAudioPacket != null)
		{
			bytesSent[0] += 0;
			bytesSent[1]++;
			len += packetOutput(out, stream, resetAudioPacket, timecode, audioObj, workBuffer, maxChunkSize);
			audioObj.setNew(true);
		}

		AMFPacket resetPacket = null;
		// Only the low four bits of the first video byte are tested. For 0x17 they give 7, so a
		// 5-byte reset packet is built whose first byte is 0x10 plus the codec, here 0x17.
		int videoCodec = (int)(videoFirstByte & 0x0F);
		if (videoCodec == 7)
		{
			resetPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (resetPacket != null)
			{
				byte[] data = new byte[5];
				data[0] = (byte)(0x10 + (byte)(videoFirstByte & 0x0F));
				data[1] = (byte)2;
				data[2] = (byte)0;
				data[3] = (byte)0;
				data[4] = (byte)0;
				resetPacket.addData(data, 0, data.length);
			}
		}

		if (resetPacket != null)
		{
			// Video counters in bytesSent are slots 2 and 3; audio uses 0 and 1, data uses 4 and
			// 5, and video dropped by the filter uses 6 and 7.
			bytesSent[2] += resetPacket.getSize();
			bytesSent[3]++;
			len += packetOutput(out, stream, resetPacket, timecode, videoObj, workBuffer, maxChunkSize);
			videoObj.setNew(true);
		}

		len += stream.sendPlayStatus(out, timecode, 1, 0, 0);
		len += stream.sendPlayStart(out, stream.getName(), true, true, timecode, null);

		if (resetAudioPacket != null)
		{
			bytesSent[0] += 0;
			bytesSent[1]++;
			len += packetOutput(out, stream, resetAudioPacket, timecode, audioObj, workBuffer, maxChunkSize);
			audioObj.setNew(true);
		}

		if (seekPacket != null)
		{
			// The seek data message and the seek packet are written only when a seek packet is
			// passed in.
			ResponseFunction metaDataResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			metaDataResp.createSeekMessage(FileChunk.regionMatches(17 * 43, ""));
			metaDataResp.setSrc(stream.getSrc());
			metaDataResp.setType(18);
			metaDataResp.setTimecode(timecode);

			AMFDataObj bodyObj = new AMFDataObj();
			bodyObj.put(FileChunk.regionMatches(55 * 13, ""), new AMFDataItem(Base64.substring("", 53 * 23)));
			metaDataResp.addBody(bodyObj);
			len += metaDataResp.write(out, true, maxChunkSize);
			len += packetOutput(out, stream, seekPacket, timecode, dataObj, workBuffer, maxChunkSize);
		}

		if (keyFrame != null)
		{
			int keyFrameFirstByte = keyFrame.getFirstByte();

			AMFPacket resetKeyFramePacket = null;
			int frameCodec = (int)(keyFrameFirstByte & 0x0F);
			if (frameCodec == 7)
			{
				resetKeyFramePacket = new AMFPacket(9, stream.getSrc(), 5);
				if (resetKeyFramePacket != null)
				{
					byte[] data = new byte[5];
					data[0] = (byte)(0x10 + (byte)(keyFrameFirstByte & 0x0F));
					data[1] = (byte)2;
					data[2] = (byte)0;
					data[3] = (byte)0;
					data[4] = (byte)0;
					resetKeyFramePacket.addData(data, 0, data.length);
				}
			}

			// With enhanced-seek support, the reset packet and the key frame are wrapped between
			// the start and end markers from getEnhanceSeekPacket.
			if (isEnhancedSeekCapable && resetKeyFramePacket != null)
				len += packetOutput(out, stream, getEnhanceSeekPacket(stream, keyFrameFirstByte, true), timecode, videoObj, workBuffer, maxChunkSize);
			if (resetKeyFramePacket != null)
			{
				bytesSent[2] += resetKeyFramePacket.getSize();
				bytesSent[3]++;
				len += packetOutput(out, stream, resetKeyFramePacket, timecode, videoObj, workBuffer, maxChunkSize);
			}
			bytesSent[2] += keyFrame.getSize();
			bytesSent[3]++;
			len += packetOutput(out, stream, keyFrame, timecode, videoObj, workBuffer, maxChunkSize);
			if (isEnhancedSeekCapable && resetKeyFramePacket != null)
				len += packetOutput(out, stream, getEnhanceSeekPacket(stream, keyFrameFirstByte, false), timecode, videoObj, workBuffer, maxChunkSize);

			if (tailPacket != null)
				len += packetOutput(out, stream, tailPacket, timecode, videoObj, workBuffer, maxChunkSize);
		}

		return len;
	}

	/**
	 * Reads tuning values from the properties of the playing stream's parent. Each value falls
	 * back to the current field when its property is absent. The stream and map arguments are not
	 * read.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		WMSProperties props = this.stream.getParent().getProperties();

		WMSLogger logger = WMSLoggerFactory.getLogger(LivePlayer.class);
		isDebugLog = logger.isDebugEnabled();

		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.regionMatches(49 * 41, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.regionMatches(53 * 11, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.regionMatches(417 / 61, ""), instantOnBufferTime);

			waitForBufferFill = props.getPropertyBoolean(Base64.substring("", 737 / 131), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.substring("", -20 - -18), waitForBufferKeyFrame);

			behindDropDFrames = props.getPropertyInt(FileChunk.regionMatches(46 + 127, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.regionMatches(27 * 49, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.substring("", 236 / 75), behindDropKFrames);
			// The audio drop threshold takes the key-frame threshold as its default before its own
			// property can override it.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.regionMatches(207 / 32, ""), behindDropAudio);

			maximumLiveLatency = props.getPropertyInt(Base64.substring("", 13 * 61), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.substring("", 977 / 243), sendOriginalTimecodes);

			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.substring("", 54 - -12), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.substring("", 601 / 111), referenceWrite);

			checkBurstCapable = props.getPropertyBoolean(Base64.substring("", 100 + 104), checkBurstCapable);

			// Debug timing is enabled either by its property or by debug logging on this class.
			if (props.getPropertyBoolean(FileChunk.regionMatches(542 / 171, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Maps the frame-type bits of the first video byte to one filter bit: type 1 checks bit 1,
	 * type 2 checks bit 2, type 3 checks bit 4. Example: 0x27 has type 2, so a filter of 3 passes
	 * it and a filter of 1 drops it. Type 0 shifts by -1, which in Java sets only the sign bit and
	 * so matches no filter up to 7.
	 */
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		return (filter & (int)(1 << ((int)((firstByte & 0x30) >> 4) - 1))) != 0;
	}

	/**
	 * Allocates the work buffer lazily and replaces it only when the chunk size grows, so smaller
	 * chunk sizes reuse the larger buffer.
	 */
	protected void checkWorkBuffer(int maxChunkSize)
	{
		boolean workBufferInsufficient = false;
		if (workBuffer == null)
			workBufferInsufficient = true;
		else if (workBuffer.length < maxChunkSize)
			workBufferInsufficient = true;

		if (workBufferInsufficient)
			workBuffer = new byte[maxChunkSize];
	}

	/**
	 * Builds a 2-byte video packet. The first byte has 5 in the high nibble and the codec from
	 * firstByte in the low nibble; the second byte is 0 for the start marker and 1 for the end
	 * marker. Example: firstByte 0x17 with isIn true gives 0x57, 0x00.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean isIn)
	{
		AMFPacket packet = new AMFPacket(9, stream.getSrc(), 2);
		byte[] data = new byte[2];
		data[0] = (byte)((byte)5 << 4 | (byte)(firstByte & 0x0F));
		data[1] = (isIn ? (byte)0 : (byte)1);
		packet.addData(data, 0, data.length);
		return packet;
	}

	/**
	 * Single key-frame mode, used when playLen is 0. Under the lock it writes play start, any
	 * stream-start metadata, codec configuration, the last key frame, an audio reset and, for
	 * codec 7, a video reset, then play status and play stop, all at timecode 0. It then sets
	 * playlistEnd, so later calls write nothing until a reset.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		int len = 0;

		if (!this.stream.getParent().isOpen())
			return len;

		if (playlistEnd)
			return len;

		startPacketsSent = packetsSent;
		synchronized (lock)
		{
			// The parent stream's client must be a Client; its send chunk size sizes the work
			// buffer.
			Client thisClient = (Client)this.stream.getParent().getClient();
			int maxChunkSize = thisClient.getSendChunkSize();
			checkWorkBuffer(maxChunkSize);

			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			AMFPacket keyFrame = getLastKeyFrame(stream);
			// With no key frame in the stream nothing is sent and playlistEnd stays false, so the
			// next call tries again.
			if (keyFrame == null)
				return len;

			long curTC = 0L;

			int firstByte = keyFrame.getFirstByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);

			// sendPlayStop means a start was sent without its matching stop, so a pending stop is
			// written before the new start.
			if (!sentPlayStart)
			{
				if (sendPlayStop)
				{
					len += this.stream.getParent().sendPlayStop(out, curTC, this.stream.getParent().getName());
					sendPlayStop = false;
				}
				len += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), curTC, firstPacketTC);
				sentPlayStart = true;
				sendPlayStop = true;

				this.stream.getParent().setSendPlayStopLogEvent(true);

				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(29 + 113, ""), Long.valueOf(0));
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.substring("", 48 + 85), "", 200, this.stream.getParent().getName());

				this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

				dataObj.setNew(true);
				audioObj.setNew(true);
				videoObj.setNew(true);
			}

			if (sendFirstKeyFrame)
			{
				// Stream-start metadata packets are collected for timecode 0 and, when there are
				// any, are preceded by a data message built from the parent's response object.
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(metaDataPackets, 0);
					if (metaDataPackets.size() > 0)
					{
						ResponseFunction metaDataResp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
						metaDataResp.createSeekMessage(Base64.substring("", -60 - 57));
						metaDataResp.setSrc(this.stream.getParent().getSrc());
						metaDataResp.setType(18);
						metaDataResp.setTimecode(curTC);

						AMFDataObj bodyObj = new AMFDataObj();
						bodyObj.put(FileChunk.regionMatches(15 * 25, ""), new AMFDataItem(FileChunk.regionMatches(34 - -18, "")));
						metaDataResp.addBody(bodyObj);
						len += metaDataResp.write(out, true, maxChunkSize);

						for (AMFPacket thisPacket : metaDataPackets)
							len += packetOutput(out, this.stream.getParent(), thisPacket, curTC, dataObj, workBuffer, maxChunkSize);
					}
				}

				// Codec configuration is sent at most once per reset, ahead of the key frame.
				boolean sendVideoConfig = false;
				if (sendFirstVideoFrame)
				{
					// The configuration is looked up for the key frame's absolute timecode.
					AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(keyFrame.getAbsTimecode());
					if (videoCodecConfigPacket != null)
						len += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, curTC, videoObj, workBuffer, maxChunkSize);
					sendFirstVideoFrame = false;
					sendVideoConfig = true;
				}

				if (sendVideoConfig && isEnhancedSeekCapable)
					len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFrame.getFirstByte(), true), curTC, videoObj, workBuffer, maxChunkSize);

				bytesSent[2] += keyFrame.getSize();
				bytesSent[3]++;
				len += packetOutput(out, this.stream.getParent(), keyFrame, curTC, videoObj, workBuffer, maxChunkSize);
				if (sendVideoConfig && isEnhancedSeekCapable)
					len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFrame.getFirstByte(), false), curTC, videoObj, workBuffer, maxChunkSize);

				AMFPacket resetAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
				if (resetAudioPacket != null)
				{
					bytesSent[0] += 0;
					bytesSent[1]++;
					len += packetOutput(out, this.stream.getParent(), resetAudioPacket, curTC, audioObj, workBuffer, maxChunkSize);
					audioObj.setNew(true);
				}

				// For codec 7, the key frame is followed by a 5-byte video reset packet whose
				// first byte is 0x17.
				boolean sendVP6Reset = false;
				if (videoCodec == 7)
					sendVP6Reset = true;

				if (sendVP6Reset)
				{
					AMFPacket resetPacket = new AMFPacket(9, stream.getSrc(), 5);
					if (resetPacket != null)
					{
						bytesSent[2] += 5;
						bytesSent[3]++;
						byte[] data = new byte[5];
						data[0] = (byte)0x17;
						data[1] = (byte)2;
						data[2] = (byte)0;
						data[3] = (byte)0;
						data[4] = (byte)0;
						resetPacket.addData(data, 0, data.length);
						len += packetOutput(out, this.stream.getParent(), resetPacket, curTC, videoObj, workBuffer, maxChunkSize);
					}
				}

				// The stop log event and stop notification fire only if a start armed them, and
				// the flag is cleared so a later reset does not repeat them.
				if (this.stream.getParent().isSendPlayStopLogEvent())
				{
					this.stream.getParent().setSendPlayStopLogEvent(false);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.substring("", 3 * 49), "", 200, this.stream.getParent().getName());

					this.stream.getParent().notifyActionStop();
				}

				len += this.stream.getParent().sendPlayStatus(out, curTC, 2, 0, 0);
				len += this.stream.getParent().sendPlayStop(out, curTC, this.stream.getParent().getName());

				sendPlayStop = false;
				sendFirstKeyFrame = false;
			}
			// Set even when sendFirstKeyFrame was already false, so this mode sends at most once
			// per reset.
			playlistEnd = true;
		}

		// A burst-end marker closes the burst that the first packetOutput of this call opened.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return len;
	}

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from the newest packet backward for the last type 8 and the last type 9 timecode,
	 * stopping once both are found; a slot stays -1 when its type is absent. Example: types 9, 8,
	 * 9 with timecodes 100, 120, 140 give {120, 140}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> pp)
	{
		long[] tcs = new long[2];
		tcs[0] = tcs[1] = -1;

		for (int i = pp.size() - 1; i >= 0; i--)
		{
			AMFPacket p = pp.get(i);
			int type = p.getType();
			long thisTC = p.getAbsTimecode();

			if (type == 8)
			{
				if (tcs[0] == -1)
					tcs[0] = thisTC;
			}
			else if (type == 9)
			{
				if (tcs[1] == -1)
					tcs[1] = thisTC;
			}

			if (tcs[0] >= 0 && tcs[1] >= 0)
				break;
		}

		return tcs;
	}

	/**
	 * Continuous mode. It sends new packets from the current stream and, if that pass reached the
	 * switch key frame, moves this player to the target stream and sends from it in the same call,
	 * bracketing everything in one burst.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		int len = 0;

		startPacketsSent = packetsSent;

		len += playAllInternal(stream, out, audioObj, videoObj, dataObj, bytesSent);

		IMediaStream switchStream = null;
		LivePlayerSwitch localLiveSwitch = liveSwitch.get();
		// switchTimecodeFound is set in playAllInternal when a video packet reaches the switch
		// target timecode.
		if (localLiveSwitch != null && localLiveSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is one less than the key frame's sequence, so resuming after
			// it makes the next pass start exactly at that key frame in the target stream.
			lastSeq = localLiveSwitch.switchVideoKeyFrameSeq;

			((MediaStream)this.stream.getParent()).setJustName(localLiveSwitch.getName());
			// The parent stream was renamed to the target just above, so this lookup returns the
			// target, and later play calls read from it too.
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

			this.stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}

		if (switchStream != null)
			len += playAllInternal(switchStream, out, audioObj, videoObj, dataObj, bytesSent);

		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());

		return len;
	}

	/**
	 * Core send pass. Under the lock it picks a start position from lastSeq or from the
	 * buffer-fill and instant-on rules, and measures client lag from write trackers to choose
	 * audio and video filtering. It prepares any pending switch, then sends each packet with a
	 * rebased timecode, inserting play start, metadata, codec configuration and reset packets
	 * where needed. Finally it records a tracker for the batch and returns the byte length
	 * written.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		int len = 0;

		if (!this.stream.getParent().isOpen())
			return len;

		if (playlistEnd)
			return len;

		int maxChunkSize = 1;
		int videoFilter = 1;
		long seq = -1L;
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		// Receive settings are read under the parent stream's monitor, separately from lock, and
		// are used unchanged for the rest of the pass.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long now = System.currentTimeMillis();

		if (timecodeDebug != null)
		{
			long nowDelta = 0;
			if (timecodeDebug.lastCallMillis >= 0)
				nowDelta = now - timecodeDebug.lastCallMillis;
			timecodeDebug.lastCallMillis = now;

			String message = FileChunk.regionMatches(-20 - 34, "") + this.stream.getParent().getContextStr() + FileChunk.regionMatches(482 / 155, "") + nowDelta;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(message);
			else
				WMSLoggerFactory.getLogger(null).info(message);
		}

		synchronized (lock)
		{
			LivePlayerSwitch localLiveSwitch = liveSwitch.get();

			List<AMFPacket> pp = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();

			// Client capabilities are checked once after each reset, not on every pass.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					// Any positive live repeater capability switches on absolute timecodes.
					int lrc = client.getLiveRepeaterCapabilities();
					if (lrc > 0)
						sendOriginalTimecodes = true;
				}

				checkStreamProperties = false;
			}

			Client thisClient = (Client)this.stream.getParent().getClient();

			maxChunkSize = thisClient.getSendChunkSize();

			boolean sendVideoConfig = false;
			long behind = 0;
			videoFilter = 7;
			boolean disableAudio = false;
			AMFPacket firstKeyFrame = null;
			LiveTracker newLiveTracker = null;
			ClientWriteListener cwl = thisClient.getWriteListener();
			// The key joins a fixed prefix with the parent's source id, so trackers for different
			// streams on one client are stored apart.
			String trackerKey = Base64.substring("", 53 * 17) + this.stream.getParent().getSrc();
			int ppSize = pp.size();

			// single pass; break skips ahead to the statistics and tracker bookkeeping below
			do
			{
				if (ppSize == 0)
				{
					bufferEmptyOnce = true;
					break;
				}

				AMFPacket firstPacket = pp.get(0);

				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitingForBuffer = true;
					// The wait is capped by maximumLiveLatency; for example, a 3000 ms client
					// buffer with the 8000 ms cap gives 3000. The first pass that has packets only
					// records the start time. Once more than 3000 ms of wall time has passed, the
					// wait ends, unless key-frame waiting is on.
					long mediaBufferTime = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = now;
					else if (now - waitForBufferFillStarTime > mediaBufferTime && !waitForBufferKeyFrame)
						waitingForBuffer = false;

					// While waiting, sending starts only once the buffered packets span the wait
					// time. With key-frame waiting on and no key frame yet, it also requires at
					// most two buffered video packets.
					if (waitingForBuffer && mediaBufferTime > 0)
					{
						long timediff = pp.get(ppSize - 1).getAbsTimecode() - firstPacket.getAbsTimecode();
						if (timediff < mediaBufferTime)
							break;
						else if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							int videoPacketCount = 0;
							for (int i = 0; i < ppSize; i++)
							{
								AMFPacket iPacket = pp.get(i);
								if (iPacket.getType() == 9)
								{
									videoPacketCount++;
									if (videoPacketCount > 2)
										break;
								}
							}

							if (videoPacketCount > 2)
								break;
						}
					}
				}

				long startSeq = firstPacket.getSeq();

				int pPos = 0;
				// Example: lastSeq 105 with the oldest buffered packet at 100 gives pPos 6, the
				// packet with sequence 106. If the buffer has moved past lastSeq, the result is
				// negative and is clamped to the oldest packet.
				if (lastSeq == -1)
					pPos = 0;
				else
					pPos = (int)(lastSeq - startSeq + 1);
				if (pPos < 0)
					pPos = 0;

				// Nothing newer than lastSeq is buffered, so the pass sends nothing.
				if (pPos >= ppSize)
					break;

				if (bufferEmptyOnce && !waitForBufferFill)
				{
				}
				else if (instantOn && sendFirstKeyFrame)
				{

					// Instant-on start. Walking back from the newest audio or video packet,
					// keyFrame becomes the first index more than the client buffer time older than
					// the newest, and trackerBufferTime holds the span up to that point. Without
					// enhanced seek the scan stops there, keeping the nearest key frame seen on
					// the way. With it, the scan continues back to a key frame at or before that
					// index, and to one at least instantOnBufferTime back when that is positive.
					long firstTC = -1;

					int keyFrame = -1;
					trackerBufferTime = 0;
					long bufferTime = this.stream.getParent().getBufferTime();
					for (int i = pp.size() - 1; i >= 0; i--)
					{
						AMFPacket iPacket = pp.get(i);
						int type = iPacket.getType();
						if (type == 9 || type == 8)
						{
							long videoTC = iPacket.getAbsTimecode();
							if (firstTC == -1)
								firstTC = videoTC;
							else
							{
								if (keyFrame == -1)
								{
									trackerBufferTime = firstTC - videoTC;
								}

								if (keyFrame == -1 && firstTC - videoTC > bufferTime)
								{
									keyFrame = i;
								}
							}

							if (type == 9)
							{
								boolean isVideoKeyframe = FLVUtils.isVideoKeyFrame(iPacket);
								if (isEnhancedSeekCapable)
								{
									if (keyFrame != -1 && isVideoKeyframe)
									{
										firstKeyFrame = iPacket;
										if (instantOnBufferTime <= 0 || firstTC - videoTC >= instantOnBufferTime)
											break;
									}
								}
								else
								{
									if (isVideoKeyframe)
										firstKeyFrame = iPacket;
								}
							}

							if (!isEnhancedSeekCapable)
							{
								if (keyFrame != -1)
									break;
							}
						}
					}

					// Sending starts at the found index, or at the oldest packet if the buffer
					// never spans the buffer time.
					pPos = keyFrame;
					if (pPos < 0)
						pPos = 0;
				}

				// Starting at the oldest packet after a gap in sequence numbers means packets were
				// missed, so video waits for the next key frame.
				if (pPos == 0 && lastSeq != -1 && pp.get(pPos).getSeq() != (lastSeq + 1))
					waitForKeyFrame = true;

				ClientResponseTracker currentTracker = cwl.getLastTracker();

				// The write listener's last tracker carries the LiveTracker of an earlier batch.
				// Only trackers from the first key-frame batch onward are used.
				LiveTracker previousLiveTracker = currentTracker == null ? null : (LiveTracker)currentTracker.getInfo(trackerKey);
				if (previousLiveTracker != null && lastSentLiveTracker != null && previousLiveTracker.trackerSeq >= trackerStartSeq)
				{
					long trackerBytesSent = currentTracker.getSent();
					long trackerBytesSize = currentTracker.getSize();
					// Interpolates the timecode the client has reached from the share of that
					// batch's bytes already sent. Example: a batch from 1000 to 2000 ms with 300
					// of 1000 bytes sent gives 1300. If the newest batch ended at 5000 and
					// trackerBufferTime is 0, behind is 3700, which with the default thresholds
					// turns audio off and sets the filter to 0.
					long actualPacketTC = previousLiveTracker.firstTC + ((previousLiveTracker.lastTC - previousLiveTracker.firstTC) * trackerBytesSent) / trackerBytesSize;
					behind = lastSentLiveTracker.lastTC - actualPacketTC - trackerBufferTime;
					if (!disableLowBandwidthThrottling)
					{
						if (behind > behindDropAudio)
							disableAudio = true;
						if (behind > behindDropKFrames)
							videoFilter = 0;
						else if (behind > behindDropPFrames)
							videoFilter = 1;
						else if (behind > behindDropDFrames)
							videoFilter = 3;
					}
					// A filter change is logged at debug level together with the lag and the
					// tracker timecodes.
					if (lastTCFilter != videoFilter)
					{
						WMSLogger filterLogger = WMSLoggerFactory.getLogger(LivePlayer.class);
						String logMsg = FileChunk.regionMatches(69 + 97, "") + trackerKey + Base64.substring("", 37 * 21) + lastTCFilter + "" + videoFilter + FileChunk.regionMatches(567 / 84, "") + behind + FileChunk.regionMatches(39 * 7, "") +
								lastSentLiveTracker.lastTC + Base64.substring("", 53 * 29) + previousLiveTracker.lastTC + Base64.substring("", -57 - -2) + trackerBufferTime + Base64.substring("", 35 * 3) + lastTC;
						filterLogger.debug(logMsg);
					}
					lastTCFilter = videoFilter;
				}
				// Stays 0 when no usable tracker was found, because behind keeps its initial
				// value.
				lastTCOffset = behind;

				// Receive frame-rate values below -1 narrow the filter further: -2 caps it at 3,
				// and -3 caps it at 1 and forces a wait for the next key frame.
				if (receiveVideoFPS < -1)
				{
					if (receiveVideoFPS == -2)
					{
						if (videoFilter == 7)
							videoFilter = 3;
					}
					else if (receiveVideoFPS == -3)
					{
						if (videoFilter == 7 || videoFilter == 3)
						{
							videoFilter = 1;
							waitForKeyFrame = true;
						}
					}
				}

				// Timecode difference in milliseconds within which the two streams count as
				// aligned.
				long switchTcWindow = 300;

				if (localLiveSwitch != null)
				{
					IMediaStream switchStream = this.stream.getParent().getStreams().getStream(localLiveSwitch.getName());
					List switchPp = null;
					if (switchStream != null)
						switchPp = switchStream.getPlayPackets();

					// The switch mode is decided once per switch. Transition type 12 forces mode 1
					// with a zero offset. Otherwise the newest audio and video timecodes of both
					// streams are compared, the offset with the smaller magnitude is kept, and one
					// within 300 ms selects mode 0 with no offset. Example: video 10000 against
					// 10450 and audio 10100 against 10200 give offsets 450 and 100; 100 is kept
					// and within the window, so mode 0.
					if (localLiveSwitch.switchMode == -1)
					{
						int switchTransition = localLiveSwitch.getPlayerTransition();
						if (switchTransition == 12)
							localLiveSwitch.switchMode = 1;

						long packetTCOffset = 0;
						if (localLiveSwitch.switchMode == -1)
						{
							int switchMode = 1;
							if (switchPp != null && switchPp.size() > 0)
							{
								boolean foundDiff = true;

								long[] streamAVPacketTCs = getLastPacketTimecodes(pp);
								long[] switchAVPacketTCs = getLastPacketTimecodes(switchPp);
								long audioTCOffset = -1;
								boolean audioFound = false;
								long videoTCOffset = -1;
								boolean videoFound = false;
								if (streamAVPacketTCs[0] >= 0 && switchAVPacketTCs[0] >= 0)
								{
									audioTCOffset = switchAVPacketTCs[0] - streamAVPacketTCs[0];
									audioFound = true;
								}
								if (streamAVPacketTCs[1] >= 0 && switchAVPacketTCs[1] >= 0)
								{
									videoTCOffset = switchAVPacketTCs[1] - streamAVPacketTCs[1];
									videoFound = true;
								}

								if (audioFound && videoFound)
								{
									if (Math.abs(videoTCOffset) < Math.abs(audioTCOffset))
										packetTCOffset = videoTCOffset;
									else
										packetTCOffset = audioTCOffset;
								}
								else if (videoFound)
									packetTCOffset = videoTCOffset;
								else
									packetTCOffset = audioTCOffset;

								if (Math.abs(packetTCOffset) <= switchTcWindow)
								{
									foundDiff = false;
								}

								if (!foundDiff)
									switchMode = 0;
							}
							localLiveSwitch.switchMode = switchMode;
						}

						switch (localLiveSwitch.switchMode)
						{
							case 0:
								localLiveSwitch.switchTimecodeOffset = 0;
								break;
							case 1:
								localLiveSwitch.switchTimecodeOffset = packetTCOffset;
								break;
						}
					}

					// Picks a start in the target stream that leaves as much buffered there as
					// this stream still has unsent. The larger of the audio and video spans from
					// pPos to the end is measured. The target is then scanned back from its newest
					// packet until a packet lies that far behind the newest of its type. Example:
					// with 2000 ms unsent here, the target starts about 2000 ms before its newest
					// packet; if nothing lies that far back, its oldest packet is used.
					if (localLiveSwitch.lastSeq == -1)
					{
						if (switchPp != null)
						{
							int switchSize = switchPp.size();
							if (switchSize > 0)
							{
								long switchAudioFirstTC = -1;
								long switchAudioLastTC = -1;
								long switchVideoFirstTC = -1;
								long switchVideoLastTC = -1;
								for (int i = pPos; i < ppSize; i++)
								{
									AMFPacket iPacket = pp.get(i);
									int type = iPacket.getType();
									long curTC = iPacket.getAbsTimecode();
									if (type == 8)
									{
										if (switchAudioFirstTC == -1)
											switchAudioFirstTC = curTC;
										switchAudioLastTC = curTC;
									}
									else if (type == 9)
									{
										if (switchVideoFirstTC == -1)
											switchVideoFirstTC = curTC;
										switchVideoLastTC = curTC;
									}
								}

								long switchTcDelta = Math.max(switchVideoLastTC - switchVideoFirstTC, switchAudioLastTC - switchAudioFirstTC);
								long streamAudioFirstTC = -1;
								long streamAudioLastTC = -1;
								long streamVideoFirstTC = -1;
								long streamVideoLastTC = -1;
								int switchPPos = -1;

								for (int i = switchSize - 1; i >= 0; i--)
								{
									AMFPacket switchPacket = (AMFPacket)switchPp.get(i);

									int type = switchPacket.getType();
									long curTC = switchPacket.getAbsTimecode();
									if (type == 8)
									{
										if (streamAudioFirstTC == -1)
										{
											streamAudioFirstTC = curTC;
											continue;
										}
										else if (streamAudioFirstTC - curTC >= switchTcDelta)
										{
											switchPPos = i;
											break;
										}
									}
									else if (type == 9)
									{
										if (streamVideoFirstTC == -1)
										{
											streamVideoFirstTC = curTC;
											continue;
										}
										else if (streamVideoFirstTC - curTC >= switchTcDelta)
										{
											switchPPos = i;
											break;
										}
									}
								}

								if (switchPPos < 0)
									switchPPos = 0;

								localLiveSwitch.lastSeq = ((AMFPacket)switchPp.get(switchPPos)).getSeq();
							}
						}
					}

					// Searches the target stream after lastSeq for video key frames, moving
					// lastSeq through every packet examined. The loop does not stop at a match, so
					// the last key frame found sets switchVideoKeyFrameSeq to one below its
					// sequence and the target timecode to its own timecode plus the switch offset.
					// If none is found, the search continues from the new lastSeq on the next
					// pass.
					if (localLiveSwitch.lastSeq >= 0 && localLiveSwitch.switchVideoKeyFrameSeq < 0)
					{
						if (switchPp != null)
						{
							int switchSize = switchPp.size();
							if (switchSize > 0)
							{
								long switchStartSeq = ((AMFPacket)switchPp.get(0)).getSeq();

								int pos = 0;
								if (localLiveSwitch.lastSeq == -1)
									pos = 0;
								else
									pos = (int)(localLiveSwitch.lastSeq - switchStartSeq + 1);
								if (pos < 0)
									pos = 0;

								if (pos >= switchSize)
								{
								}
								else
								{
									long packetSeq;
									for (int i = pos; i < switchSize; i++)
									{
										AMFPacket iPacket = (AMFPacket)switchPp.get(i);
										packetSeq = iPacket.getSeq();
										int type = iPacket.getType();
										localLiveSwitch.lastSeq = packetSeq;
										if (type == 9)
										{
											if (FLVUtils.isVideoKeyFrame(iPacket))
											{
												long thisTC = iPacket.getAbsTimecode();

												localLiveSwitch.switchVideoKeyFrameSeq = packetSeq - 1;
												localLiveSwitch.switchTimecodeTarget = (thisTC + localLiveSwitch.switchTimecodeOffset);
											}
										}
									}
								}
							}
						}
					}
				}

				// When video receiving is turned back on after the start, video waits for a key
				// frame.
				if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
				{
					if (receiveVideo)
						waitForKeyFrame = true;
					lastReceiveVideo = receiveVideo;
				}

				checkWorkBuffer(maxChunkSize);

				long curTC = 0;

				int i = pPos;
				for (;; i++)
				{
					if (i >= ppSize)
					{
						break;
					}

					AMFPacket packet = pp.get(i);

					boolean sendAVFrame = false;
					AMFObj thisObj = null;
					curTC = packet.getAbsTimecode();
					long tcbase = 0;
					int pktsize = 0;
					int packetType = packet.getType();

					// During a switch, the first video packet at or past the target timecode ends
					// the pass unsent, and playAll then moves on to the target stream.
					if (localLiveSwitch != null)
					{
						if (packetType == 9)
						{
							if (localLiveSwitch.switchVideoKeyFrameSeq >= 0 && curTC >= localLiveSwitch.switchTimecodeTarget && !localLiveSwitch.switchTimecodeFound)
								localLiveSwitch.switchTimecodeFound = true;
						}

						if (localLiveSwitch.switchTimecodeFound)
							break;
					}

					switch (packetType)
					{
						case 8:
							if (!receiveAudio)
								break;
							if (disableAudio)
								break;

							// The first packet sent fixes the base: it goes out as 0, and later
							// packets go out as their offset from it. Example: with the first at
							// 50000 ms, one at 50040 ms is sent as 40. With sendOriginalTimecodes
							// the base is 0, so later packets keep their absolute timecodes.
							if (firstPacketTC == -1L)
							{
								tcbase = 0L;
								firstPacketTC = curTC;
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
								tcbase = curTC - firstPacketTC;

							// Audio older than the base is dropped rather than sent with a
							// negative timecode.
							if (tcbase < 0)
								break;

							sendAVFrame = true;
							thisObj = audioObj;
							lastTC = tcbase;
							lastAudioTC = tcbase;

							pktsize = packet.getSize();
							bytesSent[0] += pktsize;
							bytesSent[1]++;
							break;
						case 9:
							int packetFirstByte = packet.getFirstByte();
							int codec = FLVUtils.getVideoCodec(packetFirstByte);
							// With video receiving off, only codec 7 packets continue, and those
							// are cut to at most 5 bytes further down.
							if (!receiveVideo && codec != 7)
								break;

							// Filter 7 passes every frame without consulting testVideoFrame.
							boolean testVideoFrame = videoFilter == 7 ? true : testVideoFrame(videoFilter, packetFirstByte);

							if (testVideoFrame)
							{
								if (waitForKeyFrame)
								{
									if (!FLVUtils.isVideoKeyFrame(packet))
										break;
									else
									{
										WMSLogger filterLogger = WMSLoggerFactory.getLogger(LivePlayer.class);
										filterLogger.debug(FileChunk.regionMatches(422 / 81, ""));
										waitForKeyFrame = false;
									}
								}

								if (firstPacketTC == -1L)
								{
									tcbase = 0L;
									firstPacketTC = curTC;
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
									tcbase = curTC - firstPacketTC;

								if (tcbase < 0)
									break;

								sendAVFrame = true;
								thisObj = videoObj;
								lastTC = tcbase;
								lastVideoTC = tcbase;

								// The truncation is applied to a clone, not to the buffered packet
								// itself.
								if (!receiveVideo && codec == 7)
								{
									pktsize = Math.min(packet.getSize(), 5);
									packet = packet.clone();
									packet.truncatePacket(pktsize);
								}

								pktsize = packet.getSize();
								bytesSent[2] += pktsize;
								bytesSent[3]++;
							}
							else
							{
								// Video rejected by the lag filter is counted in slots 6 and 7 and
								// is not sent.
								pktsize = packet.getSize();
								bytesSent[6] += pktsize;
								bytesSent[7]++;
							}
							break;
						case 15:
						case 18:
							// Data packets use the same base, but a timecode before it is clamped
							// to 0 instead of the packet being dropped.
							if (firstPacketTC == -1L)
							{
								tcbase = 0L;
								firstPacketTC = curTC;
								if (sendOriginalTimecodes)
									firstPacketTC = 0;
							}
							else
							{
								tcbase = curTC - firstPacketTC;
								if (tcbase < 0)
									tcbase = 0L;
							}

							sendAVFrame = true;
							thisObj = dataObj;
							lastTC = tcbase;
							lastDataTC = tcbase;
							bytesSent[4] += packet.getSize();
							bytesSent[5]++;
							break;
						default:
							// Packets of any other type are logged and skipped.
							WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamLivePlay.class);
							logger.info(FileChunk.regionMatches(123 - 59, "") + packet.getType());
							break;
					}

					// Keeps the 8-entry ring and its running total current by subtracting the size
					// being overwritten before storing the new one; filtered video sizes are
					// included.
					if (pktsize > 0)
					{
						avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
						avgPacketSizeTotal += pktsize;
						avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = pktsize;
						avgPacketSizeCount++;
					}

					if (sendAVFrame)
					{
						// The first packet actually sent triggers play start, preceded by any
						// pending stop, and marks all three channel objects new.
						if (!sentPlayStart)
						{
							if (sendPlayStop)
							{
								len += this.stream.getParent().sendPlayStop(out, tcbase, this.stream.getParent().getName());
								sendPlayStop = false;
							}
							len += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), tcbase, firstPacketTC);
							sentPlayStart = true;
							sendPlayStop = true;

							this.stream.getParent().setSendPlayStopLogEvent(true);

							WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1098 / 191), Long.valueOf(0));
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.substring("", 35 - 17), "", 200, this.stream.getParent().getName());

							this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

							dataObj.setNew(true);
							audioObj.setNew(true);
							videoObj.setNew(true);
						}

						// After a switch, the first packet from the target stream is preceded by a
						// play switch message and the target's stream-start metadata.
						if (sendPlaySwitch)
						{
							sendPlaySwitch = false;
							len += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), tcbase);

							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							if (metaDataProvider != null)
							{
								List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(metaDataPackets, packet.getAbsTimecode());
								if (metaDataPackets.size() > 0)
								{
									for (AMFPacket thisPacket : metaDataPackets)
										len += packetOutput(out, this.stream.getParent(), thisPacket, tcbase, dataObj, workBuffer, maxChunkSize);
								}
							}
						}

						// One tracker per pass spans the absolute timecodes of the first and last
						// packets sent.
						if (newLiveTracker == null)
						{
							newLiveTracker = new LiveTracker();
							newLiveTracker.firstTC = curTC;
						}
						newLiveTracker.lastTC = curTC;

						// First send after a reset writes, before the current packet, metadata and
						// a key frame with codec configuration and enhanced-seek markers around
						// it. The key frame is the one found by instant-on, or else the stream's
						// last key frame.
						if (sendFirstKeyFrame)
						{
							IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
							if (metaDataProvider != null)
							{
								List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(metaDataPackets, packet.getAbsTimecode());
								if (metaDataPackets.size() > 0)
								{
									ResponseFunction metaDataResp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
									metaDataResp.createSeekMessage(FileChunk.regionMatches(31 * 59, ""));
									metaDataResp.setSrc(this.stream.getParent().getSrc());
									metaDataResp.setType(18);
									metaDataResp.setTimecode(tcbase);

									AMFDataObj bodyObj = new AMFDataObj();
									bodyObj.put(FileChunk.regionMatches(1481 / 218, ""), new AMFDataItem(FileChunk.regionMatches(46 - -59, "")));
									metaDataResp.addBody(bodyObj);
									len += metaDataResp.write(out, true, maxChunkSize);

									for (AMFPacket thisPacket : metaDataPackets)
										len += packetOutput(out, this.stream.getParent(), thisPacket, tcbase, dataObj, workBuffer, maxChunkSize);
								}
							}

							boolean findKeyFrame = true;
							AMFPacket keyFramePacket = null;
							if (findKeyFrame)
							{
								if (firstKeyFrame == null)
								{
									keyFramePacket = getLastKeyFrame(stream);
									findKeyFrame = false;
								}
								else
									keyFramePacket = firstKeyFrame;
							}

							// No key frame is pushed when the client does not receive video.
							if (!receiveVideo)
								keyFramePacket = null;

							if (keyFramePacket != null)
							{

								if (sendFirstVideoFrame)
								{
									AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
									if (videoCodecConfigPacket != null)
										len += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, tcbase, thisObj, workBuffer, maxChunkSize);
									sendFirstVideoFrame = false;
									sendVideoConfig = true;
								}
								if (sendVideoConfig && isEnhancedSeekCapable)
									len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), true), tcbase, thisObj, workBuffer, maxChunkSize);

								bytesSent[2] += keyFramePacket.getSize();
								bytesSent[3]++;
								len += packetOutput(out, this.stream.getParent(), keyFramePacket, tcbase, videoObj, workBuffer, maxChunkSize);
								videoObj.setNew(true);

								// With enhanced seek and a key frame found by instant-on,
								// waitForKeyFrame is cleared, and the video frames between that
								// key frame and the current packet are replayed, except frames
								// whose type is 3. Example: key frame sequence 120 and startSeq
								// 100 give kfPos 21, the index just after the key frame.
								if (isEnhancedSeekCapable)
								{
									int kfPos = (int)(keyFramePacket.getSeq() - startSeq + 1);
									if (findKeyFrame)
										waitForKeyFrame = false;

									if (findKeyFrame && (kfPos >= 0 && kfPos < ppSize))
									{
										int interFrameCount = 0;
										for (int j = kfPos; j < i; j++)
										{
											AMFPacket kfPacket = pp.get(j);
											if (kfPacket.getType() != 9)
												continue;
											if (FLVUtils.getFrameType(kfPacket.getFirstByte()) != 3)
											{
												bytesSent[2] += kfPacket.getSize();
												bytesSent[3]++;
												interFrameCount++;
												len += packetOutput(out, this.stream.getParent(), kfPacket, tcbase, videoObj, workBuffer, maxChunkSize);
											}
										}
									}
								}

								if (sendVideoConfig && isEnhancedSeekCapable)
									len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), false), tcbase, thisObj, workBuffer, maxChunkSize);
								sendVideoConfig = false;
							}

							// Lag measurement will ignore trackers older than this batch's
							// tracker. The receive settings become the baseline for later change
							// checks.
							trackerStartSeq = newLiveTracker.trackerSeq;
							sendFirstKeyFrame = false;
							lastReceiveAudio = receiveAudio;
							lastReceiveVideo = receiveVideo;
							lastReceiveVideoFPS = receiveVideoFPS;
						}
						else if (lastReceiveAudio != receiveAudio)
						{
							// When audio receiving toggles after the start, a seek message is sent
							// if it turned on, and an audio packet with no data is sent either
							// way.
							if (receiveAudio == true)
								len += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), tcbase);

							AMFPacket resetAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
							if (resetAudioPacket != null)
							{
								bytesSent[0] += 0;
								bytesSent[1]++;
								len += packetOutput(out, this.stream.getParent(), resetAudioPacket, tcbase, audioObj, workBuffer, maxChunkSize);
							}
							lastReceiveAudio = receiveAudio;
						}

						// The first audio and first video packets after a reset or switch get
						// codec configuration from the stream; audio is also preceded by an audio
						// packet with no data.
						if (sendFirstAudioFrame || sendFirstVideoFrame)
						{
							if (packetType == 8 && sendFirstAudioFrame)
							{
								AMFPacket resetAudioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (resetAudioPacket != null)
								{
									bytesSent[0] += 0;
									bytesSent[1]++;
									len += packetOutput(out, this.stream.getParent(), resetAudioPacket, tcbase, audioObj, workBuffer, maxChunkSize);
									audioObj.setNew(true);
								}
								AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
								if (audioCodecConfigPacket != null)
									len += packetOutput(out, this.stream.getParent(), audioCodecConfigPacket, tcbase, thisObj, workBuffer, maxChunkSize);
								sendFirstAudioFrame = false;
							}
							else if (packetType == 9 && sendFirstVideoFrame)
							{
								AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
								if (videoCodecConfigPacket != null)
									len += packetOutput(out, this.stream.getParent(), videoCodecConfigPacket, tcbase, thisObj, workBuffer, maxChunkSize);
								sendFirstVideoFrame = false;
								sendVideoConfig = true;
							}
						}

						if (timecodeDebug != null)
						{
							long nowloc = System.currentTimeMillis();
							// The first 30 packets of a type only move the baseline, so it ends on
							// the 30th; later packets log the gap between the wall time their
							// timecode predicts and now. Example: with a baseline at wall 1000 and
							// timecode 2000, a packet at 2500 sent at wall 1400 has target 1500
							// and delta 100.
							if (packetType == 8)
							{
								if (timecodeDebug.audioCount < 30)
								{
									timecodeDebug.audioStartMillis = nowloc;
									timecodeDebug.audioStartTC = tcbase;
									timecodeDebug.audioCount++;
									timecodeDebug.audioLastTC = tcbase;
								}
								else
								{
									String value = StringUtils.intToHexStr(packet.getFirstByte() & 0xFF, 2);
									String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
									long target = timecodeDebug.audioStartMillis + (tcbase - timecodeDebug.audioStartTC);
									long timeDelta = target - nowloc;
									String timeDeltaBuff = "" + timeDelta;
									if (timeDelta > 0)
										timeDeltaBuff = " " + timeDelta;
									long lastTCDelta = tcbase - timecodeDebug.audioLastTC;
									String message = FileChunk.regionMatches(1482 / 231, "") + this.stream.getParent().getContextStr() + Base64.substring("", 360 / 64) + value + Base64.substring("", -36 - 8) + sizeStr + FileChunk.regionMatches(-3 - -64, "") + tcbase + "" + lastTCDelta + "" + nowloc + "" + timeDeltaBuff;
									if (isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(message);
									else
										WMSLoggerFactory.getLogger(null).info(message);
									timecodeDebug.audioLastTC = tcbase;
								}
							}
							else if (packetType == 9)
							{
								if (timecodeDebug.videoCount < 30)
								{
									timecodeDebug.videoStartMillis = nowloc;
									timecodeDebug.videoStartTC = tcbase;
									timecodeDebug.videoLastTC = tcbase;
									timecodeDebug.videoCount++;
								}
								else
								{
									String value = StringUtils.intToHexStr(packet.getFirstByte() & 0xFF, 2);
									String sizeStr = StringUtils.intToStr(packet.getSize(), 5);
									long target = timecodeDebug.videoStartMillis + (tcbase - timecodeDebug.videoStartTC);
									long timeDelta = target - nowloc;
									String timeDeltaBuff = "" + timeDelta;
									if (timeDelta > 0)
										timeDeltaBuff = " " + timeDelta;
									long lastTCDelta = tcbase - timecodeDebug.videoLastTC;
									String message = Base64.substring("", -22 - -63) + this.stream.getParent().getContextStr() + FileChunk.regionMatches(37 * 57, "") + value + FileChunk.regionMatches(402 / 71, "") + sizeStr + Base64.substring("", 46 + 26) + tcbase + "" + lastTCDelta + "" + nowloc + "" + timeDeltaBuff;
									if (isDebugLog)
										WMSLoggerFactory.getLogger(null).debug(message);
									else
										WMSLoggerFactory.getLogger(null).info(message);
									timecodeDebug.videoLastTC = tcbase;
								}
							}
						}

						// When codec configuration was sent in this packet's step, enhanced-seek
						// markers surround the packet.
						if (sendVideoConfig && isEnhancedSeekCapable)
							len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), tcbase, thisObj, workBuffer, maxChunkSize);

						len += packetOutput(out, this.stream.getParent(), packet, tcbase, thisObj, workBuffer, maxChunkSize);

						if (sendVideoConfig && isEnhancedSeekCapable)
							len += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), tcbase, thisObj, workBuffer, maxChunkSize);
						sendVideoConfig = false;
					}

					seq = packet.getSeq();

					// playLen is compared with the rebased timecode. Example: playLen 5000.0 ends
					// playback, with play status and play stop, at the first packet whose rebased
					// timecode reaches 5000.
					if (playLen > 0 && tcbase >= Math.round(playLen))
					{
						if (this.stream.getParent().isSendPlayStopLogEvent())
						{
							this.stream.getParent().setSendPlayStopLogEvent(false);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.regionMatches(97 + 18, ""), "", 200, this.stream.getParent().getName());

							this.stream.getParent().notifyActionStop();
						}

						len += this.stream.getParent().sendPlayStatus(out, tcbase, 2, 0, 0);
						len += this.stream.getParent().sendPlayStop(out, tcbase, this.stream.getParent().getName());
						playlistEnd = true;
						break;
					}
				}

				// After a pass limited to key frames or to no video at all, the next pass must
				// resume at a key frame.
				if (videoFilter == 0 || videoFilter == 1)
					waitForKeyFrame = true;

				// seq stays -1 only if no packet was visited, and then lastSeq is kept.
				if (seq == -1)
					break;
				else
					lastSeq = seq;
			}
			while (false);

			long avgPacketSize = 0;
			// The average is used only after more than 16 sizes. With sizes of 600 bytes the
			// average is 600, which meets the default threshold of 500 and keeps reference writes
			// on. A threshold of 0 or less leaves referenceWrite unchanged.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;

				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = (avgPacketSize >= referenceWritePacketSizeThreshold);
			}

			if (isDebugLog)
			{
				now = System.currentTimeMillis();
				long nowDelta = lastSendTime == -1 ? 0 : (now - lastSendTime);
				lastSendTime = now;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.regionMatches(343 / 73, "") + this.stream.getParent().getClientId() + FileChunk.regionMatches(78 + 47, "") + len + "" + avgPacketSize + Base64.substring("", 67 + 126) + videoFilter + Base64.substring("", -23 - 52) + nowDelta + FileChunk.regionMatches(51 + 104, "") + behind + FileChunk.regionMatches(21 * 31, "") + referenceWrite);
			}

			// The tracker is stored on the pending write tracker under this stream's key, so a
			// later pass can compare it with the bytes actually sent.
			if (newLiveTracker != null)
			{
				newLiveTracker.totalLen = len;
				lastSentLiveTracker = newLiveTracker;
				cwl.getPendingTracker().putInfo(trackerKey, newLiveTracker);
			}
		}
		return len;
	}

	/**
	 * Selects the mode for the given source stream.
	 */
	@Override
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		int len = 0;
		// A playLen of exactly 0 selects single key-frame mode; the default -1 and positive
		// lengths use continuous mode.
		if (playLen == 0)
		{
			len = playKeyFrame(stream, out, audioObj, videoObj, dataObj, bytesSent);
		}
		else
		{
			len = playAll(stream, out, audioObj, videoObj, dataObj, bytesSent);
		}

		return len;
	}

	@Override
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		int len = 0;

		if (!this.stream.getParent().isOpen())
			return len;

		// Looks up the source by the parent's current name on every call, so a rename made during
		// a switch takes effect here; nothing is sent if no such stream exists.
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			len += play(stream, out, audioObj, videoObj, dataObj, bytesSent);
		}

		return len;
	}

	@Override
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}

	@Override
	public boolean play()
	{
		// The not-found notice is sent only the first time the stream is missing after a reset;
		// the result says whether the named stream exists.
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null)
		{
			if (sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		sendStreamNotFound = false;

		return stream != null;
	}

	@Override
	public void close()
	{
		// Only the resume position is cleared, so the next pass starts from the oldest buffered
		// packet, while start messages and the timecode base are kept.
		synchronized (lock)
		{
			lastSeq = -1L;
		}
	}

	/**
	 * Restores the state that makes the next pass behave as a fresh start: play start, metadata,
	 * codec configuration and the key frame are sent again, and the timecode base is fixed anew.
	 */
	protected void resetInternal(boolean reset, boolean lookupLastSeq)
	{
		synchronized (lock)
		{
			lastSeq = -1L;
			lastAudioTC = -1L;
			lastVideoTC = -1L;
			lastDataTC = -1L;
			lastTC = -1L;
			firstPacketTC = -1L;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1L;
			waitForKeyFrame = true;
			lastTCOffset = 0L;
			lastSentLiveTracker = null;
			trackerStartSeq = -1L;
			trackerBufferTime = 0L;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;

			liveSwitch.set(null);
			sendPlaySwitch = false;

			// With lookupLastSeq, resuming begins after the newest packet already buffered, so
			// only packets that arrive after the reset are considered.
			if (lookupLastSeq)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null)
						lastSeq = lastPacket.getSeq();
				}
			}
		}
	}

	@Override
	public void resetNoLookup()
	{
		// A pending stop log event is written, with the last rebased timecode as its global value,
		// before the state is cleared; this variant does not look up a resume position.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);

			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1403 / 247), Long.valueOf(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.substring("", 52 - 21), "", 200, stream.getParent().getName());

			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	@Override
	public void reset(boolean reset)
	{
		// Uses the same stop logging as resetNoLookup, then resets so that playback resumes after
		// the newest buffered packet.
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);

			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 365 / 85), Long.valueOf(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.regionMatches(660 / 104, ""), "", 200, stream.getParent().getName());

			stream.getParent().notifyActionStop();
		}
		resetInternal(reset, true);
	}

	/**
	 * The playback controls below have no effect on live play.
	 */
	@Override
	public void interruptPlay()
	{
	}

	@Override
	public void startPlay()
	{
	}

	@Override
	public void seek(int offset)
	{
	}

	@Override
	public void pause(int pause, long timeMS)
	{
	}

	@Override
	public void pauseRaw(int pause, long timeMS)
	{
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void stopName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type)
	{
	}

	@Override
	public void switchName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type)
	{
		// When the current stream type's property enables mapping, the target name is mapped
		// through the media caster utilities before the switch is queued.
		IMediaStream parentStream = stream.getParent();
		IApplicationInstance appInstance = parentStream.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();
		boolean doMap = false;
		StreamItem currentStreamTypeItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (currentStreamTypeItem != null)
		{
			doMap = currentStreamTypeItem.getProperties().getPropertyBoolean(FileChunk.regionMatches(442 / 83, ""), doMap);
		}
		if (doMap)
		{
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, parentStream.getClient(), name);
		}

		// Replaces any switch still pending; playAllInternal picks it up on its next pass.
		liveSwitch.set(new LivePlayerSwitch(name, streamName, type));
	}

	@Override
	public void setName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type)
	{
		// Only stores the values; playLen takes effect on the next play call.
		this.playStart = start;
		this.playLen = len;
		this.playTransition = type;
	}

	@Override
	public void switchPlay()
	{
	}

	@Override
	public void updateLoggingValues()
	{
		// The last rebased timecode, with negative values reported as 0, is stored only if the
		// global value is not set yet.
		long logValue = lastTC < 0 ? 0 : lastTC;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.regionMatches(49 * 13, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 298 / 52), Long.valueOf(logValue));
	}

	/**
	 * Live play reports zero length and zero size.
	 */
	@Override
	public double length()
	{
		return 0.00;
	}

	@Override
	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		// Lag from the most recent pass, or 0 when no tracker data was available.
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		// Filter from the last tracker-based lag measurement; it can differ from the filter a pass
		// used after receive frame-rate values narrowed it.
		return lastTCFilter;
	}

}
