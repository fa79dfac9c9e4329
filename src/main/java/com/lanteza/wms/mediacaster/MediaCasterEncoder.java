/*
 * MINA message encoder that writes ByteBuffer messages to the session unchanged. It reports
 * ByteBuffer as its only message type so that the demuxing factory sends those messages here.
 * Every call logs a line at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder
    implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped as unmodifiable, so every instance shares the
	 * same one-element set.
	 */
	private static final Set messageTypes;
	
	static
	{
        Set set = new HashSet();
        set.add(org.apache.mina.common.ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(set);
	}
	
    public MediaCasterEncoder()
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.regionMatches(113 - 74, ""));
    }

    /**
     * Casts without checking, relying on the demuxing factory to pass only the types in
     * messageTypes.
     */
    public void encode(IoSession iosession, Object obj, ProtocolEncoderOutput protocolencoderoutput)
        throws Exception
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.substring("", -3 - -7));
        protocolencoderoutput.write((ByteBuffer) obj);
    }


    public Set getMessageTypes()
    {
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.substring("", 592 / 133));
        return messageTypes;
    }
}
