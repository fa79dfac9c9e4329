/*
 * Builds one outbound response from a status code, a header map and a body written into a byte
 * stream. Flags here tell RtmpResponseEncoder whether the header, the body and the length line are
 * sent. The header map is created lazily by whichever init method runs first. The body stream is
 * created on first write, from the virtual host named in the constructor when that host is
 * registered. notifyResponseStart and notifyResponseStop pass the message to every registered
 * listener.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	// HTTP/1.0 or HTTP/1.1
	public final static String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public final static String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public final static int HTTP_STATUS_SUCCESS = 200;
	public final static int HTTP_STATUS_NOT_FOUND = 404;
	public final static int HTTP_STATUS_REDIRECT = 302;
	
	/**
	 * Null until one of the init methods or a header setter runs.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Records an explicit setResponseCode call, even with the default 200, for isResponseValid.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	
	private boolean sendBody = true;
	private String protocolStr = FileChunk.regionMatches(34+95, "");
	private boolean addCRLF = false;
	/**
	 * -1 means not forced. Any value of 0 or more replaces the body length in the encoder, and 0
	 * drops the length line.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Counts the protocol plus a space, the code plus a space, the status text plus a line end,
	 * each key and value plus two, and a length line when a body is sent. Example: protocol
	 * HTTP/1.1 and code 200 give 9 plus 4 before the status text. Null keys are skipped, and a
	 * null value skips only the value.
	 */
	public int getHeaderSize()
	{
		int siz = 0;
		//HTTP/1.1 xxx XXXXXXXXXXX\n		

		siz += protocolStr.length() + 1;
		siz += String.valueOf(responseCode).length() + 1;		
		siz += HTTPUtils.statusCodeToStr(responseCode).length() + 2;

		// work out all the header bits
		if (headers != null)
		{
			Iterator<String> iter = headers.keySet().iterator();
			while(iter.hasNext())
			{
				String kv=null,vv=null;
				String k = iter.next();
				if (k == null)
					continue;
				else
					kv = k;
				
				siz += kv.length() + 2;
				
				String v = headers.get(k);
				if (v == null)
					continue;
				else
					vv = v;
				
				siz += vv.length() + 2;
			}
		}
		
		if (sendBody && bodyStream != null)
		{
			siz += FileChunk.regionMatches(-18-2, "").length();
			siz += String.valueOf(bodyStream.size()).length() + 2;
		}	
		
		siz += 4;	//final \r\n\r\n
		
		return siz;
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{		
			responseListeners.add(listener);
		}
	}
	
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{		
			responseListeners.remove(listener);
		}
	}

	/**
	 * Copies the listener list under its lock and calls the listeners outside it. A listener can
	 * therefore add or remove listeners during the callback without blocking or disturbing the
	 * loop.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> args = null;
		
		synchronized(responseListeners)
		{		
			args = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener : args)
		{
			listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> args = null;

		synchronized(responseListeners)
		{		
			args = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener : args)
		{
			listener.onResponseWriteStop(this);
		}
	}

	/**
	 * Each init method fills the map only while it is still null, so the first one called decides
	 * the header set and later calls change nothing.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.substring("", 17-(-33)), "no-cache");
			headers.put(Base64.substring("", 7-38), "Keep-Alive");
			headers.put(Base64.substring("", 17*35), "FlashCom/3.5.7");
			headers.put(FileChunk.regionMatches(390/81, ""), "application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.substring("", 1090/206), "no-cache");
			headers.put(FileChunk.regionMatches(41*5, ""), "Keep-Alive");
			headers.put(FileChunk.regionMatches(812/195, ""), "FlashCom/3.5.7");
			headers.put(Base64.substring("", 11-(-62)), "text/html");
		}
	}

	// minimal header set
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.regionMatches(103-85, ""), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * Creates the body stream lazily. The named virtual host supplies it when registered;
	 * otherwise a 10 KB in-memory stream is used.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				bodyStream = new FasterByteArrayOutputStream(10240);		//default to 10K
			}
			else
			{
				bodyStream = vhost.getOutputStream();
			}
		}
		
		return bodyStream;
	}

	/**
	 * Falls back to the default header set if no init method ran, then adds or replaces the key.
	 */
	public void setHeader(String key, String value)
	{
		initDefaultHeaders();
		headers.put(key, value);
	}

	public Map<String, String> getHeaders() 
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String value)
	{
		initDefaultHeaders();
		headers.put(Base64.substring("", 772/125), value);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void appendBody(byte[] body)
	{
		try
		{
			getOrCreateBodyStream();
			bodyStream.write(body, 0, body.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}
	
	/**
	 * Encodes with the platform default charset. Any write error is printed and swallowed.
	 */
	public void appendBody(String body)
	{
		try
		{
			getOrCreateBodyStream();
			byte[] bbody = body.getBytes();
			bodyStream.write(bbody, 0, bbody.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		if (bodyStream == null)
			return null;
		return bodyStream.toByteBuffer();
	}
	
	/**
	 * Returns a fresh empty list when nothing was written. The encoder may clear this list or
	 * insert the header at its front.
	 */
	public List<ByteBuffer> getBodyList()
	{
		if (bodyStream == null)
			return new ArrayList<ByteBuffer>();
		
		return bodyStream.getBuffers();
	}
	
	/**
	 * Null unless the body stream supports dynamic streaming.
	 */
	public List<ByteBuffer> getBeforeBlocks()
	{
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
		{
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
		}
		
		return null;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
		{
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
		}
		
		return null;
	}

	/**
	 * Drops the stream after resetting it. The next write creates a new one, and getBody returns
	 * null until then.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
		{
			bodyStream.reset();
		}

		bodyStream = null;
	}
	
	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	/**
	 * True once a body stream exists, even an empty one from getOutputStream, or once a response
	 * code was set explicitly.
	 */
	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient() {
		return client;
	}

	public void setClient(IClient client) {
		this.client = client;
	}

	public boolean isDidClose() {
		return didClose;
	}

	public void setDidClose(boolean didClose) {
		this.didClose = didClose;
	}

	/**
	 * Logs both lengths when they differ, plus a byte dump of the body when one exists.
	 */
	public void checkContentLength()
	{
		if (this.getContentLength() != this.getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.substring("", 59-30)+this.getContentLength()+":"+this.getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.substring("", 63*49)+DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(Base64.substring("", 13*53));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader() 
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
