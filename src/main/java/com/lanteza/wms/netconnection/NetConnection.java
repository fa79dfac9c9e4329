/*
 * Holds the state of one outgoing RTMP connection and queues everything it sends. connect resets
 * the per-connection reading state and opens the session through the vhost's
 * NetConnectionConnection. call, callConnect and ping each build a ResponseFunction and add it to
 * respFunctions. Before that, each registers its callback in callResults or pingResults under an
 * id that is sent with the message. The other fields hold reading state, byte counters and
 * timestamps that callers update through the accessors. handshake, lastPacketTime and
 * lastIdlePingTime are guarded by the object's lock, and pingResults by its own lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * RTMP connection from this server to another one: NetConnectionConnection opens the socket,
 * NetConnectionSessionHandler and NetConnectionAdapter run the handshake and the traffic, and
 * this class holds the connection's state and queues its outgoing calls.
 */
public class NetConnection implements INetConnection
{
	/**
	 * nextConfirmBytesReceived starts at this value and incrementNextConfirmBytesReceived raises
	 * it by the same step each time: 625500, 1251000, 1876500.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Milliseconds of silence after which checkLastIdlePing pings, and also the least gap between
	 * two idle pings.
	 */
	public static final int IDLEPINGFREQUENCY = 10000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = -1;
	private int clientId = -1;
	private String streamType = null;
	private IoSession session = null;
	private long connectTime = 0;

	/**
	 * Starts at 0 on every connect; checkLastIdlePing treats any value below 2 as an unfinished
	 * handshake.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;

	/**
	 * A private copy of bytes kept between reads; null when there are none.
	 */
	private byte[] leftOverData = null;
	/**
	 * Keyed by chunk number, as addPartialFunction stores them.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Both chunk sizes start at 128; connect resets only the receive size, and nothing here
	 * changes the send size.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private int objectEncoding = 0;
	private ResponseFunctions respFunctions = new ResponseFunctions();

	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Null until the first addIOPerformance call, which then stores the baseline for the next
	 * call.
	 */
	private IOPerformanceCounter lastTotalIOPerformance = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private long lastPacketTime = 0;
	private long lastIdlePingTime = 0;
	/**
	 * Replaced in the constructor by the vhost's client idle frequency.
	 */
	private int idleFrequency = 500;
	private int liveRepeaterCapabilities = 0;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Zero point for ping ids: ping derives each id from the milliseconds elapsed since this
		// time.
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = appInstance.getVHost().getClientIdleFrequency();
	}

	/**
	 * Opens the socket to host:port; the handshake starts when the session opens and
	 * handshakeResult is called once it is done.
	 */
	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// Resets under the same lock that getHandshake and setHandshake use, so a reused object
		// starts its handshake from 0 and drops the previous session's leftover bytes, partial
		// functions and queued responses.
		synchronized(this)
		{
			this.handshake = 0;
			this.handshakeResult = handshakeResult;
			this.leftOverData = null;
			this.partialFunctions.clear();
			this.reqAMFObjs.clear();
			this.receiveChunkSize = 128;
			this.respFunctions.clear();
		}
		NetConnectionConnection connection = ((VHost)appInstance.getVHost()).getNetConnectionConnection();
		// The session field changes only after connect returns, so until then getSession, close
		// and doIdle still see the previous session or null.
		this.session = connection.connect(this, host, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return this.session;
	}

	public void close()
	{
		// Copied into a local so the null check and close act on the same session even if connect
		// replaces the field in between.
		IoSession session = this.session;
		if (session != null)
			session.close();
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return this.appInstance.getStreams();
	}

	public int getNetConnectionId()
	{
		return this.netConnectionId;
	}

	public int getClientId()
	{
		return this.clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public synchronized int getHandshake()
	{
		return this.handshake;
	}

	public synchronized void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return this.handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return this.idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return this.publishHandler;
	}

	public IMediaStream getTargetStream()
	{
		return this.targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public byte[] getLeftOverData()
	{
		return this.leftOverData;
	}

	public void setLeftOverData(byte[] src, int offset, int length)
	{
		// Copies the slice, so the caller may reuse src afterwards.
		this.leftOverData = new byte[length];
		System.arraycopy(src, offset, this.leftOverData, 0, length);
	}

	public void clearLeftOverData()
	{
		this.leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return this.partialFunctions;
	}

	public void addPartialFunction(Integer chunk, RequestFunction function)
	{
		this.partialFunctions.put(chunk, function);
	}

	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return this.reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return this.receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return this.sendChunkSize;
	}

	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	public ResponseFunctions getRespFunctions()
	{
		return this.respFunctions;
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		// Takes a snapshot of the running totals and passes it, together with the previous
		// snapshot, to addDifference. It then keeps the new snapshot as the next baseline and
		// returns the live counter, not the snapshot.
		IOPerformanceCounter curTotalIOPerformance = totalIOPerformance.clone();
		ioPerformance.addDifference(curTotalIOPerformance, lastTotalIOPerformance);
		lastTotalIOPerformance = curTotalIOPerformance;
		return totalIOPerformance;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long value)
	{
		return totalIOPerformance.incrementMessagesIn(value);
	}

	public long incrementTotalOutBytes(long value)
	{
		return totalIOPerformance.incrementMessagesOut(value);
	}

	public long incrementMediaInBytes(long value)
	{
		return mediaIOPerformance.incrementMessagesIn(value);
	}

	public long getNextConfirmBytesReceived()
	{
		return this.nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	/**
	 * Queues a command on the connection's stream 0.
	 */
	public void call(String api, INetConnectionCallResult callResult, Object... params)
	{
		call(api, null, callResult, params);
	}

	/**
	 * Queues a command on the given stream (stream 0 when stream is null); callResult gets the
	 * peer's _result or _error.
	 */
	public void call(String api, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// A null params array adds no body; otherwise each value is converted by AMFUtils and
		// appended in order.
		AMFData[] amfParams = (params == null) ? null : AMFUtils.convertParams(params);
		ResponseFunction respFunction = createCall(api, callResult);
		respFunction.setSrc(stream == null ? 0 : stream.getSrc());
		if (amfParams != null)
		{
			for(int i = 0; i < amfParams.length; i++)
				respFunction.addBody(amfParams[i]);
		}
		// The call is only queued here, and nothing in this method writes to the session.
		respFunctions.add(respFunction);
	}

	/**
	 * Queues the RTMP connect command; its command object is the given properties.
	 */
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj properties)
	{
		ResponseFunction respFunction = createCall("connect", callResult);
		respFunction.setSrc(0);
		// The properties object goes into body slot 2 of the default message.
		respFunction.setBody(2, properties);
		respFunctions.add(respFunction);
	}

	private final ResponseFunction createCall(String api, INetConnectionCallResult callResult)
	{
		// With no callback the id stays 0, so no handler is registered for the answer; otherwise
		// the id that callResults.add returns travels with the call.
		double resultId = 0;
		if (callResult != null)
			resultId = callResults.add(callResult);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(api, resultId);
		respFunction.setRetAMFNumber(3);
		respFunction.setTimecode(0);
		return respFunction;
	}

	public NetConnectionCallResults getCallResults()
	{
		return this.callResults;
	}

	/**
	 * A call from the peer on stream 0 that is not a result: nothing here subscribes to those.
	 */
	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug("handleCallback: " + netConnectionId + ":" + function.getType());
	}

	/**
	 * Sends a user control ping request whose value is the ping id; the peer's ping response
	 * comes back through handlePingResult.
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		int pingId = 0;
		synchronized(pingResults)
		{
			long t = now - connectTime;
			// The id is the elapsed milliseconds cut to 32 bits; for example, connectTime 1000 and
			// now 4500 give id 3500. The cast makes ids wrap after 2^32 ms.
			pingId = (int)(t & 0xFFFFFFFFL);
			// If 3500 is still pending, 3501 is tried next, and so on, so two pending pings never
			// share an id.
			while (pingResults.exists(pingId))
			{
				t++;
				pingId = (int)(t & 0xFFFFFFFFL);
			}
			pingResults.add(now, pingId, pingResult);
		}
		// The request is queued outside the pingResults lock, after the callback is registered, so
		// an answer always finds its entry.
		sendPingRequest(pingId);
		return pingId;
	}

	private final void sendPingRequest(int pingId)
	{
		// The last four bytes carry pingId big-endian; for example, 3500 becomes 00 00 0D AC.
		byte[] pingBytes = new byte[] {0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x06, (byte)((pingId >> 24) & 0xFF), (byte)((pingId >> 16) & 0xFF), (byte)((pingId >> 8) & 0xFF), (byte)(pingId & 0xFF)};
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(pingBytes);
		respFunctions.add(respFunction);
	}

	public void handlePingResult(int pingId, boolean result)
	{
		pingResults.handleResult(this, pingId, result);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	/**
	 * Once the handshake is done, a connection that has received nothing for IDLEPINGFREQUENCY
	 * milliseconds (and sent no idle ping in that time) pings its peer.
	 */
	public void checkLastIdlePing()
	{
		// No idle pings are sent before the handshake state reaches 2.
		if (getHandshake() < 2)
			return;

		long now = System.currentTimeMillis();
		synchronized(this)
		{
			// The later of the last packet time and the last idle ping time is the reference. For
			// example, with the last packet at 20000 and the last idle ping at 25000, a check at
			// 34000 sees a gap of 9000 and returns, while a check at 35000 pings.
			if (now - Math.max(lastPacketTime, lastIdlePingTime) < IDLEPINGFREQUENCY)
				return;
			// The time is stamped under the lock before pinging, so two concurrent checks can't
			// both send an idle ping.
			lastIdlePingTime = now;
		}
		// The idle ping registers a null callback.
		ping(null);
	}

	public synchronized long getLastIdlePingTime()
	{
		return this.lastIdlePingTime;
	}

	public synchronized void packetComplete()
	{
		this.lastPacketTime = System.currentTimeMillis();
	}

	public long getLastValidateTime()
	{
		return this.lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return this.lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(streams)
		{
			// A stream is added only once, however often it is registered.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(streams)
		{
			streams.remove(stream);
		}
	}

	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}

	/**
	 * Runs the session's idle path now, which flushes queued calls to the peer.
	 */
	public void doIdle()
	{
		IoSession session = this.session;
		if (session == null)
			return;
		// Runs the filter chain's idle event directly. For a BaseIoSession it also raises the idle
		// count, as a real idle event would.
		session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
		if (session instanceof BaseIoSession)
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}
}
