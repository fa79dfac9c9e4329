/*
 * Turns each RTMP or tunnelled request into the client's next step: a new client id, the handshake
 * stages, message dispatch, or a poll that gets an idle byte or queued data. service is the entry
 * point. It looks up the client on the virtual host and holds the client's request lock while it
 * works. For protocol 3 it puts out-of-order requests back in sequence order using the client's
 * pending map. readRequestBody prepends and clears the client's leftover bytes, which is how a
 * partial handshake or message that was held back joins the next body. validateConnection pings a
 * protocol 1 client, and the callback clears its validating flag or marks it for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTMPRequestAdapter
{
	// idle response bytes, indexed by the client's response index; 33 is sent past the end
	static final byte responseCodes[] = {};
	static long unsetSequence = -1;

	/**
	 * Parses the argument as a base-36 number and XORs each of its bytes with two key bytes. The
	 * first key position is offset by the byte count plus five, and the second by a key byte
	 * chosen from the byte count.
	 */
	public static String fN(String base36xor)
	{
		byte[] magicKey = {};
		
		BigInteger bi = new BigInteger(base36xor, 36);
		byte[] plainBytes = bi.toByteArray();
		int sp = (plainBytes.length + 5);
		int index1 = magicKey[plainBytes.length % magicKey.length] & 0xff;
		for (int i = 0; i < plainBytes.length; i++)
		{
			plainBytes[i] ^= magicKey[(sp + i) % magicKey.length];
			plainBytes[i] ^= magicKey[(index1 + i) % magicKey.length];
		}

		return new String(plainBytes);
	}

	/**
	 * Passes straight through to Server.fS.
	 */
	public static String fS(byte[] inp, String key)
	{
		return Server.fS(inp, key);
	}
	
	/**
	 * Expects at least 25 characters. Character 11 is decoded with cid to choose a permutation
	 * from ModuleConnect.getS2. Characters 11 and 21 are dropped, which leaves 23 payload
	 * characters that are moved into their permuted positions.
	 */
	public static String sDescramble2(String in, int cid)
	{
		String out = "";
		
		String cstr = in.substring(11,11 + 1);
	
		int index1 = ServerHandler.dDecode(cstr, cid);
		int order[] = ModuleConnect.getS2(index1);
		
		// Joins positions 0-10, 12-20 and 22-24, so the result is always 23 characters long.
		String encodedstr = in.substring(0,11) + in.substring(12,12 + 9) + in.substring(22,22 + 3);
		int l = encodedstr.length();
		
		// de-sort string
		out = encodedstr;
		// Payload character i is placed at position order[i]. For example, order[0]=5 puts the
		// first character at index 5. Each entry must be below 23, or the substring calls throw.
		for (int i = 0; i < l; i++)
		{
			int ci = order[i];
			out = out.substring(0,ci) + encodedstr.substring(i,i + 1) + out.substring(ci + 1,l);
		}
		
		return out;
	}
	
	/**
	 * Splits on the separator given by FileChunk.regionMatches(98, "") and joins at most the first
	 * five parts back together without separators.
	 */
	public static String sUnpretty(String prettyStr)
	{
		String out = "";
		String parts[] = prettyStr.split(FileChunk.regionMatches(98, ""));

		for (int i = 0; i < parts.length && i < 5; i++)
		{
			out = out + parts[i];
		}
		return out;
	}
	
	/**
	 * Returns the sixth field, or null when the string has five fields or fewer.
	 */
	public static String sBaggage(String prettyStr)
	{
		String parts[] = prettyStr.split(FileChunk.regionMatches(45, ""));
		if (parts.length > 5)
			return parts[5];
		else
			return null;
	}
	
	/**
	 * Handles one request from start to end. Type 5 goes to FCSRequestAdapter, and client id -1
	 * creates a client. Any other request runs under the client's request lock: protocol 3
	 * reordering, the type switch (2 is data, 3 is a poll, 4 is close), and then the response
	 * body. Exceptions are printed and swallowed, so the caller never sees a failure.
	 */
	public static void service (RtmpRequestMessage reqMessage, RtmpResponseMessage respMessage)
	{
		long t1 = System.currentTimeMillis();
        int reqType = 0;

        try
        {
	        reqType = reqMessage.getType();
	        if (reqType == 5)
	        {
	        	FCSRequestAdapter.service (reqMessage, respMessage);
	        	return;
	        }
	        
	        int clientId = reqMessage.getClientId();
	        IVHost vhost = VHostSingleton.getInstance(reqMessage.getVHostName());
	        // With no client id yet, the request only creates a client and returns it. Protocol 3
	        // also gets the id written as text followed by a newline, and its expected sequence
	        // starts at the request's sequence plus one.
	        if (clientId == -1)
	        {
	        	if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
	        		WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.regionMatches(43, ""));
	        	
	        	Client client = (Client) vhost.getClient(-1,true);
                
	        	clientId = client.getClientId();
	        	
	        	respMessage.setClientId(clientId);
	        	
	        	int protocol = reqMessage.getProtocol();
	        	if (protocol == 3)
	        	{
	        		String output = clientId + "\n";  
	        		client.incrementTotalOutBytes(output.length());
	        		respMessage.getOutputStream().write(output.getBytes());
	        		
	        		long seq = reqMessage.getSequence();
		        	client.setRequestRTMPTSequence(seq + 1);
	        	}
	        	client.setProtocol(protocol);
	        	client.setSSL(reqMessage.isSSL());
	        	client.setServerHostPort(reqMessage.getSessionInfo().getHostPort());
	        	
	        	return;
	        }
	
	        // An unknown client id is ignored without writing any response.
	        Client client = (Client)vhost.getClient(clientId);
	        if(client == null)
	        	return;
	        
	        // Every later step reads and changes client state, so requests for the same client are
	        // handled one at a time.
	        synchronized(client.getRequestLock())
	        {
	        	client.touch();
	        	client.setThreadContext();
	        	
		        WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
		        // The idle response index restarts whenever the kind of request changes.
		        if (client.getLastRequestType() != reqType)
		        	client.resetResponseIndex();
		        
				client.setLastRequestType(reqType);
		
		        int contentLength = reqMessage.getContentLength();
		        int headerLength = reqMessage.getHeaderLength();
		        
				ByteBuffer bodyBuffer = reqMessage.getBody();
		        
				if(reqMessage.getProtocol() == 3)
				{
					long seq = reqMessage.getSequence();
					Long seqEntry = new Long(seq);
					long seqCurrent = client.getRequestRTMPTSequence();

					Map<Long, RequestRTMPTHolder> pendingMap = client.getRequestPending();

					// Reordering starts when the next expected sequence has not arrived or when
					// requests are already waiting. For example, if the client expects 7 and 8
					// arrives, 8 is held. When 7 then arrives it is queued too, because the map is
					// not empty, and both are drained.
					if ((pendingMap.size() > 0) || (seq != seqCurrent))
					{
						// Past 200 waiting entries the request is logged and not queued, and it
						// goes on with its own type and body.
						if (pendingMap.size() > 200)
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.regionMatches(10, "")+client.getClientId()+FileChunk.regionMatches(59, "")+pendingMap.size());
						}
						else
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.substring("", 1643)+client.getClientId()+Base64.substring("", 3)+pendingMap.size()+FileChunk.regionMatches(77, "")+seq+""+client.getRequestRTMPTSequence());

							//*** hold the request until its turn and free the thread
							RequestRTMPTHolder rr = new RequestRTMPTHolder();
							rr.sequence = seq;
							rr.reqType = reqType;
							// Only data requests keep a copy of the body, and the original buffer
							// is released here. Entries for other types hold only their sequence
							// and type.
							if(reqType == 2)
							{
								rr.buffer = new byte[contentLength];
								
								bodyBuffer.position(headerLength );
								bodyBuffer.get(rr.buffer,0,contentLength);
								bodyBuffer.release();
							}
							bodyBuffer = null;
							headerLength=0;
							contentLength=0;
							// The current request is answered as a poll unless the drain below
							// finds data to deliver.
							reqType = 3;
	
							pendingMap.put(seqEntry, rr);
							
							// Only the expected sequence can start a drain. The first loop walks
							// the run of consecutive sequences to size the combined buffer and to
							// notice a close (type 4) in the run.
							if (seq == seqCurrent)
							{
								int length = 0;
								boolean eofMarker = false;
								long seqNext = seq;
								for(;;)
								{
									seqEntry = new Long(seqNext++);
									
									RequestRTMPTHolder rrn = pendingMap.get(seqEntry);
									if (rrn == null)
										break;
									if (rrn.buffer != null)
										length = length + rrn.buffer.length;
									if (rrn.reqType == 4)
										eofMarker = true;  
								}
								
								ByteBuffer newBuffer = null;
								if (length > 0)
									newBuffer = ByteBuffer.allocate(length, false);
								
								// Takes the same run out of the map in order, so the expected
								// sequence ends one past the last drained entry. A gap stops the
								// loop and leaves later entries waiting.
								long seqRemove = seq;
								for(;;)
								{
									seqEntry = new Long(seqRemove++);
									RequestRTMPTHolder rrn = pendingMap.remove(seqEntry);
									if (rrn == null)
										break;
									client.setRequestRTMPTSequence(rrn.sequence + 1);
									
									if (rrn.buffer != null)
										newBuffer.put(rrn.buffer);
								}
								if (newBuffer != null)
								{
									newBuffer.position(0);
									
									bodyBuffer = newBuffer;
									headerLength = 0;
									contentLength = length;
									reqType  = 2;
									
									// A close found in the run is acted on only when the run also
									// carried data. The shutdown flag is then handled by a later
									// poll.
									if (eofMarker)
									{
										client.setShutdownClient(true);
									}
								}
	
							}
							else
							{
								// While waiting for a missing sequence, the client is flagged for
								// shutdown if the bytes held exceed its pending read limit or if
								// the map holds more than 200 entries.
								Iterator<RequestRTMPTHolder> pkts = pendingMap.values().iterator();
								int totalPendingBytes = 0;
								while(pkts.hasNext())
								{
									RequestRTMPTHolder rr2 = pkts.next();
									if (rr2.buffer != null)
										totalPendingBytes = totalPendingBytes + rr2.buffer.length;
								}
								if (totalPendingBytes > client.getMaximumPendingReadBytes() || pendingMap.size() > 200)
									client.setShutdownClient(true);
							}
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.substring("", 187)+client.getClientId()+Base64.substring("", 67)+pendingMap.size()+FileChunk.regionMatches(5, "")+seq+""+client.getRequestRTMPTSequence());
	
				        }
					}
					else
					{
						// Requests that arrive in order with nothing waiting only move the
						// expected sequence forward.
						client.setRequestRTMPTSequence(seq + 1);
					}
				}
		                    
		        boolean needRespond = true;
		        switch (reqType)
		        {
			        case 2:
			        	client.touch();
			        	client.incrementTotalInBytes(contentLength);
			        	
			        	int clientHandshake = client.getHandshake();
			        	// Handshake stage 0 needs at least 1537 bytes: a type byte and 1536
			        	// handshake bytes. Anything shorter is stored as leftover and joined to
			        	// the next body.
			        	if (clientHandshake == 0)
			        	{
			        		byte[] bodyData = readRequestBody(client, bodyBuffer, headerLength, contentLength);
			        		if(logger != null)
			        			logger.info(FileChunk.regionMatches(80, "")+bodyData.length);
			        		if (bodyData.length >= 1537)
			        		{
			        			client.setHandshake(1);
			        			client.setLastHandshakeByte(bodyData[1536]);
			        			// A type byte of 6 marks an encrypted session. This flag changes
			        			// both how the server handshake is built and which client
			        			// handshake is returned.
			        			boolean encrypted = (bodyData[0] == 6) ? true : false;
			        			client.setEncrypted(encrypted);
			        			int clientLocation = 1;
			        			
			        			// build and send the handshake response
			        			OutputStream out = respMessage.getOutputStream();
			        			byte[] clientHandshake2 = null;
			        			byte[] serverHandshake = null;
			        			int index = 1;
			        			// When byte 5 is zero the client's 1536 bytes are echoed back as
			        			// the server handshake. Otherwise the handshake is generated from
			        			// the client handshake's location.
			        			if (bodyData[5] == 0)
			        			{
			        				// old style handshake response
			        				serverHandshake = new byte[1536];
			        				System.arraycopy(bodyData, index, serverHandshake, 0, 1536);
			        			}
			        			else
			        			{
				        			clientLocation = RequestConnectHandshake.getClientHandshakeLocation(bodyData, index);
				        			serverHandshake = RequestConnectHandshake.generateServerHandshake(bodyData, index, clientLocation, encrypted);
			        			}
			        			
		        				byte serverHandshakeVersion = RequestConnectHandshake.getServerHandshakeType(bodyData[0]);
		        				byte[] version = new byte[4];
		        				int versionOffset = 0;
			        			// Protocol 1 gets a one-byte version prefix. Other protocols get a
			        			// leading 1 before the version byte, which is the same byte
			        			// written later before data in tunnelled replies.
			        			if (reqMessage.getProtocol() == 1)
			        			{
			        				version[0] = serverHandshakeVersion;
			        				out.write(version, 0, 1);
			        				versionOffset++;
			        			}
			        			else
			        			{
			        				version[0] = 1;
			        				version[1] = serverHandshakeVersion;
			        				out.write(version, 0, 2);
			        				versionOffset = versionOffset + 2;
			        			}
			        			
			        			if (encrypted)
			        				clientHandshake2 = RequestConnectHandshake.generateServerHandshake(client, bodyData, 1, clientLocation, encrypted);
			        			else
			        				clientHandshake2 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
			        			
			        			out.write(clientHandshake2);
			        			out.write(serverHandshake);
			        			client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length+versionOffset);
			        			
			        			// Bytes after the first 1537 belong to the next stage and are kept
			        			// as leftover.
			        			if (bodyData.length > 1537)
			        			{
			        				client.setLeftOverData(bodyData,1537,bodyData.length - 1537);
			        			}
			        			return;
			        		}
			        		else
			        		{
			        			client.setLeftOverData(bodyData,0,bodyData.length);
			        			return;
			        		}
			        	}
			        	
			        	boolean homegrownDispatch = false;
			        	byte[] bodyBytes = null;
			        	
			        	// Stage 1 waits for more than 1536 bytes. The first four bytes become the
			        	// client's timebase, and anything after byte 1536 is carried into stage 2
			        	// in the same pass.
			        	if (clientHandshake == 1)
			        	{
			        		byte[] bodyData = readRequestBody(client, bodyBuffer, headerLength, contentLength);			        		
			        		if(logger != null)
			        			logger.debug(Base64.substring("", 4)+bodyData.length);
			        		if (bodyData.length > 0x600)
			        		{
				        		long timebase = BufferUtils.byteArrayToInt(bodyData,0);
				        		client.setTimebase(timebase);
				        		clientHandshake = 2;
				        		client.setHandshake(clientHandshake);
				        		
				        		bodyBytes = new byte[bodyData.length - 0x600];
				        		System.arraycopy(bodyData,0x600,bodyBytes,0,bodyBytes.length);
			        		}
			        		else
			        		{
			        			client.setLeftOverData(bodyData,0,bodyData.length);
			        			return;
			        		}
			        	}
			        	
			        	// Stage 2 runs the first message through RequestProcessData and
			        	// RequestProcessFunctions. It moves to stage 3 only when a whole message
			        	// is present, and otherwise keeps the bytes as leftover.
			        	if (clientHandshake == 2)
			        	{
			        		boolean ready = false;
			        		if (bodyBytes == null)
			        			bodyBytes = readRequestBody(client, bodyBuffer, headerLength, contentLength);			        		
			        		if(logger != null)
			        			logger.debug(Base64.substring("", 76)+bodyBytes.length);
							if (reqMessage.getProtocol() == 3)
							{
								ready = true;
							}
				        	else if (bodyBytes.length > 12)
				        	{
								// Reads a 3-byte message length at offset 4 and allows one header
								// byte per chunk boundary. For a length of 300 with a chunk size
								// of 128 that is 2 extra bytes, so 314 are needed. For a length of
								// 256 it is 1, so 269 are needed.
								int minBytes = BufferUtils.byteArrayToInt(bodyBytes, 4, 3, false);
								int numPartials = minBytes / client.getReceiveChunkSize();
								if ((minBytes % client.getReceiveChunkSize()) == 0)
									numPartials--;
			        			if ((bodyBytes.length) < (12 + minBytes + numPartials))
					        		client.setLeftOverData(bodyBytes,0,bodyBytes.length);
			        			else
			        				ready = true;
				        	}
				        	else
				        	{
				        		client.setLeftOverData(bodyBytes,0,bodyBytes.length);
				        	}
							
							if (!ready)
								return;
				        	
				        	// readRequestBody released the original buffer, so the rest of the
				        	// work uses a new buffer around the assembled bytes.
				        	contentLength = bodyBytes.length;
				        	bodyBuffer = ByteBuffer.wrap(bodyBytes);
				        	
				        	client.setHandshake(3);
				        	
				        	String remoteIP = reqMessage.getSessionInfo().getIpAddress();
				        	if (remoteIP != null)
				        		client.setIp(remoteIP);
				        	
			        		ArrayList inputs = new ArrayList();
		    				
		    				RequestProcessData.processNextRequest(vhost, client, bodyBuffer, 0, contentLength,inputs);
							client.touch();		 

							RequestProcessFunctions.processFunctions(vhost, client, inputs);
							client.touch();
							
							homegrownDispatch = true;
			        	}
			        	
			        	// Stage 3 and later send the raw buffer to ClientWorker and decrypt it in
			        	// place first. The stage 2 path skips this because readRequestBody has
			        	// already decrypted those bytes.
			        	if (!homegrownDispatch)
			        	{
			        		IRTMPEncrypt encrypterIn = client.getRTMPEncryptHandlerIn();
			        		if (encrypterIn != null)
			        			encrypterIn.encrypt(bodyBuffer.array(), headerLength, contentLength);
			        		ClientWorker.processNextReq(vhost,client,bodyBuffer,headerLength,contentLength);
			        	}
			        	client.touch();
			        	
			        	break;
			        // A poll. Protocol 1 may start a connection check. A client marked for
			        // shutdown is closed here and gets no response body.
			        case 3:
			        	client.touch();
                        if(reqMessage.getProtocol() == 1)
			        		validateConnection(reqMessage,client);
			        	
			        	client.checkPingTimeout();
			        	
 						if (client.isShutdownClient())
						{
							closeClient(client, reqMessage, respMessage);
							needRespond = false;
						}
						
						break;
			        case 4:
						closeClient(client, reqMessage, respMessage);
						break;
			        default:
			        	break;
		        }
		        
				// Builds the reply. Pending function and stream output is written first. For
				// non-protocol-1 clients it is preceded by a 1 byte. When there is nothing to
				// send, a single idle byte is written instead.
				if (needRespond)
				{
					respMessage.addResponseListener(client.getWriteListener());
					
					int bytesOutCount = 0;
					client.touch();
					boolean hasPlayData = client.canSendData();
					if(hasPlayData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
						
					IFasterByteArrayOutputStream out = (IFasterByteArrayOutputStream) respMessage.getOutputStream();
					
					boolean doIdle = false;
					boolean writeData = false;
					
					// Protocol 1 never receives idle bytes. Tunnelled protocols always receive a
					// data reply or an idle byte.
					if(reqMessage.getProtocol() != 1)
						doIdle = true;
					
					if(hasPlayData)
					{
						if(respFunctions.isPending() || respStreams.isPending())
						{
							client.resetResponseIndex();
							doIdle = false;
							
							if(reqMessage.getProtocol() != 1)
							{
								byte[] readyByte = new byte[1];
								readyByte[0]=1;
								out.write(readyByte);
								bytesOutCount++;
								writeData = true;
							}
							
							bytesOutCount = bytesOutCount + respFunctions.output(out,client.getSendChunkSize());
							
							client.touch();
							
							bytesOutCount = bytesOutCount + respStreams.output(out,client);
							client.touch();
						}
					}
					// Each idle reply moves the client's response index forward and picks the byte
					// at that index. Indexes past the end of responseCodes get 33.
					if (doIdle)
					{
						bytesOutCount = 1;
						
						byte[] responseByte = new byte[1];
						int cindex = client.incResponseIndex();
						if (cindex >= responseCodes.length) 
							responseByte[0]=33;
						else
							responseByte[0]=responseCodes[cindex];
						client.touch();
						out.write(responseByte);
						writeData = true;
					}

					if(bytesOutCount>0)
					{
						client.incrementTotalOutBytes(bytesOutCount);
					}
					
					// doneSendData is called only when canSendData returned true, so the two calls
					// always come in pairs.
					if(hasPlayData)
					{
						client.doneSendData();
					}
					
					// An immediate idle request is always cleared, but it is passed to the
					// response only when the protocol is not 3.
					if (client.clearImmediateIdle())
					{
						if(reqMessage.getProtocol() != 3)
							respMessage.setImmediateIdle(true);
					}
					
					// Output is encrypted only after every byte of this reply has been written.
					IRTMPEncrypt encrypterOut = client.getRTMPEncryptHandlerOut();
					if (encrypterOut != null)
						out.encrypt(encrypterOut, writeData);
				}
			
				// A data request from a protocol 1 client counts as proof of life. It moves the
				// last validate time forward and so delays the next ping, and validation callbacks
				// that are still in flight see the change.
				if (reqMessage.getProtocol() == 1 && reqType == 2)
				{
					client.setLastValidateTime(System.currentTimeMillis());
				}
	        }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
		    long t2 = System.currentTimeMillis() - t1;
        }
	}

	/**
	 * Returns any leftover bytes followed by this request's body bytes, and clears the leftover.
	 * Only the new part is decrypted because the leftover was decrypted when it was first read.
	 * The buffer is released, so callers must not read bodyBuffer afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer bodyBuffer, int headerLength, int contentLength)
	{
		byte[] bodyData = null;
		
		byte[] leftOver = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt encrypterIn = client.getRTMPEncryptHandlerIn();

		if (leftOver != null)
		{
			bodyData = new byte[leftOver.length+contentLength];
			System.arraycopy(leftOver,0,bodyData,0,leftOver.length);
			bodyBuffer.position(headerLength);
			bodyBuffer.get(bodyData,leftOver.length,contentLength);
			if (encrypterIn != null)
				encrypterIn.encrypt(bodyData, leftOver.length, contentLength);
		}
		else
		{
			bodyData = new byte[contentLength];
			bodyBuffer.position(headerLength);
			bodyBuffer.get(bodyData);
			if (encrypterIn != null)
				encrypterIn.encrypt(bodyData, 0, contentLength);
		}
		bodyBuffer.release();
		return (bodyData);
	}
	
	/**
	 * Removes the client from its virtual host and marks the response as closed. If the host
	 * lookup returns null, nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage reqMessage, RtmpResponseMessage respMessage)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(reqMessage.getVHostName());
		if(vhost!=null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.substring("", 189)+reqMessage.getVHostName()+FileChunk.regionMatches(25, "")+clientId);
			vhost.removeClient(clientId);
			respMessage.setDidClose(true);
		}
	}
	
	/**
	 * Pings a protocol 1 client when validation applies to it and no check is running. A ping is
	 * due once validationFrequency has passed or the socket's write queue exceeds the pending
	 * write limit. For example, with a frequency of 20000, a last time of 1000 and a current time
	 * of 22000, the gap of 21000 triggers a ping.
	 */
	private static void validateConnection(final RtmpRequestMessage reqMessage,final Client client)
	{
		long t1 = System.currentTimeMillis();
		long lastValidate = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		
		boolean socketBackedup = false;
		long pendingWriteCheckDefault = client.getMaximumPendingWriteBytes();
		if (pendingWriteCheckDefault > 0)
		{
			IoSession writeSession = client.getIoSession();
			int writeScheduledByteCount = (writeSession == null) ? 0 : writeSession.getScheduledWriteBytes();
			if (writeScheduledByteCount > pendingWriteCheckDefault)
				socketBackedup = true;
		}
		
		// The first call only records a start time, so no ping is sent until at least one interval
		// has passed.
		if (lastValidate == 0)
		{
			client.setLastValidateTime(t1);
		}
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && validationFrequency > 0 && (((t1-lastValidate) > validationFrequency) || socketBackedup))
		{
			// The flag is set before the ping so that later polls do not start a second check. It
			// is cleared only when a ping succeeds.
			client.setValidatingConnection(true);
			
			long validationStartTime = System.currentTimeMillis();
			client.setLastValidateTime(validationStartTime);
			
			class _1ValidateResult implements IModulePingResult
			{
				private long validationStartTime = 0;
				private long writtenBytes = 0;
				private long firstWriteRequestId = -1;
				private long scheduledWriteBytes = 0;
				
				/**
				 * Records the session's written bytes, first write request id and queued bytes at
				 * ping time, so the callback can tell whether the socket moved while the ping was
				 * waiting.
				 */
				public _1ValidateResult(Client _client, long _validationStartTime)
				{
					validationStartTime = _validationStartTime;

					IoSession ioSession = _client.getIoSession();
					if (ioSession != null)
					{
						writtenBytes = ioSession.getWrittenBytes();
						firstWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(ioSession);
						scheduledWriteBytes = ioSession.getScheduledWriteBytes();
					}
				}
				
				/**
				 * Decides whether a finished ping keeps the client. A failed client is marked for
				 * shutdown and its validating flag stays set. A passing client has its flag
				 * cleared and its validation time reset.
				 */
				public void onResult(IClient _client, long startTime, int duration, boolean isOK)
				{
					Client clientCheck = (Client)_client;
					
					IoSession ioSession = clientCheck.getIoSession();
					long lastWriteId = clientCheck.getLastPingWriteId();
					long curWrittenBytes = 0;
					long curWriteRequestId = -1;
					int curScheduledWriteBytes = 0;
					if (ioSession != null)
					{
						curWrittenBytes = ioSession.getWrittenBytes();
						curScheduledWriteBytes = ioSession.getScheduledWriteBytes();
						curWriteRequestId = WriteListenerFilter.getFirstWriteRequestId(ioSession);
					}

					boolean debug = false;
					
					if (debug)
						WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(777, "")+clientCheck.getClientId()+Base64.substring("", 189) + isOK + Base64.substring("", 100)+validationStartTime+FileChunk.regionMatches(-19, "")+clientCheck.getLastValidateTime()+FileChunk.regionMatches(915, "")+scheduledWriteBytes+FileChunk.regionMatches(273, "")+writtenBytes+Base64.substring("", 5)+curWrittenBytes);
					
					boolean pingSuccess = isOK;
					
					// A failed ping is forgiven only when the first write request id has changed
					// or none was recorded before. It also needs evidence of life: written bytes
					// went up while writes were queued, or the last validate time has changed
					// since this check began.
					if (!pingSuccess && (lastWriteId == -1 || (lastWriteId != curWriteRequestId)))
					{
						if (writtenBytes > 0 && curWrittenBytes > 0 && scheduledWriteBytes > 0 && writtenBytes != curWrittenBytes)
						{
							if (debug)
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.substring("", 2583)+clientCheck.getClientId()+Base64.substring("", 1525)+scheduledWriteBytes+FileChunk.regionMatches(6, "")+writtenBytes+""+curWrittenBytes);
							pingSuccess = true;
						}
						if (validationStartTime != clientCheck.getLastValidateTime())
						{
							if (debug)
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.regionMatches(-38, "")+clientCheck.getClientId()+FileChunk.regionMatches(111, "")+validationStartTime+""+clientCheck.getLastValidateTime());
							pingSuccess = true;
						}
					}
					// Stores the current first write request id, so the next callback can tell
					// whether the write queue has moved.
					clientCheck.setLastPingWriteId(curWriteRequestId);
					
					String err = "";
					long pendingWriteCheck = clientCheck.getMaximumPendingWriteBytes();
					// A write queue larger than the pending write limit fails the check even when
					// the ping itself succeeded.
					if (pendingWriteCheck > 0 && curScheduledWriteBytes > pendingWriteCheck)
					{
						pingSuccess = false;
						err = err + Base64.substring("", 80) + curScheduledWriteBytes + FileChunk.regionMatches(138, "") + pendingWriteCheck+"";
					}
					
					if (lastWriteId != -1 && lastWriteId == curWriteRequestId)
					{
						err = err + FileChunk.regionMatches(6, "") + lastWriteId+Base64.substring("", 2013) + curWriteRequestId+FileChunk.regionMatches(3, "") + firstWriteRequestId+"";
					}
					
					if (!pingSuccess)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.regionMatches(213, "")+clientCheck.getClientId()+FileChunk.regionMatches(138, "")+err, FileChunk.regionMatches(645, ""), "", 401, clientCheck.getClientId()+"");
						clientCheck.setShutdownClient(true);
					}
					else
					{
						clientCheck.setValidatingConnection(false);
						clientCheck.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}
			
			// The result object captures the client state at this moment, and client.ping calls
			// its onResult when the ping ends.
			client.ping(new _1ValidateResult(client,validationStartTime));
		}
		
		if (client.isValidatingConnection())
		{
			
		}
		
	}
}
