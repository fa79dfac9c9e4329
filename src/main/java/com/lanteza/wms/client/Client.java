/*
 * Holds the per-connection state of one streaming client, along with the bookkeeping that request,
 * response and stream handling read and update for it. Incoming data is queued under the
 * ClientWorker's monitor, and the worker is handed to the vhost thread pool to drain it. Outgoing
 * work is queued as ResponseFunction objects on respFunctions by call, ping and shutdownClient.
 * Each played stream owns three consecutive AMFObj slots in respAMFObjs, found through
 * streamIndexMap, and setObjectEncoding keeps those slots and connectionAMFObj in step. Teardown
 * goes through shutdownClientInternal in a fixed order, and timeouts and byte limits come from the
 * application instance, then the vhost, then the class constants.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class Client implements IClient {
	/**
	 * Step by which nextConfirmBytesReceived advances. The first threshold is this value, and each
	 * incrementNextConfirmBytesReceived call adds it again: 625500, then 1251000, then 1876500.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallbacks returned by getValidationFrequency, getMaximumPendingWriteBytes,
	 * getMaximumPendingReadBytes and getMaximumSetBufferTime. They are used only when neither an
	 * application instance nor a vhost is set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;			//512k
	public static final int MAXIMUMSETBUFFERTIME = 0;
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	private String flashVer = Base64.substring("", -24 + 112);
	private int responseIndex = 0;
	private int lastRequestType = 0;

	/**
	 * Streams this client plays. addPlayStreams, removePlayStreams and getPlayResponse each hold
	 * this list's monitor, and getPlayStreams hands out the live list, not a copy.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	/**
	 * Streams this client publishes. getStreamSendDirectMessages walks this list under its
	 * monitor.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	/**
	 * Guards sendingData, which canSendData and doneSendData use as a flag that only one holder
	 * can own at a time.
	 */
	private Object sendLock = new Object();

	private boolean sendingData = false;

	private IVHost vhost = null;

	/**
	 * Outcome of the connect decision. acceptConnection, rejectConnection and redirectConnection
	 * write these fields, and they are read back through the getters; the accept flag starts out
	 * true.
	 */
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	/**
	 * Extra attributes added through addAcceptConnectionAttribute. A repeated key replaces the
	 * earlier value because the map is a plain HashMap.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	
	private String streamType = Base64.substring("", 32 + 59);
	
	private String ip = FileChunk.regionMatches(666 / 200, "");
	/**
	 * Stamped once in the constructor. ping and checkPingTimeout both measure time as milliseconds
	 * elapsed since this moment.
	 */
	private long connectTime = 0L;
	private long pingRoundTripTime = 0L;

	/**
	 * Cached tri-state answers: 0 means not yet decided, a positive value means yes and a negative
	 * value means no. Once an answer is decided, it is reused instead of being recomputed.
	 */
	private int flashH264CapableState = 0;
	private int flashVersion90115State = 0;
	private int flashVersion10State = 0;
	private int flashMediaLiveEncoderState = 0;
	private int liveRepeaterState = 0;
	
	private int handshake = 0;
	private int debugDumpData = 0;
	/**
	 * Bytes of a partly received message kept between reads, with leftOverMissing holding the
	 * count passed along with them. clearLeftOverData resets both together.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	/**
	 * Request-side AMFObj list. The constructor adds five null entries, indexes 0 to 4.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	/**
	 * Chunk sizes in bytes until setReceiveChunkSize or setSendChunkSize changes them.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;

	/**
	 * Partly assembled request functions keyed by an Integer chunk key. setPartialFunctions merges
	 * into this map rather than replacing it.
	 */
	private Map<Integer,RequestFunction> partialFunctions = new HashMap<Integer,RequestFunction>();
	
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response-side AMFObj list. The constructor leaves indexes 0 to 2 null and creates 3 and 4.
	 * From index 5 on, each played stream owns three consecutive entries: data at its base index,
	 * audio at base+1 and video at base+2. Within this class the list grows only in steps of
	 * three, so its size is 5 plus a multiple of 3.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each played stream to the base index of its three slots in respAMFObjs. A missing key
	 * means the stream has no slots.
	 */
	private Map<IMediaStream,Integer> streamIndexMap = new HashMap<IMediaStream,Integer>();

	/**
	 * Connection-level AMFObj. setObjectEncoding updates its object encoding together with the
	 * response slots.
	 */
	private AMFObj connectionAMFObj = new AMFObj(5, 0);

	private byte lastHandshakeByte = 0;

	/**
	 * Running totals for all traffic and for media only. lastTotalIOPerformance and
	 * lastTotalIOPerformance2 hold the snapshots taken by the previous addIOPerformance and
	 * addIOPerformance2 calls, so each of those two methods computes its own delta.
	 */
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOPerformance = null;
	private IOPerformanceCounter lastTotalIOPerformance2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
		
	/**
	 * Next confirm threshold in bytes. It starts at one CONFIRM_BYTESRECEIVED step and grows one
	 * step per incrementNextConfirmBytesReceived call.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	
	private IApplicationInstance appInstance = null;
	
	private long touchTime = 0L;
	/**
	 * Guards touchTime so that touch and getTouch always see a whole long value across threads,
	 * since a plain long write is not guaranteed to be atomic.
	 */
	private Object touchLock = new Object();
	
	private boolean connected = false;
	/**
	 * Pending request data. Every access in this class goes through the clientWorker monitor,
	 * which also guards the worker's running flag.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	
	private WMSProperties properties = new WMSProperties();
	
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	
	/**
	 * Shared objects this client belongs to. registerSharedObject keeps entries unique, and every
	 * access here locks the list.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	
	/**
	 * Streams to close at teardown. removeOpenStreams works from a copy taken under this list's
	 * monitor.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	
	private boolean validatingConnection = false;
	private long lastValidateTime = 0L;
	private boolean shutdownClient = false;
	
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private int bufferTime = 0;
		
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	
	/**
	 * Guarded by immediateIdleLock. clearImmediateIdle reads and resets this flag in one locked
	 * step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Overwritten from the vhost in the constructor and again in reparentClient.
	 */
	private int idleFrequency = 500;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);

	private long timebase = 0;
	/**
	 * Counter kept by incWaitingForIOCount and decWaitingForIOCount. isWaitingForIO reports any
	 * nonzero value, negative included.
	 */
	private int waitingForIOCount = 0;
	
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	
	/**
	 * Held in an AtomicReference so getRTPStream and setRTPStream need no lock. shutdownRTPStream
	 * reads it once and then clears it.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	private int liveRepeaterCapabilities = 0;
	
	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful fcSubscribe and guarded by fcSubscribeLock. Maps a stream
	 * name, after any media-caster mapping, to its subscription holder.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;
	
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;

	private long lastReqChunkCounter = 0;

	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending. getRequestLock exposes requestLock alongside it.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	                                                                                                                                             
	/**
	 * Creates the client with its request list and worker ready and its connect time stamped. No
	 * application instance is attached until init or setAppInstance is called.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestDataList = new ArrayList<RequestData>();
		this.clientWorker = new ClientWorker(this);
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		this.connectionHolder.setConnectionType(0);
		
		// Pre-sizes both AMFObj lists to five entries, indexes 0 to 4. This lets the set calls
		// below succeed and lets stream slots start at index 5.
		for(int idx=0;idx<=4;idx++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		// Slots 3 and 4 are built with the encoding current at this point, which is 0.
		// setObjectEncoding updates them later, and callInternal sends on number 4.
		respAMFObjs.set(3, new AMFObj(3, this.objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, this.objectEncoding));
	}
	
	/**
	 * Moves the client to another vhost. The idle frequency is the only vhost value copied into a
	 * field, so it is the only one refreshed here.
	 */
	@Override
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the instance before passing the client to initClient, so any code reached from there
	 * already sees it through getAppInstance. The cast requires the argument to be an
	 * ApplicationInstance.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getClientId()
	 */
	@Override
	public int getClientId()
	{
		return clientId;
	}
	
	/**
	 * Blocks until the ClientWorker reports it has stopped, polling every 100 ms. If the worker is
	 * marked running but has no thread, the flag is cleared and the method returns at once. After
	 * more than 100 polls, about ten seconds, the worker thread's stack is logged and the thread
	 * is interrupted. The method then returns without waiting any longer.
	 */
	private final void waitForWorkerStop()
	{
		if (clientWorker == null)
			return;
		boolean running = false;
		int loopCnt = 0;
		Thread t = null;
		// The running flag and the thread are read together under the worker's monitor, the same
		// lock addRequestData holds when it starts the worker.
		synchronized(clientWorker)
		{
			running = clientWorker.isRunning();
			t = clientWorker.getThread();

			if (running && t==null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.substring("", 53 * 25)+getClientId());
				clientWorker.setRunning(false);
				return;	
			}
		}
		
		// Polling happens outside the monitor, so the worker can still take that lock while it
		// finishes.
		while (clientWorker.isRunning())
		{
			try { Thread.currentThread().sleep(100); } catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 13 + 118)+e.toString());
			}

			 loopCnt++;
			 // loopCnt > 100 first becomes true on the 101st poll, roughly 10.1 seconds after
			 // waiting began.
			 if (loopCnt > 100)		//10 seconds
			 {
				t = clientWorker.getThread();
				if (t != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.substring("", 4 + 35)+getClientId());
					StackTraceElement stackTrace[] = t.getStackTrace();
					if (stackTrace != null)
					{
						for(int idx=0;idx<stackTrace.length;idx++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.substring("", 772 / 196) + stackTrace[idx].getClassName() 
									+ "" + stackTrace[idx].getMethodName()
									+ FileChunk.regionMatches(51 - 21, "")
									+ stackTrace[idx].getLineNumber());
						}
					}
					try
					{
						t.interrupt();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(FileChunk.regionMatches(1108 / 193, "")+e.toString());	
					}
				}
				else
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.substring("", -15 - -21)+getClientId());				
				// Breaks in both branches, so the caller carries on with shutdown even if the
				// worker has not stopped.
				break;
			}
		}
	}
	
	/**
	 * Reads the queue length under the same monitor that guards adds and removes.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		int size = 0;
		synchronized(clientWorker)
		{
			size = requestDataList.size();
		}
		return size;
	}

	/**
	 * Queues one piece of incoming data. If the worker is not running, it marks the worker running
	 * and submits it to the vhost thread pool. The flag is set inside the monitor before execute,
	 * so concurrent callers cannot submit the worker a second time while the flag stays set.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer in, int offset, int size, List currentChunks)
	{
		synchronized(clientWorker)
		{
			requestDataList.add(new RequestData(in, offset, size, currentChunks));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				clientWorker.setRunning(true);	
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes and returns the oldest queued item, or null when the queue is empty, so items are
	 * handed out in arrival order.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData requestData = null;
		synchronized(clientWorker)
		{
			if (requestDataList.size() > 0)
				requestData = requestDataList.remove(0);
		}
		return requestData;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}
	
	/**
	 * Returns the stream's base slot index, or -1 when the stream has no slots or the lookup
	 * throws. The three getters below return null on -1.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;
		try
		{
			Integer index2 = streamIndexMap.get(stream);	
			if (index2 != null)
				index = index2.intValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 27 * 31)+e.toString());	
		}
		return index;
	}
	
	/**
	 * Audio object at base+1; for a base of 5 that is index 6.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj obj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = (AMFObj)respAMFObjs.get(index+1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.regionMatches(61 * 23, "")+e.toString());	
		}
 		return obj;
	}
	
	/**
	 * Video object at base+2; for a base of 5 that is index 7.
	 */
	@NoMBean	
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj obj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = (AMFObj)respAMFObjs.get(index+2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 23 * 63)+e.toString());	
		}
		return obj;
	}
	
	/**
	 * Data object at the base index itself; for a base of 5 that is index 5.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj obj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				obj = (AMFObj)respAMFObjs.get(index+0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 301 / 53)+e.toString());	
		}
		return obj;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getFlashVer()
	 */
	@Override
	public String getFlashVer()
	{
		return flashVer;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setFlashVer(java.lang.String)
	 */
	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return this.debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	/**
	 * @return the lastHandshakeByte
	 */
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	/**
	 * @param lastHandshakeByte the lastHandshakeByte to set
	 */
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: returns the current value, then adds one. After resetResponseIndex, the next
	 * call yields 0 and the one after yields 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		return responseIndex++;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequest)
	{
		this.lastRequestType = lastRequest;
	}

	/**
	 * Adds to ioperf the traffic counted since the previous call. The running total is cloned, the
	 * difference between this snapshot and the previous one is added to ioperf, and the snapshot
	 * becomes the new baseline. The live total counter is returned, not the snapshot. Example: if
	 * the total reads 1000 bytes in on one call and 1500 on the next, the second call adds 500 to
	 * ioperf.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioperf)
	{
		IOPerformanceCounter curTotalIOPerformance = totalIOPerformance.clone();
		ioperf.addDifference(curTotalIOPerformance,lastTotalIOPerformance);
		lastTotalIOPerformance = curTotalIOPerformance;
		return totalIOPerformance;
	}

	/**
	 * Same as addIOPerformance but with its own baseline, so two independent collectors can each
	 * take deltas without disturbing each other.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioperf)
	{
		IOPerformanceCounter curTotalIOPerformance = totalIOPerformance.clone();
		ioperf.addDifference(curTotalIOPerformance,lastTotalIOPerformance2);
		lastTotalIOPerformance2 = curTotalIOPerformance;
		return totalIOPerformance;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getTotalInBytes()
	 */
	@Override
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#incrementTotalInBytes(long)
	 */
	@Override
	@NoMBean
	public long incrementTotalInBytes(long value)
	{
		return totalIOPerformance.incrementMessagesIn(value);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#incrementTotalOutBytes(long)
	 */
	@Override
	@NoMBean
	public long incrementTotalOutBytes(long value)
	{
		return totalIOPerformance.incrementMessagesOut(value);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#incrementMediaOutBytes(long, long)
	 */
	@Override
	@NoMBean
	public long incrementMediaOutBytes(long value, long lostSamples)
	{
		return mediaIOPerformance.incrementMessagesOut(value, lostSamples);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#incrementMediaLossBytes(long, long)
	 */
	@Override
	@NoMBean
	public long incrementMediaLossBytes(long value, long lostSamples)
	{
		return mediaIOPerformance.incrementMessagesLoss(value,lostSamples);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#incrementTotalLossBytes(long, long)
	 */
	@Override
	@NoMBean
	public long incrementTotalLossBytes(long value, long lostSamples)
	{
		return totalIOPerformance.incrementMessagesLoss(value,lostSamples);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#incrementMediaInBytes(long)
	 */
	@Override
	@NoMBean
	public long incrementMediaInBytes(long value)
	{
		return mediaIOPerformance.incrementMessagesIn(value);
	}
	
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long value)
	{
		nextConfirmBytesReceived = value;		
	}
	
	/**
	 * Moves the threshold one step forward and returns the new value; for example, 625500 becomes
	 * 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getAppInstance()
	 */
	@Override
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getApplication()
	 */
	@Override
	@NoMBean
	public IApplication getApplication()
	{
		// Needs an application instance; before init, appInstance is null and this call throws.
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream three consecutive AMFObj slots unless it already has them. The scan checks
	 * bases 5, 8, 11 and so on whose whole triplet fits in the list, and takes the first one whose
	 * data slot is null. If none is free, the loop ends with streamIdx equal to the list size, so
	 * the three appended nulls land exactly at streamIdx to streamIdx+2. Example: at the initial
	 * size of 5 the loop does not run, base 5 is used and the size becomes 8. The next stream
	 * finds 5 taken, ends at 8 and grows the list to 11.
	 */
	private final void allocateStreamSlots(IMediaStream stream)
	{
		{
			if (streamIndexMap.containsKey(stream))
				return;
	
			boolean found = false;
			int streamIdx = 0;
			// The bound of size-3 keeps base+2 inside the list for every base that is tested.
			for(streamIdx=5;streamIdx<=(respAMFObjs.size()-3);streamIdx+=3)
			{
				if (respAMFObjs.get(streamIdx) == null)
				{
					found = true;
					break;
				}
				
			}
			
			if (!found)
			{
				respAMFObjs.add(null);
				respAMFObjs.add(null);
				respAMFObjs.add(null);			
			}
			
			// New objects use the client's current encoding, so slots created after
			// setObjectEncoding already match it.
			streamIndexMap.put(stream, new Integer(streamIdx));
			respAMFObjs.set(streamIdx, new AMFObj(streamIdx,this.objectEncoding));
			respAMFObjs.set(streamIdx+1, new AMFObj(streamIdx+1,this.objectEncoding));
			respAMFObjs.set(streamIdx+2, new AMFObj(streamIdx+2,this.objectEncoding));
		}		
	}

	/**
	 * Nulls the stream's triplet so allocateStreamSlots can reuse that base, then drops the map
	 * entry. The list is not shrunk, so other streams' bases stay valid.
	 */
	private final void freeStreamSlots(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			streamIndexMap.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", -46 - 30)+e.toString());	
		}
	}

	/**
	 * Adds the stream and allocates its slots under the playStreams monitor. removePlayStreams
	 * frees slots under the same lock, so allocation and freeing from these two methods do not
	 * interleave.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.add(stream);
			this.allocateStreamSlots(stream);
		}
	}

	/**
	 * Calls processSendDirectMessages on each publishing stream while holding the list's monitor.
	 * Every entry must be a MediaStream, or the cast fails.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				for(IMediaStream stream : publishStreams)
				{
					((MediaStream)stream).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Gives each played stream's player a play() turn and queues a stream response for each stream
	 * whose play() returned true. Streams without a player are skipped, and the return value is
	 * always 0.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				for(IMediaStream stream : playStreams)
				{
					boolean status = false;
					IMediaStreamPlay streamPlayer = stream.getPlayer();
					if (streamPlayer != null)
						status = streamPlayer.play();
					if (status)
					{
						respStreams.addStreamResponse(stream);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Frees the slots even when the stream was not in the list, so a stream that still has slots
	 * can release them.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		//Stop and cleanup the one stream.
		try
		{
			synchronized(playStreams)
			{
				int idx = playStreams.indexOf(stream);
				if (idx >= 0)
				{
				 	playStreams.remove(idx);
				}
				this.freeStreamSlots(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 580 / 143)+e.toString());	
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 58 - -26)+e.toString());	
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges the given entries into the existing map: keys already present are overwritten and all
	 * other entries are kept.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer chunk, RequestFunction req)
	{
		this.partialFunctions.put(chunk,req);
	}

	/**
	 * Reads the current RTP stream once, shuts it down while holding the stream's own lock, then
	 * clears the reference. With no RTP stream set, it does nothing.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}	
	}

	/**
	 * Tears the client down in a fixed order. It first waits up to about ten seconds for the
	 * worker to stop, then releases media-caster subscriptions and the RTP stream, closes
	 * registered streams and logs. It then leaves shared objects and lets the application instance
	 * drop the client. Finally it marks the client disconnected, clears queued response functions
	 * and detaches write listeners from the session.
	 */
	@Override
	public void shutdownClientInternal()
	{
		this.waitForWorkerStop();
		
		fcUnSubscribeAll();
		shutdownRTPStream();
		this.removeOpenStreams();
		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.regionMatches(33 - 36, ""), "", 200,this.getClientId()+"");

		removeFromSharedObjects();

		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance != null)
			appInstance.shutdownClient(this);
		connected = false;
		
		respFunctions.clear();
		
		// Write listeners are cleared before the session reference is dropped, because afterwards
		// there is no handle left to clear them through.
		if (ioSession != null)
			WriteListenerFilter.clearWriteListeners(ioSession);
		ioSession = null;
	}
	
	/**
	 * Only queues a response function carrying an empty byte array. None of the teardown that
	 * shutdownClientInternal performs happens here.
	 */
	@Override
	public void shutdownClient()
	{
		byte[] bytes = new byte[0];
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(bytes);
		this.getRespFunctions().add(respFunction);
	}
	
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long tmp = 0L;
		synchronized(touchLock)
		{
			tmp = touchTime;
		}
		return tmp;
	}

	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isConnected()
	 */	
	@Override
	public boolean isConnected()
	{
		return this.connected;
	}
	
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendingData = false;	
		}
	}

	/**
	 * Test-and-set on sendingData. The first caller gets true and owns sending until it calls
	 * doneSendData, while every caller in between gets false. A holder that never calls
	 * doneSendData leaves every later caller refused.
	 */
	public boolean canSendData()
	{
		boolean canCall = false;
		synchronized(sendLock)
		{
			if (!sendingData)
			{
				sendingData = true;
				canCall = true;
			}
		}		
		return canCall;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] src, int offset, int length)
	{
		setLeftOverData(src, offset, length, 0);
	}

	/**
	 * Copies length bytes from src, starting at offset, into a new array, so the caller may reuse
	 * src afterwards. Any previous leftover buffer is replaced, not appended to, and the
	 * four-argument form records the missing count next to it.
	 */
	@NoMBean
	public void setLeftOverData(byte[] src, int offset, int length, int missing)
	{
		this.leftOverData = new byte[length];
		this.leftOverMissing = missing;
		System.arraycopy(src, offset, this.leftOverData, 0, length);
	}

	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData != null;
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getReceiveChunkSize()
	 */
	@Override
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getSendChunkSize()
	 */
	@Override
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getProperties()
	 */
	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getStreamType()
	 */
	@Override
	public String getStreamType()
	{
		return streamType;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setStreamType(java.lang.String)
	 */
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isAcceptConnection()
	 */
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	/**
	 * Wraps the value in an AMFDataItem and accepts with it.
	 */
	@NoMBean
	public void acceptConnection(String nextSeqNum)
	{
		acceptConnection((AMFData)new AMFDataItem(nextSeqNum));
	}

	/**
	 * Always overwrites acceptConnectionObj, even with null as the no-argument form passes; the
	 * description and redirect data stay as they were.
	 */
	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		acceptConnection = true;
		acceptConnectionObj = obj;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection((String)null,(AMFData)null);
	}

	@NoMBean
	public void rejectConnection(String code)
	{
		rejectConnection((String)null,(AMFData)new AMFDataItem(code));
	}

	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection((String)null,(AMFData)obj);
	}

	@NoMBean
	public void rejectConnection(String message, String code)
	{
		rejectConnection(message,(AMFData)new AMFDataItem(code));
	}

	/**
	 * Marks the connection refused. A null message or null object keeps whatever was set before,
	 * so only non-null arguments overwrite. The shorter overloads pass null for the message.
	 */
	@NoMBean
	public void rejectConnection(String message, AMFData obj)
	{
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (message != null)
			acceptConnectionDescription = message;
	}

	@NoMBean
	public void redirectConnection(String url)
	{
		redirectConnection(url,(String)null,(AMFData)null);
	}

	@NoMBean
	public void redirectConnection(String url, String message)
	{
		redirectConnection(url,message,(AMFData)null);
	}

	@NoMBean
	public void redirectConnection(String url, String message, String code)
	{
		redirectConnection(url,message,(AMFData)new AMFDataItem(code));
	}
	
	/**
	 * Refuses the connection as rejectConnection does, and also stores the target url and the
	 * number 302 in acceptConnectionExObj. That object is created on first use, and the redirect
	 * flag is set last.
	 */
	@NoMBean
	public void redirectConnection(String url, String message, AMFData obj)
	{
		acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (message != null)
			acceptConnectionDescription = message;
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(FileChunk.regionMatches(23 * 43, ""), new AMFDataItem(url));
		acceptConnectionExObj.put(Base64.substring("", 40 - 61), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getVHost()
	 */
	@Override
	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getLastStreamId()
	 */
	@Override
	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	/**
	 * Converts plain Java arguments to AMFData with AMFUtils before queuing the call.
	 */
	@Override
	@NoMBean
	public void call(String api, IModuleCallResult callResult, Object... params)
	{
		callInternal(api, callResult, AMFUtils.convertParams(params));
	}
	
	@Override
	public void call(String api)
	{
		callInternal(api, (IModuleCallResult)null, (AMFData[])null);
	}
	
	/**
	 * Queues an invocation of api to the client. When a callback is given, it is registered in
	 * callResults and the returned id goes into the message; without one the id is 0. The message
	 * uses number 4, the response object created in the constructor, with source 0 and timecode 0.
	 * Each parameter is appended to the body in array order.
	 */
	@SuppressWarnings("deprecation")
	@NoMBean
	public void callInternal(String api, IModuleCallResult callResult, AMFData[] params)
	{
		double resultId = 0;
		if (callResult != null)
			resultId = callResults.add(callResult);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(api, resultId);
		respFunction.setRetAMFNumber(4);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);
		if (params != null)
		{
			for(int i=0;i<params.length;i++)
				respFunction.addBody(params[i]);
		}
		getRespFunctions().add(respFunction);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes one stream if it is still open and sends the matching end notifications. A null
	 * stream, or one without a stream map, is left alone. All the work happens while holding the
	 * stream's monitor.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;

		MediaStreamMap streamsContainer = stream.getStreams();
		if (streamsContainer == null)
			return;
		//End the stream and notify the client if needed
		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();

				// Publishing side: each status message is sent only when its flag is set, and the
				// flag is then cleared, so a later pass does not send it again.
				if (!stream.isPlay())
				{
					Object notifyParams = null;
					// Widened to double before it goes into the status bodies as an AMFDataItem.
					double clientId = this.getClientId();
									
					ResponseFunctions respFunctions = this.getRespFunctions();
				
					if(stream.isSendRecordStopLogEvent() )
					{
						// Built on the stream's own data AMFObj and source, so the status message
						// travels on that stream's channel.
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.substring("", 63 * 7), 0);
						respFunction.setSrc(stream.getSrc());
						AMFDataObj statusParams = new AMFDataObj();
						statusParams.put(Base64.substring("", 51 + 122), new AMFDataItem(Base64.substring("", 16 + 64)));
						statusParams.put(Base64.substring("", 49 * 3), new AMFDataItem(FileChunk.regionMatches(43 * 53, "")));
						statusParams.put(FileChunk.regionMatches(1154 / 177, ""), new AMFDataItem(Base64.substring("", 790 / 188)+stream.getName()+""));
						statusParams.put(FileChunk.regionMatches(503 / 90, ""), new AMFDataItem(clientId));				
						respFunction.addBody(statusParams);
						respFunctions.add(respFunction);
						stream.setSendRecordStopLogEvent(false);
					}

					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.substring("", -1 - -21), 0);
						respFunction.setSrc(stream.getSrc());
						AMFDataObj statusParams = new AMFDataObj();
						statusParams.put(Base64.substring("", 9 * 47), new AMFDataItem(Base64.substring("", 21 * 25)));
						statusParams.put(FileChunk.regionMatches(879 / 194, ""), new AMFDataItem(FileChunk.regionMatches(43 * 3, "")));
						statusParams.put(FileChunk.regionMatches(29 + 63, ""), new AMFDataItem(stream.getName()+FileChunk.regionMatches(29 - 14, "")));
						statusParams.put(Base64.substring("", 15 - 4), new AMFDataItem(clientId));
						respFunction.addBody(statusParams);
						respFunctions.add(respFunction);
						// Players of this stream are told about the unpublish only in the
						// publish-stop case.
						streamsContainer.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}

					// publish() and then stopPublishing() run for every closed publishing stream,
					// whether or not a status message was sent.
					stream.publish();					
					stream.stopPublishing();

				}
				else
				{
					// Playing side: the application instance removes the play stream by name. This
					// is skipped when no instance is attached.
					IApplicationInstance appInstance = getAppInstance();					
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);					
				}				
				// Second branch on the same play flag, which runs logging and action notifications
				// after the map updates above.
				if (stream.isPlay())
				{
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.regionMatches(109 + 16, ""), "", 200,stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();							
						stream.sendPlayStop(0,stream.getName());
					}
				}
				else
				{
					// Drops the stream's name entry from the stream map, then logs the stream and
					// reports the unpublish with its record and append flags.
					streamsContainer.clearStreamName(stream.getName(), stream);
					if (stream.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.regionMatches(33 + 108, ""), "", 200,stream.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", -14 - -21), "", 200,stream.getName());
					stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());
				}
			}
		}
	}

	/**
	 * Closes every registered stream and removes it from the application's stream list by its
	 * source id. The list is copied under its monitor first, so the lock is not held while streams
	 * close and the list may change meanwhile. Null entries are skipped, and removal is skipped
	 * when no application instance is attached.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		synchronized(registeredStreams)
		{
			streams.addAll(registeredStreams);
		}
		for(IMediaStream stream : streams)
		{
			if (stream == null)
				continue;
			
			closeOpenStream(stream);

			if (appInstance != null)
				appInstance.getStreams().removeStream(this,stream.getSrc());
		}
	}

	/**
	 * Adds the shared object only if it is not already present, so duplicate registrations have no
	 * effect.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}

	/**
	 * Copies the list under its lock and then calls removeClient outside the lock, following the
	 * same pattern as removeOpenStreams.
	 */
	private final void removeFromSharedObjects()
	{
		List<ISharedObject> tmpSharedObjects = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			tmpSharedObjects.addAll(sharedObjects);
		}
		for(ISharedObject so:tmpSharedObjects)
		{
			so.removeClient(this);
		}
	}

	/**
	 * Unlike the removal path, this walks the list while holding its lock. Every registered entry
	 * must be a SharedObject, or the cast fails.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			for(SharedObject so:(List<SharedObject>)(List)sharedObjects)
			{
				so.getClientUpdates(this);
			}
		}
	}		
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getIp()
	 */
	@Override
	public String getIp()
	{
		return ip;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setIp(java.lang.String)
	 */
	@Override
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getFastPlaySettings()
	 */
	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Publishes elapsedTime.getTime() divided by 1000.0; a reading of 2500 gives 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(20 + 58, ""), new Double(elapsedTime.getTime()/1000.0));
	}

	@NoMBean
	public void clearLoggingValues()
	{
		// Removes twelve global log values, one key per call.
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(-44 - -29, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -7 - 28));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 9 * 7));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(1714 / 253, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 582 / 133));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(53 * 41, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(-34 - -24, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 260 / 38));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 849 / 165));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 35 - -60));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 242 / 71));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(862 / 238, ""));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#updateLoggingValues()
	 */
	@Override
	@NoMBean
	public void updateLoggingValues()
	{
		// Pushes this client's connection details into the logging factory's global values. These
		// are the application names when attached, vhost name, address and a protocol-dependent
		// value. They also include the URI with and without the query string, the referrer, flash
		// version, client id, server address and port, and byte totals.
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-36 - -2, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(45 - -23, ""), appInstance.getName());
		}
		// getVHost() must be non-null here.
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -50 - 43), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 47 + 59), getIp());

		// Protocol 3 selects a different key. Under either key, ssl wins over encrypted, and the
		// third value is used when neither is set.
		if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 127 + 51),ssl?Base64.substring("", 584 / 145):encrypted?FileChunk.regionMatches(-55 - 24, ""):Base64.substring("", 5 * 21));
		else
			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-21 - -12, ""),ssl?Base64.substring("", 37 * 57):encrypted?Base64.substring("", 9 * 35):FileChunk.regionMatches(639 / 151, ""));

		String uriStr = getUri();
		String queryStr = getQueryStr(); 
		// The query string is appended only when it is non-empty.
		if (queryStr.length() > 0)
			uriStr += "" + queryStr;
		
		String refStr = getReferrer();
		// A null referrer is logged as an empty string.
		if (refStr == null)
			refStr = "";
		refStr.replace("", FileChunk.regionMatches(244 / 60, ""));		

		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 37 * 19), uriStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(44 - 42, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(74 - 15, ""), queryStr);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-56 - -63, ""), refStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1595 / 240), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(617 / 102, ""), new Integer(getClientId()));
		// Both the server address and the port are logged as null when no server host port is set.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(43 * 7, ""), getServerHostPort()==null?null:getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 89 - 65), getServerHostPort()==null?null:new Integer(getServerHostPort().getPort()));

		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 60 - 3), new Long(this.totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 102 - 26), new Long(this.totalIOPerformance.getMessagesInBytes()));
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setThreadContext()
	 */
	@Override
	@NoMBean
	public void setThreadContext()
	{
		// Only VHostWorkerThread threads carry a client; on any other thread this does nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#ping(com.lanteza.wms.module.IModulePingResult)
	 */
	@Override
	@NoMBean
	public int ping(IModulePingResult callBackObj)
	{
		// Derives a ping id from the milliseconds since connect, reduced to 32 bits, and steps
		// forward one millisecond until the id is not already pending. Example: 4294967301 ms
		// after connect gives id 5; if 5 is pending, t becomes 4294967302 and 6 is tried. Values
		// from 2^31 upward turn negative when cast to int. The adjusted t is stored with the
		// callback, and an empty response function is queued.
		long t = System.currentTimeMillis()-connectTime;
		int pingId = (int)((t % 4294967296L) & 0xFFFFFFFFL);

		while(pingResults.exists(pingId))
		{
			t += 1;
			pingId = (int)((t % 4294967296L) & 0xFFFFFFFFL);
		}
		
		ResponseFunction respFunction = new ResponseFunction(this);
		byte[] bytes = new byte[0];
		respFunction.addBytes(bytes);
		this.getRespFunctions().add(respFunction);

		pingResults.add(t,pingId,callBackObj);
		return pingId;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#handlePingResult(int, boolean)
	 */
	@Override
	@NoMBean
	public void handlePingResult(int pingId, boolean result)
	{
		pingResults.handleResult(this,pingId,result);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#checkPingTimeout()
	 */
	@Override
	@NoMBean
	public void checkPingTimeout()
	{
		// Checks for expired pings only when the session has no bytes scheduled for writing, using
		// the same since-connect clock as ping. A null session counts as nothing waiting.
		long messagesWaiting = 0;
		if (ioSession != null)
			messagesWaiting = ioSession.getScheduledWriteBytes();
		if (messagesWaiting == 0)
		{
			long t = System.currentTimeMillis()-connectTime;
			pingResults.checkPingTimeout(this,t);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getLastValidateTime()
	 */
	@Override
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setLastValidateTime(long)
	 */
	@Override
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isValidatingConnection()
	 */
	@Override
	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setValidatingConnection(boolean)
	 */
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isShutdownClient()
	 */
	@Override
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setShutdownClient(boolean)
	 */
	@Override
	public void setShutdownClient(boolean shutdownClient)
	{
		// Setting the flag to true also runs one idle pass immediately through doIdle; clearing it
		// does not.
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			this.doIdle();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getConnectTime()
	 */
	@Override
	public long getConnectTime()
	{
		return connectTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getPingRoundTripTime()
	 */
	@Override
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setPingRoundTripTime(long)
	 */
	@Override
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setCallResultsStartIndex(int)
	 */
	@Override
	@NoMBean
	public void setCallResultsStartIndex(int startingLastResult)
	{
		callResults.setResultIndex(startingLastResult);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getConnectionHolder()
	 */
	@Override
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getDateStarted()
	 */
	@Override
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getTimeRunning()
	 */
	@Override
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getTimeRunningSeconds()
	 */
	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String streamName)
	{
		// Uses a fixed default extension and never creates directories.
		return getStreamFile(streamName, Base64.substring("", 95 - 22), false);
	}

	public File getStreamFile(String streamName, String ext)
	{
		return getStreamFile(streamName, ext, false);
	}

	public File getStreamFile(String streamName, String ext, boolean create)
	{
		// Builds the file for a stream name under the application's storage path. The name's
		// tokens are later used for its parent directories.
		streamName = streamName.replace("", "");		
		String[] pathTokens = streamName.split(FileChunk.regionMatches(263 / 38, "")); 
		
		// Both paths come from the application instance, so one must be attached; if
		// getAppInstance() returns null, this throws.
		File storageDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		String filePath = getAppInstance().getStreamStoragePath() + File.separatorChar + streamName + "" + ext;
		File streamFile = new File(filePath);
		// Any name that resolves outside the storage directory, for example through .. segments,
		// yields null instead of a file.
		if (!isInsideFolder(storageDir, streamFile))
			return null;
		
		// With create set, each parent level is made with mkdir, one level at a time. For tokens
		// a, b and c it tries storage/a and then storage/a/b, never c, which is the file itself.
		// Levels outside storage are skipped, and mkdir failures are ignored, so the directories
		// may still be missing afterwards.
		if (create && pathTokens.length > 1)
		{
			String devPath = getAppInstance().getStreamStoragePath();
			for(int i=0;i<pathTokens.length-1;i++)
			{
				devPath += File.separatorChar + pathTokens[i];				
				File devPathFile = new File(devPath);
				if (!isInsideFolder(storageDir, devPathFile))
					continue;
				if (!devPathFile.exists())
				{
					try
					{
						devPathFile.mkdir();
					}
					catch(Exception e) {}
				}
			}
		}
		
		return streamFile;
	}

	/**
	 * Compares canonical paths, so relative segments are resolved before the check, and the folder
	 * itself counts as inside. The prefix always ends with a separator, so a sibling such as
	 * /data/streams2 is not taken as inside /data/streams. An IOException while resolving counts
	 * as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (path.equals(basePath))
				return true;
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.startsWith(prefix);
		}
		catch(IOException e)
		{
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getBufferTime()
	 */
	@Override
	public int getBufferTime()
	{
		return bufferTime;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setBufferTime(int)
	 */
	@Override
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int idx)
	{
		// Returns null for free slots and for indexes 0 to 2; an index at or past the list size
		// throws.
		return respAMFObjs.get(idx);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getQueryStr()
	 */
	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setQueryStr(java.lang.String)
	 */
	@Override
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getReferrer()
	 */
	@Override
	public String getReferrer()
	{
		return referrer;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setReferrer(java.lang.String)
	 */
	@Override
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getPageUrl()
	 */
	@Override
	public String getPageUrl()
	{
		return pageUrl;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setPageUrl(java.lang.String)
	 */
	@Override
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getUri()
	 */
	@Override
	public String getUri()
	{
		return uri;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setUri(java.lang.String)
	 */
	@Override
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getProtocol()
	 */
	@Override
	public int getProtocol()
	{
		return protocol;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setProtocol(int)
	 */
	@Override
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getServerHostPort()
	 */
	@Override
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isSecure()
	 */
	@Override
	public boolean isSecure()
	{
		return ssl || encrypted;
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isSSL()
	 */
	@Override
	public boolean isSSL()
	{
		return ssl;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setSSL(boolean)
	 */
	@Override
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isImmediateIdle()
	 */
	@Override
	public boolean isImmediateIdle()
	{
		boolean tmpImmediateIdle = false;
		synchronized(immediateIdleLock)
		{
			tmpImmediateIdle = immediateIdle;
		}
		return tmpImmediateIdle;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setImmediateIdle(boolean)
	 */
	@Override
	public void setImmediateIdle(boolean value)
	{
		synchronized(immediateIdleLock)
		{
			immediateIdle = value;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#clearImmediateIdle()
	 */
	@Override
	@NoMBean
	public boolean clearImmediateIdle()
	{
		// Reads and resets the flag in one locked step, so a value set concurrently is either
		// returned here or kept for the next call.
		boolean tmpImmediateIdle = false;
		synchronized(immediateIdleLock)
		{
			tmpImmediateIdle = immediateIdle;
			immediateIdle = false;
		}
		return tmpImmediateIdle;		
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getIoSession()
	 */
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setIoSession(org.apache.mina.common.IoSession)
	 */
	@NoMBean
	public void setIoSession(IoSession value)
	{
		ioSession = value;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#doIdle()
	 */
	@NoMBean
	public void doIdle()
	{
		// Runs one idle cycle for the session and stamps the touch time before and after. The
		// field is copied to a local first, so a concurrent setIoSession(null) cannot change it
		// partway through. If the session's RTMP info reports an in-handler count above zero, a
		// null entry is queued on its message queue instead of firing the idle event. Otherwise
		// sessionIdle is fired through the filter chain.
		IoSession ioSession = this.ioSession;
		if (ioSession != null)
		{
			touch();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.substring("", 396 / 73));
			final IdleStatus status = IdleStatus.BOTH_IDLE;
			boolean doIdle = false;
			if (sessionInfo != null)
			{
				// The in-handler check and the choice between queuing and firing are made together
				// under the session's monitor.
				synchronized(ioSession)
				{
					if (sessionInfo.getInHandler() > 0)
						sessionInfo.addMessageQueue(null);
					else
						doIdle = true;
				}
			}
			else
				doIdle=true;
			
			if (doIdle)
				ioSession.getFilterChain().fireSessionIdle(ioSession, status);
			((BaseIoSession)ioSession).increaseIdleCount(status);
			touch();
		}
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getIdleFrequency()
	 */
	@Override
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setIdleFrequency(int)
	 */
	@Override
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getSharedObjectReadAccess()
	 */
	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setSharedObjectReadAccess(java.lang.String)
	 */
	@Override
	public void setSharedObjectReadAccess(String value)
	{
		this.sharedObjectReadAccess = value;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getSharedObjectWriteAccess()
	 */
	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setSharedObjectWriteAccess(java.lang.String)
	 */
	@Override
	public void setSharedObjectWriteAccess(String value)
	{
		this.sharedObjectWriteAccess = value;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getStreamVideoSampleAccess()
	 */
	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setStreamVideoSampleAccess(java.lang.String)
	 */
	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getStreamAudioSampleAccess()
	 */
	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setStreamAudioSampleAccess(java.lang.String)
	 */
	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getStreamReadAccess()
	 */
	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setStreamReadAccess(java.lang.String)
	 */
	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getStreamWriteAccess()
	 */
	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setStreamWriteAccess(java.lang.String)
	 */
	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getWriteListener()
	 */	
	@Override
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}
	
	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String k, AMFDataObj v)
	{
		acceptConnectionAttributes.put(k, v);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String k, String v)
	{
		acceptConnectionAttributes.put(k, new AMFDataItem(v));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		// Returns the live map, not a copy.
		return acceptConnectionAttributes;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getTimebase()
	 */
	@Override
	public long getTimebase()
	{
		return timebase;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setTimebase(long)
	 */
	@Override
	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}
	
	@Override
	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}
	
	@Override
	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}
	
	@Override
	public boolean isWaitingForIO()
	{
		return waitingForIOCount != 0;
	}
	
	@Override
	public String getRepeaterOriginUrl()
	{
		// The client's own value wins. Otherwise the application instance's value is used, and the
		// result is null if neither is set.
		String tmpRepeaterOriginUrl = repeaterOriginUrl;
		if (tmpRepeaterOriginUrl == null && appInstance != null)
			tmpRepeaterOriginUrl = appInstance.getRepeaterOriginUrl();
		return tmpRepeaterOriginUrl;
	}
	
	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	@Override
	public int getPingTimeout()
	{
		// Takes the application instance's setting first, then the vhost's, then 12000. The four
		// getters below follow the same order with their class constants.
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vhost != null)
			return vhost.getPingTimeout();
		return 12000;
	}	
	
	@Override
	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vhost != null)
			return vhost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}	
	
	@Override
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}	

	@Override
	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}	

	@Override
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}	
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isLiveRepeater()
	 */
	@Override
	public boolean isLiveRepeater()
	{
		// Decided once by comparing the referrer with a fixed string, then cached in
		// liveRepeaterState as 1 or -1.
		if (liveRepeaterState == 0)
			liveRepeaterState = (referrer.equals(FileChunk.regionMatches(130 / 32, "")))?1:-1;
		return liveRepeaterState > 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isFlashVersionH264Capable()
	 */
	@Override
	public boolean isFlashVersionH264Capable()
	{
		// testFlashVersion gives -1, 0 or 1, and a 0 result is stored as 1. An equal version
		// therefore counts as yes, and the state is never 0 after the first call.
		if (flashH264CapableState == 0)
		{
			flashH264CapableState = testFlashVersion(new int[]{});
			if (flashH264CapableState == 0)
				flashH264CapableState = 1;
		}
		return flashH264CapableState > 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isFlashVersion90115()
	 */
	@Override
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115State == 0)
		{
			flashVersion90115State = testFlashVersion(new int[]{});
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;
		}
		return flashVersion90115State > 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isFlashVersion10()
	 */
	@Override
	public boolean isFlashVersion10()
	{
		if (flashVersion10State == 0)
		{
			flashVersion10State = testFlashVersion(new int[]{});
			if (flashVersion10State == 0)
				flashVersion10State = 1;
		}
		return flashVersion10State > 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isFlashMediaLiveEncoder()
	 */
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		// Decided from the flash version string's prefix and cached. A null string, and one exact
		// match, return false without caching, so later calls check again.
		if (flashMediaLiveEncoderState == 0)
		{
			String encoderStr = this.getFlashVer();
			if (encoderStr != null)
			{
				if (encoderStr.equals(Base64.substring("", 58 + 101)))
					return false;
				flashMediaLiveEncoderState = (encoderStr.startsWith(Base64.substring("", 45 + 72)) || encoderStr.startsWith(Base64.substring("", 147 / 39)))?1:-1;
			}
		}
		return flashMediaLiveEncoderState > 0;
	}

	/**
	 * Compares the second space-separated token of the flash version string, split into parts,
	 * with verMajor element by element. The first differing part decides: lower gives -1 and
	 * higher gives 1. If every compared part is equal, the result is 0. A null, blank or
	 * single-token string gives -1, and a part that is not a number is skipped. Example: parts 10,
	 * 0, 12 against {9, 0, 115} give 1 at the first part.
	 */
	public int testFlashVersion(int verMajor[])
	{	
		int result = -1;
		
		String versionStr = this.getFlashVer();
		if (versionStr == null)
			return result;
		
		versionStr = versionStr.trim();
		if (versionStr.length() == 0)
			return result;

		String[] flashVerAry = versionStr.split(" ");
		if (flashVerAry.length < 2)
			return result;

		versionStr = flashVerAry[1].trim();
		if (versionStr.length() == 0)
			return result;

		String[] versionAry = versionStr.split(Base64.substring("", -6 - -15));

		result = 0;
		// Compares only as many parts as the shorter of the two arrays holds.
		for(int i=0;i<Math.min(verMajor.length,versionAry.length);i++)
		{
			try
			{
				int test = Integer.parseInt(versionAry[i]);
				if (test < verMajor[i])
				{
					result = -1;
					break;
				}
				else if (test > verMajor[i])
				{
					result = 1;
					break;
				}
			}
			catch(Exception e) {}
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isObjectEncodingAMF3()
	 */
	@Override
	public boolean isObjectEncodingAMF3()
	{
		// Any nonzero encoding counts as AMF3.
		return objectEncoding != 0;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#isObjectEncodingAMF0()
	 */
	@Override
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0; 
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#setObjectEncoding(int)
	 */
	@Override
	public void setObjectEncoding(int objectEncoding)
	{
		// Applies the encoding to connectionAMFObj and to every non-null response slot. Slots
		// created later pick it up in allocateStreamSlots, and reqAMFObjs is not touched.
		this.objectEncoding = objectEncoding;

		//Adjust out 0 message and respAMFObjs
		connectionAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj respAMFObj : respAMFObjs)
		{
			if (respAMFObj == null)
				continue;
			respAMFObj.setObjectEncoding(objectEncoding);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.client.IClient#getObjectEncoding()
	 */
	@Override
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}
	
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandler;
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}
	
	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandler;
	}
	
	public boolean isEncrypted()
	{
		return encrypted;
	}
	
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}
	
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}
	
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}
	
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}
	
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	public void fcSubscribe(String streamName)
	{
		// Subscribes with no media caster name, so fcSubscribe(String, String) looks one up.
		fcSubscribe(streamName, null);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		// Falls back to a fixed default stream type when the client has none.
		String streamType = FileChunk.regionMatches(28 - 31, "");
		String clientStreamType = this.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;
		
		// Needs an attached application instance; without one this throws.
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		
		boolean mediaCasterEnabled = false;
		if (streamItem != null)
		{
			// The application's stream properties are consulted first, with the stream type's own
			// property as the fallback, so the name stays null only when both are missing. With no
			// stream definition, the name stays as passed and caster mapping is off.
			if (mediaCasterName == null)
			{
				String gatewayName = streamItem.getProperties().getPropertyStr(Base64.substring("", 1468 / 223), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.substring("", 33 * 55), gatewayName);	
			}
			// The enabled flag comes from the stream type definition and defaults to false.
			mediaCasterEnabled = streamItem.getProperties().getPropertyBoolean(Base64.substring("", 27 * 33), mediaCasterEnabled);
		}

		fcSubscribe(streamName, mediaCasterName, mediaCasterEnabled);
	}
	
	/**
	 * When enabled, the stream name is mapped first, and the mapped name keys both the acquire and
	 * the holder. An item is acquired only when a caster name is given and the vhost knows that
	 * caster, under the caster stream map's write lock, which is released in finally. Each
	 * successful acquire adds one to the holder's refCount and appends the item, so three
	 * subscriptions to one name hold three items.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mediaCasterEnabled)
	{
		if (mediaCasterEnabled)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem msi = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap streamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = streamsMap.getLock();
			mapLock.writeLock().lock();
			
			try
			{
				MediaCasterItem mediaCasterItem = this.vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
					msi = streamsMap.acquire(streamName, mediaCasterItem);				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.regionMatches(1142 / 200, "")+e.toString());
			}
			finally
			{
				mapLock.writeLock().unlock();
			}
		}
		
		if (msi != null)
		{
			// fcSubscribeLock is taken only after the map lock is released, so this method never
			// holds both locks at once.
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeMap == null)
					fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder fsh = fcSubscribeMap.get(streamName);			
				if (fsh == null)
				{
					fsh = new FCSubscribeHolder();
					fsh.name = streamName;
					fsh.mediaCasterName = mediaCasterName;
					fcSubscribeMap.put(fsh.name, fsh);
				}
				fsh.refCount++;
				fsh.items.add(msi);			
			}
		}		
	}

	/**
	 * Moves every acquired item out of all holders and empties the map under fcSubscribeLock. It
	 * then releases the items under the caster map's write lock, and neither lock is held while
	 * the other is taken. An application instance is needed only when there is something to
	 * release.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> unsubListCopy = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				for(FCSubscribeHolder fsh : fcSubscribeMap.values())
				{
					unsubListCopy.addAll(fsh.items);
					fsh.items.clear();
				}
				fcSubscribeMap.clear();
			}
		}
		
		if (unsubListCopy.size() > 0)
		{
			MediaCasterStreamMap streamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = streamsMap.getLock();
			mapLock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item: unsubListCopy)
				{
					item.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", -32 - 45)+e.toString());
				e.printStackTrace();
			}
			finally
			{
				mapLock.writeLock().unlock();
			}
		}
	}
	
	public void fcUnSubscribe(String streamName)
	{
		// Repeats the stream-type lookup from fcSubscribe so the enabled flag, and hence the name
		// mapping, match the subscribe side.
		String streamType = FileChunk.regionMatches(24 + 41, "");
		String clientStreamType = this.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		
		boolean mediaCasterEnabled = false;
		if (streamItem != null)
			mediaCasterEnabled = streamItem.getProperties().getPropertyBoolean(FileChunk.regionMatches(971 / 210, ""), mediaCasterEnabled);
		
		fcUnSubscribe(streamName, mediaCasterEnabled);
	}
	
	/**
	 * Undoes one subscription. The name is mapped as fcSubscribe mapped it, the holder's refCount
	 * drops by one, and its oldest item is taken out. That item is then released under the caster
	 * map's write lock, outside fcSubscribeLock. An unknown name does nothing, and a holder with
	 * no items only has its count lowered.
	 */
	public void fcUnSubscribe(String streamName, boolean mediaCasterEnabled)
	{
		if (mediaCasterEnabled)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem msi = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				FCSubscribeHolder fsh = fcSubscribeMap.get(streamName);			
				if (fsh != null)
				{
					fsh.refCount--;
					if (fsh.items.size() > 0)
					{
						msi = fsh.items.remove(0);
					}
				}
			}
		}
		
		if (msi != null)
		{
			MediaCasterStreamMap streamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mapLock = streamsMap.getLock();
			mapLock.writeLock().lock();
			try
			{
				msi.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 1303 / 208)+e.toString());
			}
			finally
			{
				mapLock.writeLock().unlock();
			}
		}
		
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean value)
	{
		this.validateFMLEConnections = value;
	}

	public long incAndGetLastReqChunkCounter()
	{
		// Pre-increment: from 0, the first call returns 1.
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long value)
	{
		lastReqChunkCounter = value;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		// Creates the map on first request, so this method never returns null.
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long value)
	{
		requestRTMPTSequence = value;
	}
	
	/**
	 * Subscription record for one stream name. refCount counts successful subscriptions minus
	 * unsubscriptions, and items holds the acquired caster items in acquisition order, oldest
	 * first, which is the one fcUnSubscribe releases.
	 */
	class FCSubscribeHolder {
		String name = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
}
