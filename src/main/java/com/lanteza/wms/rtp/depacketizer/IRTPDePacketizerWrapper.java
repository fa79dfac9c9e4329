/*
 * A depacketizer that takes another depacketizer through setDePacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
