/*
 * Keeps one linked list sorted by absolute timecode. addPacket inserts each arrival into place,
 * and getPackets drains a sorted prefix, both under the object's lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts the audio, video and data packets of a live stream, which may come in out of timecode
 * order, back in order. Packets wait in the sorter, ordered by absolute timecode (packets with
 * the same timecode keep their arrival order), until they have waited the sort window; then they
 * and every packet with a timecode not after theirs are handed on.
 */
public class LiveReceiverPacketSorter
{
	class SortEntry
	{
		AMFPacket packet = null;
		long timecode = 0;
		long addTime = 0;

		SortEntry(AMFPacket packet, long addTime)
		{
			this.packet = packet;
			this.timecode = packet.getAbsTimecode();
			this.addTime = addTime;
		}
	}

	private LinkedList<SortEntry> entries = new LinkedList<SortEntry>();

	public LiveReceiverPacketSorter()
	{
	}

	public synchronized void addPacket(AMFPacket packet, long currentTime)
	{
		if (packet == null)
			return;

		SortEntry entry = new SortEntry(packet, currentTime);
		// The search starts at the tail, so a packet arriving in order is placed after one
		// comparison.
		ListIterator<SortEntry> it = entries.listIterator(entries.size());
		while (it.hasPrevious())
		{
			SortEntry previous = it.previous();
			if (previous.timecode <= entry.timecode)
			{
				// Stepping forward again puts the cursor after the first entry from the end that
				// is not later, so a new packet goes behind packets with the same timecode; if
				// none qualifies, the loop ends at the head and the packet goes first. Example:
				// with 100, 200, 300 present, 250 lands between 200 and 300.
				it.next();
				break;
			}
		}
		it.add(entry);
	}

	public void addAudio(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addVideo(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	public void addData(AMFPacket packet, long currentTime)
	{
		addPacket(packet, currentTime);
	}

	/**
	 * Returns, in timecode order, the packets that may leave the sorter at the given time: those
	 * that came in at least sortWindow milliseconds ago and those with a timecode not after theirs.
	 * A window of zero or less hands on every packet.
	 */
	public synchronized List<AMFPacket> getPackets(long currentTime, long sortWindow)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		if (entries.isEmpty())
			return ret;

		long releaseTC = Long.MIN_VALUE;
		boolean release = false;
		for (SortEntry entry : entries)
		{
			if (sortWindow <= 0 || currentTime - entry.addTime >= sortWindow)
			{
				// releaseTC becomes the largest timecode among packets that have waited long
				// enough; the release flag lets even Long.MIN_VALUE count as found.
				if (!release || entry.timecode > releaseTC)
					releaseTC = entry.timecode;
				release = true;
			}
		}
		if (!release)
			return ret;

		// Example: 100 added at 0, 150 at 900, 200 at 50, window 500, time 1000: 100 and 200 have
		// waited, so releaseTC is 200, and 150 leaves with them though it waited only 100 ms.
		while (!entries.isEmpty() && entries.getFirst().timecode <= releaseTC)
			ret.add(entries.removeFirst().packet);

		return ret;
	}
}
