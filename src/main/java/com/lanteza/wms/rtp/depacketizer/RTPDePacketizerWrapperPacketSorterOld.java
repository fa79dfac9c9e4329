/*
 * Holds incoming RTP packets in a map and forwards each one to the wrapped depacketizer only after
 * a fixed delay. The delay is measured against a wall clock that is anchored to the first packet's
 * timestamp. handleRTPPacket converts the RTP timestamp to milliseconds, starts the background
 * PacketSender on the first packet, and stores the packet under the current RTPSequence value. The
 * sender thread polls that map in ascending key order and hands due packets on under the stream
 * lock; when the head packet strays too far from the clock, it re-anchors the clock and drops
 * outlying packets. init reads its tuning values from properties that setProperties must have
 * merged in first. The map is shared by the caller's thread and the sender thread, and both guard
 * it by synchronizing on it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>A wrapper for depacketizers that reorders packets and corrects for basic time stamp issues. </p>
 *
 */
public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper {

	/**
	 * Static, so one value shifts the raw RTP timestamps of every instance, before they are
	 * converted to milliseconds.
	 */
	public static long debugTSOffset = 0;

	/**
	 * Takes effect on the next packet handled by any instance.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(FileChunk.regionMatches(640 / 149, "")+debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}

	private IRTPDePacketizer depacketizer = null;

	/**
	 * Updated by each handled packet; its value becomes both the map key and the item's seq.
	 */
	private RTPSequence sequence = new RTPSequence();

	private PacketSender packetSender = null;

	/**
	 * One queued packet, which keeps a reference to the caller's byte array rather than a copy.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		/**
		 * RTP timestamp converted to milliseconds using the track timescale.
		 */
		public long adjTimecode = 0;
		public long seq = 0;
	}

	/**
	 * Keyed by sequence value, so the TreeMap hands out packets in key order rather than by
	 * arrival.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();

	/**
	 * Together these map wall time onto stream time, so that stream time = baseTimecode + (now -
	 * baseWallClockMs); -1 means no packet has arrived yet.
	 */
	private long baseWallClockMs = -1;
	private long baseTimecode = -1;

	/**
	 * Defaults, which init may replace from properties.
	 */
	private int packetDelayMs = 500;
	private int senderSleepMs = 10;
	private int maxSkewMs = 2000;
	private boolean checkSequence = false;

	private WMSProperties properties = new WMSProperties();

	private String contextStreamName = "";
	private boolean contextNamePending = true;

	/**
	 * Returns the adjTimecode span between the lowest-keyed and highest-keyed packets, or -1 when
	 * nothing is queued; because ordering is by key, the span can be negative if timestamps run
	 * backwards.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;

		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());

				duration = lastItem.adjTimecode - firstItem.adjTimecode;
			}
		}

		return duration;

	}

	/**
	 * Background daemon that drains packetMap every senderSleepMs until quit is called.
	 */
	class PacketSender extends Thread {

		private boolean running = true;
		private boolean quitRequested = false;

		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		/**
		 * Sequence value of the last forwarded packet, used only when checkSequence is on.
		 */
		private long lastSeq = -1;

		@Override
		public void run()
		{
			// An exception is logged and the loop starts again, so only a quit request ends the
			// thread.
			while(true)
			{
				try
				{
					while(true)
					{
						long now = System.currentTimeMillis();
						// Example: with baseTimecode 90000 set at wall time 1000, a poll at 1300
						// gives 90300.
						long wallclockTimecode = baseTimecode + (now - baseWallClockMs);

						boolean reset = false;
						String resetTrackId = null;

						while(true)
						{
							PacketItem packetItem = null;

							synchronized(packetMap)
							{
								if (packetMap.size() == 0)
									break;

								Long key = packetMap.firstKey();
								PacketItem firstItem = packetMap.get(key);

								// Example: with delay 500 and skew 2000 the limit is 2500; a head
								// packet at 95000 against a clock of 90300 gives |95500 - 90300| =
								// 5200, which triggers a re-anchor.
								if (Math.abs(firstItem.adjTimecode + packetDelayMs - wallclockTimecode) > (packetDelayMs + maxSkewMs))
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 112 + 3) + contextStreamName + ""+firstItem.rtpTrack.getTrackId()+FileChunk.regionMatches(566 / 173, "") + (Math.abs(firstItem.adjTimecode + packetDelayMs - wallclockTimecode)));

									baseWallClockMs = System.currentTimeMillis();
									// Re-anchors the clock so that this head packet sits exactly
									// at the release point.
									baseTimecode = firstItem.adjTimecode + packetDelayMs;
									reset = true;
									resetTrackId = firstItem.rtpTrack.getTrackId();

									break;
								}

								// A packet is due once its timecode plus the delay has passed; if
								// the head is not due, this pass stops.
								if (firstItem.adjTimecode + packetDelayMs < wallclockTimecode)
								{
									packetItem = firstItem;
									packetMap.remove(key);
								}
								else
									break;
							}

							// outside of sync block on packetMap
							if (packetItem == null)
								break;

							// Runs outside the map lock, so new packets can be queued while this
							// one is depacketized.
							packetItem.rtpTrack.getRTPStream().touch();

							synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								depacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);

								if (checkSequence)
								{
									if (lastSeq != -1)
									{
										if (packetItem.seq != (lastSeq + 1))
										{
											WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(64 - 29, "") + contextStreamName + ""+packetItem.rtpTrack.getTrackId()+Base64.substring("", 557 / 161)+lastSeq + Base64.substring("", 81 + 57)+packetItem.seq);
										}
									}
									lastSeq = packetItem.seq;
								}

							}

							// Checked after every forwarded packet so that quit takes effect
							// between packets.
							synchronized(this)
							{
								if (this.quitRequested)
								{
									this.running = false;
									break;
								}
							}
						}

						if (reset)
						{
							int dropCount = 0;

							List<Long> keys = new ArrayList<Long>();

							synchronized(packetMap)
							{
								keys.addAll(packetMap.keySet());
							}

							// Recomputed with the new anchor, so its value lies close to
							// baseTimecode.
							long timecode = baseTimecode + (now - baseWallClockMs);

							for(Long key : keys)
							{
								PacketItem packetItem = packetMap.get(key);
								if (packetItem == null)
									continue;

								long tsDeltaMs = Math.abs(packetItem.adjTimecode + packetDelayMs - timecode);

								// Drops every queued packet that is still at least delay + skew
								// away from the new clock.
								if (tsDeltaMs >= (maxSkewMs + packetDelayMs))
								{
									synchronized(packetMap)
									{
										packetMap.remove(key);
										dropCount++;
									}
								}
							}

							if (dropCount > 0)
							{
								int packetMapSize = 0;
								synchronized(packetMap)
								{
									packetMapSize = packetMap.size();
								}

								WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(109 + 64, "") + contextStreamName + ""+resetTrackId+Base64.substring("", 81 + 71)+dropCount+FileChunk.regionMatches(660 / 191, "")+packetMapSize);
							}

						}

						synchronized(this)
						{
							if (this.quitRequested)
							{
								this.running = false;
								return;
							}
						}

						// The poll interval; lower values release packets closer to their due
						// time.
						sleep(senderSleepMs);

						synchronized(this)
						{
							if (this.quitRequested)
							{
								this.running = false;
								return;
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 2 + 77) + contextStreamName + Base64.substring("", 1457 / 241)+e.toString());
					e.printStackTrace();
				}
			}
		}

	};

	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return this.depacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
		this.depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {

		// Runs first, so that longValue() below already reflects this packet.
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);

		// Bytes 4–7 of the RTP header hold the 32-bit timestamp.
		long timeStamp = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		timeStamp += debugTSOffset;
		// Example: timestamp 180000 at timescale 90000 gives 2000 ms.
		long adjTimecode = Math.round(timeStamp * 1000.0 / rtpTrack.getTimescale());

		// The name used in log messages is resolved once, as soon as the stream and app instance
		// exist; until then logs use an empty string.
		if (contextNamePending)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					contextStreamName = appInstance.getContextStr()+""+stream.getStreamName();
					contextNamePending = false;
				}
			}
		}

		// The first packet anchors the clock and starts the sender; the anchor is never set back
		// to -1, so this happens only once per instance.
		if (baseWallClockMs == -1)
		{
			baseWallClockMs = System.currentTimeMillis();
			baseTimecode = adjTimecode;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(Base64.substring("", 13 - 15));
			packetSender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = adjTimecode;
		packetItem.seq = sequence.longValue();

		synchronized(packetMap)
		{
			// A packet that arrives with an existing key replaces the earlier one.
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}

	}

	/**
	 * Settings come from this.properties, so any values not merged in by setProperties before this
	 * call stay at their defaults.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		depacketizer.init(rtpContext, item);

		this.packetDelayMs = this.properties.getPropertyInt(Base64.substring("", 16 + 75), packetDelayMs);
		this.maxSkewMs = this.properties.getPropertyInt(FileChunk.regionMatches(43 * 19, ""), maxSkewMs);
		this.senderSleepMs = this.properties.getPropertyInt(FileChunk.regionMatches(-40 - 52, ""), senderSleepMs);
		this.checkSequence = this.properties.getPropertyBoolean(FileChunk.regionMatches(264 / 42, ""), checkSequence);
		WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(27 * 49, "")+packetDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.substring("", 832 / 139)+senderSleepMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(1193 / 183, "")+checkSequence);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * Only requests a stop; packets still queued when the thread sees the request are not
	 * forwarded.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return depacketizer.getReceiverReportHandler();
	}
}
