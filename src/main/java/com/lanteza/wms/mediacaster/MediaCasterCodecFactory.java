/*
 * Registers MediaCasterDecoder and MediaCasterEncoder with MINA's demuxing codec factory. The
 * factory then picks the decoder through decodable() and the encoder by message type; the
 * constructor logs a line before registering them.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
    public MediaCasterCodecFactory()
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.substring("", 52 - 19));
        super.register(MediaCasterDecoder.class);
        super.register(MediaCasterEncoder.class);
    }
}
