/*
 * Receives raw bytes from a media caster as MINA ByteBuffers.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer buffer);
}
