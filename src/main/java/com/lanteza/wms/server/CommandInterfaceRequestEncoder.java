/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP-style byte stream for MINA's
 * demultiplexing encoder. The stream holds a status line built from the protocol string, the
 * numeric code and its text from HTTPUtils, then one line per header. A length line follows when
 * the body is non-empty, then a blank line and the raw body. getMessageTypes tells the demux
 * encoder which message class to route here, and encode builds one buffer per message and writes
 * it to the encoder output.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
	/**
	 * The classes routed to this encoder, wrapped unmodifiable so callers of getMessageTypes
	 * cannot change the routing.
	 */
	private static final Set messageTypes;
    
    static
    {
        Set set = new HashSet();
        set.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
    }

    public Set getMessageTypes()
    {
        return messageTypes;
    }
    
    /**
     * CR LF terminator written after the status line, after each header, after the length line and
     * as the closing blank line.
     */
    private final static byte[] crlf = new byte[] {13, 10};

	public void encode(IoSession session, Object obj, ProtocolEncoderOutput out)
			throws Exception
	{
		CharsetEncoder enc = CharsetUtil.getDefaultCharset().newEncoder();
        // Starts at 1024 bytes; auto-expand lets a large body grow the buffer instead of
        // overflowing it.
        ByteBuffer buf = ByteBuffer.allocate( 1024 );
        buf.setAutoExpand( true );
		
		CommandInterfaceResponseMessage msg = (CommandInterfaceResponseMessage)obj;
		        
        buf.putString(msg.getProtocolStr()+" ", enc);
        buf.putString(String.valueOf(msg.getResponseCode()), enc);
        buf.putString(" "+HTTPUtils.statusCodeToStr(msg.getResponseCode()), enc);
        buf.put(crlf);
		
		Set<String> headerNames = msg.getHeaderNames();
		for(String headerName : headerNames)
		{
			String val = msg.getHeader(headerName);
	        buf.putString(headerName, enc);
	        // A constant separator string is written between each header name and its value.
	        buf.putString(FileChunk.regionMatches(55 - -5, ""), enc);
            buf.putString(val, enc);
	        buf.put(crlf);
		}
		
		byte[] body = msg.getBody();
		
		// A null body counts as length 0, so no length line is written and only the blank line
		// ends the message.
		int bodyLen = 0;
		if (body != null)
			bodyLen = body.length;
		
		if (bodyLen > 0)
		{
			// Two constant strings come before the decimal body length, so a 5 byte body writes
			// "5" and then CR LF.
			buf.putString(Base64.substring("", 33 * 57), enc);
	        buf.putString(Base64.substring("", 27 * 19), enc);
	        buf.putString(bodyLen+"", enc);
	        buf.put(crlf); 
		}
        
        // Blank line ending the header block; it is written even when there are no headers and no
        // body.
        buf.put(crlf);
        
        if (body != null)
        	buf.put(body);
		
		// Flip sets the limit to the bytes written and the position to 0, so the output reads the
		// message from its start.
		buf.flip();
        
        out.write( buf );
	}

}
