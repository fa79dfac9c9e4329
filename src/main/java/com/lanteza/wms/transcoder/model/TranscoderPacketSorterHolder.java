/*
 * Wraps one outgoing packet for the sorter: its RTP fragments, type and packet timecode, plus the
 * wall-clock submit and encode times stamped at construction. TranscoderPacketSorterSession may
 * replace submitTimecode and sets addIndex when the holder is queued, and calls send() once the
 * packet's turn comes, which hands the holder to its sender.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class TranscoderPacketSorterHolder
{
	protected long submitTimecode = -1L;
	protected long encodeTimecode = -1L;
	protected long packetTimecode = -1L;
	protected int packetType = 0;
	protected RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
	protected ITranscoderWorkerSorterSender sorterSender  = null;
	protected long addIndex = 0;

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTime)
	{
		sorterSender = sender;
		packetType = type;
		packetTimecode = packetTime;
		
		encodeTimecode = System.currentTimeMillis();
		// Submit time starts equal to creation time; the session replaces it only when its
		// timecode map finds a recorded submit time.
		submitTimecode = encodeTimecode;
	}

	public void addFragment(byte[] buffer, int offs, int len)
	{
		RTPPacketFragment packetFragment = new RTPPacketFragment(buffer, offs, len);
		fragmentList.addPacketFragment(packetFragment);
	}

	public void addFragment(byte[] buffer)
	{
		// Wraps the whole array; a null buffer throws NullPointerException here.
		RTPPacketFragment packetFragment = new RTPPacketFragment(buffer, 0, buffer.length);
		fragmentList.addPacketFragment(packetFragment);
	}
	
	public void send()
	{
		// With no sender the holder is silently dropped.
		if (sorterSender != null)
			sorterSender.addSorterPacket(this);
	}

}
