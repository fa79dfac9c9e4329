/*
 * An HTTP GET client that runs over the connection managed by HTTPByteReader. readDirect writes a
 * request into msgBuf and sends it with sendRequest. It retries up to maxRetries times,
 * reconnecting when the socket is closed. It returns the raw buffer, holding header and body,
 * together with the header and content lengths. It also counts uses and closes the connection
 * after maxUsesBeforeReconnect calls, so the next call reconnects.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> loggerClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}
	
	protected void getGetCommand(String reqPath)
	{
		// msgBuf is reused, so it is cleared first to keep text from the previous request out of
		// this one.
		msgBuf.setLength(0);
		
        msgBuf.append(FileChunk.regionMatches(1004/146, "")+getRequestPath(reqPath, host, port)+FileChunk.regionMatches(993/197, "")+FileChunk.regionMatches(53- -11, ""));
        msgBuf.append(Base64.substring("", -2- -8)+host+""+port+FileChunk.regionMatches(17+116, ""));
        // The user-agent line is added only when a user agent has been set.
        if (userAgent != null)
        	msgBuf.append(FileChunk.regionMatches(-32- -33, "")+userAgent+Base64.substring("", 36-33));
        msgBuf.append(FileChunk.regionMatches(17+25, ""));
        msgBuf.append(FileChunk.regionMatches(31*5, ""));
        msgBuf.append(FileChunk.regionMatches(41*55, ""));		
	}
	
	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult brResult = null;
		
		this.reqPath = reqPath;
		
		getGetCommand(reqPath);
		
		// getBytes with no argument uses the platform default charset.
		byte[] reqBuf = msgBuf.toString().getBytes();
		
		// Only a 2xx response with a buffer ends the loop. Anything else leads to another attempt.
		// If maxRetries is zero or less, no request is sent and null is returned.
		for(int x=0;x<maxRetries;x++)
		{
			debugPrefix = Base64.substring("", 21*13)+x+FileChunk.regionMatches(95-20, "");
			
			if (isOpen() == false)
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(reqBuf, 0, false);
				
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					brResult = new HTTPByteReaderResult();
					
					brResult.buffer = sendResult.buffer;
					brResult.contentLength = sendResult.contentLength;
					brResult.headerLength = sendResult.headerLength;
				}
				
				if (brResult != null)
					break;
			}		
		}
		
		// Uses are counted once per readDirect call, whether it succeeded or not.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return brResult;
	}
	
	public SendResult sendRequest(byte[] reqBuf, int bufCount, boolean closeOnReceipt)
	{
		// Without a socket, null is returned and nothing is closed.
		if (socket == null)
			return null;
		
		InputStream is = null;
		OutputStream os = null;
		
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		
		if (os == null || is == null)
			return null;
		
		SendResult sendResult = this.new SendResult();
		
		// Initial buffer size
		sendResult.buffer = new byte[4096+bufCount];
		
		try
		{
			os.write(reqBuf);

			// read header
			int bufIndex = 0;
			int bytesToRead = 0;
			
			while(true)
			{
				// When the buffer is full it grows by 1024 bytes and the data read so far is
				// copied over.
				bytesToRead = sendResult.buffer.length-bufIndex;
				
				// grow buffer if needed
				if (bytesToRead <= 0)
				{
					// if we are running out of room grow buffer by 1k
					byte[] newBuf = new byte[sendResult.buffer.length + 1024];
					System.arraycopy(sendResult.buffer, 0, newBuf, 0, sendResult.buffer.length);
					sendResult.buffer = newBuf;
					
					bytesToRead = sendResult.buffer.length-bufIndex;
				}

				int bytesRead = is.read(sendResult.buffer, bufIndex, bytesToRead);
				// End of stream before the response is complete gives a null result, which also
				// closes the connection below.
				if (bytesRead == -1)
				{
					sendResult = null;
					break;
				}
				bufIndex += bytesRead;

				if (sendResult.gotHeader == false)
				{
					parseHeader(sendResult, sendResult.buffer, 0, bufIndex, closeOnReceipt);
					if (sendResult.gotHeader)
					{
						// This rejects a negative or oversized Content-Length before the array is
						// allocated, so the int size cannot overflow. Example: with 500 bytes
						// read, a length above Integer.MAX_VALUE minus 500 throws, and the result
						// becomes null.
						if (sendResult.contentLength < 0 || sendResult.contentLength > (long)Integer.MAX_VALUE - bufIndex)
							throw new IOException("Invalid Content-Length: "+sendResult.contentLength);

						// resize to what was read so far plus content-length
						byte[] newBuf = new byte[bufIndex+(int)sendResult.contentLength];
						System.arraycopy(sendResult.buffer, 0, newBuf, 0, bufIndex);
						sendResult.buffer = newBuf;
					}
				}
				
				if (sendResult.gotHeader)
				{
					// With closeOnReceipt set, reading stops as soon as the header has been
					// parsed.
					if (closeOnReceipt || bufIndex >= sendResult.size())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.regionMatches(25- -62, "")+getConextPath()+FileChunk.regionMatches(28+15, "")+e.toString());
			sendResult = null;
		}
		
		// The connection is closed on any failure, or when the response did not ask to keep it
		// alive.
		if (sendResult == null)
			close();
		else
		{
			if (sendResult.keepAlive == false)
				close();
		}
		
		return sendResult;
	}
}
