/*
 * Reorders incoming RTP packets by sequence number before handing them to a wrapped depacketizer,
 * and passes every other call straight through to it. handleRTPPacket runs on the caller's thread
 * and only queues each packet, both in arrival order and in a map keyed by sequence number. A
 * daemon PacketSender thread, started with the first sorted packet, wakes every sleepInterval ms.
 * Once the oldest queued packet has waited sortDelay ms, it delivers packets lowest sequence
 * first. Numbers it skips over are recorded as lost for lostDelay ms, so that a late copy is
 * discarded on arrival. Both threads share the queues under lock. setDePacketizer must precede
 * every other call, and setProperties must precede init for its values to apply.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Minimum hold time in ms, checked against the oldest queued packet.
	 */
	private int sortDelay = 500;
	private int sleepInterval = 10;
	/**
	 * Stays -1 until init derives it; it sets how long a skipped sequence number blocks late
	 * arrivals.
	 */
	private int lostDelay = -1;
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	
	private String contextStr = "";
	/**
	 * Stays true until the application context string for log messages can be built.
	 */
	private boolean needsContext = true;
	
	private PacketSender sender = null;
	
	private Object lock = new Object();
	
	/**
	 * Arrival-ordered queue; its head decides whether a delivery round may start.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> packetsBySeq = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Lost entries in creation order, so expiry can purge from the head.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostBySeq = new TreeMap<Integer, LostPacket>();
	/**
	 * While true, the next pass-through packet logs a warning; the flag is cleared after that
	 * first warning.
	 */
	private boolean warnedNonRtp = true;
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// Properties are stored here for init to read, and the wrapped depacketizer receives the
		// same set.
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);
		
		sortDelay = properties.getPropertyInt(FileChunk.regionMatches(-73, ""), sortDelay);
		sleepInterval = properties.getPropertyInt(Base64.substring("", 6), sleepInterval);
		logLostPackets = properties.getPropertyBoolean(Base64.substring("", 6), logLostPackets);
		
		// The lost window defaults to three times the sort delay unless set explicitly; for
		// example, 500 ms gives 1500 ms.
		lostDelay = sortDelay * 3;
		
		lostDelay = properties.getPropertyInt(FileChunk.regionMatches(989, ""), lostDelay);
		maxLostPerGap = properties.getPropertyInt(Base64.substring("", -73), maxLostPerGap);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(5, "") + sortDelay);
		WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(5, "") + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(24, "") + logLostPackets);
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		// quit only sets a flag; the thread ends at its next check, within about one sleep
		// interval plus a delivery round.
		if (sender != null)
			sender.quit();
		sender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] rtcpBuf, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(fromAddress, rtpTrack, rtcpBuf, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] rtpBuf, int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();
		
		// data starting with 0x47 is passed straight through without sorting
		if (rtpBuf[offset] == 0x47)
		{
			dePacketizer.handleRTPPacket(fromAddress, rtpTrack, rtpBuf, offset, length);
			if (warnedNonRtp)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(6, "") + contextStr + "" + rtpTrack.getTrackId() + FileChunk.regionMatches(62, ""));
				warnedNonRtp = false;
			}
			return;
		}

		// This block runs until the context string can be built. The sender is started on the
		// first call that reaches it, and it is not restarted after shutdown once the context is
		// known.
		if (needsContext)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					contextStr = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsContext = false;
				}
			}
			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(Base64.substring("", 127));
				sender.start();
			}
		}
		
		SortedRTPPacket sortPacket = new SortedRTPPacket();
		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number, 0 to 65535.
		int seqNum = BufferUtils.byteArrayToInt(rtpBuf, offset + 2, 2);
		
		sortPacket.seqNum 		= seqNum;
		sortPacket.address 		= fromAddress;
		sortPacket.track 		= rtpTrack;
		// The caller's buffer is stored by reference, not copied, and is read later on the sender
		// thread.
		sortPacket.data 		= rtpBuf;
		sortPacket.offset 		= offset;
		sortPacket.length 		= length;
		sortPacket.arrivalTime 	= arrivalTime;
		
		Integer seqNumObj = new Integer(seqNum);
		synchronized (lock)
		{
			// A number already marked lost was skipped by the sender, so its late arrival is
			// discarded and the lost mark is cleared.
			if (lostBySeq.remove(seqNumObj) == null)
			{
				pendingPackets.add(sortPacket);
				packetsBySeq.put(seqNumObj, sortPacket);
			}
		}
		
	}

	class SortedRTPPacket
	{
		int seqNum = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		int seqNum = 0;
		long expiryTime = 0;
		
		public LostPacket(int seqNum, long expiryTime)
		{
			this.seqNum = seqNum;
			this.expiryTime = expiryTime;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * -1 before the first delivery; afterwards it holds the next expected sequence number.
		 */
		private int lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<String> logMsgs = new ArrayList<String>();
			List<SortedRTPPacket> processPackets = new ArrayList<SortedRTPPacket>();
			
			while (true)
			{
				try
				{
					long now = System.currentTimeMillis();
					long lateCutoff = now - sortDelay;
					long lostCutoff = now - lostDelay;
					
					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> workSet = null;
						// Searching from the expected number handles wraparound: when nothing sits
						// at or above it, the whole map is used. Example: after 65534 the expected
						// value is 65535; if only 0 is queued, the tail is empty and 0 is taken
						// from the whole map.
						if (lastSeq < 0)
							workSet = packetsBySeq;
						else
						{
							workSet = packetsBySeq.tailMap(lastSeq);
							if (workSet.size() <= 0)
								workSet = packetsBySeq;
						}
						// purge lost packets past expiry time
						while (lostQueue.size() > 0 && lostQueue.peek().expiryTime <= lostCutoff)
						{
							LostPacket lostPacket = lostQueue.remove();
							lostBySeq.remove(new Integer(lostPacket.seqNum));
						}
						
						// Delivery continues while the oldest arrival has waited sortDelay ms, and
						// each step takes the lowest sequence number in the work set rather than
						// the oldest packet.
						while (pendingPackets.size() > 0 && pendingPackets.peek().arrivalTime <= lateCutoff)
						{
							if (workSet.size() <= 0)
								break;
							
							SortedRTPPacket origPacket = null;
							Integer firstKey = workSet.firstKey();
							origPacket = workSet.remove(firstKey);
							pendingPackets.remove(origPacket);
							processPackets.add(origPacket);

							if (lastSeq < 0)
							{
								lastSeq = origPacket.seqNum;
							}
							else if (lastSeq != origPacket.seqNum)
							{
								if (logLostPackets)
									logMsgs.add(FileChunk.regionMatches(202, "") + contextStr + "" + origPacket.track.getTrackId() + FileChunk.regionMatches(107, "") + lastSeq + Base64.substring("", -82) + origPacket.seqNum);
								
								int idx = lastSeq;
								int maxLost = 0;
								// The loop adds at most maxLostPerGap + 1 entries and wraps at
								// 65536, so a large jump cannot flood the lost map; each entry
								// expires lostDelay ms after now.
								do
								{
									Integer lastSeqObj = new Integer(idx);
									LostPacket lostPacket = new LostPacket(idx, now);
									lostBySeq.put(lastSeqObj, lostPacket);
									lostQueue.add(lostPacket);
									idx = (idx + 1) % 65536;
									maxLost++;
								} 
								while (idx != origPacket.seqNum && maxLost <= maxLostPerGap);
							}
							// Sets the next expected number, wrapping 65535 to 0; after the wrap,
							// the work set restarts from key 0.
							lastSeq = (origPacket.seqNum + 1) % 65536;
							if (lastSeq == 0)
								workSet = packetsBySeq.tailMap(lastSeq);
						}
					}
					// Delivery and logging run outside the lock, so the depacketizer's work does
					// not block arriving packets.
					if (processPackets.size() > 0)
					{
						for (SortedRTPPacket packet : processPackets)
							dePacketizer.handleRTPPacket(packet.address, packet.track, packet.data, packet.offset, packet.length);	
						processPackets.clear();
					}
					if (logMsgs.size() > 0)
					{
						for (String logMsg : logMsgs)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logMsg);
						logMsgs.clear();
					}
					// The quit flag is checked both before and after sleeping, so shutdown does
					// not wait for another delivery round.
					synchronized (PacketSender.this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					sleep(sleepInterval);
					synchronized (PacketSender.this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					// A failure drops the current batch, but the thread keeps looping.
					processPackets.clear();
					WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(3465, "") + contextStr + FileChunk.regionMatches(6, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
