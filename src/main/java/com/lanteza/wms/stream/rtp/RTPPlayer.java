/*
 * play is the single entry point. Under the lock it picks the packets now due, live or from the
 * file. Outside the lock it hands each audio or video packet to its track's packetizer and flushes
 * each used track once. Live mode remembers the last packet sent and resumes after it in the live
 * stream's buffer. File mode reads ahead through a playlist cursor into vodPending and releases
 * packets once their timecode falls within the real time elapsed since the throttle base plus the
 * lead.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays a stream to an RTSP/RTP client: takes the packets of the live stream of the same name, or
 * reads them from the RTP stream's media reader at real-time pace (plus a lead), and hands each to
 * the packetizer of its RTP track (the single MPEG-TS track, or the audio and video tracks).
 */
public class RTPPlayer
{
	/**
	 * Timecodes up to 1500 ms ahead of real time count as due, so the client holds that much in
	 * advance; reads go forward in 500 ms steps.
	 */
	public static final int VODLEADMILLIS = 1500;
	public static final int VODREADMILLIS = 500;

	protected MediaStreamRTPPlay streamPlay = null;
	protected Object lock = new Object();

	protected int targetAudioSeq = -1;
	protected int targetVideoSeq = -1;

	// live: the last packet handed on, null before the first one
	protected AMFPacket lastLivePacket = null;

	// VOD: read cursor, packets read but not yet due, and the real-time base of the throttling
	protected PlaylistCursor vodCursor = null;
	protected List<AMFPacket> vodPending = new ArrayList<AMFPacket>();
	/**
	 * The timecode the reader has reached; -1 before the first read.
	 */
	protected long vodReadTC = -1;
	/**
	 * Throttle base: vodThrottleTC is the file timecode that matches the wall-clock time
	 * vodThrottleTime. Both are -1 until the first file call or a seek sets them.
	 */
	protected long vodThrottleTC = -1;
	protected long vodThrottleTime = -1;
	/**
	 * Set when the file is exhausted or a read fails; play then sends nothing more once vodPending
	 * is empty.
	 */
	protected boolean vodAtEnd = false;

	public RTPPlayer(MediaStreamRTPPlay streamPlay)
	{
		this.streamPlay = streamPlay;
	}

	public void setLock(Object lock)
	{
		if (lock != null)
			this.lock = lock;
	}

	public void reset()
	{
		synchronized(lock)
		{
			lastLivePacket = null;
			vodCursor = null;
			vodPending.clear();
			vodReadTC = -1;
			vodThrottleTC = -1;
			vodThrottleTime = -1;
			vodAtEnd = false;
		}
	}

	public void setTargetAudioSeq(int targetAudioSeq)
	{
		this.targetAudioSeq = targetAudioSeq;
	}

	public void setTargetVideoSeq(int targetVideoSeq)
	{
		this.targetVideoSeq = targetVideoSeq;
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = getRTPStream();
		// With MPEG-TS output, audio and video share the single stream track, so both sequences
		// come from it.
		return getNextSequence(rtpStream == null ? null : (rtpStream.isMPEGTSOut() ? rtpStream.getStreamTrack() : rtpStream.getAudioTrack()), targetAudioSeq);
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return getNextSequence(rtpStream == null ? null : (rtpStream.isMPEGTSOut() ? rtpStream.getStreamTrack() : rtpStream.getVideoTrack()), targetVideoSeq);
	}

	// the sequence number that the track's next RTP packet carries: the packetizer numbers its packets from 0
	protected int getNextSequence(RTPTrack track, int targetSeq)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		if (packetizer instanceof RTPPacketizerBase)
			return (int)(((RTPPacketizerBase)packetizer).getPacketCount() & 0xffff);
		// With no packetizer count, the set target is used, or 1 when none is set.
		return targetSeq >= 0 ? targetSeq : 1;
	}

	protected RTPStream getRTPStream()
	{
		IMediaStream stream = streamPlay.getParent();
		return stream == null ? null : stream.getRTPStream();
	}

	/**
	 * Sends the packets that are due; gives the bytes written.
	 */
	public int play(OutputStream out)
	{
		IMediaStream stream = streamPlay.getParent();
		RTPStream rtpStream = getRTPStream();
		if (stream == null || rtpStream == null)
			return 0;

		List<AMFPacket> packets = null;
		synchronized(lock)
		{
			// Selected under the lock, so a reset or seek cannot change the state halfway; sending
			// happens afterwards, outside the lock.
			packets = rtpStream.isLive() ? nextLivePackets(rtpStream) : nextVODPackets(rtpStream);
		}
		if (packets == null || packets.size() <= 0)
			return 0;

		int bytesWritten = 0;
		// An ordered set, so each track is flushed once, after all its packets are handed on and
		// in the order the tracks were first used; with MPEG-TS output that is a single flush.
		Set<RTPTrack> usedTracks = new LinkedHashSet<RTPTrack>();
		for(AMFPacket packet : packets)
		{
			RTPTrack track = getTrack(rtpStream, packet.getType());
			IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
			// Packets of other types, or with no track or packetizer, are skipped and add no
			// bytes.
			if (packetizer == null)
				continue;
			bytesWritten += packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
			usedTracks.add(track);
		}
		for(RTPTrack track : usedTracks)
			bytesWritten += track.getRTPPacketizer().flushPackets(out, stream, track);

		return bytesWritten;
	}

	protected RTPTrack getTrack(RTPStream rtpStream, int packetType)
	{
		if (packetType != IVHost.CONTENTTYPE_AUDIO && packetType != IVHost.CONTENTTYPE_VIDEO)
			return null;
		if (rtpStream.isMPEGTSOut())
			return rtpStream.getStreamTrack();
		return packetType == IVHost.CONTENTTYPE_AUDIO ? rtpStream.getAudioTrack() : rtpStream.getVideoTrack();
	}

	protected List<AMFPacket> nextLivePackets(RTPStream rtpStream)
	{
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		IMediaStream liveStream = appInstance == null ? null : appInstance.getStreams().getStream(rtpStream.getStreamName());
		if (liveStream == null)
			return null;

		List<AMFPacket> playPackets = liveStream.getPlayPackets();
		if (playPackets == null)
			return null;

		List<AMFPacket> available = null;
		synchronized(playPackets)
		{
			// Copied under the buffer's own lock, so the scans below work on a fixed snapshot
			// while packets keep arriving.
			available = new ArrayList<AMFPacket>(playPackets);
		}
		if (available.size() <= 0)
			return null;

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		int startIndex = 0;
		if (lastLivePacket == null)
		{
			// first packets: from the last video key frame, with the codec configurations ahead of it;
			// a stream without video starts at its newest packet
			startIndex = -1;
			for(int i=available.size()-1;i>=0;i--)
			{
				if (isVideoKeyFrame(available.get(i)))
				{
					startIndex = i;
					break;
				}
			}
			if (startIndex < 0)
			{
				// Video is published but no key frame is buffered yet. Nothing is sent and
				// lastLivePacket stays null, so the next call tries again.
				if (liveStream.getPublishVideoCodecId() > 0)
					return null;
				startIndex = available.size()-1;
			}
			long startTC = available.get(startIndex).getAbsTimecode();
			AMFPacket videoConfig = liveStream.getVideoCodecConfigPacket(startTC);
			AMFPacket audioConfig = liveStream.getAudioCodecConfigPacket(startTC);
			if (videoConfig != null)
				packets.add(videoConfig);
			if (audioConfig != null)
				packets.add(audioConfig);
		}
		else
		{
			// after the last packet handed on; where it is gone from the buffer, after its timecode
			startIndex = -1;
			for(int i=available.size()-1;i>=0;i--)
			{
				if (available.get(i) == lastLivePacket)
				{
					startIndex = i+1;
					break;
				}
			}
			if (startIndex < 0)
			{
				startIndex = available.size();
				for(int i=0;i<available.size();i++)
				{
					// The last packet sent is gone from the buffer, so sending resumes at the
					// first newer packet; if none is newer, startIndex stays at the size and
					// nothing is sent. For example, last sent at 5000 with a buffer of 4980, 5020,
					// 5040 starts at 5020.
					if (available.get(i).getAbsTimecode() > lastLivePacket.getAbsTimecode())
					{
						startIndex = i;
						break;
					}
				}
			}
		}

		for(int i=startIndex;i<available.size();i++)
			packets.add(available.get(i));

		// Moves only when something new was taken, so an empty call keeps the old position.
		if (startIndex < available.size())
			lastLivePacket = available.get(available.size()-1);
		return packets;
	}

	// an FLV video tag: frame type 1 (key frame) in the high nibble of the first byte, and not an AVC sequence header
	protected boolean isVideoKeyFrame(AMFPacket packet)
	{
		if (packet.getType() != IVHost.CONTENTTYPE_VIDEO || packet.getSize() < 2)
			return false;
		int firstByte = packet.getFirstByte();
		if (((firstByte >> 4) & 0x0f) != 1)
			return false;
		return !((firstByte & 0x0f) == IVHost.CODEC_VIDEO_H264 && packet.getSecondByte() == 0);
	}

	protected List<AMFPacket> nextVODPackets(RTPStream rtpStream)
	{
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null || (vodAtEnd && vodPending.size() <= 0))
			return null;

		long now = System.currentTimeMillis();
		if (vodThrottleTime < 0)
		{
			vodThrottleTC = rtpStream.getVODStartTimeTC();
			vodThrottleTime = now;
		}
		// Due horizon: throttle base plus elapsed real time plus the lead. For example, base 10000
		// with 2000 ms elapsed gives 13500.
		long dueTC = vodThrottleTC + (now - vodThrottleTime) + VODLEADMILLIS;

		long stopTC = -1;
		if (rtpStream.getVODPlayLen() > 0)
			stopTC = rtpStream.getVODStartTimeTC() + rtpStream.getVODPlayLen();
		if (stopTC >= 0 && dueTC > stopTC)
			dueTC = stopTC;

		while (vodReadTC < dueTC && !vodAtEnd)
		{
			// Reads at most 500 ms past what has been read, or past the base on the first step
			// while vodReadTC is still -1; a base of 0 gives 500.
			long maxTC = Math.max(vodReadTC, vodThrottleTC) + VODREADMILLIS;
			int before = vodPending.size();
			readVODPackets(reader, vodPending, maxTC);
			if (vodPending.size() > before)
				vodReadTC = vodPending.get(vodPending.size()-1).getAbsTimecode();
			else if (maxTC >= reader.getDuration())
				vodAtEnd = true;
			else
				vodReadTC = maxTC;
			if (stopTC >= 0 && vodReadTC >= stopTC)
				vodAtEnd = true;
		}

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		while (vodPending.size() > 0)
		{
			AMFPacket packet = vodPending.get(0);
			// Hands out from the head only up to the first packet past the horizon or the stop;
			// the rest wait for a later call.
			if (packet.getAbsTimecode() > dueTC || (stopTC >= 0 && packet.getAbsTimecode() > stopTC))
				break;
			packets.add(vodPending.remove(0));
		}
		// Once the stop is due and reading has ended, anything left is dropped, so the empty test
		// at the top ends playback.
		if (stopTC >= 0 && vodAtEnd && dueTC >= stopTC)
			vodPending.clear();
		if (packets.size() > 0)
			rtpStream.setVODLastTimeTC(packets.get(packets.size()-1).getAbsTimecode());
		return packets;
	}

	protected void readVODPackets(IMediaReader reader, List<AMFPacket> packets, long maxTC)
	{
		if (vodCursor == null)
			vodCursor = new PlaylistCursor();
		// The cursor is kept across calls and dropped only by reset and seek; only the max
		// timecode changes per read.
		PlaylistWriteControl writeControl = vodCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = vodCursor.getWriteResults();
		writeControl.setMaxTC(maxTC);
		try
		{
			reader.writePackets(packets, vodCursor, writeControl, writeResults, new long[8], null);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.readVODPackets: " + e.toString());
			// A read error ends the file instead of failing again on every call.
			vodAtEnd = true;
		}
	}

	/**
	 * The packets of the next milliseconds of the file, read without moving the reader.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long durationMillis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null)
			return packets;

		synchronized(lock)
		{
			IMediaReaderStreamPosition position = reader.getStreamPosition();
			PlaylistCursor cursor = vodCursor;
			boolean atEnd = vodAtEnd;
			// Swaps in a fresh cursor, then restores the cursor, the end flag and the reader
			// position, so the play state is left as it was; vodPending is not touched.
			vodCursor = null;
			readVODPackets(reader, packets, rtpStream.getVODStartTimeTC() + durationMillis);
			vodCursor = cursor;
			vodAtEnd = atEnd;
			reader.setStreamPosition(position);
		}
		return packets;
	}

	/**
	 * Restarts the real-time pacing of the file at the given timecode, now.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodPending.clear();
			vodCursor = null;
			// Read point and base are both set to the timecode and now, so reading restarts there
			// and dueTC begins at the timecode plus the lead.
			vodReadTC = timecode;
			vodThrottleTC = timecode;
			vodThrottleTime = System.currentTimeMillis();
			vodAtEnd = false;
		}
	}
}
