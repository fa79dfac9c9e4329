/*
 * Queues outgoing data work for one transcoder destination and forwards it, one item per pass, to
 * that destination's publisher or to the session's packet sorter. The three add methods and run()
 * share the frames list under the session data lock. The add methods append and call runIfNeeded.
 * run() removes items under the lock, then sends them outside it. init must run before any other
 * method, because it sets name, sessionDestination and the lock that every other method uses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Destination name, set in init; it selects the session destination and keys packets handed to
	 * the sorter.
	 */
	private String name = null;

	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;

	private TranscoderSessionDestination sessionDestination = null;

	private long timecode = -1;

	/**
	 * FIFO of pending work, guarded by lock: appended at the tail by the add methods and removed
	 * from the head in run(), which a LinkedList does without shifting.
	 */
	private List<TranscoderEncodeFrameHolder> frames = new LinkedList<TranscoderEncodeFrameHolder>();
	
	/**
	 * Stays true until init copies the destination's own flag.
	 */
	private boolean passThrough = true;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);

		name = destinationData.getDestination().getName();

		sessionData = transcodingSession.getSessionData();

		sessionDestination = transcodingSession.getSessionDestination(name);

		// Replaces the inherited lock with the session data lock, so this worker's queue shares
		// one monitor with every other user of that session data.
		lock = sessionData.getLock();
		
		passThrough = destinationData.isPassThrough();

		this.destinationData = destinationData;
	}

	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized (lock)
		{
			frames.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		synchronized (lock)
		{
			frames.add(new TranscoderEncodeFrameHolder(onMetadataPacket,timecode,isSetDataFrame));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			frames.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}	
	}
	
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		// onMetadata packets are dropped here; metadata reaches the queue only through the two
		// metadata-specific add methods.
		if(!FLVUtils.isOnMetadataPacket(amfPacket))
		{
			synchronized (lock)
			{
				frames.add(new TranscoderEncodeFrameHolder(amfPacket));
				runIfNeeded();
			}
		}
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker reports no work even when frames are still queued.
			if (!active)
				return false;

			return frames.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		// Returns true only if updateOnMetadata returns without throwing; any exception is logged
		// and yields false.
		boolean ret = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket,timecode,isSetDataFrame);
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 225 / 33) + name + FileChunk.regionMatches(31 * 31, "") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();

			// With a sorter present, the packet is wrapped as a single-fragment holder carrying
			// its absolute timecode and given to the sorter under this destination's name. Without
			// one, it goes straight to the publisher under the destination lock.
			if (packetSorter != null)
			{
				// 18 is the FLV data packet type
				TranscoderPacketSorterHolder sorterPacket = new TranscoderPacketSorterHolder(TranscoderWorkerDataEncoder.this, 18, amfPacket.getAbsTimecode());
				sorterPacket.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				packetSorter.addDataPacket(name, sorterPacket);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					// A missing publisher drops the packet silently, and the method still returns
					// true.
					if (publisher != null)
						publisher.addDataData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 18 + 8) + name + FileChunk.regionMatches(47 - -47, "") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					// Declares the fragment count and timecode first, then appends every fragment
					// in list order, all under the destination lock so no other write interleaves.
					publisher.startDataData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for(RTPPacketFragment frag : (List<RTPPacketFragment>) (List) sorterHolder.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(frag.getBuffer(), frag.getOffset(), frag.getLen());
				}
			}

			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(38 - 13, "") + name + FileChunk.regionMatches(-45 - 51, "") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	


	public void run()
	{
		TranscoderEncodeFrameHolder holder;

		int cycleCount = 0;

		// Each pass takes one holder under the lock and sends it after releasing the lock, so
		// producers are not blocked while publishing. An exception in one pass is logged and the
		// loop moves on to the next holder.
		while (true)
		{
			try
			{
				holder = null;

				synchronized (lock)
				{
	
					boolean exitLoop = false;

					// Because the cap check uses >, one run handles at most maxCycleCount+1
					// holders; with maxCycleCount 10 it stops after 11. isRunning is cleared and
					// runIfNeeded is called while the lock is still held, so holders left in the
					// queue can start another run.
					if (!active || cycleCount > maxCycleCount)
					{
						exitLoop = true;
					}
					else if (frames.size() > 0)
					{
						holder = frames.remove(0);
						cycleCount++;
					}
					else
					{
						exitLoop = true;
					}

					if (exitLoop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// One holder may carry a packet, onMetadata data and a sorter holder; each
				// non-null part is sent in that order.
				if(holder.packet != null)
					sendPassThroughPacket(holder.packet);
				if(holder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(holder.onMetadataPacket,holder.timecode,holder.isSetDataFrame);
				if(holder.sorterHolder != null)
					sendSorterHolder(holder.sorterHolder);
				
				// Called after every holder, whatever it contained.
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.regionMatches(505 / 163, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
	
}
