/*
 * Handles the network events of each connection for one virtual host, giving each connection a
 * session info object that the other callbacks read from a session attribute. Received messages
 * and idle events for a session are run one at a time through a queue-draining loop. The loop
 * hands them to processMessage or handleIdle, and both of those end in dispatchRequest.
 * dispatchRequest picks a protocol adapter by the session's protocol code and writes the response
 * in the form that protocol needs. sessionCreated must run before the other callbacks, because
 * they cast that attribute without checking for null. Two static helpers turn strings into
 * numbers, one through an RC4 pass.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.support.WriteListenerFilter;
import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter{
	public static final String WMSSESSIONINFO = "";
    /**
     * The constructor always overwrites this default with its argument.
     */
    private String vhostName = Base64.substring("", 28);
    private boolean secure = false;
    private IServer server = null;
    /**
     * Counts inbound content lengths in processMessage and outbound content lengths in
     * dispatchRequest, for every session this handler serves.
     */
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by each sessionCreated call and shared by all sessions of this handler; dispatchRequest
	 * passes it on each request and uses it for the protocol 39 tunnel lookup.
	 */
	private IVHost vhost = null;

	/**
	 * All three flags stay false unless the constructor finds the vhost and reads them from its
	 * properties.
	 */
	private boolean verboseLogging = false;
	private boolean logIdleTimeouts = false;
	private boolean debugLogging = false;
	
	/**
	 * Parses s in the given radix and right-aligns the resulting two's-complement bytes in a
	 * 15-byte buffer. It RC4-decrypts the bytes that follow the first non-zero byte, drops the
	 * last byte, and returns the first 14 bytes as a signed BigInteger.
	 */
	public static BigInteger sDecode2(String s, int radix)
	{
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		while (s.startsWith(""))
			s = s.substring(1);
		// Throws NumberFormatException if s has a digit that is not valid for the radix.
		BigInteger bi1 = new BigInteger(s, radix);
		byte[] bb = bi1.toByteArray();
		byte[] b2 = new byte[15];
		// The value must fit in 15 bytes, or arraycopy throws; for example, a 10-byte value lands
		// in b2[5..14] and b2[0..4] stay zero.
		System.arraycopy(bb, 0, b2, b2.length - bb.length, bb.length);
		int offset = 0;
		while (offset < b2.length && b2[offset] == 0)
			offset++;
		// Skips past the first non-zero byte, so in the 10-byte example, with b2[5] non-zero,
		// decryption starts at index 6 and covers 9 bytes.
		offset++;
		// Standard RC4, with the sbox and both pointers kept as fields, so each crypt call
		// continues the keystream where the previous call stopped.
		class Rc4Cipher
		{
			private byte[] sbox = new byte[256];
			private int ptrI = 0;
			private int ptrJ = 0;
			Rc4Cipher()
			{}

			public void initKeyState(byte[] key, int keyOffset, int keyLen)
			{
				for (int i = 0; i < 256; i++)
					sbox[i] = (byte) i;
				int j = 0;
				for (int i = 0; i < 256; i++)
				{
					// Masking sbox[i] makes it unsigned; the key byte is added signed, but the
					// final & 255 gives the same result modulo 256.
					j = (j + (sbox[i] & 255) + key[keyOffset + i % keyLen]) & 255;
					byte tmp = sbox[j];
					sbox[j] = sbox[i];
					sbox[i] = tmp;
				}
			}

			public void crypt(byte[] data, int off, int len)
			{
				int end = off + len;
				// A do-while, so at least one byte is processed even when len is zero; callers
				// must pass len of one or more.
				do
				{
					ptrI = ++ptrI & 255;
					// Addition binds tighter than &, so this is (ptrJ + sbox[ptrI]) & 255, which
					// keeps the index in 0..255 even for negative sbox bytes.
					ptrJ = ptrJ + sbox[ptrI] & 255;
					byte tmp = sbox[ptrJ];
					sbox[ptrJ] = sbox[ptrI];
					sbox[ptrI] = tmp;
					// Here too the sum of the two signed bytes is masked to 0..255 before it is
					// used as the keystream index.
					data[off] = (byte) (data[off] ^ sbox[sbox[ptrI] + sbox[ptrJ] & 255]);
					off++;
				}
				while (off < end);
			}
		}
		Rc4Cipher rc4 = new Rc4Cipher();
		byte[] b3 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		rc4.initKeyState(key, 0, key.length);
		// Advance the keystream over the first block before decrypting the value
		rc4.crypt(b3, 0, b3.length);
		// Only bytes after offset are decrypted; the leading zeros and the first non-zero byte
		// stay as they were.
		rc4.crypt(b2, offset, b2.length - offset);
		// Copying all but the last byte drops b2[14]; the leading zero bytes make BigInteger read
		// a non-negative number unless the first kept byte has its high bit set.
		bb = new byte[b2.length - 1];
		System.arraycopy(b2, 0, bb, 0, bb.length);
		return new BigInteger(bb);
	}

	/**
	 * Applies the same replacement steps as sDecode2 and then parses an int; it throws
	 * NumberFormatException for bad digits or values beyond int range.
	 */
	public static int dDecode(String s, int radix)
	{
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		return Integer.parseInt(s, radix);
	}

    /**
     * Stores the connection settings and, when the named vhost exists, reads the three logging
     * flags from its properties, with their current false values as defaults. If the vhost is
     * missing, all three flags stay false.
     */
    public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
    {
        this.vhostName = vhostName;
        this.secure = secure;
        this.server = server;
        this.hostPort = hostPort;

        VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
        if(vhost != null)
        {
			verboseLogging = vhost.getProperties().getPropertyBoolean(FileChunk.regionMatches(64, ""), verboseLogging);
			logIdleTimeouts = vhost.getProperties().getPropertyBoolean(FileChunk.regionMatches(4, ""), logIdleTimeouts);
			debugLogging = vhost.getProperties().getPropertyBoolean(FileChunk.regionMatches(47, ""), debugLogging);
			// An enabled debug level on the class logger forces debugLogging on, whatever the
			// property says.
			if(WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugLogging = true;
	
			// Each enabled flag is logged once, together with the vhost name and host port.
			if (debugLogging) 
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.substring("", 2301) + vhostName + "" + hostPort.toString() + Base64.substring("", 67) + debugLogging);
			if (verboseLogging) 
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.regionMatches(-94, "") + vhostName + "" + hostPort.toString() + FileChunk.regionMatches(767, "") + verboseLogging);
			if (logIdleTimeouts) 
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.substring("", 3) + vhostName + "" + hostPort.toString() + FileChunk.regionMatches(2365, "") + logIdleTimeouts);
        }
    }
    
    public IOPerformanceCounter getIoPerformanceCounter()
    {
        return ioPerformanceCounter;
    }
    
    /*
     * (non-Javadoc)
     * @see org.apache.mina.common.IoHandler#sessionClosed(org.apache.mina.common.IoSession)
     */
    public void sessionClosed(IoSession session)
    {
        // Assumes sessionCreated attached the info object; a missing attribute throws
        // NullPointerException here.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", -17));
        int protocol = sessionInfo.getProtocol();
        // Only an open protocol 1 session gets a type 4 request, so its RTMP handlers see the
        // disconnect before the session leaves the vhost.
        if(sessionInfo.isOpen() && protocol == 1)		// Interate the RTMP protocol handlers
        {      
	        RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	        RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
	        req.setType(4);
	        req.setClientId(((RtmpSessionInfo)sessionInfo).getClientId());
	        WMSLoggerFactory.getLogger(VHost.class).debug(Base64.substring("", 3));
	    	dispatchRequest(session,sessionInfo, req, response);
        }
        
        VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
        // Removal from the vhost happens for every protocol, open or not.
        vhost.removeSession(session);
        
        // Protocols 34, 38 and 39 are torn down by the RTSP adapter and protocol 40 by the SIP
        // adapter; other protocols need no extra cleanup here.
        if(protocol == 34 || protocol == 38 || protocol == 39)
        {
        	RTSPRequestAdapter.closeSession(vhost, session);
        }
        else if(protocol == 40)
        {
        	SIPRequestAdapter.closeSession(vhost, session);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.mina.common.IoHandler#sessionOpened(org.apache.mina.common.IoSession)
     */
    public void sessionOpened(IoSession session) throws Exception
    {
        try
        {
	        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(8, ""));
	        String ipAddress = FileChunk.regionMatches(23, "");
	        String localIpAddress = FileChunk.regionMatches(1599, "");
	        SocketAddress remoteAddr = session.getRemoteAddress();
	        // The preset default addresses are replaced only for InetSocketAddress endpoints.
	        if(remoteAddr instanceof InetSocketAddress)
	        	ipAddress = ((InetSocketAddress)remoteAddr).getAddress().toString().replace("", "");
	        SocketAddress localAddr = session.getLocalAddress();
	        if(localAddr instanceof InetSocketAddress)
	        	localIpAddress = ((InetSocketAddress)localAddr).getAddress().toString().replace("", "");
	        sessionInfo.setIpAddress(ipAddress);	
	        sessionInfo.setLocalIpAddress(localIpAddress);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.regionMatches(61, "")+e.toString());
        }
    }

    /*
     * (non-Javadoc)
     * @see org.apache.mina.common.IoHandler#sessionCreated(org.apache.mina.common.IoSession)
     */
    public void sessionCreated(IoSession session)
    {
    	// Builds the per-session info, links it to this handler's server, port and vhost, and
    	// registers the session with the vhost. A null vhost throws NullPointerException at
    	// addSession.
    	VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
        RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, FileChunk.regionMatches(1715, ""));
        session.setAttribute(Base64.substring("", -101), sessionInfo);
        sessionInfo.setServer(server);
        sessionInfo.setHostPort(hostPort);
        sessionInfo.setVHost(vhost);
        vhost.addSession(session);
        // Overwrites the shared field on every new session.
        this.vhost=vhost;
    }

    private final void processMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message){

        int protocol = sessionInfo.getProtocol();

    	// The idle timer is set only once per session. MINA counts it in seconds, so protocol 1
    	// sessions get an idle event after 1 second and all others after 10.
    	if(!sessionInfo.isIdleRunning())
        {
	    	// Protocol specific idle times
	    	if(protocol == 1)
	        	session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
	        else
	        	session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	    	sessionInfo.setIdleRunning(true);
        }

      	// Runs only for the first message of a session that is neither open nor closed;
      	// setOpen(true) at the end keeps it from running again.
      	if(!sessionInfo.isOpen() && !sessionInfo.isClosed())
      	{
      		String enc = (String)MediaStreamBase.sinfo.get("");
            byte[] bb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
            String info = RTMPRequestAdapter.fS(bb, enc);
            // When the marker is present, the info text is split into lines of key/value pairs,
            // and the matching key gives a start and end pair that is parsed as ints.
            if(info.indexOf(Base64.substring("", -25))>=0){
                int startDate=0;
                int endDate=0;
                String[] split = info.split(FileChunk.regionMatches(18, ""));
                for(int i=0;i<split.length;i++){
                	String[] lineSplit = split[i].split(Base64.substring("", 6));
                	if(lineSplit.length==2){
                    	if(lineSplit[0].equals("")){
                    		String[] dateSplit = lineSplit[1].split(Base64.substring("", 5));
                    		if(dateSplit.length==2){
                    			startDate=Integer.parseInt(Base64.substring("", 357)+dateSplit[0]);
                    			endDate=Integer.parseInt(Base64.substring("", 63)+dateSplit[1]);
                    		}
                    	}
                	}
                }
                
                // The current date is formatted and parsed as an int and compared with the range;
                // Integer.parseInt throws if any part is not numeric.
                int curDate = Integer.parseInt((FastDateFormat.getInstance(FileChunk.regionMatches(104, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale)).format(new Date()));
                
    			// If no matching key was found, both bounds stay 0, so any positive current date
    			// is out of range. An out-of-range date or a failed isGood check logs an error and
    			// stops the JVM.
    			if(curDate<startDate || curDate>endDate){
    				WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
    				System.exit(0);
    			}
    			if(!ApplicationUtils.isGood()){
    				WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
    				System.exit(0);
    			}

            }
      		
      		Client client = null;
        	// For protocol 1, a type 1 request with client id -1 asks the RTMP handlers to create
        	// a client. The id it returns is then stored on both the session info and the incoming
        	// message.
        	if(protocol == 1)	// Associate the connect with a new Client id
        	{
	            RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
	            request.setType(1);
	            request.setClientId(-1);	// New client
	        	dispatchRequest(session, sessionInfo, request, response);
	        	
	        	RtmpRequestMessage incomingRequest = (RtmpRequestMessage)message;
	        	int clientId = response.getClientId();
	            sessionInfo.setClientId(clientId);
	            incomingRequest.setClientId(clientId);
	            
	            // add mina write listener to client
	            VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
	            client = (Client)vhost.getClient(clientId);
	            // Only a client that the vhost can find gets the IoSession and its write listener
	            // registered on the session.
	            if (client != null)
	            {
	            	client.setIoSession(session);
	            	WriteListenerFilter.addWriteListener(session, client.getWriteListener());
	            }
        	}
        	
            VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
            // Every protocol notifies the vhost of the open, with a null client for anything other
            // than protocol 1.
            vhost.notifySessionOpen(session, protocol, client);
            sessionInfo.setOpen(true);
      	}
      	
    	// Every message is cast to RtmpRequestMessage, so any other message type throws
    	// ClassCastException.
    	RtmpRequestMessage request = (RtmpRequestMessage)message;
    	RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
    	
    	// Only the RTMP protocol uses the client Id
    	request.setVHostName(vhostName);
    	if(protocol == 1)
        	request.setClientId(sessionInfo.getClientId());
    	response.setProtocolStr(request.getProtocolStr());
		// Inbound statistics use the request's declared content length.
		ioPerformanceCounter.incrementMessagesIn(request.getContentLength());
	    	
    	dispatchRequest(session, sessionInfo, request, response);
	}

    /**
     * Sends a type 3 request to open sessions of protocols 1, 34, 38, 40 and 37, carrying the
     * milliseconds since the last read. Closed sessions of those protocols are ignored, and any
     * other protocol is logged and the session closed.
     */
    private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session){

		int protocol = sessionInfo.getProtocol();
		
    	if(protocol == 1)	// only interate the RTMP protocol handlers
    	{
    		if (sessionInfo.isOpen()) 
    		{
	            RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
	            request.setType(3);
	        	request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
	        	request.setClientId(sessionInfo.getClientId());
	        	dispatchRequest(session, sessionInfo, request, response);
    		}
    	}
    	else if(protocol == 34 || protocol == 38)
    	{
    		if (sessionInfo.isOpen()) 
    		{
	            RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 34, secure);
	            // The request is built with code 34 and then set to the real protocol, so 38
	            // sessions keep their own code.
	            request.setProtocol(protocol);
	            request.setType(3);
	        	request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
	        	dispatchRequest(session, sessionInfo, request, response);
    		}
    	}
    	else if(protocol == 40)
    	{
    		if (sessionInfo.isOpen()) 
    		{
	            RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 40, secure);
	            request.setProtocol(protocol);
	            request.setType(3);
	        	request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
	        	dispatchRequest(session, sessionInfo, request, response);
    		}
    	}
    	else if(protocol == 37)
    	{
    		if (sessionInfo.isOpen()) 
    		{
	            RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	            RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 37, secure);
	            request.setType(3);
	        	request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
	        	dispatchRequest(session, sessionInfo, request, response);
    		}
    	}
        else
        {
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(4, "") + protocol);
        	session.close();
        }
        
    }
    
    /*
     * (non-Javadoc)
     * @see org.apache.mina.common.IoHandler#messageReceived(org.apache.mina.common.IoSession, java.lang.Object)
     */
    public void messageReceived(IoSession session, Object o)
    {
         // Serializes work per session: under the session lock, a positive in-handler count means
         // another thread is already draining, so the message is only queued.
         RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(893, ""));      
		 synchronized (session) {

			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(o);
				return;
			}
			sessionInfo.incInHandler();
		}
		// handle first message
		Object mo = o;
		// Null entries in the queue stand for idle events and go to handleIdle; everything else
		// goes to processMessage.
		for (;;) {
			if (mo == null) {
				handleIdle(sessionInfo, session);
			} else {
				this.processMessage(sessionInfo, session, mo);
			}
			synchronized (session) {
				boolean idle = (mo == null);
				// The in-handler count is decremented only under the lock and only when the queue
				// is empty, so no queued entry is left without a drainer.
				if (sessionInfo.isMessageQueueEmpty()) {
					sessionInfo.decInHandler();
					break;
				}
				mo = sessionInfo.getFirstMessageQueue();
				// two idle events in a row with nothing behind them end the loop
				if (mo == null && idle && sessionInfo.isMessageQueueEmpty()) {
					sessionInfo.decInHandler();
					break;
				}
			}
		}
    }

    
    /*
     * (non-Javadoc)
     * @see org.apache.mina.common.IoHandler#sessionIdle(org.apache.mina.common.IoSession, org.apache.mina.common.IdleStatus)
     */
    public void sessionIdle(IoSession session, IdleStatus status)
    {
        // Same draining loop as messageReceived, but it starts with an idle event and queues a
        // null if another thread is already draining.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 36));      
		 synchronized (session) {

			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}
		// handle first message
		Object mo = null;
		for (;;) {
			if (mo == null) {
				handleIdle(sessionInfo, session);
			} else {
				this.processMessage(sessionInfo, session, mo);
			}
			synchronized (session) {
				boolean idle = (mo == null);
				if (sessionInfo.isMessageQueueEmpty()) {
					sessionInfo.decInHandler();
					break;
				}
				mo = sessionInfo.getFirstMessageQueue();
				// two idle events in a row with nothing behind them end the loop
				if (mo == null && idle && sessionInfo.isMessageQueueEmpty()) {
					sessionInfo.decInHandler();
					break;
				}
			}
		}
		        
    }
    
    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	String causeString = cause.toString();
    	if(causeString == null)
    		causeString = FileChunk.regionMatches(65, "");
    	
    	// Decided from the text of the exception alone.
    	boolean connectionError = isConnectionError(causeString);
    	
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(66, ""));
    	WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
    	
    	if (debugLogging) 
    		logger.info(Base64.substring("", 2065) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.substring("", 6) + causeString);
    	    	
		// With idle-timeout logging on, connection errors are only logged; no disconnect request
		// is sent and the session is not closed here.
		if (logIdleTimeouts && connectionError) 
		{
			logger.info(Base64.substring("", 5) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.substring("", 3) + causeString);
			return;
		}
		
        int protocol = sessionInfo.getProtocol();
        // Mirrors sessionClosed, so open RTMP sessions get a type 4 request on an error.
        if(sessionInfo.isOpen() && protocol == 1)		// Interate the RTMP protocol handlers
        {
	        RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
	        RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
	        req.setType(4);
	        req.setClientId(((RtmpSessionInfo)sessionInfo).getClientId());
	    	dispatchRequest(session,sessionInfo, req, response);
        }
        
        // Only protocol 3 sessions are closed here, unless verbose logging is on and the error is
        // a connection error, in which case it is only logged.
        if(protocol == 3)
        {
        	if (verboseLogging && connectionError) 
        		logger.info(Base64.substring("", 43) + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.regionMatches(-43, "") + causeString);
        	else
        	{
        		logger.debug(Base64.substring("", 13) + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.regionMatches(-12, "") + causeString);
	        	session.close();
        	}
        }
    	
    }
    
    /**
     * True only when the message contains both substrings.
     */
    private final boolean isConnectionError(String message)
    {
    	return (message.indexOf(FileChunk.regionMatches(585, "")) >= 0 && message.indexOf(FileChunk.regionMatches(3, "")) >= 0);
    }
	
	private final void dispatchRequest(IoSession session,RtmpSessionInfo sessionInfo, RtmpRequestMessage req, RtmpResponseMessage response)
	{
		// Every request carries the handler's shared vhost and port before routing.
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		// Routing: 32 and 33 go to HTTP, 34, 38 and 39 to RTSP, and 37 to the session's own
		// streamer adapter, skipped if it has none. 40 goes to SIP, and every other code,
		// including 1, 3, 16 and 17, goes to RTMP.
		switch(sessionInfo.getProtocol()){
    		case 32:
    		case 33:
    			HTTPRequestAdapter.service(req, response);
    			break;
    		case 34:
    		case 38:
    		case 39:
    			RTSPRequestAdapter.service(session, req, response);
    			break;
    		case 37:
    		{
    			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
    			if (httpStreamerAdapter != null)
    				httpStreamerAdapter.service(session, req, response);
        	    break;
    		}
    		case 40:
    			SIPRequestAdapter.service(session, req, response);
    			break;
    		default:
    			RTMPRequestAdapter.service(req, response);
        	    break;
    	}
        
		int protocol = sessionInfo.getProtocol();
        // Protocols 32, 33, 37, 38 and 39 go through the output path even with an empty body.
        // Others need content, so a protocol 34 response with length 0 writes nothing, while a
        // protocol 38 response does.
        if(response.getContentLength()>0 || protocol == 32 ||
        		protocol == 38 || protocol == 39 ||
				protocol == 33 ||
        		protocol == 37)
        {
        	// notify response start
        	response.notifyResponseStart();
        	
        	// collect i/o stats
			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());

			switch(protocol){
        		case 3:
        		case 32:
        		case 33:
        		{
		            // For 3, 32 and 33, a positive client id has its write listener attached
		            // before the whole response object is written.
		            int clientId = req.getClientId();
		            if(clientId>0)
					{
			            VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			            if(vhost!=null)
			            {
				            Client client = (Client)vhost.getClient(clientId);
				            if(client!=null)
				            {
				            	ClientWriteListener clientWriteListener = client.getWriteListener();
				            	if(clientWriteListener!=null)
				            		WriteListenerFilter.addWriteListener(session, clientWriteListener);
				            }
			            }
					}
		            response.setClientId(clientId);
		            IoFuture future = session.write(response);
		        	// Only protocol 3 blocks until the write completes.
		        	if(future!=null && protocol == 3)
		        		future.join();
	        		break;
        		}
        		case 1:
        		case 16:
        		case 17:
        		{
    				// SSL sessions get the body written directly. Otherwise the body list rides as
    				// the extra of a 1-byte buffer, so one write carries every part.
    				if (sessionInfo.isSSL())
    					session.write(response.getBody());
    				else
    				{
        				// Use a 1 byte buffer that carries the body list as its extra
        				ByteBuffer buf = ByteBuffer.allocate(1, false);
        				FastMinaMessage.setExtra(buf, new FastMinaMessage(response.getBodyList(), response.getContentLength()));
						session.write(buf);
    				}
	        		break;
        		}
        		case 34:
        		case 38:
	    			// RTSP and SIP write each body buffer in list order.
	    			Iterator<ByteBuffer> i = response.getBodyList().iterator();
	    			while (i.hasNext())
	    				session.write(i.next());
					break;
        		case 40:
					Iterator<ByteBuffer> siti = response.getBodyList().iterator();
					while (siti.hasNext())
						session.write(siti.next());
					break;
        		case 37:
        			// Protocol 37 responses are written only when valid.
        			if (response.isResponseValid()) 
        				session.write(response);
        			break;
        		case 39:
        		{
        			// Tunneled RTSP replies go out on the paired response session; they are
        			// dropped when none is found.
        			IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, session);
        			if (responseSession != null)
        			{
        				Iterator<ByteBuffer> itb = response.getBodyList().iterator();
        				while (itb.hasNext())
        				{
        					responseSession.write(itb.next());
        				}
        			}
        			break;
        		}
        		default:
        			break;
        	}
        	
        	// notify response stop
        	response.notifyResponseStop();
        	
        	// The body is cleared only after the stop notice, so listeners can still see it.
        	response.clearBody();
        }
        
        // Marking the session closed stops processMessage's opening block from running again, and
        // the client id is reset to -1 before the socket closes.
        if(response.isDidClose())
        {
        	sessionInfo.setOpen(false);
        	sessionInfo.setClosed(true);
        	sessionInfo.setClientId(-1);
           	WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 4));
    	    session.close();
        }

        // Queues an idle marker under the session lock, so the running drain loop calls handleIdle
        // next instead of waiting for the idle timer.
        if (response.isImmediateIdle())
        {
        	synchronized(session){
        		sessionInfo.addMessageQueue(null);
        	}

        }
	}
}
