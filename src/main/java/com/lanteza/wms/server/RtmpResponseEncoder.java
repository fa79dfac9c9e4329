/*
 * Turns a response message into bytes for the MINA demux codec, which routes RtmpResponseMessage
 * here through getMessageTypes. outputHeader writes the status line, the header map, a length line
 * and the blank line. For SSL sessions, encode sends one flat buffer through encodeExpand.
 * Otherwise it sends a one-byte marker buffer that carries the header and body buffers as a
 * FastMinaMessage.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	private final static Set messageTypes;
	
	static
	{
		Set s = new HashSet();
		s.add(com.lanteza.wms.server.RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(s);
	}

	private final static byte[] crlf = { 13, 10 };

	
	/**
	 * Returns the buffer position reached, or 0 when the message sends no header. With a null
	 * buffer it writes into a private 1 KB auto-expanding buffer that is then discarded, so only
	 * the count is returned. Errors are printed and the position reached so far is returned.
	 */
	public static int outputHeader(RtmpResponseMessage message, ByteBuffer buffer)
	{
		if (buffer == null)
		{
			buffer = ByteBuffer.allocate(1024);
			buffer.setAutoExpand(true);
		}
		
		if (!message.isSendHeader())
			return 0;
		
		try
		{
			// setup charset encoder
			CharsetEncoder enc = CharsetUtil.getDefaultCharset().newEncoder();
	
			// prepare header
			buffer.putString(message.getProtocolStr()+" ", enc);
			buffer.putString(String.valueOf(message.getResponseCode()), enc);
			String statusText = HTTPUtils.statusCodeToStr(message.getResponseCode());
			buffer.putString(" "+statusText, enc);
			buffer.put(crlf);
	
			Map<String, String> headers = message.getHeaders();
			for (Map.Entry<String, String> entry : headers.entrySet())
			{
				buffer.putString(entry.getKey(), enc);
				buffer.putString(Base64.substring("", -35-59), enc);
				buffer.putString(entry.getValue(), enc);
				buffer.put(crlf);
			}
	
			// With no forced length, the body length is written even when it is 0, and 0 is
			// written when the body is not sent. A forced length replaces it but is written only
			// when above 0. Example: forced -1 with a 500-byte body writes 500, forced 0 omits the
			// line, forced 1200 writes 1200.
			long varValue = 0;
			boolean isVarValueSet = false;
			
			if (message.isSendBody())
				varValue = message.getBodyLength();
			
			// a forced content length overrides the body length
			long forcedContentLength = message.getForcedContentLength();
			if (forcedContentLength >= 0)
			{
				varValue = forcedContentLength;
				isVarValueSet = true;
			}
			
			if ((!isVarValueSet && varValue >= 0) || (isVarValueSet && varValue > 0))
			{
				buffer.putString(Base64.substring("", 924/185), enc);
				buffer.putString(String.valueOf(varValue), enc);
				buffer.put(crlf);
			}
			
			buffer.put(crlf);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return buffer.position();
	}

	@SuppressWarnings("unused")
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage) message;

		// expand expected
		ByteBuffer out_buffer = ByteBuffer.allocate(response.getContentLength()+1024);
		out_buffer.setAutoExpand(true);
		
		try
		{
			int headerlen = outputHeader(response, out_buffer);

			if (response.isSendBody())
			{
	
				// write the body
				int bodylen = 0;
				List<ByteBuffer> body_list = response.getBodyList();
				// Each body buffer is copied into the single output buffer after the header.
				for (ByteBuffer b : body_list)
				{
					int blen = out_buffer.limit() - out_buffer.position(); 
					out_buffer.put(b);
					bodylen += blen;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		out_buffer.flip();
		out.write(out_buffer);
	}

	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// Session info comes from a session attribute under a fixed key. SSL sessions take the
		// copying path.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.substring("", 10 - -40));
		if (sessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
		
		try
		{
			RtmpResponseMessage response = (RtmpResponseMessage) message;
			// dynamic expand
			ByteBuffer out_buffer = ByteBuffer.allocate(1024);
			out_buffer.setAutoExpand(true);
	
			int headerlen = outputHeader(response, out_buffer);
			
			// Body size plus header bytes, taken before the body list is trimmed. Example: 180
			// header bytes and a 5000-byte body give 5180.
			int totalContentLength = response.getContentLength() + out_buffer.position();
			out_buffer.flip();
			
			List<ByteBuffer> body_list = response.getBodyList();
			if (!response.isSendBody())
				body_list.clear();
			
			// The flipped header buffer goes first in the list so it is written before the body
			// buffers.
			if (response.isSendHeader())
				body_list.add(0, out_buffer);
			
			// header and body buffers travel as the extra of a one-byte buffer
			ByteBuffer ret_buffer = ByteBuffer.allocate(1, false);
			FastMinaMessage.setExtra(ret_buffer, new FastMinaMessage(body_list, totalContentLength));
			ret_buffer.put((byte)0);
			ret_buffer.flip();
	
			out.write(ret_buffer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
