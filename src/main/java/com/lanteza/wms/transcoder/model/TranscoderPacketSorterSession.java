/*
 * A background thread that holds packets per stream in separate audio, video and data queues and
 * releases them in packet-timecode order once they have waited bufferSize milliseconds. Producers
 * first record submit times with add*SubmitTimecode, then queue holders with add*Packet, which
 * take each holder's submit time from the nearest recorded timecode. run calls flush every
 * flushInterval milliseconds until shutdown. flush takes the queues under lock, repeatedly removes
 * all heads sharing the lowest timecode while any head is older than the buffer time, then sends
 * the removed packets outside the lock. lock guards the stream map and queues, while each timecode
 * map has its own mapLock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Defaults: at most 500 remembered timecodes per map, a 750 ms hold time before packets become
	 * eligible, and 75 ms between flushes.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	public static final int DEFAULTBUFFERSIZE = 750;
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();

	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	
	protected Object lock = new Object();
	
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	
	protected long addIndex = 0;
	
	public TranscoderPacketSorterSession()
	{
		videoTimecodeMap.debug = false;
	}
	
	/**
	 * Only clears the flag; run checks it after each flush and after each sleep, so the thread
	 * ends after at most one more flush and one sleep.
	 */
	public void shutdown()
	{
synchronized(lock)
{
		running = false;
}
	}
	
	public void addVideoSubmitTimecode(long submitTimecode)
	{
		videoTimecodeMap.addSubmitTimecode(submitTimecode);
	}

	public void addAudioSubmitTimecode(long submitTimecode)
	{
		audioTimecodeMap.addSubmitTimecode(submitTimecode);
	}

	public void addDataSubmitTimecode(long submitTimecode)
	{
		dataTimecodeMap.addSubmitTimecode(submitTimecode);
	}

	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder sorterHolder)
	{
		// The lookup runs outside lock because the map has its own lock; on an empty map it
		// returns -1 and the holder keeps its creation time.
		long submitTime = videoTimecodeMap.lookupTimecode(sorterHolder.packetTimecode);

		if (submitTime >= 0L)
			sorterHolder.submitTimecode = submitTime;

		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
		        sorterStreams.put(streamName, sorterStream);
			}
			if (sorterStream.videoList == null)
				sorterStream.videoList = new LinkedList<TranscoderPacketSorterHolder>();
			
			// Clamping keeps submit times non-decreasing along each queue, so the head is always
			// the oldest and flush need only check heads: last 1000 and new 990 stores 1000.
			if (sorterStream.videoList.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = sorterStream.videoList.get(sorterStream.videoList.size()-1);
				if (sorterHolder.submitTimecode < lastHolder.submitTimecode)
				{
					sorterHolder.submitTimecode = lastHolder.submitTimecode;
				}
			}
			
			// Stamps the holder with the count of flushes started so far.
			sorterHolder.addIndex = addIndex;
			sorterStream.videoList.add(sorterHolder);
		}
	}

	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder sorterHolder)
	{
		// Same as addVideoPacket, using the audio map and the stream's audio queue.
		long submitTime = audioTimecodeMap.lookupTimecode(sorterHolder.packetTimecode);
		
		if (submitTime >= 0L)
			sorterHolder.submitTimecode = submitTime;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
		        sorterStreams.put(streamName, sorterStream);
			}
			if (sorterStream.audioList == null)
				sorterStream.audioList = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.audioList.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = sorterStream.audioList.get(sorterStream.audioList.size()-1);
				if (sorterHolder.submitTimecode < lastHolder.submitTimecode)
				{
					sorterHolder.submitTimecode = lastHolder.submitTimecode;
				}
			}

			sorterHolder.addIndex = addIndex;
			sorterStream.audioList.add(sorterHolder);
		}
	}
	
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder sorterHolder)
	{
		// Same as addVideoPacket, using the data map and the stream's data queue.
		long submitTime = dataTimecodeMap.lookupTimecode(sorterHolder.packetTimecode);
		
		if (submitTime >= 0L)
			sorterHolder.submitTimecode = submitTime;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
		        sorterStreams.put(streamName, sorterStream);
			}
			if (sorterStream.dataList == null)
				sorterStream.dataList = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.dataList.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = sorterStream.dataList.get(sorterStream.dataList.size()-1);
				if (sorterHolder.submitTimecode < lastHolder.submitTimecode)
				{
					sorterHolder.submitTimecode = lastHolder.submitTimecode;
				}
			}

			sorterHolder.addIndex = addIndex;
			sorterStream.dataList.add(sorterHolder);
		}
	}
	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	/**
	 * Read by all three timecode maps when they trim, so a lower value takes effect at each map's
	 * next addSubmitTimecode.
	 */
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}
	
	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	public void flush()
	{
		long thisTime = System.currentTimeMillis();
		// Packets submitted before this cutoff are due: at 10000 ms with bufferSize 750 the cutoff
		// is 9250.
		long bufferTime = thisTime - ((long)bufferSize);

		LinkedList<SorterListHolder> sorterListHolders = new LinkedList<SorterListHolder>();
		
		synchronized(lock)
		{
			for(Iterator<SorterStream> it=sorterStreams.values().iterator(); it.hasNext();)
			{
				SorterStream sorterStream = it.next();
			
				// Holders wrap the live queues, so removals below empty the stream's own lists;
				// within a stream, equal-timecode heads are taken audio, video, then data, but
				// stream order follows HashMap iteration.
				if (sorterStream.audioList != null)
					sorterListHolders.add(new SorterListHolder(sorterStream, 8, sorterStream.audioList));
				if (sorterStream.videoList != null)
					sorterListHolders.add(new SorterListHolder(sorterStream, 9, sorterStream.videoList));
				if (sorterStream.dataList != null)
					sorterListHolders.add(new SorterListHolder(sorterStream, 18, sorterStream.dataList));
			}
			
			addIndex++;
		}
		
		// No stream has any queue yet, so there is nothing to sort.
		if (sorterListHolders.size() <= 0)
			return;

		LinkedList<SorterItemHolder> sorterItemHolders = new LinkedList<SorterItemHolder>();
		
		// Each pass stops unless some head is past the cutoff; if one is, it removes the
		// lowest-timecode heads across all queues, even when those heads have not expired
		// themselves.
		while(true)
		{
			boolean timeExpired = false;
			
			// check buffer time
			synchronized(lock)
			{
				for(Iterator<SorterListHolder> it = sorterListHolders.iterator(); it.hasNext();)
				{
					SorterListHolder sorterListHolder = it.next();
					if (sorterListHolder.list.size() <= 0)
						continue;
					if (sorterListHolder.list.peek().submitTimecode < bufferTime)
					{
						timeExpired = true;
						break;
					}
				}
			}
			
			if (!timeExpired)
				break;
	
			// find the lowest timecode
			
			long packetTimecode = -1;
			LinkedList<SorterListHolder> tcis = new LinkedList<SorterListHolder>();
			
			synchronized(lock)
			{
				for(Iterator<SorterListHolder> it = sorterListHolders.iterator(); it.hasNext();)
				{
					SorterListHolder sorterListHolder = it.next();
					if (sorterListHolder.list.size() <= 0)
						continue;

					TranscoderPacketSorterHolder packetHolder = sorterListHolder.list.peek();
					// -1 marks that no head has been seen yet; a lower timecode restarts the set
					// of winners.
					if ((packetTimecode < 0) || (packetHolder.packetTimecode < packetTimecode))
					{
						packetTimecode = packetHolder.packetTimecode;
						tcis.clear();
					}
					// Collecting ties lets audio and video with the same timecode leave in the
					// same pass.
					if (packetHolder.packetTimecode == packetTimecode)
						tcis.add(sorterListHolder);
				}
			}
			if (tcis.size() <= 0)
				break;
			
			synchronized(lock)
			{
				for(Iterator<SorterListHolder> it = tcis.iterator(); it.hasNext();)
				{
					SorterListHolder sorterListHolder = it.next();
					TranscoderPacketSorterHolder packetHolder = sorterListHolder.list.remove();
					sorterItemHolders.add(new SorterItemHolder(sorterListHolder, packetHolder));
				}
				tcis.clear();
			}
		}
		
		// Sending happens outside lock so producers can keep queuing while sender callbacks run;
		// packets go out in removal order.
		if (sorterItemHolders.size() > 0)
		{
			// send packets
			for(Iterator<SorterItemHolder> it = sorterItemHolders.iterator(); it.hasNext();)
			{
				SorterItemHolder sorterItemHolder = it.next();
				TranscoderPacketSorterHolder packetHolder = sorterItemHolder.packetHolder;
				packetHolder.send();
			}
		}
	}

	public void run()
	{
		while(true)
		{
			try
			{
				flush();
			}
			catch(Exception e)
			{
				// A failing flush is logged and the loop continues, so one error does not stop the
				// thread.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(FileChunk.regionMatches(4 - -39, "") + this.sorterName + Base64.substring("", 9 + 32) + e.toString());
			}

			synchronized(lock)
			{
				if (!running)
					break;
			}
			// An interrupted sleep is ignored; the running flag is the only way to stop.
			try{Thread.currentThread().sleep(flushInterval);}catch(Exception e){}
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
	}

	/**
	 * Pairs a removed packet with the queue wrapper it came from.
	 */
	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;
		
		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packetHolder)
		{
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}

	/**
	 * Associates a stream's live queue with a numeric type code and its stream.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> list = null;
		SorterStream stream = null;
		int type = 0;
		
		public SorterListHolder(SorterStream stream, int type, LinkedList<TranscoderPacketSorterHolder> list)
		{
			this.stream = stream;
			this.type = type;
			this.list = list;
		}
	}

	/**
	 * Per-stream-name queues, each created on its first packet by the matching add*Packet.
	 */
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioList = null;
		LinkedList<TranscoderPacketSorterHolder> videoList = null;
		LinkedList<TranscoderPacketSorterHolder> dataList = null;
		
		String name = null;
		
		SorterStream(String name)
		{
			this.name = name;
		}
		
		/**
		 * The copy has new lists holding the same holder objects, so editing a holder shows in
		 * both.
		 */
		public SorterStream clone()
		{
			SorterStream retv = new SorterStream(name);
			
			if (this.audioList != null)
			{
				retv.audioList = new LinkedList<TranscoderPacketSorterHolder>();
				retv.audioList.addAll(this.audioList);
			}
			if (this.videoList != null)
			{
				retv.videoList = new LinkedList<TranscoderPacketSorterHolder>();
				retv.videoList.addAll(this.videoList);
			}
			if (this.dataList != null)
			{
				retv.dataList = new LinkedList<TranscoderPacketSorterHolder>();
				retv.dataList.addAll(this.dataList);
			}
			
			return retv;
		}

	}
	
	/**
	 * Remembers, for each packet timecode, the wall-clock time it was submitted, capped at
	 * timcodeMapCount entries, with timecodes keeping insertion order so the oldest entries are
	 * evicted first.
	 */
	class SorterTimecodeMap
	{
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object mapLock = new Object();
		boolean debug = false;
		
		final void addSubmitTimecode(long submitTimecode)
		{
			long thisTime = System.currentTimeMillis();
			
			Long thisTimeLong = new Long(thisTime);
			Long submitTimecodeLong = new Long(submitTimecode);
			if (debug)
				System.out.println(Base64.substring("", 102 + 105) + submitTimecodeLong.longValue() + FileChunk.regionMatches(-51 - 23, "") + thisTimeLong.longValue());
			
			synchronized(mapLock)
			{
				timecodes.add(submitTimecodeLong);
				// A repeated timecode overwrites its time in the map but is appended again to the
				// list, so evicting the earlier copy removes the map entry too.
				timecodeMap.put(submitTimecodeLong, thisTimeLong);
				
				// Eviction is first in, first out: with a cap of 500, the 501st add removes the
				// oldest recorded timecode.
				while(timecodeMap.size() > timcodeMapCount)
				{
					Long tcl = timecodes.remove(0);
					timecodeMap.remove(tcl);
				}
			}
		}
		
		// returns the submit time of the given timecode, or of the nearest known one
		final long lookupTimecode(long timecode)
		{
			long retv = -1L;
			Long retvLong = null;
			
			Long timecodeLong = new Long(timecode);

			synchronized(mapLock)
			{
				retvLong = timecodeMap.get(timecodeLong);
				// An exact match wins; otherwise the map is searched for neighbours, and an empty
				// map returns -1.
				if ((retvLong == null) && (timecodeMap.size() > 0))
				{
					SortedMap<Long, Long> tailMap = timecodeMap.tailMap(timecodeLong);
					SortedMap<Long, Long> headMap = timecodeMap.headMap(timecodeLong);
					
					if (headMap.size() <= 0)
					{
						retvLong = timecodeMap.get(tailMap.firstKey());
					}
					else if (tailMap.size() <= 0)
					{
						retvLong = timecodeMap.get(headMap.lastKey());
					}
					else
					{
						long timecodeNext = tailMap.firstKey().longValue();
						long timecodePrev = headMap.lastKey().longValue();
						
						// Ties go to the earlier timecode: with keys 100 and 200, looking up 150
						// returns the time for 100, and 160 returns the time for 200.
						if (Math.abs(timecode - timecodeNext) < Math.abs(timecode - timecodePrev))
							retvLong = timecodeMap.get(timecodeNext);
						else
							retvLong = timecodeMap.get(timecodePrev);
					}
				}
			}
			
			if (retvLong != null)
				retv = retvLong.longValue();
			
			return retv;
		}
	}


}
