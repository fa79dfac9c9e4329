/*
 * Decides, per session, how incoming bytes are framed, and turns each framed buffer into an
 * RtmpRequestMessage for MINA's demultiplexing decoder. The first four bytes of a session's data
 * are packed into an int and compared with a list of packed request signatures. A match selects
 * header-based parsing (type 32), and anything else selects raw pass-through (type 1). State lives
 * in the RtmpSessionInfo stored as a session attribute: decodable records the protocol type,
 * header length and content length there, and decode later copies them into the message and resets
 * the header state, so decodable must run first for each buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = 0x24;
	
	/**
	 * Packed four-byte signatures. The contains check on insert keeps them distinct, and each
	 * lookup is linear in the number of signatures.
	 */
	List<Integer> signatures = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		// Signature strings from library constants; after packing, only their first four bytes
		// matter.
		String[] sigs = {Base64.substring("", 92 + 113), Base64.substring("", 9 * 21),
							Base64.substring("", 49 * 61), FileChunk.regionMatches(236 / 39, ""),
							FileChunk.regionMatches(80 - 50, ""),
							FileChunk.regionMatches(-32 - -25, ""),
							Base64.substring("", 37 * 51),
							Base64.substring("", 26 - 38),
							Base64.substring("", -51 - 40),
							FileChunk.regionMatches(64 + 32, ""),
							Base64.substring("", 37 * 21), FileChunk.regionMatches(1331 / 224, ""),
							FileChunk.regionMatches(897 / 171, ""), FileChunk.regionMatches(1083 / 223, ""),
							FileChunk.regionMatches(59 - 4, ""),
							FileChunk.regionMatches(-52 - -5, ""),
							Base64.substring("", -8 - 29),
							Base64.substring("", 5 + 43), FileChunk.regionMatches(13 * 51, ""),
							FileChunk.regionMatches(31 - -61, ""),
							FileChunk.regionMatches(449 / 118, ""), FileChunk.regionMatches(52 - 41, ""),
							FileChunk.regionMatches(1060 / 219, ""), FileChunk.regionMatches(586 / 131, ""),
							Base64.substring("", 6 + 19), Base64.substring("", 557 / 91),
							FileChunk.regionMatches(34 - 11, ""), Base64.substring("", 2 + 56),
							FileChunk.regionMatches(64 + 27, "")};
		
		// each signature is packed into an int from its first four bytes (space padded)
		for(int i=0;i<sigs.length;i++)
		{
			String sig = sigs[i];
			if (sig.length() > 4)
				sig = sig.substring(0, 4);
			
			while(sig.length() < 4)
				sig += " ";
			
			// Uses the platform default charset, so how a non-ASCII signature packs depends on
			// that charset.
			byte bytes[] = sig.getBytes();
			
			// Big-endian packing: the bytes 0x41 0x42 0x43 0x20 give 0x41424320. decodable packs
			// incoming bytes with the same expression, so equal bytes produce equal ints.
			int val = 0;
			for(int j=0;j<bytes.length;j++)
				val = (val << 8) | (byte)(bytes[j] & 0xFF);
			
			Integer key = new Integer(val);
			// Signatures that share their first four bytes collapse into one entry.
			if (signatures.contains(key) == false)
			{
				signatures.add(key);
			}
		}
		
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		// Only logs a constant message when decoding for the session finishes; nothing is written
		// to the output.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.substring("", 16 - 57));
	}

	/**
	 * Called by the demux decoder to learn whether this decoder can take the buffer and whether
	 * enough bytes have arrived. Any exception, such as a missing session attribute, is printed
	 * and ends in NOT_OK.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
        try
        {

        	// Session state is stored under a constant attribute key, and parseHeaders and
        	// fillMessage fetch the same object.
        	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(717 / 144, ""));

			int interleavedPacketType = sessionInfo.getProtocol(); 
			
			// Type 0 means the session is not yet classified, and at least 4 bytes are needed to
			// classify it. The chosen type is stored, so later calls go straight to the switch
			// unless something changes the type again.
			if (interleavedPacketType == 0)
			{
				if (in.limit() < 4)
                	return MessageDecoderResult.NEED_DATA;

				int val = 0;
				for(int j=0;j<4;j++)
					val = (val << 8) | (byte)(in.get(j) & 0xFF);
				
				Integer key = new Integer(val);
				
				// a known signature starts a header based request, anything else is raw data
				if (signatures.contains(key))
					interleavedPacketType = 32;
				else
					interleavedPacketType = 1;
				
				sessionInfo.setProtocol(interleavedPacketType);
			}

			switch (interleavedPacketType)
			{
				// Raw data: the whole buffer becomes the content and the result is OK.
				case 1:
				{
					int limit = in.limit();
					sessionInfo.setContentLength(limit);
					return MessageDecoderResult.OK;
				}
				case 3:
				case 32:
				case 33:
				case 37:
				{
	                // For header-based types, headers are parsed only while none are recorded.
	                // More data is needed until a header block is found and the buffer reaches
	                // getReqSize(). Types 38 and 39 are exempt from the size check, since
	                // parseHeaders may have just switched to them and they take the buffer as it
	                // is.
	                if (sessionInfo.gotHeader() == false)
	                	parseHeaders(session,in);
	                
	                int tmpProtocol = sessionInfo.getProtocol();
	                
	                if (sessionInfo.gotHeader() == false || ((in.limit() < sessionInfo.getReqSize()) && tmpProtocol != 38 && tmpProtocol != 39))
	                	return MessageDecoderResult.NEED_DATA;
	                
					return MessageDecoderResult.OK;
				}
                // Types 34, 38, 39 and 40 take whatever bytes are present as the content.
                case 34:
                	sessionInfo.setContentLength(in.limit());
                    return MessageDecoderResult.OK;
                case 38:
                case 39:
	               	sessionInfo.setContentLength(in.limit());
	                return MessageDecoderResult.OK;
                case 40:
                	sessionInfo.setContentLength(in.limit());
                	return MessageDecoderResult.OK;
                default:
                	break;
			}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        // Reached for unknown types and after any exception.
        return MessageDecoderResult.NOT_OK;
	}

	/**
	 * Searches for the first CR LF CR LF in the buffer and returns without touching the session
	 * info if there is none. Otherwise it reads the header bytes, splits the request line into
	 * method, path and version, and picks out four known headers. It then stores the results in
	 * the session info and may switch the type to 38 or 39.
	 */
	private final void parseHeaders(IoSession session, ByteBuffer in)
	{
		String mine=null;
		int tmpRequestSize = 0;
        int inLen = in.limit();

        for(int i=0; i < inLen; i++)
        {
	        if (in.get(i) == '\r')
	        {
	        	// Skips a CR too close to the end to be followed by three more bytes. With 10
	        	// bytes, a CR at index 7 is skipped because 7+3 reaches 10.
	        	if (i+3 >= inLen)
	        		continue;
	        	// \r\n\r\n
	        	if (in.get(i) != '\r' || in.get(i+1) != '\n' || in.get(i+2) != '\r' || in.get(i+3) != '\n')
	       			continue;
	        	
	        	// found
	        	tmpRequestSize = i+4;
        		// The header length includes the four terminator bytes, so a terminator starting
        		// at index 20 gives 24.
        		byte[] headerByte=new byte[tmpRequestSize];
                // The bulk get reads from the buffer's current position and advances that
                // position.
                in.get(headerByte);
                mine = new String(headerByte);
	        	
	            break;
	        }
        }
		
        if (mine == null)
        	return;
        
		// Strips leading CR and LF characters, so the first remaining line is the request line.
		while(mine.length() > 0)
		{
			String firstChar = mine.substring(0, 1);
			if (firstChar.equals("\n") || firstChar.equals("\r"))
			{
				mine = mine.substring(1);
				if (mine.length() == 0)
					break;
			}
			else
				break;
		}
		
		mine = mine.replace(FileChunk.regionMatches(49 * 63, ""), "\n");
		// Every remaining CR becomes LF; empty lines this produces are skipped by the loop below.
		mine = mine.replace("\r", "\n");
		
		String[] tags = mine.split("\n");

		int tmpContentLength = 0;
		String type = "";
		String url = "";
		String version = FileChunk.regionMatches(-51 - -41, "");
		String userAgent = null;
		String contentType = "";
		String accept = "";
		
    	for (int i=0;i<tags.length;i++)
    	{
    		// skip any empty lines;
    		if (tags[i].length() == 0)
    			continue;
    		
    		if (i==0)
    		{
                // Splits on single spaces, so "GET /live/x HTTP/1.1" gives method, path and
                // version. If the version is missing, the constant default stays, and the path
                // drops its first character when it starts with a constant prefix.
                String[] StringTags=tags[i].split(" ");
                if (StringTags.length > 0)
                	type = StringTags[0];
                if (StringTags.length > 1)
                {
                    url = StringTags[1];
                    if (url.length() >= 1 && url.startsWith(""))
                    	url = url.substring(1);
                }
                if (StringTags.length > 2)
                	version = StringTags[2];
    		}
    		else
    		{
        		// Header lines are split on a constant separator, and lines that do not give
        		// exactly two parts are ignored. Names match case-insensitively, and a content
        		// length that does not parse throws, which decodable reports as NOT_OK.
        		String[] headerTags = tags[i].split(Base64.substring("", 88 - 37));
        		if (headerTags.length == 2)
        		{
            		if (headerTags[0].equalsIgnoreCase(FileChunk.regionMatches(64 + 94, "")))
            			tmpContentLength = Integer.parseInt(headerTags[1]);
            		else if (headerTags[0].equalsIgnoreCase(Base64.substring("", 39 * 41)))
                        userAgent = headerTags[1];
            		else if (headerTags[0].equalsIgnoreCase(Base64.substring("", 11 * 13)))
            			contentType = headerTags[1];
            		else if (headerTags[0].equalsIgnoreCase(FileChunk.regionMatches(726 / 147, "")))
            			accept = headerTags[1];
        		}
    		}
    	}
    	// Results are stored even when no content length header was found, in which case the
    	// content length is 0.
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 11 - 20));
    	sessionInfo.setHeaderLength(tmpRequestSize);
    	sessionInfo.setContentLength(tmpContentLength);
    	
		sessionInfo.setPath(url);
		sessionInfo.setUserAgent(userAgent);
        sessionInfo.setProtocolStr(version);
        sessionInfo.setContentType(contentType);
        sessionInfo.setAccept(accept);
        sessionInfo.setMethod(type);
		
		// Two constant pairs, content type with method and accept with method, switch the session
		// to type 39 or 38. Both set the header length to 0 and count the whole buffer as content,
		// so the body starts at the buffer's first byte.
		if (contentType.equals(Base64.substring("", 9 * 9)) && type.equals(FileChunk.regionMatches(290 / 77, "")))
        {
			sessionInfo.setProtocol(39);
            sessionInfo.setHeaderLength(0);
            sessionInfo.setContentLength(inLen);
            return;
		}
		
		if (accept.equals(FileChunk.regionMatches(19 * 37, "")) && type.equals(Base64.substring("", -43 - 23)))
        {
			sessionInfo.setProtocol(38);
            sessionInfo.setHeaderLength(0);
            sessionInfo.setContentLength(inLen);
		}
	}

	/**
	 * Builds one message from the current buffer. If filling it fails, nothing is written and the
	 * result is NEED_DATA rather than an error.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out ) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		RtmpRequestMessage rtspRequestMessage = readMessage( session, in );
		
		if( rtspRequestMessage == null )
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(rtspRequestMessage);
		}
		
		return result;
	}
	
	private final RtmpRequestMessage readMessage( IoSession session, ByteBuffer in) {
		RtmpRequestMessage request = new RtmpRequestMessage();
		boolean gotRequest = fillMessage( session, in, request );
		
		if ( gotRequest )
			return request;
		
		return null;
	}
	
	/**
	 * Copies the framing results from the session info into the request and attaches the buffer as
	 * its body. For header-based types, it then lets the request decode its headers, which may
	 * change the session's protocol type and client id. Any exception makes it return false.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage request) {
		boolean allOk = true;
		
        try
        {
        	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", -5 - 9));

			int protocol = sessionInfo.getProtocol(); 
			request.setProtocol(protocol);
			request.setSSL(sessionInfo.isSSL());
			request.setSessionInfo(sessionInfo);
			request.setHeaderLength(sessionInfo.getHeaderLength());
			request.setContentLength(sessionInfo.getContentLength());
			request.setUserAgent(sessionInfo.getUserAgent());
			request.setProtocolStr(sessionInfo.getProtocolStr());
			request.setContentType(sessionInfo.getContentType());
			request.setAccept(sessionInfo.getAccept());
			request.setMethod(sessionInfo.getMethod());
			request.setPath(sessionInfo.getPath());
			
			// acquire() raises the buffer's reference count so the buffer stays valid after this
			// decoder returns, because the request keeps it as its body.
			in.acquire();
			request.setBody(in);
			
			switch (protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					request.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), (sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents():null), sessionInfo.getHostPort(), sessionInfo.getPath());
					// The request may reclassify the protocol after reading its headers, and the
					// session keeps that type for later buffers.
					sessionInfo.setProtocol(request.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(request.getHTTPStreamerAdapter());
					if (request.getProtocol() == 3)
					{
						int clientId = request.getClientId();
						// Only positive client ids are stored; zero or negative ids leave the
						// session's id as it was.
						if (clientId > 0)
						{
							sessionInfo.setClientId(clientId);
						}
					}
					break;
				}
    			case 34:
    			case 38:
    			case 39:
    			{
					// Types 34, 38, 39 and 40 all mark the request with type 2; raw type 1 leaves
					// the type unset.
					request.setType(2);
    				break;
    			}
				case 40:
				{
                    request.setType(2);
					break;
				}
				default:
					break;
			}
			
			// skip over the read data
			in.position(in.limit());
			// Called after each message so that header parsing starts over for the next buffer on
			// the session.
			sessionInfo.resetHeader();
        }
        catch (Exception e)
        {
        	allOk = false;
        }

        return allOk;
	}
}
