/*
 * MINA demux decoder that frames HTTP-style requests: a header block ended by CR LF CR LF, then a
 * body whose size comes from a length header. decodable checks, without consuming anything,
 * whether a whole message is in the buffer. decode then parses the request line into method, path
 * and protocol, stores the name-value headers, copies the body and moves the buffer past header
 * and body. Both steps rely on parseHeaderInfo, which restores the buffer position after scanning.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
    public static final int HEADERLENGTH_MAX = 2*1024*1024;
    public static final int CONTENTLENTH_MAX = 2*1024*1024;
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer buffer)
	{
        MessageDecoderResult ret = MessageDecoderResult.NEED_DATA;
        
        int bufsize = buffer.limit();
        // Buffers over 4194304 bytes (twice the header limit) are rejected even if they hold a
        // complete message.
        if(bufsize > HEADERLENGTH_MAX*2)
        	ret = MessageDecoderResult.NOT_OK;
        else
        {
        	if(isMessageComplete(session, buffer))
        		ret = MessageDecoderResult.OK;
        }
        
        return ret;
    }
	
	/**
	 * Returns {headerLength, contentLength}, where headerLength counts bytes up to and including
	 * the first CR LF CR LF, or null if that terminator has not arrived yet.
	 */
	private final int[] parseHeaderInfo(IoSession session, ByteBuffer buffer)
	{
        int result = 0;
        int result2 = 0;
        int bufsize = buffer.limit();
        int start = buffer.position();
        try
        {
	        for (int b = 0; b < bufsize; b++)
	        {
	        	byte c = buffer.get(b);
	    		if(c==0x0D)
	    		{
	    			// check 0D 0A 0D 0A
	    			if (b+3 < bufsize)
	    			{
		    			if(buffer.get(b)!=0x0D) continue;
		    			if(buffer.get(b+1)!=0x0A) continue;
		    			if(buffer.get(b+2)!=0x0D) continue;
		    			if(buffer.get(b+3)!=0x0A) continue;
	    			}
	    			else
	    			{
	    				continue;
	    			}
	    			
	    			// For "A\r\n\r\n" the CR is found at index 1, giving a header length of 5.
	    			result = b+4;
	
	                byte[] headerBytes = new byte[result];
	                // This relative read moves the position, which the finally block resets so
	                // decode can read the same bytes again.
	                buffer.get(headerBytes);
	                String headerStr = new String(headerBytes);
					
	                // cut leading line feeds
	                while(headerStr.length()>0)
	                {
	                	String myStr = headerStr.substring(0,1);
	                	if(myStr.equals("\n") || myStr.equals("\r"))
	                	{
	                		headerStr = headerStr.substring(1);
	                		if(headerStr.length() == 0)
	                			break;
	                	}
	                	else
	                		break;
	                }
					// Line breaks are normalized to LF before splitting, and the empty entries
					// this leaves between lines are skipped below.
					headerStr = headerStr.replace(FileChunk.regionMatches(105-1, ""), "\n");
					headerStr = headerStr.replace("\r", "\n");
					String headerList[] = headerStr.split("\n");
					
					for(int i=0;i<headerList.length;i++)
	                {
		                if(headerList[i].length()==0)
		                	continue;
		                
		                if(i==0)
		                {
		                	headerList[i].split(" ");
		                }
		                else
		                {
		            		String dataList[] = headerList[i].split(FileChunk.regionMatches(161/37, ""));
		            		if(dataList.length == 2 && dataList[0].equalsIgnoreCase(FileChunk.regionMatches(59-58, "")))
		            		{
		            			// A non-numeric value throws here; the catch logs it and the
		            			// header length is still returned, with the content length parsed
		            			// so far.
		            			result2 = Integer.parseInt(dataList[1]);
		            		}
		                }
	                }
	
	                break;
	    		}
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.substring("",55+117)+e.toString());
        }
        finally
        {
        	buffer.position(start);
        }
		
        int header[] = null;
        if(result > 0)
        {
	        header = new int[2];
	        header[0]=result;
	        header[1]=result2;
        }
        
        return header;
	}
	
	private final boolean isMessageComplete(IoSession session, ByteBuffer buffer)
	{
		boolean result=false;
		int headerInfo[] = parseHeaderInfo(session,buffer);
		if(headerInfo != null)
		{
			int headerLength = headerInfo[0];
			int contentLength = headerInfo[1];

	        int bufsize = buffer.limit();
	        // For example, a 120-byte header with a content length of 30 needs a limit of at least
	        // 150.
	        if(headerLength>0 && bufsize>=(headerLength+contentLength))
	        {
	        	result = true;
	        }
		}
		
		return result;
	}
	
	public MessageDecoderResult decode(IoSession session, ByteBuffer buffer, ProtocolDecoderOutput output) throws Exception
	{
		boolean rc = false;
		
    	CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
    	rc = parseRequest(session,buffer,request);

		if(rc)
		{
            output.write(request);
		}

		// NEED_DATA comes back only when no header terminator was found.
		return rc ? MessageDecoderResult.OK : MessageDecoderResult.NEED_DATA;
	}
    
    private final boolean parseRequest(IoSession session,ByteBuffer buffer, CommandInterfaceRequestMessage request)
	{
		boolean rc = false;
		int headerInfo[] = parseHeaderInfo(session,buffer);
		if(headerInfo != null)
		{
			int headerLength = headerInfo[0];
			int contentLength = headerInfo[1];

			if(headerLength>0)
			{
				request.setContentLength(contentLength);
	            try
	            {
	            	if(contentLength>0)
	            	{
	            		// A body over 2 MiB is not copied, but its declared length is still
	            		// skipped and the request is still emitted without a body.
	            		if(contentLength > CONTENTLENTH_MAX)
	            		{
	    					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.substring("",27*15)+contentLength+FileChunk.regionMatches(1157/247, "")+CONTENTLENTH_MAX);
	            		}
	            		else
	            		{
		            		byte[] bytes = new byte[contentLength];
		            		// duplicate() reads the body at its offset without moving this
		            		// buffer's position, which the header read below still depends on.
		            		buffer.duplicate().position(buffer.position() + headerLength).get(bytes);
		            		request.setBody(bytes);
	            		}
	            	}
	            	
	                byte[] headerBytes = new byte[headerLength];
	                buffer.get(headerBytes);
	                // Consuming the body leaves the position at the start of the next message.
	                buffer.skip(contentLength);
	                String headerStr = new String(headerBytes);
					
	                // cut leading line feeds
	                while(headerStr.length()>0)
	                {
	                	String myStr = headerStr.substring(0,1);
	                	if(myStr.equals("\n") || myStr.equals("\r"))
	                	{
	                		headerStr = headerStr.substring(1);
	                		if(headerStr.length() == 0)
	                			break;
	                	}
	                	else
	                		break;
	                }
					headerStr = headerStr.replace(FileChunk.regionMatches(61*7, ""), "\n");
					headerStr = headerStr.replace("\r", "\n");
					String headerList[] = headerStr.split("\n");
					
					String st1 = "";
					String st2 = "";
					// Protocol string kept when the request line has fewer than three tokens.
					String st3 = Base64.substring("",15*27);
					
					for(int i=0;i<headerList.length;i++)
	                {
		                if(headerList[i].length()==0)
		                	continue;
		                
		                if(i==0)
		                {
		                	// The request line is split on single spaces, so "POST /run X/1"
		                	// yields method, path and protocol.
		                	String dataList[] = headerList[i].split(" ");
		                	if(dataList.length>0)
		                		st1 = dataList[0].trim();
		            		if(dataList.length>1)
		            			st2 = dataList[1].trim();
		            		if(dataList.length>2)
		            			st3 = dataList[2].trim();
		            		
		            		request.setMethod(st1);
		            		request.setPath(st2);
		            		request.setProtocolStr(st3);
		                }
		                else
		                {
		            		String dataList[] = headerList[i].split(Base64.substring("",5*27));
		            		// Lines that do not split into exactly two parts are not stored.
		            		if(dataList.length == 2)
		            		{
		            			if(dataList[0].equalsIgnoreCase(FileChunk.regionMatches(45- -63, "")))
		            			{
		            				contentLength = Integer.parseInt(dataList[1]);
		            			}
		            			request.setHeader(dataList[0].trim(), dataList[1].trim());
		            		}
		                }
	                }
	            }
	            catch(Exception e)
	            {
	    			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.substring("",-37- -11)+e.toString());
	            }

	        	// decodeMessage runs even when header parsing threw, so a partly filled request
	        	// can still be emitted.
	        	request.decodeMessage();
	        	rc = true;
			}
		}

		return rc;
	}
	
}
