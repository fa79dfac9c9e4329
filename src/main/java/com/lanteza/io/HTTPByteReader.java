/*
 * Fetches byte ranges and header metadata from an HTTP server over one reused raw socket. read and
 * readDirect build a ranged request in msgBuf, and head builds a header-only one. Both send it
 * through sendRequest for up to maxRetries attempts, reopening the socket whenever it is closed.
 * sendRequest writes the request and reads into a growing buffer, calling parseHeader until the
 * header terminator appears. It stops once the header plus the announced content length has
 * arrived. An instance keeps one socket, one msgBuf, reqPath and a use counter, so calls on it
 * share them, and after maxUsesBeforeReconnect calls the socket is closed so the next call
 * connects afresh.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/**
	 * Extra bytes allocated beyond the expected body so the response header normally fits without
	 * growing the buffer.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, used as the default for both the socket read timeout and the connect timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "" + '\r' + '\n';

	/**
	 * Positions in the array returned by head; HEADINDEX_SIZE is that array's length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	protected String host = null;
	protected int port = 80;

	protected String reqPath = null;
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null;

	protected Socket socket = null;

	protected StringBuffer msgBuf = new StringBuffer();
	
	protected int maxRetries = 3;

	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;

	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	protected List<String> debugInfo = null;
	protected String debugPrefix = null;

	protected boolean requestFullURL = false;

	protected String[] parseDateFormats = null;

	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	public HTTPByteReader(String host, int port) 
	{
		this.host = host;
		this.port = port;
		
		// The socket always connects to proxyHost/proxyPort, so by default it connects to the
		// target itself; host and port are still what the request text names.
		this.proxyHost = host;
		this.proxyPort = port;
		
		dateFormat = FastDateFormat.getInstance(Base64.substring("", 98 + 34), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		// Patterns handed to DateUtils.parseDate when parseHeader reads a date-valued header.
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.substring("", 78 - 39);
	}

	public void setProxyAddress(String proxyHost, int proxyPort) 
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void close() 
	{
		try 
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {}
		// A null socket is what marks the reader as closed; isOpen relies on it.
		socket = null;
	}

	public void connect() 
	{
		// Any failure while opening is swallowed and leaves socket null, so callers must check
		// isOpen afterwards.
		if (socket != null)
			close();
		try 
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch (Exception e) { close();}
	}

	protected void reconnect()
	{
		connect();
	}
		
	public boolean isOpen()
	{
		return socket != null;
	}

	/**
	 * Scans the first limit bytes from start for a CR LF CR LF terminator. If found, it sets
	 * gotHeader and headerLength to the index plus 4; for example, a terminator at bytes 96..99
	 * gives headerLength 100. Before that, it does nothing, and sendRequest calls it again after
	 * every read with a larger limit.
	 */
	protected void parseHeader(SendResult result, byte[] buf, int start, int limit, boolean headOnly)
	{
		try 
		{
			boolean foundHeader = false;
			int len = -1;
			for(int i = 0; i < limit; i++)
			{
				if(buf[i+start] == '\r')
				{	
					// All four bytes must lie inside the data read so far; a terminator split
					// across reads is found on a later call because the scan restarts at byte 0.
					if(
						i+3 < limit
						&& 
						(
							buf[i+start] == '\r'
							&&
							buf[i+start+1] == '\n'
						)
						&&
						(
							buf[i+start+2] == '\r'
							&&
							buf[i+start+3] == '\n'
						)
					)
					{
						len = i+4;
						foundHeader = true;
						result.gotHeader = true;
						result.headerLength = len;
						break;
					}
				}
			}
			
			if(foundHeader)
			{
				String header = new String(buf, start, len);
				
				while(true)
				{
					String c = header.substring(0,1);
					if(c.equals("\n") || c.equals("\r"))
						header = header.substring(1);
					else
						break;
					if(header.length() == 0)
						break;
				}
				
				// A fixed sequence, then every remaining CR, is turned into \n so that splitting
				// yields one entry per line; empty entries are skipped below.
				header = header.replace(Base64.substring("", 25 * 31), "\n");
				header = header.replace("\r", "\n");
	
				String[] lines = header.split("\n");
				
				for(int i = 0; i < lines.length; i++)
				{
					if(lines[i].length() == 0)
						continue;
					if(debugInfo != null)
					{
						String s = debugPrefix +lines[i];
						debugInfo.add(s);
					}					
					if(i == 0)
					{
						// The second space-separated token of the status line becomes the status;
						// for tokens [proto, 206, ...] status is 206, and if parsing fails it
						// stays at the default 500.
						String[] parts = lines[i].split(" ");

						if(parts.length > 1)
						{
							try
							{
								result.status = Integer.parseInt(parts[1]);
							}
							catch(Exception e) {}
						}
					}
					else
					{
						int p = lines[i].indexOf("");
						if(p >= 0)
						{
							// The name is everything before index p and the value everything after
							// it, both trimmed.
							String name = lines[i].substring(0, p).trim();
							String value = lines[i].substring(p+1).trim();
							// Three names are recognised: one parsed as a long into contentLength,
							// one parsed as a date into lastModified, and one parsed as a range;
							// parse failures leave the defaults.
							if(name.equalsIgnoreCase(Base64.substring("", -46 - -16)))
							{
								try
								{
									result.contentLength = Long.parseLong(value);
								}
								catch(Exception e) {}
							}
							else if(name.equalsIgnoreCase(Base64.substring("", 33 - -47)))
							{
								try
								{
									result.lastModified = DateUtils.parseDate(value, parseDateFormats);
								}
								catch(Exception e) {}
							}
							else if(name.equalsIgnoreCase(Base64.substring("", 110 - 106)))
							{
								value = value.trim();

								// The range value loses an optional prefix and is split twice; the
								// first token's two halves become start and stop.
								// contentRangeFound is set only if both parse, and a missing
								// second half is caught by the inner catch.
								if(value.startsWith(FileChunk.regionMatches(16 + 40, "")))
									value = value.substring(FileChunk.regionMatches(45 * 61, "").length());
									
								String[] parts = value.split(FileChunk.regionMatches(103 + 32, ""));
								parts = parts[0].split(FileChunk.regionMatches(896 / 253, "")); 
								
								try
								{
									result.contentRangeStart = Long.parseLong(parts[0]);
									result.contentRangeStop = Long.parseLong(parts[1]);
									result.contentRangeFound = true;
								}
								catch(Exception e) {}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any other failure is logged with the request context; fields already set on result
			// stay set.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(13 * 17, "") + getConextPath() + Base64.substring("", 556 / 81) + e.toString());
		}
	}

	public HTTPByteReaderResult read(String reqPath, long start, int size)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, start, size);
	}
	
	/**
	 * With requestFullURL set, the target is prefixed with a fixed string, the host and the port,
	 * as a proxy expects.
	 */
	protected String getRequestPath(String reqPath, String host, int port)
	{
		if (requestFullURL)
		{
			reqPath = FileChunk.regionMatches(930 / 251, "") + host + "" + port + (reqPath.startsWith("") ? reqPath : ""+reqPath);
		}
		return reqPath;
	}
	
	/**
	 * Used only to add host, port and the last requested path to log messages.
	 */
	protected String getConextPath()
	{
		String reqPath = "";
		if (this.reqPath != null)
		{
			reqPath = this.reqPath;
		}
		return Base64.substring("", 63 - 45) + host + "" + port + (reqPath.startsWith("") ? reqPath : ""+reqPath);
	}
	
	protected void getHeadCommand(String reqPath)
	{
		// Clearing msgBuf first discards the previous request, since the same buffer is reused for
		// every command.
		msgBuf.setLength(0);
		
		msgBuf.append(FileChunk.regionMatches(55 * 29, "") + getRequestPath(reqPath, host, port) + FileChunk.regionMatches(51 * 15, "") + Base64.substring("", 17 * 61));
		msgBuf.append(Base64.substring("", 25 * 27) + host + "" + port + Base64.substring("", 78 + 40));
		if (userAgent != null)
		{
			msgBuf.append(FileChunk.regionMatches(1130 / 168, "") + userAgent + FileChunk.regionMatches(107 - 11, ""));
		}
		msgBuf.append(Base64.substring("", 96 - 16));
		msgBuf.append(Base64.substring("", 21 * 61));

		msgBuf.append(FileChunk.regionMatches(855 / 201, ""));
	}

	/**
	 * Returns null when every attempt fails; otherwise status, content length and last-modified
	 * milliseconds (0 if absent). Any response is accepted, whatever its status.
	 */
	public long[] head(String reqPath)
	{	
		long[] result = null;
		
		this.reqPath = reqPath;
		getHeadCommand(reqPath);
		byte[] msg = msgBuf.toString().getBytes();

		for(int i = 0; i < maxRetries; i++)
		{
			if(!isOpen())
				reconnect();

			if(!isOpen())
				continue;
			
			SendResult sendResult = sendRequest(msg, true);

			if(sendResult != null)
			{
				result = new long[HEADINDEX_SIZE];
				result[HEADINDEX_STATUS] = sendResult.status;
				result[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
				result[HEADINDEX_LASTMODIFIED] = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
				break;

			}
		}

		// Counts calls, not attempts; with the default 12, the twelfth call closes the socket and
		// the next call reconnects.
		uses++;
		if(uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}
	
	protected void getGetCommand(String reqPath, long offset, int size)
	{
		long start = offset;
		// The stop byte is inclusive; offset 1000 and size 500 request bytes 1000 to 1499.
		long stop = offset+size-1;
		msgBuf.setLength(0);
		
		msgBuf.append(Base64.substring("", 1082 / 180) + getRequestPath(reqPath, host, port) + Base64.substring("", 10 - -37) + FileChunk.regionMatches(92 - 47, ""));
		msgBuf.append(Base64.substring("", 43 * 53) + host + "" + port + Base64.substring("", 47 - 63));
		if (userAgent != null)
		{
			msgBuf.append(FileChunk.regionMatches(1336 / 235, "") + userAgent + FileChunk.regionMatches(855 / 148, ""));
		}
		msgBuf.append(FileChunk.regionMatches(89 - 67, "") + start+ "" + stop + FileChunk.regionMatches(1199 / 181, ""));
		msgBuf.append(Base64.substring("", 37 * 25));
		msgBuf.append(FileChunk.regionMatches(35 * 25, ""));
		msgBuf.append(FileChunk.regionMatches(76 + 48, ""));
	}

	public HTTPByteReaderResult readDirect(String reqPath, long offset, int size)
	{
		HTTPByteReaderResult result = null;
		
		this.reqPath = reqPath;
		
		long start = offset;
		long stop = offset+size-1;
		
		getGetCommand(reqPath, offset, size);
		byte[] msg = msgBuf.toString().getBytes();

		for(int i = 0; i < maxRetries; i++)
		{
			// Tags header lines collected in debugInfo with the attempt number.
			debugPrefix = Base64.substring("", -53 - -34) + i + Base64.substring("", 4 + 91);
			if(!isOpen())
				reconnect();

			if(!isOpen())
				continue;

			SendResult sendResult = sendRequest(msg, size, false);
			if(sendResult == null)
				continue;

			if(sendResult.buffer == null)
				continue;
			
			// An attempt counts only with a 2xx status and a content length equal to size; a reply
			// of any other length is retried.
			if(sendResult.status < 200 || sendResult.status >= 300)
			{
				continue;
			}

			if(sendResult.contentLength != size)
			{
				continue;
			}
			
			// The range in the reply is checked only if that header was present and parsed.
			if(sendResult.contentRangeFound)
			{
				if(sendResult.contentRangeStart != start)
				{
					WMSLoggerFactory.getLogger(logClass).debug(Base64.substring("", 1640 / 235) + sendResult.contentRangeStart + "" + start);
					continue;
				}
	
				if(sendResult.contentRangeStop != stop)
				{
					WMSLoggerFactory.getLogger(logClass).debug(FileChunk.regionMatches(102 + 100, "") + sendResult.contentRangeStop + "" + stop);
					continue;
				}
			}
			
			result = new HTTPByteReaderResult();
			// The buffer holds the header followed by the body, so the body starts at
			// headerLength.
			result.buffer = sendResult.buffer;
			result.contentLength = sendResult.contentLength;
			result.headerLength = sendResult.headerLength;
			break;
		}

		if(result == null)
		{
			// Collected debug lines are printed only when every attempt failed; they are discarded
			// after each call.
			dumpDebug();
		}
		debugInfo = null;
		
		uses++;
		
		if(uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	protected void dumpDebug()
	{
		if(debugInfo == null)
			return;
		
		for(String d : debugInfo)
			System.out.println(d);
	}

	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		/**
		 * Defaults to 500 so that a response without a parseable status line is rejected by
		 * readDirect.
		 */
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{		
		}

		public long size()
		{
			// Total bytes expected for the whole response, header plus body.
			return contentLength+headerLength;
		}
	}
	
	public SendResult sendRequest(byte[] msg, boolean headOnly)
	{
		return sendRequest(msg, 0, headOnly);
	}

	public SendResult sendRequest(byte[] msg, int contentLength, boolean headerOnly)
	{
		if(socket == null)
			return null;
		
		InputStream is = null;
		OutputStream os = null;
		
		try 
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}
		
		if(os == null || is == null)
			return null;

		SendResult sendResult = new SendResult();
		
		// Sized for the expected body plus MAXHEADERSIZE; for a body of 500 bytes that is 4596
		// bytes.
		sendResult.buffer = new byte[contentLength+MAXHEADERSIZE];
		
		try
		{
			os.write(msg);
			
			int read = 0;
			int readSize = 0;
			while(true)
			{
				readSize = sendResult.buffer.length - read;
				
				// grow the buffer when it is full
				if(readSize <= 0)
				{
					// Grows by BUFFERINCSIZE only when full, copying what was read so far.
					byte[] newBuffer = new byte[sendResult.buffer.length+BUFFERINCSIZE];
					System.arraycopy(sendResult.buffer, 0, newBuffer, 0, sendResult.buffer.length);
					sendResult.buffer = newBuffer;
					readSize = sendResult.buffer.length - read;
				}
				
				int rcsize = is.read(sendResult.buffer,read,readSize);
				// End of stream before the response is complete fails the request, and the socket
				// is closed below.
				if(rcsize == -1)
				{
					sendResult = null;
					break;
				}
				
				read += rcsize;
				
				if(!sendResult.gotHeader)
				{
					parseHeader(sendResult, sendResult.buffer, 0, read, headerOnly);
				}
				
				if(sendResult.gotHeader)
				{
					// For a header-only request, reading stops as soon as the header is complete;
					// otherwise it stops once header plus content length bytes have been read.
					if(headerOnly || read >= sendResult.size())
					{
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(112 + 26, "") + getConextPath() + Base64.substring("", 51 * 27) + e.toString());
			sendResult = null;
		}
		
		// The socket is closed after a failure, when keepAlive is false, or when a body request
		// reported zero content length.
		if(sendResult == null)
		{
			close();
		}
		else if(!sendResult.keepAlive || (!headerOnly && sendResult.contentLength == 0))
		{
			close();
		}

		return sendResult;
	}

	public int getMaxUsesBeforeReconnect() 
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect) 
	{
		// Checked against the use counter after each head or readDirect call.
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries() 
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) 
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout() 
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) 
	{
		// Applied to the socket only on the next connect; the same holds for the connect timeout
		// and the buffer sizes.
		this.readTimeout = readTimeout;
	}
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		// Affects only request commands built after the change.
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout() 
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) 
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
