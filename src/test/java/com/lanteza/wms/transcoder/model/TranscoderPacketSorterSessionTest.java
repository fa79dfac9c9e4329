/*
 * Checks TranscoderPacketSorterSession, which holds the packets encoders give it for its buffer
 * time and then releases them in timecode order, across renditions and media types. Encoder is a
 * test sender that appends its name and each packet's timecode to a shared list, so the list shows
 * the release order. The first two tests call flush by hand and sleep to pass the buffer time. The
 * third starts the session as a thread that flushes on its own, then shuts it down.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Behind the licence check: the packet sorter holds the encoders' packets for its buffer time,
 * then hands them to their encoders in timecode order, across renditions and media types.
 */
public class TranscoderPacketSorterSessionTest
{
	/**
	 * A sender whose only job is to record "name:timecode" for each packet the sorter hands it.
	 */
	private static class Encoder implements ITranscoderWorkerSorterSender
	{
		final String name;
		final List<String> sent;

		Encoder(String name, List<String> sent)
		{
			this.name = name;
			this.sent = sent;
		}

		public void addSorterPacket(TranscoderPacketSorterHolder holder)
		{
			sent.add(name + holder.packetTimecode);
		}
	}

	@Test
	public void holdsForBufferThenSendsInTimecodeOrder() throws Exception
	{
		List<String> sent = new ArrayList<String>();
		Encoder video1 = new Encoder("v1:", sent);
		Encoder video2 = new Encoder("v2:", sent);
		Encoder audio1 = new Encoder("a1:", sent);

		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		// A buffer time of 200 ms; flush releases no packet younger than that.
		sorter.setBufferSize(200);
		// Each holder pairs a sender with a packet type and a timecode; 9 goes with the video
		// packets here and 8 with the audio ones.
		sorter.addVideoPacket("r1", new TranscoderPacketSorterHolder(video1, 9, 100));
		sorter.addVideoPacket("r1", new TranscoderPacketSorterHolder(video1, 9, 200));
		sorter.addAudioPacket("r1", new TranscoderPacketSorterHolder(audio1, 8, 50));
		sorter.addAudioPacket("r1", new TranscoderPacketSorterHolder(audio1, 8, 150));
		sorter.addVideoPacket("r2", new TranscoderPacketSorterHolder(video2, 9, 100));
		sorter.addVideoPacket("r2", new TranscoderPacketSorterHolder(video2, 9, 120));

		// Flushed at once: every packet is younger than 200 ms, so nothing goes out.
		sorter.flush();
		assertTrue("sent before the buffer time passed: " + sent, sent.isEmpty());

		// 250 ms is past the 200 ms buffer for all six packets.
		Thread.sleep(250);
		sorter.flush();
		assertEquals(6, sent.size());
		assertEquals("a1:50", sent.get(0));
		// equal timecodes go out together, before any later one
		assertEquals(new HashSet<String>(Arrays.asList("v1:100", "v2:100")), new HashSet<String>(sent.subList(1, 3)));
		// Sorted by timecode across renditions r1 and r2: 50, 100, 100, 120, 150, 200.
		assertEquals(Arrays.asList("v2:120", "a1:150", "v1:200"), sent.subList(3, 6));
	}

	@Test
	public void bufferTimeCountsFromTheSourcePacketsSubmission() throws Exception
	{
		List<String> sent = new ArrayList<String>();
		Encoder video = new Encoder("v:", sent);
		Encoder audio = new Encoder("a:", sent);

		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		sorter.setBufferSize(200);
		// the source video packet near timecode 1000 came in long ago; the audio one just now
		sorter.addVideoSubmitTimecode(1000);
		Thread.sleep(250);
		sorter.addAudioSubmitTimecode(1000);

		sorter.addVideoPacket("r", new TranscoderPacketSorterHolder(video, 9, 1010));
		sorter.addAudioPacket("r", new TranscoderPacketSorterHolder(audio, 8, 1020));
		// Video 1010 is released because its source came in 250 ms ago, past the 200 ms buffer;
		// audio 1020's source came in just now, so it still waits.
		sorter.flush();
		assertEquals(Arrays.asList("v:1010"), sent);
	}

	@Test
	public void runningSorterSendsAndStopsOnShutdown() throws Exception
	{
		final List<String> sent = new ArrayList<String>();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		// A small buffer and a 5 ms flush interval let the running thread release the packet
		// quickly.
		sorter.setBufferSize(10);
		sorter.setFlushInterval(5);
		// A daemon thread, so a sorter that fails to stop cannot keep the JVM alive.
		sorter.setDaemon(true);
		sorter.start();
		try
		{
			Encoder audio = new Encoder("a:", sent)
			{
				// Notifies under the list's lock, so the waiting test thread wakes as soon as the
				// packet arrives.
				public void addSorterPacket(TranscoderPacketSorterHolder holder)
				{
					synchronized(sent)
					{
						super.addSorterPacket(holder);
						sent.notifyAll();
					}
				}
			};
			sorter.addAudioPacket("r", new TranscoderPacketSorterHolder(audio, 8, 7));
			synchronized(sent)
			{
				long end = System.currentTimeMillis() + 2000;
				// Waits about 2 s at most; the loop handles spurious wakeups and a notify that
				// came before the wait began.
				while (sent.isEmpty() && System.currentTimeMillis() < end)
					sent.wait(50);
				assertEquals(Arrays.asList("a:7"), sent);
			}
		}
		finally
		{
			// shutdown, then a join limited to 2 s; isAlive afterwards shows whether the thread
			// really ended.
			sorter.shutdown();
			sorter.join(2000);
		}
		assertFalse(sorter.isAlive());
	}
}
