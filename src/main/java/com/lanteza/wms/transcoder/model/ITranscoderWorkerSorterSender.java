/*
 * Takes sorted packet holders and queues them for a worker to send on.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);
}
