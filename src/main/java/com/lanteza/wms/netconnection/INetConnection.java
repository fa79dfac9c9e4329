/*
 * Declares the operations of an outgoing connection, in groups: identity and streams, handshake
 * and handlers, buffering of received data and partial request functions, byte counting for
 * receipt confirmation, remote calls and their callbacks, pings and validation, stream
 * registration, and the idle and close cycle.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An RTMP connection this server opens to another server (the live repeater's edge side)
 */
public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public MediaStreamMap getStreams();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public String getStreamType();

	/**
	 * Handshake state is a plain int that the implementation sets and reads.
	 */
	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public INetConnectionIdle getIdleHandler();
	public INetConnectionPublisher getPublishHandler();

	public byte[] getLeftOverData();
	/**
	 * Takes the slice of src from offset for length bytes.
	 */
	public void setLeftOverData(byte[] src, int offset, int length);
	public void clearLeftOverData();
	/**
	 * Raw Map and List types, so callers must cast the elements.
	 */
	public Map getPartialFunctions();
	public void addPartialFunction(Integer chunk, RequestFunction function);
	public void clearPartialFunctions();
	public List getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public int getObjectEncoding();
	public ResponseFunctions getRespFunctions();

	public long getTotalInBytes();
	/**
	 * The next byte count at which receipt is to be confirmed, and a method that advances it.
	 */
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();

	/**
	 * Parameters are varargs; the second form also passes a stream.
	 */
	public void call(String api, INetConnectionCallResult callResult, Object... params);
	public void call(String api, IMediaStream stream, INetConnectionCallResult callResult, Object... params);
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj properties);
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);

	/**
	 * ping reports through the given INetConnectionPingResult and returns an int.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingId, boolean result);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);

	/**
	 * Adds and removes streams carried over this connection.
	 */
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);

	/**
	 * Hooks for a completed packet, the idle cycle with its frequency, and closing.
	 */
	public void packetComplete();
	public int getIdleFrequency();
	public void doIdle();
	public void close();
}
