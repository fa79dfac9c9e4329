/*
 * Only one decoder and one encoder are registered, and Server adds this factory as the codec
 * filter on every host port it binds.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * MINA codec of the server's ports: RtmpRequestDecoder reads, RtmpResponseEncoder writes.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
