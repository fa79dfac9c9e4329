/*
 * MINA message decoder that turns every incoming buffer into a MediaCasterMessage holding a copy
 * of its bytes. Because decodable always answers OK, the demuxing factory sends all input to this
 * decoder. Every call logs a line at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
    public MediaCasterDecoder()
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.substring("", 37 + 111));
    }

    /**
     * Claims every buffer, whatever its contents or length.
     */
    public MessageDecoderResult decodable(IoSession iosession, ByteBuffer bytebuffer)
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.regionMatches(5 * 19, ""));
        return MessageDecoderResult.OK;
    }

    public MessageDecoderResult decode(IoSession iosession, ByteBuffer bytebuffer, ProtocolDecoderOutput protocoldecoderoutput)
        throws Exception
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.substring("", 19 + 92));
        MediaCasterMessage mediacastermessage = new MediaCasterMessage();
        // The array is sized from the buffer's limit, and get fills it from the current position.
        byte msg[] = new byte[bytebuffer.limit()];
        bytebuffer.get(msg);
        mediacastermessage.setMessage(msg);
        // Each decode emits exactly one message, so one network read becomes one
        // MediaCasterMessage with no framing.
        protocoldecoderoutput.write(mediacastermessage);
        return MessageDecoderResult.OK;
    }
}
