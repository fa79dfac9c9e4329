/*
 * Runs one step of a connection's byte exchange per incoming request, driven by the handshake
 * state stored on the connection. State 0 writes an opening handshake block and moves to 1. State
 * 1 gathers bytes across calls until a full reply is present, answers it, moves to 2 and fires the
 * handshake callback. Later requests are parsed by NetConnectionProcessData, which may queue a
 * byte-count acknowledgement. Every call that gets past state 0 then flushes queued response
 * functions and lets any publisher write to the same stream.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	public static void service(INetConnection netConnection, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			// 0 means nothing is sent yet, 1 means our block is sent and the reply is awaited, and
			// any other value means the handshake is done.
			int connState = netConnection.getHandshake();
			if (connState == 0)
			{
				// handshake request
				OutputStream requestOS = responseMessage.getOutputStream();
				
				// One leading byte plus the client handshake bytes; arraycopy throws if that array
				// is longer than 1536 bytes, and the catch below logs it.
				byte handshakeData[]=new byte[1537];
				handshakeData[0]=3;
				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakeData, 1	
					 		, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				// create our handshake bytes
				requestOS.write(handshakeData);
				
				// Returns without reading the body, so the next request is handled as the reply.
				netConnection.setHandshake(1);
				return;
			}

			int contentLength = requestMessage.getContentLength();
			int headerLength = requestMessage.getHeaderLength();
			ByteBuffer bb = requestMessage.getBody();

			((NetConnection)netConnection).incrementTotalInBytes(contentLength);
			
			byte[] netData = null;
			if (connState == 1)
			{
				// handshake response
				if (contentLength == 0)
					return;
				
				// Leftover bytes from earlier calls are put in front of this body, and bb is
				// released.
				netData = readPayload(netConnection, bb, headerLength, contentLength);
				// check if we have enough data for a handshake
				if (netData.length < 3073)
				{
					// Example: a 2000-byte first chunk is stored here; a 1500-byte next chunk
					// makes 3500 bytes, which passes the 3073 check.
					netConnection.setLeftOverData(netData, 0, netData.length);
					return;
				}

				// handshake response
				OutputStream requestOS = responseMessage.getOutputStream();
				requestOS.write(RequestConnectHandshake.generateClientHandshake(netData, 1));

				netConnection.setHandshake(2);
				
				// The handshake bytes are used up and bb is already released, so the message
				// parsing below is skipped for this call.
				contentLength = 0;
				
				INetConnectionCallResult handshakeResult = netConnection.getHandshakeResult();
				if (handshakeResult != null)
				{
					// Called with null function and parameters, since no call reply is involved.
					handshakeResult.onResult(netConnection, null, null);
				}
			}


			if (contentLength > 0)
			{
				netConnection.setLastValidateTime(System.currentTimeMillis());
				
				// Filled by processNextRequest; any entries left are only counted in the error
				// log.
				List rhList = new ArrayList();
				NetConnectionProcessData.processNextRequest(netConnection, bb, headerLength, contentLength, rhList);
				
				if (rhList.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.regionMatches(803 / 125, "Hb|Jeebhm{y~|Cfzurkj\\nr~jvooq9$ioiolxbbj.ie\u007fqg}zx-8") + rhList.size());
				}
				
				netConnection.packetComplete();
				netConnection.checkPingTimeout();
				netConnection.checkLastIdlePing();
				
				long totalInBytes = netConnection.getTotalInBytes();
				// Example: with 300000 bytes in, the last four ack bytes are 0x00, 0x04, 0x93,
				// 0xE0; only the low 32 bits of the total are encoded.
				if (totalInBytes > netConnection.getNextConfirmBytesReceived())
				{
					netConnection.incrementNextConfirmBytesReceived();
					// build our ack response
					byte[] ackBytes = new byte[] { 2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, (byte)((totalInBytes >> 24) & 0xFF), (byte)((totalInBytes >> 16) & 0xFF), (byte)((totalInBytes >> 8) & 0xFF), (byte)((totalInBytes) & 0xFF) };
					
					// Queued here and written by the flush below in this same call.
					ResponseFunction respFunction = new ResponseFunction(netConnection);
					respFunction.addBytes(ackBytes);
					netConnection.getRespFunctions().add(respFunction);
				}
	
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
			
			int totalBytesSent = 0;

			OutputStream responseOS = responseMessage.getOutputStream();

			ResponseFunctions respFunctions = netConnection.getRespFunctions();
			if (respFunctions.isPending())
			{
				// Writes the queued functions cut to the connection's send chunk size and adds the
				// byte count.
				totalBytesSent += respFunctions.output(responseOS,netConnection.getSendChunkSize());
			}
			
			INetConnectionPublisher publishHandler = netConnection.getPublishHandler();
			if (publishHandler != null)
			{
				long bufferSpace[]=null;
				bufferSpace = new long[8];
				publishHandler.play(netConnection, responseOS, bufferSpace);
			}
			
			((NetConnection)netConnection).incrementTotalOutBytes(totalBytesSent);
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so any state change made before the failure
			// stays.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.substring("vcu~`in6-", 302 / 59) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clears the stored leftover before use, so it is consumed once; copies contentLength bytes
	 * from headerLength after it and releases bb, so callers must not read bb again.
	 */
	private static byte[] readPayload(INetConnection netConnection, ByteBuffer bb, int headerLength, int contentLength)
	{
		byte[] netData = null;
		byte[] dataleftover = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		if (dataleftover != null)
		{
			netData = new byte[dataleftover.length + contentLength];
			System.arraycopy(dataleftover, 0, netData, 0, dataleftover.length);
			bb.position(headerLength);
			bb.get(netData, dataleftover.length, contentLength);
		}
		else
		{
			netData = new byte[contentLength];
			bb.position(headerLength);
			bb.get(netData);
		}

		bb.release();
		return netData;
	}
}
