/*
 * size counts the whole block, header included; writePendingBlocks stamps the header from timecode
 * and sends bytes 0 through size.
 */
package com.lanteza.wms.rtp.packetizer;

// one RTP packet waiting to be sent: its buffer (12 bytes kept free for the RTP header), size and RTP timestamp
public class PendingBlock
{
	public byte[] buffer = null;
	public int size = 0;
	public long timecode = 0;

	public PendingBlock(byte[] buffer, int size, long timecode)
	{
		this.buffer = buffer;
		this.size = size;
		this.timecode = timecode;
	}
}
