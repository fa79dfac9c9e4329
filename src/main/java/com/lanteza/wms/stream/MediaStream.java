/*
 * Keeps the common state of one media stream, identified by a slot number within a MediaStreamMap
 * and optionally tied to a client: its name, per-channel timecodes and packet sizes, play, record
 * and open flags, properties, and an optional player that receives naming, buffering, closing and
 * logging calls. The sendXxx methods build status messages as ResponseFunction objects. When the
 * OutputStream argument is null they queue them on the client's response list and report 0;
 * otherwise they write them to the stream and return the byte count. Messages given to sendDirect
 * are serialized, queued under a lock and later injected as data packets by
 * processSendDirectMessages, whereas send and sendAMF3 broadcast at once through the parent map.
 * Action listeners, DVR recorders and transcoders sit in collections guarded by their own locks
 * and are iterated or handed out as copies, and init has to run first because many methods reach
 * the parent map it sets.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for concrete stream kinds: subclasses must supply publish and trim, and may
 * override the hooks that are empty or return fixed values here, such as reset, the startXxxPacket
 * methods, flush, the packet and codec-config getters, and the publish codec ids.
 */
public abstract class MediaStream implements IMediaStream {

	
		public static final String STREAM_DEFAULTNAME = "";
		
		public static final String BASE_STREAM_EXT =	"";
		public static final String MP3_STREAM_EXT =	"";
		public static final String ID3_STREAM_EXT =	"";
		public static final String MP4_STREAM_EXT =	"";
		
		public static final String SMIL_STREAM_EXT =	"";
		

		
	/**
	 * Ids understood by sendControlBytes; each picks one fixed control byte sequence, and any
	 * other id leaves nothing to send.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	
	/**
	 * Slot number of this stream in the parent map, set by init; it is stamped on the status
	 * messages built here through setSrc, placed into some description texts, and used by
	 * getUniqueStreamIdStr.
	 */
	protected int src=0;

	protected String name=STREAM_DEFAULTNAME;
	protected boolean isVideoBase=false;
	protected boolean isAudioBase=false;
	protected boolean isDataBase=false;

	/**
	 * Expected byte length of the packet currently arriving on each channel; the getXxxMissing
	 * methods subtract the bytes counted so far, and the addXxxData methods reset their counter
	 * when it reaches this size.
	 */
	protected int audioSize=0;
	protected int videoSize=0;
	protected int dataSize=0;

	/**
	 * Current timecode per channel; the two-argument setters either replace it or add to it, and
	 * processSendDirectMessages takes the larger of the audio and video values.
	 */
	protected long audioTC=0;
	protected long videoTC=0;
	protected long dataTC=0;
	protected long baseTC=0;
	/**
	 * Message type used for data packets; processSendDirectMessages sets it to 18 or 0xf before
	 * each injected message.
	 */
	protected int dataType=18;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	/**
	 * isPlay decides, in setName and shutdown, whether the name is registered with and cleared
	 * from the parent map, and in length, size and updateLoggingValues whether the player is
	 * consulted.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;

	protected boolean isClustered = false;
	
	/**
	 * Start, length and transition of the current play request, written together by the
	 * seven-argument setName; the one- and two-argument setName forms pass -2, -1 and 1.
	 */
	protected double playStart=0;
	protected double playLen = -1;
	protected String ext = FileChunk.regionMatches(528 / 96, "");
	protected int playTransition=0;

	protected boolean isPlaying=true;
	protected boolean isOpen=false;

	protected int bufferTime=0;

	/**
	 * Optional player that receives forwarded calls; each forwarding method here checks it for
	 * null first, and shutdown drops it.
	 */
	protected IMediaStreamPlay player=null;
	/**
	 * This stream's own property set; init copies the passed properties and then the application's
	 * stream properties into it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType=FileChunk.regionMatches(3 - 22, "");
	protected FastPlaySettings fastPlaySettings = null;
	

	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	
	/**
	 * Raw map from a target name to an IMediaStreamCallback; handleCallback looks up the first
	 * element of an incoming message here.
	 */
	protected Map callbacks = new HashMap();

	/**
	 * Listener set guarded by synchronizing on the set itself; notifications iterate a copy taken
	 * under that lock.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes counted so far for the packet currently arriving on each channel, compared against
	 * audioSize, videoSize and dataSize.
	 */
	protected int audioBytes=0;
	protected int videoBytes=0;
	protected int dataBytes=0;
	protected String queryStr = ""; 
	
	/**
	 * Timer read by updateLoggingDuration and exposed through getElapsedTime.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	

	/**
	 * Queue of serialized messages waiting for processSendDirectMessages; it is created on the
	 * first queued message and set back to null once drained, so null means empty. Every access
	 * holds sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * Pairs serialized bytes with the encoding they were built with; the encoding later decides
	 * the data packet type, 0xf when above 0 and 18 otherwise.
	 */
	class SendDirectMessage
	{
		public SendDirectMessage(byte bytes[], int encoding)
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
		
		byte bytes[] = null;
		int encoding = 0;
	}
	
	/**
	 * Each map is created on first put and is read, copied or changed only while holding its own
	 * lock object.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	
	protected void reset()
	{}

	public MediaStream()
	{}


	/**
	 * Needs a non-null streams map, since its application instance is read right away. Properties
	 * are copied in two steps: first the passed set, then the application's stream properties when
	 * an application instance exists.
	 */
	public void init(MediaStreamMap streams,int src,WMSProperties props)
	{
		this.parent=streams;
		this.src=src;
		
		WMSProperties.cloneProperties(props, properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
		{
			WMSProperties applicationStreamProperties = appInstance.getStreamProperties();
			WMSProperties.cloneProperties(applicationStreamProperties, properties);
		}
		
		// Looks up one boolean property with the current isAppend as the fallback value.
		isAppend = properties.getPropertyBoolean(Base64.substring("", 8 + 126), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * The new value is kept locally and also pushed to the player, if any, so both hold the same
	 * buffer time.
	 */
	public void setBufferTime(int t)
	{
		int oldBufferTime = bufferTime;
		
		bufferTime=t;
		
		if (player != null)
			player.setBufferTime(t);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean f)
	{
		isPlaying=f;
	}


	public int getAudioSize()
	{
		return audioSize;
	}
	public int getVideoSize()
	{
		return videoSize;
	}
	public int getDataSize()
	{
		return dataSize;
	}
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}
	
	public void setAudioSize(int n)
	{
		audioSize=n;
	}

	public void setVideoSize(int n)
	{
		videoSize=n;
	}
	
	public void setDataSize(int n)
	{
		dataSize=n;
	}
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int s)
	{
		src=s;
	}


	public String getName()
	{
		
		return name;
	}

	/**
	 * Passes no stream type, start -2, length -1 and transition 1 to the full setName, with an
	 * extension taken from a helper call.
	 */
	public void setName(String n)
	{
		
		setName(n,null,Base64.substring("", 27 * 49),"",-2,-1,1);
	}

	/**
	 * Same defaults as the one-argument form but with the caller's extension.
	 */
	public void setName(String n,String ext)
	{
		
		setName(n,null,ext,"",-2,-1,1);
	}

	/**
	 * Changes only the local name, without touching the parent map registration or the player,
	 * unlike setName.
	 */
	public void setJustName(String n)
	{
		name=n;
	}

	/**
	 * switchName and stopName only forward to the player and change no field here; with no player
	 * they do nothing.
	 */
	public void switchName(String n,String streamType,String ext,String qs,double start,double len,int transition)
	{
		if(player != null)
			player.switchName(n,streamType,ext,qs,start,len,transition);
	}

	public void stopName(String n,String streamType,String ext,String qs,double start,double len,int transition)
	{
		if(player != null)
			player.stopName(n,streamType,ext,qs,start,len,transition);
	}
	
	/**
	 * The name is registered with the parent map only for non-play streams, matching shutdown,
	 * which clears the registration under the same condition. Registration happens before the
	 * local fields change, and then everything is forwarded to the player if one is set.
	 */
	public void setName(String n,String streamType,String ext,String qs,double start,double len,int transition)
	{
		if(!isPlay)
		{
			parent.setStreamName(this,n);
		}
			
		name=n;
		
		this.ext=ext;
		this.playStart=start;
		this.playLen = len;
		this.playTransition=transition;
		queryStr = qs;
		if (player != null)
			player.setName(n,streamType,ext,qs,start,len,transition);
	}

	/**
	 * Runs three steps in order: remove this stream from the application instance's play streams
	 * (skipped without parent or instance), shut down and drop the player, and for non-play
	 * streams clear the name registration in the parent map.
	 */
	public void shutdown()
	{
		if(parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if(appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if(player != null)
			player.shutdown();
		player = null;
		
		if(!isPlay)
			parent.clearStreamName(name,this);
	}


	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long n)
	{
		audioTC=n;
	}
	
	/**
	 * With cont true the value replaces the timecode; with cont false it is added as a delta, so
	 * audioTC 1000 with n 40 and cont false gives 1040.
	 */
	public void setAudioTC(long n,boolean cont)
	{
		if (cont)
			audioTC=n;
		else
			audioTC+=n;
	}
	
	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int n)
	{
		dataType=n;
	}
	
	public long getDataTC()
	{
		return dataTC;
	}

	/**
	 * Same replace-or-add rule as setAudioTC, e.g. dataTC 500 with n 33 and cont false gives 533.
	 */
	public void setDataTC(long n,boolean cont)
	{
		if (cont)
			dataTC=n;
		else
			dataTC+=n;
	}
	
	public void setDataTC(long n)
	{
		dataTC=n;
	}
	
	public long getVideoTC()
	{
		return videoTC;
	}

	/**
	 * Same replace-or-add rule as setAudioTC, applied to the video timecode.
	 */
	public void setVideoTC(long n,boolean cont)
	{
		if (cont)
			videoTC=n;
		else
			videoTC+=n;
	}
	
	public void setVideoTC(long n)
	{
		videoTC=n;
	}
	
	public boolean isRecord()
	{
		return isRecord;
	}

	public void setRecord(boolean v)
	{
		isRecord=v;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	public void setPlay(boolean v)
	{
		isPlay=v;
	}

	/**
	 * The base stream has no pending work and reports idle; subclasses can override.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return (client==null)?-1:client.getClientId();
	}


	public void setClient(IClient c)
	{
		client=c;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}
	
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message with four fields, one of them text holding streamName between
	 * literal pieces and another the client id. A null out queues it on the client's response list
	 * and returns 0; otherwise it is written with the client's chunk size and the byte count is
	 * returned. A client must be attached, since it is read before anything else, and the write
	 * path casts it to Client.
	 */
	public int sendPlayReset(OutputStream out, String streamName)
	{
		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
		// The data response object comes from getRespAMFDataObj, which falls back to the client's
		// getResponseAMFObj(3) when no per-stream object exists.
		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(Base64.substring("", 55 * 55), messageID);
		rf.setSrc(this.src);

		obj = new AMFDataObj();
		obj.put( FileChunk.regionMatches(107 + 43, ""),new AMFDataItem(FileChunk.regionMatches(-32 - -25, "")) );
		obj.put(	Base64.substring("", 74 - 4), new AMFDataItem(Base64.substring("", 3 + 43)) );
		obj.put(	Base64.substring("", 41 * 27),  new AMFDataItem(Base64.substring("", 24 - -54) + streamName + ""));
		obj.put( Base64.substring("", -58 - -50), new AMFDataItem(clientId));
		rf.addBody(obj);
		
		int sent = 0;
		if (out == null)
			respFunctions.add(rf);
		else
			sent = rf.write(out, true, ((Client)this.client).getSendChunkSize());
		return sent;

	}

	
	
	public byte[] getBurstStartStop(boolean v)
	{
		int n = (v) ? 0x20 : 0x1f;

		return new byte[]{};
	}
	
	/**
	 * Wraps the byte sequence chosen by id in a ResponseFunction for the client. With out null the
	 * message is queued when a client is attached and 0 is returned; otherwise it is written and
	 * the bytes written are returned. An id outside the four constants leaves bytes null, so
	 * nothing is sent and 0 is returned.
	 */
	public int sendControlBytes(int id, OutputStream out)
	{
		byte[] bytes = null;
		int sent = 0;
		
		switch(id)
		{
			case SEND_CONTROL0:
				bytes = new byte[]{};
				break;
			case SEND_CONTROL1:
				bytes = new byte[]{};
				break;
			case SEND_CONTROL3:
				bytes = new byte[]{};
				break;
			case SEND_CONTROL4:
				bytes = new byte[]{};
				break;
		}
				

		if (bytes != null)
		{
			ResponseFunction rf = new ResponseFunction(this.getClient());
			rf.addBytes(bytes);
			if (out == null)
			{
				// On the queue path a missing client means the message is dropped without error.
				IClient client = this.getClient();
				if(client != null)
				{
					ResponseFunctions respFunctions = client.getRespFunctions();
					respFunctions.add(rf);
				}
			}
			else
				sent = rf.write(out, ((Client)this.client).getSendChunkSize());
		}
		
		return sent;
	}
	
	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}
	
	/**
	 * Same shape as sendPlayReset with a fifth field carrying the bare streamName; it is queued or
	 * written by the same rule on out.
	 */
	public int sendStreamNotFound(OutputStream out, String streamName)
	{
		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;
		
		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
		ResponseFunction rf = new ResponseFunction(this,getRespAMFDataObj());
		rf.createDefaultMessage(FileChunk.regionMatches(634 / 133, ""), messageID);
		rf.setSrc(this.src);

		obj = new AMFDataObj();
		obj.put( FileChunk.regionMatches(344 / 90, ""),new AMFDataItem(Base64.substring("", 536 / 165)) );
		obj.put(	Base64.substring("", 23 + 101), new AMFDataItem(Base64.substring("", -44 - -60)) );
		obj.put( Base64.substring("", 43 - 53), new AMFDataItem(Base64.substring("", 37 * 3) + streamName + Base64.substring("", 44 - 45)));
		obj.put( Base64.substring("", 63 - 24), new AMFDataItem(clientId));
		obj.put( Base64.substring("", 121 + 38), new AMFDataItem(streamName));
		rf.addBody(obj);
		
		int sent = 0;
		if (out == null)
			respFunctions.add(rf);
		else
			sent = rf.write(out, ((Client)client).getSendChunkSize());
		return sent;
	}
	
	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}
	
	/**
	 * Control id 1 goes out before the status message so it precedes it on the wire or in the
	 * queue. The total is the control bytes plus the status message bytes; on the queue path both
	 * are 0.
	 */
	public int sendPlayStop(OutputStream out, long timecode, String streamName)
	{
		int sent; 
		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();


		sent = sendControlBytes(SEND_CONTROL1, out);

		ResponseFunction rf = new ResponseFunction(this,getRespAMFDataObj());
		rf.createDefaultMessage(FileChunk.regionMatches(61 * 43, ""), messageID);
		rf.setSrc(this.src);

		// A negative timecode such as -1 leaves the message's timecode unset, and the same test
		// later selects the flag passed to write.
		if (timecode >= 0)
			rf.setTimecode(timecode);
		
		obj = new AMFDataObj();
		obj.put( Base64.substring("", 26 - -43),new AMFDataItem(FileChunk.regionMatches(49 * 47, "")) );
		obj.put(	Base64.substring("", 47 * 59), new AMFDataItem(FileChunk.regionMatches(5 + 72, "")) );
		obj.put( FileChunk.regionMatches(305 / 45, ""), new AMFDataItem(Base64.substring("", 1257 / 204) + streamName + ""));
		obj.put( FileChunk.regionMatches(-65 - 36, ""), new AMFDataItem(clientId));
		obj.put( Base64.substring("", -8 - 6), new AMFDataItem(""));
		obj.put( Base64.substring("", -13 - 27), new AMFDataItem(streamName));
		rf.addBody(obj);
		
		if (out == null)
			respFunctions.add(rf);
		else
			sent += rf.write(out,timecode>=0, ((Client)client).getSendChunkSize());

		return sent;
	}
	
	
	/**
	 * Builds the parameter object attached to start, seek, unpause and switch messages: four fixed
	 * fields including the client id and a text holding streamName, then a fast-play flag, then,
	 * only when fastPlaySettings is set, multiplier, start timecode and direction. Example:
	 * settings with start 5000, offset 200 and multiplier 4.0 give startTC 5200 and multiplier
	 * 4.0. A client must be attached, since its id is read first.
	 */
	private final AMFDataObj buildFastPlayParams(String streamName)
	{
		double clientId = this.getClient().getClientId();
		
		AMFDataObj obj = new AMFDataObj();
		obj.put( Base64.substring("", 43 - 4), new AMFDataItem(FileChunk.regionMatches(59 * 47, "")));
		obj.put(	FileChunk.regionMatches(-59 - 24, ""), new AMFDataItem(FileChunk.regionMatches(25 * 27, "")) );
		obj.put( FileChunk.regionMatches(61 - 20, ""), new AMFDataItem(Base64.substring("", 67 - 13) + streamName + ""));
		obj.put( Base64.substring("", 88 - 67), new AMFDataItem(clientId));
		
		// The fallbacks 1.0, 0 and 1 are computed but written only when fast play is on, so a
		// normal message carries just the flag.
		boolean isFastPlay = (fastPlaySettings != null);
		double multiplier = (fastPlaySettings==null)?1.0:fastPlaySettings.getMultiplier();
		long startTC = (fastPlaySettings==null)?0:fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
		int direction = (fastPlaySettings==null)?1:fastPlaySettings.getDirection();
		
		obj.put( FileChunk.regionMatches(59 * 49, ""), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			obj.put( FileChunk.regionMatches(60 + 13, ""), new AMFDataItem(multiplier));
			obj.put( FileChunk.regionMatches(58 - 52, ""), new AMFDataItem(startTC));
			obj.put( FileChunk.regionMatches(91 - 43, ""), new AMFDataItem(direction));
		}
		
		return obj;
	}
	
	
	public int sendPlaySeek(long seek, long timecode, String streamName)
	{
		return sendPlaySeek(null, seek, timecode, streamName, null);
	}
	
	
	public int sendPlaySeek(OutputStream out, long seek, long timecode, String streamName)
	{
		return sendPlaySeek(out, seek, timecode, streamName, null);
	}
	
	
	/**
	 * Order of output: control ids 1, 4 and 0, then either the playlist messages or one seek
	 * status message, then the fast-play parameter message, then the sample-access message when
	 * one is built.
	 */
	public int sendPlaySeek(OutputStream out, long seek, long timecode, String streamName,List<Integer> fastPlayMsgs)
	{
		
		int sent; 
		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
	
		sent = sendControlBytes(SEND_CONTROL1, out);
		sent += sendControlBytes(SEND_CONTROL4, out);
		sent += sendControlBytes(SEND_CONTROL0, out);

		// A non-null list replaces the single seek status message, so an empty list sends no
		// status message at all before the fast-play message.
		if(fastPlayMsgs != null)
			sendPlayListMessages(fastPlayMsgs,out,timecode,seek);
		else
		{
			ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
			rf.createDefaultMessage(Base64.substring("", 986 / 179), messageID);
			rf.setSrc(this.src);
	
			rf.setTimecode(timecode);
			
			obj = new AMFDataObj();
			obj.put( Base64.substring("", 265 / 45),new AMFDataItem(FileChunk.regionMatches(335 / 65, "")) );
			obj.put(	Base64.substring("", 22 + 7), new AMFDataItem(Base64.substring("", 804 / 207)) );
			// The description text joins literal pieces with the seek value and this stream's src,
			// e.g. seek 3000 and src 2 put 3000 and 2 into the text.
			obj.put( Base64.substring("", 45 * 15), new AMFDataItem(Base64.substring("", 1158 / 172) + seek + FileChunk.regionMatches(29 * 37, "") + this.src + FileChunk.regionMatches(10 - -24, "")));
			obj.put(FileChunk.regionMatches(1068 / 208, ""), new AMFDataItem(streamName));
			obj.put( Base64.substring("", 25 * 33), new AMFDataItem(clientId));
			rf.addBody(obj);
			
			
			if (out == null)
				respFunctions.add(rf);
			else
				sent += rf.write(out, true, ((Client)client).getSendChunkSize());
		}
		
		// Built in both branches, after the status messages, and without a timecode.
		ResponseFunction fastPlayMsg = new ResponseFunction(this, getRespAMFDataObj());
		fastPlayMsg.createDefaultMessage(FileChunk.regionMatches(385 / 103, ""), 0);
		fastPlayMsg.setSrc(this.src);
		fastPlayMsg.addBody(buildFastPlayParams(streamName));
		if (out == null)
			respFunctions.add(fastPlayMsg);
		else
			sent += fastPlayMsg.write(out, ((Client)client).getSendChunkSize());
		
		
		
		// createSampleAccessMessage may return null, in which case nothing more is sent.
		ResponseFunction propMsg = createSampleAccessMessage();
		if(propMsg != null)
		{
			if (out == null)
				respFunctions.add(propMsg);
			else
				sent += propMsg.write(out, ((Client)client).getSendChunkSize());
		}
		
		return sent;
	}
	

	
	/**
	 * Both two-argument forms queue (out null) a start that is neither a reset nor live, so they
	 * behave identically.
	 */
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}	

	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null, streamName, false, timecode, null);
	}	
	
	public int sendPlaySwitch(OutputStream out,String streamName,boolean reset,long timecode)
	{
		return sendPlayStart(out, streamName, reset, timecode, null);
	}	
	
	public int sendPlayStart(OutputStream out,String streamName,boolean reset,long timecode)
	{
		return sendPlayStart(out, streamName, reset, timecode, null);
	}
	public int sendPlayStart(OutputStream out,String streamName,boolean reset,long timecode,List<Integer> fastPlayMsgs)
	{
		return sendPlayStart(out, streamName, reset, false, timecode, fastPlayMsgs);
	}
	
	/**
	 * Control bytes depend on the flags: reset adds id 1, not live adds id 4, and not reset adds
	 * id 0, in that order. For example, reset false with isLive false sends 4 then 0, reset true
	 * with isLive true sends only 1, and reset true with isLive false sends 1 then 4. The timecode
	 * reaches only the playlist messages, where it also serves as the seek value; the start
	 * message itself gets no timecode.
	 */
	public int sendPlayStart(OutputStream out,String streamName,boolean reset,boolean isLive,long timecode,List<Integer> fastPlayMsgs)
	{
		int sent=0;

		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
		
		if (reset)
			sent += sendControlBytes(SEND_CONTROL1, out);

		if (!isLive)
			sent += sendControlBytes(SEND_CONTROL4, out);

		if (!reset)
			sent += sendControlBytes(SEND_CONTROL0, out);
		
		// Playlist messages, when given, go out before the start message.
		if(fastPlayMsgs != null)
			sendPlayListMessages(fastPlayMsgs,out,timecode,timecode);
		
		ResponseFunction startMsg = new ResponseFunction(this, getRespAMFDataObj());
		startMsg.createDefaultMessage(Base64.substring("", -62 - 52), 0);
		startMsg.setSrc(this.src);
		startMsg.addBody(buildFastPlayParams(streamName));
		if (out == null)
			respFunctions.add(startMsg);
		else
			sent += startMsg.write(out, ((Client)client).getSendChunkSize());
		
		
		
		ResponseFunction propMsg = createSampleAccessMessage();
		if(propMsg != null)
		{
			if (out == null)
				respFunctions.add(propMsg);
			else
				sent += propMsg.write(out, ((Client)client).getSendChunkSize());
		}
		
		return sent;
		
	}	

	
	/**
	 * Builds the message carrying audio and video sample access. useAS starts true and is replaced
	 * by the client's isFlashVersion90115 answer when a client is attached; when it is false, null
	 * is returned and callers skip the message. Entries 2 and 3 of getAccess supply the two body
	 * values.
	 */
	private final ResponseFunction createSampleAccessMessage()
	{
		boolean useAS = true;
		
		// only clients that support it get the sample access message
		if (client != null)
			useAS = client.isFlashVersion90115();
			
		ResponseFunction responseFunction = null;
		if(useAS)
		{
			boolean access[] = this.getAccess(this.client,this.name);
			
			responseFunction = new ResponseFunction(this,getRespAMFDataObj());
			responseFunction.createPlayStatusMessage(Base64.substring("", 9 * 15));
			responseFunction.setSrc(this.src);
			// Built as a type-18 play-status message, like sendPlayStatus and the switch messages.
			responseFunction.setType(18);
			responseFunction.addBody(new AMFDataItem(access[2]));			//audio sample access
			responseFunction.addBody(new AMFDataItem(access[3]));			//video sample access
		}
		
		return responseFunction;
	}
	
	/**
	 * Sends control id 0, a status message stamped with timecode, then the fast-play parameters
	 * with an extra seek field and the same timecode, then sample access when built.
	 */
	public int sendLivePlayStart(OutputStream out,String streamName,long timecode,long seek)
	{
		int sent=0;

		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
			
		sent = sendControlBytes(SEND_CONTROL0, out);

		
		ResponseFunction rf = new ResponseFunction(this,getRespAMFDataObj());
		rf.createDefaultMessage(FileChunk.regionMatches(-59 - -3, ""), messageID);
		rf.setSrc(this.src);

		rf.setTimecode(timecode);
		
		obj = new AMFDataObj();
		obj.put( FileChunk.regionMatches(16 - 31, ""),new AMFDataItem(FileChunk.regionMatches(1003 / 235, "")) );
		obj.put(	Base64.substring("", 33 * 17), new AMFDataItem(Base64.substring("", -65 - 62)) );
		obj.put( Base64.substring("", 883 / 153), new AMFDataItem(Base64.substring("", 250 / 36) + streamName + ""));
		obj.put( FileChunk.regionMatches(41 - 50, ""), new AMFDataItem(clientId));
		rf.addBody(obj);
		
		if (out == null)
			respFunctions.add(rf);
		else
			sent += rf.write(out,true, ((Client)client).getSendChunkSize());
		
		ResponseFunction fastPlayMsg = new ResponseFunction(this, getRespAMFDataObj());
		fastPlayMsg.createDefaultMessage(Base64.substring("", 284 / 82), 0);
		fastPlayMsg.setSrc(this.src);
		AMFDataObj fastPlayParams = buildFastPlayParams(streamName);
		// The seek is stored as decimal text, so 1500 becomes the string "1500", not a number.
		fastPlayParams.put( FileChunk.regionMatches(-17 - -29, ""),new AMFDataItem(seek+""));
		fastPlayMsg.addBody(fastPlayParams);
		fastPlayMsg.setTimecode(timecode);
		if (out == null)
			respFunctions.add(fastPlayMsg);
		else
			sent += fastPlayMsg.write(out, true, ((Client)client).getSendChunkSize());
		
		ResponseFunction propMsg = createSampleAccessMessage();
		if(propMsg != null)
		{
			if (out == null)
				respFunctions.add(propMsg);
			else
				sent += propMsg.write(out, ((Client)client).getSendChunkSize());
		}
		

		return sent;
	}
	/**
	 * Sends no control bytes: a six-field start message stamped with timecode, then a type-18
	 * play-status message carrying the fast-play parameters plus one extra literal field, then
	 * sample access when built. All writes except the sample-access one use the flag form of
	 * write.
	 */
	public int sendVODPlaySwitch(OutputStream out,String streamName,long timecode)
	{
		int sent=0;

		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
		ResponseFunction startMsg = new ResponseFunction(this,getRespAMFDataObj());
		startMsg.createDefaultMessage(FileChunk.regionMatches(29 - -12, ""), messageID);
		startMsg.setSrc(this.src);
		
		startMsg.setTimecode(timecode);
		
		obj = new AMFDataObj();
		obj.put( FileChunk.regionMatches(9 - 27, ""),new AMFDataItem(FileChunk.regionMatches(93 - 85, "")) );
		obj.put(	Base64.substring("", 620 / 193), new AMFDataItem(Base64.substring("", 30 - 10)) );
		obj.put( Base64.substring("", 57 * 23), new AMFDataItem(Base64.substring("", 108 - 7) + streamName + ""));
		obj.put(FileChunk.regionMatches(19 + 40, ""), new AMFDataItem(streamName));
		obj.put(FileChunk.regionMatches(47 * 29, ""), new AMFDataItem(Base64.substring("", 95 + 112)));
		obj.put( Base64.substring("", 88 + 19), new AMFDataItem(clientId));
		startMsg.addBody(obj);
		
		if (out == null)
			respFunctions.add(startMsg);
		else
			sent += startMsg.write(out,true, ((Client)client).getSendChunkSize());
		
		ResponseFunction fastPlayMsg = new ResponseFunction(this, getRespAMFDataObj());
		fastPlayMsg.createPlayStatusMessage(FileChunk.regionMatches(-33 - -40, ""));
		fastPlayMsg.setSrc(this.src);
		AMFDataObj fastPlayParams = buildFastPlayParams(streamName);
		fastPlayParams.put( Base64.substring("", 27 * 11),new AMFDataItem(FileChunk.regionMatches(3 * 3, "")));
		fastPlayMsg.addBody(fastPlayParams);
		fastPlayMsg.setTimecode(timecode);
		fastPlayMsg.setType(18);
		if (out == null)
			respFunctions.add(fastPlayMsg);
		else
			sent += fastPlayMsg.write(out, true, ((Client)client).getSendChunkSize());
		
		ResponseFunction propMsg = createSampleAccessMessage();
		if(propMsg != null)
		{
			if (out == null)
				respFunctions.add(propMsg);
			else
				sent += propMsg.write(out, ((Client)client).getSendChunkSize());
		}
		
		
		
		return sent;
	}
	
	/**
	 * Same four-step shape as sendVODPlaySwitch, differing only in the literal strings used for
	 * the message names and fields.
	 */
	public int sendLivePlaySwitch(OutputStream out,String streamName,long timecode)
	{
		int sent=0;

		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
		
		ResponseFunction startMsg = new ResponseFunction(this,getRespAMFDataObj());
		startMsg.createDefaultMessage(Base64.substring("", 3 - -5), messageID);
		startMsg.setSrc(this.src);
		
		startMsg.setTimecode(timecode);
		
		obj = new AMFDataObj();
		obj.put( Base64.substring("", 407 / 94),new AMFDataItem(FileChunk.regionMatches(67 + 7, "")) );
		obj.put(	FileChunk.regionMatches(62 + 113, ""), new AMFDataItem(Base64.substring("", -21 - -60)) );
		obj.put( FileChunk.regionMatches(85 + 64, ""), new AMFDataItem(FileChunk.regionMatches(35 + 63, "") + streamName + ""));
		obj.put(Base64.substring("", 11 * 27), new AMFDataItem(streamName));
		obj.put(Base64.substring("", 57 * 49), new AMFDataItem(Base64.substring("", -9 - -35)));
		obj.put( FileChunk.regionMatches(577 / 187, ""), new AMFDataItem(clientId));
		startMsg.addBody(obj);
		
		if (out == null)
			respFunctions.add(startMsg);
		else
			sent += startMsg.write(out,true, ((Client)client).getSendChunkSize());
		
		ResponseFunction fastPlayMsg = new ResponseFunction(this, getRespAMFDataObj());
		fastPlayMsg.createPlayStatusMessage(FileChunk.regionMatches(-54 - 12, ""));
		fastPlayMsg.setSrc(this.src);
		AMFDataObj fastPlayParams = buildFastPlayParams(streamName);
		fastPlayParams.put( Base64.substring("", 840 / 178),new AMFDataItem(FileChunk.regionMatches(120 - 92, "")));
		fastPlayMsg.addBody(fastPlayParams);
		fastPlayMsg.setTimecode(timecode);
		fastPlayMsg.setType(18);
		if (out == null)
			respFunctions.add(fastPlayMsg);
		else
			sent += fastPlayMsg.write(out, true, ((Client)client).getSendChunkSize());
		
		ResponseFunction propMsg = createSampleAccessMessage();
		if(propMsg != null)
		{
			if (out == null)
				respFunctions.add(propMsg);
			else
				sent += propMsg.write(out, ((Client)client).getSendChunkSize());
		}
		
		
		
		return sent;
	}	
	
	/**
	 * Sends control id 0, a seek status message and a fast-play message, both stamped with
	 * timecode, then sample access when built.
	 */
	public int sendLivePlaySeek(OutputStream out,String streamName,long timecode)
	{
		int sent;

		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
			
		sent = sendControlBytes(SEND_CONTROL0, out);
		
		ResponseFunction rf = new ResponseFunction(this,getRespAMFDataObj());
		rf.createDefaultMessage(Base64.substring("", 14 - -19), messageID);
		rf.setSrc(this.src);

		rf.setTimecode(timecode);
		
		// The seek put into the description text is the fixed value -1000, so with src 3 the text
		// carries -1000 and 3 whatever the timecode.
		int seek = -1000;
		
		obj = new AMFDataObj();
		obj.put( Base64.substring("", -19 - -26),new AMFDataItem(Base64.substring("", 25 * 7)) );
		obj.put(	FileChunk.regionMatches(297 / 73, ""), new AMFDataItem(Base64.substring("", 26 + 96)) );
		obj.put( Base64.substring("", -17 - -10), new AMFDataItem(Base64.substring("", -35 - -49) + seek + Base64.substring("", 290 / 52) + this.src + Base64.substring("", 31 * 35)));
		obj.put( Base64.substring("", 44 - 11), new AMFDataItem(clientId));
		rf.addBody(obj);
		
		if (out == null)
			respFunctions.add(rf);
		else
			sent += rf.write(out,true, ((Client)client).getSendChunkSize());
		
		ResponseFunction fastPlayMsg = new ResponseFunction(this, getRespAMFDataObj());
		fastPlayMsg.createDefaultMessage(Base64.substring("", 6 + 65), messageID);
		fastPlayMsg.setSrc(this.src);
		fastPlayMsg.setTimecode(timecode);
		fastPlayMsg.addBody(buildFastPlayParams(streamName));
		if (out == null)
			respFunctions.add(fastPlayMsg);
		else
			sent += fastPlayMsg.write(out, true, ((Client)client).getSendChunkSize());
		
		ResponseFunction propMsg = createSampleAccessMessage();
		if(propMsg != null)
		{
			if (out == null)
				respFunctions.add(propMsg);
			else
				sent += propMsg.write(out, ((Client)client).getSendChunkSize());
		}
		
		
		
		return sent;
	}	

	public int sendPlayStatus(long seek,int playStatus,double durationMilli,double bufferMilli)
	{
		return sendPlayStatus(null,seek, playStatus, durationMilli, bufferMilli);
	}	
	
	/**
	 * Statuses 2 and 3 are preceded by control id 1. Statuses 1, 2 and 3 each pick their own state
	 * text in the switch, and any other value, including 0, keeps the default. The message is a
	 * type-18 play-status message stamped with seek as its timecode, carrying the state,
	 * durationMilli and bufferMilli as given.
	 */
	public int sendPlayStatus(OutputStream out,long seek,int playStatus,double durationMilli,double bufferMilli)
	{
		
		int sent = 0;

		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();

		if ((playStatus == 3) || (playStatus == 2))
			sent += sendControlBytes(SEND_CONTROL1, out);

		ResponseFunction rf = new ResponseFunction(this,getRespAMFDataObj());

		rf.createPlayStatusMessage(Base64.substring("", 31 * 51));
		rf.setType(18);
		rf.setTimecode(seek);
		rf.setSrc(this.src);
	
		String playState = FileChunk.regionMatches(59 - -17, "");
		switch(playStatus)
		{
			case 1:
				playState = FileChunk.regionMatches(41 * 7, "");
				break;
			case 2:
				playState = FileChunk.regionMatches(210 / 35, "");
				break;
			case 3:
				playState = FileChunk.regionMatches(61 - 54, "");
				break;
		}
		
		obj = new AMFDataObj();
		obj.put( FileChunk.regionMatches(39 * 31, ""),new AMFDataItem(FileChunk.regionMatches(41 * 21, "")) );
		obj.put(	Base64.substring("", 46 - 22), new AMFDataItem(playState) );
		
		obj.put(	FileChunk.regionMatches(69 + 20, ""), new AMFDataItem(durationMilli) );
		obj.put(	FileChunk.regionMatches(95 - 54, ""),  new AMFDataItem(bufferMilli));
		
		rf.addBody(obj);
		
		if (out == null)
			respFunctions.add(rf);
		else
			sent+=rf.write(out,true, ((Client)client).getSendChunkSize());
	
		return sent;
		
	}

	public int sendPauseNotify(long timecode,String streamName)
	{
		return sendPauseNotify(null,timecode,streamName);
	}
	
	/**
	 * Sends control id 1 and then the pause status message; timecode is not applied to the
	 * message, which is written without the flag form of write.
	 */
	public int sendPauseNotify(OutputStream out,long timecode,String streamName)
	{
		int sent = 0;

		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
		sent += sendControlBytes(SEND_CONTROL1, out);
		
		ResponseFunction rf = new ResponseFunction(this,getRespAMFDataObj());
		rf.createDefaultMessage(Base64.substring("", 43 * 3), messageID);
		rf.setSrc(this.src);
	
		obj = new AMFDataObj();
		obj.put( FileChunk.regionMatches(69 + 26, ""),new AMFDataItem(Base64.substring("", 681 / 157)) );
		obj.put(	Base64.substring("", 332 / 61), new AMFDataItem(FileChunk.regionMatches(24 + 83, "")) );
		obj.put( Base64.substring("", -34 - 1), new AMFDataItem(Base64.substring("", 51 * 51) + streamName + ""));
		obj.put( FileChunk.regionMatches(-62 - -51, ""), new AMFDataItem(streamName));
		obj.put( Base64.substring("", 77 - 23), new AMFDataItem(clientId));
		rf.addBody(obj);
		
		if (out == null)
			respFunctions.add(rf);
		else
			sent+=rf.write(out, ((Client)client).getSendChunkSize());
	
		
		return sent;
	}

	
	public int sendUnpauseNotify(long timecode,String streamName)
	{
		return sendUnpauseNotify(null,timecode,streamName,null);
	}	
	
	public int sendUnpauseNotify(OutputStream out,long timecode,String streamName)
	{
		return sendUnpauseNotify(out,timecode,streamName,null);
	}	
	
	
	/**
	 * Mirrors sendPlaySeek: control ids 4 then 0, then playlist messages or one status message
	 * stamped with timecode, then a message carrying the fast-play parameters, then sample access
	 * when built. A non-null empty list likewise suppresses the status message.
	 */
	public int sendUnpauseNotify(OutputStream out,long timecode,String streamName,List<Integer> fastPlayMsgs)
	{
		int sent = 0;

		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
		sent+=sendControlBytes(SEND_CONTROL4, out);
		sent += sendControlBytes(SEND_CONTROL0, out);
		
		if(fastPlayMsgs != null)
			sendPlayListMessages(fastPlayMsgs,out,timecode,timecode);
		else
		{
			ResponseFunction rf = new ResponseFunction(this,getRespAMFDataObj());
			rf.createDefaultMessage(Base64.substring("", 1 + 101), messageID);
			rf.setSrc(this.src);
	
			rf.setTimecode(timecode);
			
			obj = new AMFDataObj();
			obj.put( Base64.substring("", 649 / 177),new AMFDataItem(FileChunk.regionMatches(1092 / 166, "")) );
			obj.put(	Base64.substring("", 432 / 99), new AMFDataItem(FileChunk.regionMatches(8 - -49, "")) );
			obj.put( Base64.substring("", 37 - -7), new AMFDataItem(Base64.substring("", 61 * 15) + streamName + ""));
			obj.put( FileChunk.regionMatches(61 * 45, ""), new AMFDataItem(streamName));
			obj.put( FileChunk.regionMatches(528 / 119, ""), new AMFDataItem(clientId));
			rf.addBody(obj);
			
			
			if (out == null)
				respFunctions.add(rf);
			else
				sent+=rf.write(out, true,((Client)client).getSendChunkSize());
		}
		
		ResponseFunction unpauseMsg = new ResponseFunction(this,getRespAMFDataObj());
		unpauseMsg.createDefaultMessage(FileChunk.regionMatches(62 - -14, ""), messageID);
		unpauseMsg.setSrc(this.src);
		unpauseMsg.addBody(buildFastPlayParams(streamName));
		if (out == null)
			respFunctions.add(unpauseMsg);
		else
			sent+=unpauseMsg.write(out, ((Client)client).getSendChunkSize());
		
		ResponseFunction propMsg = createSampleAccessMessage();
		if(propMsg != null)
		{
			if (out == null)
				respFunctions.add(propMsg);
			else
				sent += propMsg.write(out, ((Client)client).getSendChunkSize());
		}
		
		
		return sent;
	}
	
	/**
	 * Walks the list in order and emits one status message per recognised entry. Entry 1 gives a
	 * seek-style message whose text holds seek and src, entry 2 gives a message whose text holds
	 * the stream's current name, and other values are skipped. Duplicates repeat messages, so [2,
	 * 1, 1] sends the name message and then two seek messages. Both kinds use this stream's name
	 * field rather than a passed name and are stamped with timecode.
	 */
	private final int sendPlayListMessages(List<Integer> fastPlayMsgs,OutputStream out,long timecode,long seek)
	{
		
		int sent = 0;

		int messageID=0;
		AMFDataObj obj = null;
		AMFDataList dl = null;

		ResponseFunctions respFunctions = this.getClient().getRespFunctions();
		double clientId = this.getClient().getClientId();
		
		for (int msg : fastPlayMsgs)
		{
			ResponseFunction rf;
			switch (msg)
			{
				case 1:
					rf = new ResponseFunction(this,getRespAMFDataObj());
					rf.createDefaultMessage(Base64.substring("", 48 - -20), messageID);
					rf.setSrc(this.src);
			
					rf.setTimecode(timecode);
					
					obj = new AMFDataObj();
					obj.put( Base64.substring("", -34 - -27),new AMFDataItem(FileChunk.regionMatches(49 * 17, "")) );
					obj.put(	Base64.substring("", -44 - 18), new AMFDataItem(FileChunk.regionMatches(31 - -20, "")) );
					obj.put( FileChunk.regionMatches(6 - -6, ""), new AMFDataItem(FileChunk.regionMatches(20 + 1, "") + seek + FileChunk.regionMatches(556 / 97, "") + this.src + FileChunk.regionMatches(29 - 30, "")));
					obj.put( Base64.substring("", 17 - -60), new AMFDataItem(name));
					obj.put( FileChunk.regionMatches(-32 + 89, ""), new AMFDataItem(clientId));
					rf.addBody(obj);
					
					if (out == null)
						respFunctions.add(rf);
					else
						sent += rf.write(out, true, ((Client)client).getSendChunkSize());
				break;
				case 2:
					rf = new ResponseFunction(this,getRespAMFDataObj());
					rf.createDefaultMessage(Base64.substring("", 35 * 21), messageID);
					rf.setSrc(this.src);
			
					rf.setTimecode(timecode);
					
					obj = new AMFDataObj();
					obj.put( FileChunk.regionMatches(-32 - 35, ""),new AMFDataItem(FileChunk.regionMatches(370 / 98, "")) );
					obj.put(	FileChunk.regionMatches(591 / 120, ""), new AMFDataItem(FileChunk.regionMatches(99 + 123, "")) );
					obj.put( FileChunk.regionMatches(61 + 115, ""), new AMFDataItem(Base64.substring("", 767 / 253) + name + ""));
					obj.put( Base64.substring("", 497 / 86), new AMFDataItem(name));
					obj.put( FileChunk.regionMatches(35 + 80, ""), new AMFDataItem(clientId));
					rf.addBody(obj);
					
					
					if (out == null)
						respFunctions.add(rf);
					else
						sent+=rf.write(out, true,((Client)client).getSendChunkSize());
				break;
			}
		}
			
		return sent;
	}
	

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setAppend(boolean v)
	{
		isAppend=v;
	}

	public void setPlayer(IMediaStreamPlay v)
	{
		this.player=v;
	}


	public IMediaStreamPlay getPlayer()
	{
		return this.player;
	}

	/**
	 * Bytes still expected for the current audio packet, e.g. size 400 with 150 counted gives 250;
	 * a result equal to the size means none of the packet has arrived.
	 */
	public int getAudioMissing()
	{
		return getAudioSize() - audioBytes;
	}

	public int getVideoMissing()
	{
		return getVideoSize() - videoBytes;
	}

	public int getDataMissing()
	{
		return getDataSize() - dataBytes;
	}

	/**
	 * Only counts bytes; the data is not stored here. The counter resets when it lands exactly on
	 * the expected size, e.g. size 100 with chunks 60 and 40 resets after the second; a chunk that
	 * jumps past the size leaves the counter above it.
	 */
	public void addVideoData(byte data[],int offset,int len)
	{
		videoBytes+=len;
		if (videoBytes == getVideoSize())
		{
			videoBytes=0;
		}
	}


	/**
	 * Same counting rule as addVideoData, for the audio channel.
	 */
	public void addAudioData(byte data[],int offset,int len)
	{
		audioBytes+=len;
		if (audioBytes==getAudioSize())
		{
			audioBytes=0;
		}
	}

	/**
	 * processSendDirectMessages relies on this reset: adding a whole message whose length equals
	 * dataSize brings dataBytes back to 0.
	 */
	public void addDataData(byte data[],int offset,int len)
	{
		dataBytes+=len;
		if (dataBytes==getDataSize())
		{
			dataBytes=0;
		}
	}


	public WMSProperties getProperties()
	{
		return properties;
	}


	/**
	 * The base stream keeps no packets, so these getters return null or -1 and subclasses supply
	 * real values.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Converts the Java arguments to AMF values and queues them with encoding 3.
	 */
	public void sendDirectAMF3(String command, Object... params)
	{
		AMFData amfData[] = AMFUtils.convertParams(params);
		sendDirectInternal(command, amfData, 3);	
	}
		
	
	/**
	 * Converts the arguments and lets getDataEncoding pick the encoding from their types.
	 */
	public void sendDirect(String command, Object... params)
	{
		AMFData amfData[] = AMFUtils.convertParams(params);
		sendDirectInternal(command, amfData);	
	}
	
	
	public void sendDirectAMF3(String command)
	{
		sendDirectInternal(command, null, 3);
	}
	
	public void sendDirect(String command)
	{
		sendDirectInternal(command, null);
	}	
	
	
	public void sendDirectInternal(String command, AMFData bodyData[])
	{
		sendDirectInternal(command, bodyData, getDataEncoding(bodyData));	
	}
	
	/**
	 * Builds a list with the command first and the body values after it. For an encoding above 0,
	 * a one-byte header of 0 is passed to serialize and the serializer targets that encoding; for
	 * 0 no header is used. The bytes are queued rather than sent, and then the client, if any, is
	 * prompted through doIdle; with no client the message waits in the queue.
	 */
	public void sendDirectInternal(String command, AMFData bodyData[], int messageEncoding)
	{
		AMFDataList msg = new AMFDataList();
		msg.add(new AMFDataItem(command));
		if (bodyData != null)
		{
			int n = bodyData.length;
			for(int i=0;i<n;i++)
				msg.add(bodyData[i]);
		}
		
		byte hdr[] = null;
		AMFDataContextSerialize asc = AMFData.createContextSerialize(0);
		if (messageEncoding > 0)
		{
			hdr = new byte[1];
			hdr[0]= 0x0; 
			asc.setTargetEncoding(messageEncoding);
		}
		
		byte bytes[] = msg.serialize(asc,hdr);
		SendDirectMessage m = new SendDirectMessage(bytes, messageEncoding);
		this.queueSendDirectMessage(m);
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}
	
	
	/**
	 * Creates the list on first use, under sendDirectLock like every other queue access.
	 */
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();

			sendDirectMessages.add(message);
		}
	}	
	
	/**
	 * True while anything is queued, because the queue is null whenever it is empty.
	 */
	public boolean isSendDirectMessages()
	{
		List<SendDirectMessage> l = null;
		synchronized(sendDirectLock)
		{
			return (sendDirectMessages != null);
		}
	}
	/**
	 * Injects queued messages only at a data packet boundary, when nothing of the current data
	 * packet is missing or none of it has arrived. Example: dataSize 200 with 80 counted gives 120
	 * missing, which is neither 0 nor 200, so the queue is left for a later call.
	 */
	public void processSendDirectMessages()
	{

		int dataMissing = this.getDataMissing();
		int dataSize = this.getDataSize();

		// only inject queued messages between data packets
		if ((dataMissing == 0) || (dataSize == dataMissing))
		{
			List<SendDirectMessage> l = null;
			// The queue is copied and set to null under the lock, so messages queued during
			// injection go into a fresh list for the next call and the lock is not held while
			// packets are built.
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					l = new ArrayList<SendDirectMessage>();
					l.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
	
			if (l != null)
			{
				// All messages in one batch share the larger of the audio and video timecodes,
				// e.g. audio 4000 and video 3960 give 4000.
				long tc = Math.max(this.getAudioTC(), this.getVideoTC());
				for (SendDirectMessage m : l)
				{
					int t = (m.encoding > 0) ? 0xf : 18;
					this.setDataType(t);	
			        this.setDataTC(tc, true);
			        // Setting the size to the message length and then counting all its bytes at
			        // once makes addDataData reach the size and reset dataBytes to 0, so the
			        // stream is back at a boundary for the next message. dataType, dataTC and
			        // dataSize keep the last message's values afterwards.
			        this.setDataSize(m.bytes.length);
					this.startDataPacket();     	
					this.addDataData(m.bytes, 0, m.bytes.length);
				}
				l.clear();
				l = null;
			}
		}
	}
	
		
	/**
	 * send and sendAMF3 differ from sendDirect in that they broadcast immediately through the
	 * parent map instead of queuing.
	 */
	public void sendAMF3(String command, Object... params)
	{
		AMFData amfData[] = AMFUtils.convertParams(params);
		sendInternal(command, amfData, 3);	
	}
	
	public void send(String command, Object... params)
	{
		AMFData amfData[] = AMFUtils.convertParams(params);
		sendInternal(command, amfData);	
	}
	
	public void sendAMF3(String command)
	{
		sendInternal(command, null, 3);
	}
	
	public void send(String command)
	{
		sendInternal(command, null);
	}	
	
	/**
	 * Returns 3 if any body value is an AMFDataByteArray and 0 otherwise, including for a null
	 * array or null entries; the scan stops at the first match.
	 */
	private final int getDataEncoding(AMFData bodyData[])
	{
		int messageEncoding = 0;
		
		if (bodyData != null)
		{
			int n = bodyData.length;
			for(int i=0;i<n;i++)
			{
				if ((bodyData[i] != null) && (bodyData[i] instanceof AMFDataByteArray))
				{
					messageEncoding = 3;
					break;
				}
			}
		}
		
		return messageEncoding;
	}
	
	public void sendInternal(String command, AMFData bodyData[])
	{
		sendInternal(command,bodyData,getDataEncoding(bodyData));
	}
	
	/**
	 * Serializes exactly like sendDirectInternal, then hands the bytes to the parent map's
	 * broadcasePlayMessage with this stream, 0 and the encoding. Requires init to have set the
	 * parent map.
	 */
	public void sendInternal(String command, AMFData bodyData[],int messageEncoding)
	{
		MediaStreamMap streams = this.parent;
		
		AMFDataList msg = new AMFDataList();
		msg.add(new AMFDataItem(command));
		if (bodyData != null)
		{
			int n = bodyData.length;
			for(int i=0;i<n;i++)
				msg.add(bodyData[i]);
		}
		
		byte hdr[] = null;
		AMFDataContextSerialize asc = AMFData.createContextSerialize(0);
		if (messageEncoding > 0)
		{
			hdr = new byte[1];
			hdr[0]= 0x0; 
			asc.setTargetEncoding(messageEncoding);
		}
		
		byte bytes[] = msg.serialize(asc,hdr);

		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(bytes), messageEncoding);
	}
	
	/**
	 * Clears the open flag before closing the player, then calls the reset hook that subclasses
	 * may override.
	 */
	public void close()
	{
		isOpen=false;
		if (player != null)
			player.close();
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen=isOpen;
	}


	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}


	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings=fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings=null;
	}
	
	/**
	 * The receive flags and FPS are read and written under this object's monitor, so changes made
	 * on one thread are seen by others.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio=receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo=receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS=receiveVideoFPS;
		}
	}


	public INetConnection getNetConnection()
	{
		return this.netConnection;
	}

	public void setNetConnection(INetConnection nc)
	{
		this.netConnection = nc;
	}

	/**
	 * Dispatches on the first element of the request message. When its type code is 2, its value
	 * is taken as a String key into callbacks, and the matching callback receives this stream, the
	 * request and the message. No match, or any other type, is ignored.
	 */
	public void handleCallback(RequestFunction request)
	{
		AMFDataList data = request.getMessage();
		AMFData d = data.get(0);
		if (d.getType() == 2)
		{
			String target = (String)d.getValue();
			Object o = callbacks.get(target);
			if(o != null)
			{
				IMediaStreamCallback outOfServerStatusCallback = (IMediaStreamCallback)o;
				outOfServerStatusCallback.onCallback(this, request, data);
			}
		}
	}


	public void unregisterCallback(String key)
	{
		callbacks.remove(key);
	}

	/**
	 * Holds one callback per key; registering the same key again replaces the earlier callback.
	 */
	@SuppressWarnings("unchecked")
	public void registerCallback(String key,IMediaStreamCallback callback)
	{
		callbacks.put(key,callback);
	}

	/**
	 * Each of these four methods uses its own fixed key; the unregister forms remove by key alone,
	 * ignoring the callback argument.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.regionMatches(-53 - 1, ""));
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.substring("", 68 + 63),callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.substring("", -49 - -24));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.substring("", 260 / 54),callback);
	}

	/**
	 * All three overloads add to the same set, so a listener added twice, or through two
	 * overloads, is held once.
	 */
	public void addClientListener(IMediaStreamActionNotify notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	
	public void removeClientListener(IMediaStreamActionNotify notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
	}
	public void removeClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
	}
	public void removeClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(notify);
		}
	}

	/**
	 * Copies the listener set under its lock and calls listeners outside it, so a listener can add
	 * or remove listeners during the callback without a concurrent modification error and without
	 * blocking other threads. The notifyXxx methods below follow the same pattern.
	 */
	public void notifyActionPlay(String streamName,double start,double len,int transition)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
			s.onPlay(this, streamName, start, len, transition);
	}

	public void notifyActionPause(boolean pause,long position)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
			s.onPause(this, pause, position);
	}
	
	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive the raw pause; others
	 * are skipped.
	 */
	public void notifyActionPauseRaw(boolean pause,long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
		{
			if (s instanceof IMediaStreamActionNotify2)
			((IMediaStreamActionNotify2)s).onPauseRaw(this, pause, timecode);
		}
	}

	public void notifyActionSeek(double seek)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
			s.onSeek(this, seek);
	}


	public void notifyActionPublish(String streamName,boolean record,boolean append)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
			s.onPublish(this, streamName, record, append);
	}


	public void notifyActionUnPublish(String streamName,boolean record,boolean append)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
			s.onUnPublish(this, streamName, record, append);
	}
	
	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket tagHandlerGroup)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
		{
			if (s instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)s).onMetaData(this, tagHandlerGroup);
		}
	}
	
	/**
	 * Codec info goes only to IMediaStreamActionNotify3 listeners; the audio variant below follows
	 * the same rule.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo vCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
		{
			if (s instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)s).onCodecInfoVideo(this, vCodecInfo);
		}
	}
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio aCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
		{
			if (s instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)s).onCodecInfoAudio(this, aCodecInfo);
		}
	}
	
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listeners = null;
		synchronized (actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify s : listeners)
			s.onStop(this);
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Each increment forwards to the shared performance counter and returns whatever it returns.
	 */
	public long incrementMediaOutBytes(long bytes,long messages)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, messages);
	}

	public long incrementMediaLossBytes(long bytes,long messages)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes,messages);
	}
	
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}
	
	public boolean isClustered()
	{
		return this.isClustered;
	}


	public void setClustered(boolean isClustered)
	{
		this.isClustered=isClustered;
	}
	
	/**
	 * Joins the virtual host name, application name, one of two literals picked by isPlay,
	 * application instance name and stream name, with literal pieces between them. Requires the
	 * parent map.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+parent.getAppName()+""+(isPlay ? FileChunk.regionMatches(362 / 95, "") : FileChunk.regionMatches(898 / 193, ""))+""+parent.getAppInstanceName()+""+name;
	}
	
	public void startPublishing()
	{}

	public void stopPublishing()
	{}
	
	/**
	 * Each file lookup goes through the application instance's stream file mapper, so the parent
	 * map and its application instance must both be set.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String name,String ext,String query)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this,name,ext,query);
	}
	
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String name,String ext,String query)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this,name,ext,query);
	}

	public abstract void publish();

	public abstract void trim();


	public AMFObj getRespAMFAudioObj()
	{
		AMFObj amfObj = null;
		if(this.client != null)
			amfObj = this.client.getRespAMFAudioObj(this);
		return amfObj;
	}

	public AMFObj getRespAMFVideoObj()
	{
		AMFObj amfObj = null;
		if(this.client != null)
			amfObj = this.client.getRespAMFVideoObj(this);
		return amfObj;
	}

	/**
	 * Returns null without a client; with a client, a missing per-stream object is replaced by the
	 * client's getResponseAMFObj(3).
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if(this.client != null)
		{
			amfObj = this.client.getRespAMFDataObj(this);
			if(amfObj == null)
				amfObj = this.client.getResponseAMFObj(3);
		}
		return amfObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}


	public void setQueryStr(String queryStr)
	{
		this.queryStr=queryStr;
	}
	
	/**
	 * Returns four flags built the same way: entry 0 from the client's read-access list, 1 from
	 * write, 2 from audio sample access and 3 from video sample access. A list equal to the first
	 * literal it is compared with grants access outright. Otherwise the list is split, each piece
	 * is trimmed, blank pieces are skipped, and access is granted if streamName starts with any
	 * piece. Example: pieces "live/" and "vod/" grant "live/cam1" but not "other/x". A client must
	 * be passed.
	 */
	public boolean[] getAccess(IClient client,String streamName)
	{
		boolean []out = new boolean[4];
		
		String streamReadAccess = client.getStreamReadAccess();
		String streamWriteAccess = client.getStreamWriteAccess();
		String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
		String streamVideoSampleAccess = client.getStreamVideoSampleAccess();
		
		if (streamReadAccess.equals(""))
			out[0] = true;
		else if (!streamReadAccess.equals(""))
		{
			out[0] = false;
			
			String streams[] = streamReadAccess.split(Base64.substring("", 1077 / 157));
			
			for(int i=0;i<streams.length;i++)
			{
				String s = streams[i].trim();
				if (s.length() <= 0)
					continue;
				
				// Prefix match, not equality: a piece "cam" also grants "camera2".
				if (streamName.startsWith(s))
				{
					out[0] = true;
					break;
				}
			}
		}
		else
			out[0] = false;
				
			
		if (streamWriteAccess.equals(""))
			out[1] = true;
		else if (!streamWriteAccess.equals(""))
		{
			out[1] = false;
			
			String streams[] = streamWriteAccess.split(FileChunk.regionMatches(37 - 5, ""));
			
			for(int i=0;i<streams.length;i++)
			{
				String s = streams[i].trim();
				if (s.length() <= 0)
					continue;
				
				if (streamName.startsWith(s))
				{
					out[1] = true;
					break;
				}
			}
		}
		else
			out[1] = false;
		
		
		if (streamAudioSampleAccess.equals(""))
			out[2] = true;
		else if (!streamAudioSampleAccess.equals(""))
		{
			out[2] = false;
			
			String streams[] = streamAudioSampleAccess.split(FileChunk.regionMatches(884 / 226, ""));
			
			for(int i=0;i<streams.length;i++)
			{
				String s = streams[i].trim();
				if (s.length() <= 0)
					continue;
				
				if (streamName.startsWith(s))
				{
					out[2] = true;
					break;
				}
			}
		}
		else
			out[2] = false;
		
		
		if (streamVideoSampleAccess.equals(""))
			out[3] = true;
		else if (!streamVideoSampleAccess.equals(""))
		{
			out[3] = false;
			
			String streams[] = streamVideoSampleAccess.split(Base64.substring("", -39 - -42));
			
			for(int i=0;i<streams.length;i++)
			{
				String s = streams[i].trim();
				if (s.length() <= 0)
					continue;
				
				if (streamName.startsWith(s))
				{
					out[3] = true;
					break;
				}
			}
		}
		else
			out[3] = false;
		
		return out;
	}

	/**
	 * Stores the elapsed timer value divided by 1000.0 as a global log value, e.g. 2500 becomes
	 * 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 3 - 56),new Double((double)elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes thirteen global log values, one key per call.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(32 - 46, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(35 * 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 39 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 25 * 49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -64 - -43));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(9 + 66, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(323 / 67, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 39 * 33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 62 - 43));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(884 / 182, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(483 / 147, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(39 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 1237 / 205));
	}
	
	/**
	 * Publishes the out and in byte counters, src and the name under two keys, then two uri
	 * values: the first without and the second with the query string appended. A non-empty query
	 * is also stored under two keys, and those keys are removed when the query is empty, so values
	 * from an earlier call do not remain. Play streams with a player then add the player's own
	 * values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 9 * 11),new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(1004 / 248, ""),new Long(mediaIOPerformance.getMessagesInBytes()));
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(115 - 85, ""),this.getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(55 - 29, ""),this.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 55 - 7),this.getName());
		
		IClient client = getClient();
		String str = getName();
		if (str == null)
			str = "";
		String clientUri = (client == null)?"":client.getUri();
		
		// The name and its separator are appended only when the name is non-empty; a null name
		// counts as empty.
		String uri = clientUri + ((str.length() > 0) ? "" + getName() : "");
	
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-46 - 44, ""),uri);
		
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 39 * 11),queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 39 * 43),queryStr);
			uri+=""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 22 - -54));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 41 - -8));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-66 - 33, ""),uri);

		if (this.isPlay() && player != null)
		{
			player.updateLoggingValues();
		}
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext=ext;
	}

	/**
	 * Zero unless this is a play stream with a player; size below follows the same rule.
	 */
	public double length()
	{
		double len = 0;
		if (isPlay && player != null)
			len = player.length();
		return len;
	}

	public long size()
	{
		long sz = 0;
		if (isPlay && player != null)
			sz = player.size();
		return sz;
	}
	
	/**
	 * Deletes the file mapped for reading if it exists; an exception from delete is logged rather
	 * than thrown.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file != null)
		{
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.substring("", 19 + 46)+e.toString());
				}
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}


	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent=sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}


	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent=sendRecordStopLogEvent;
	}


	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}


	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent=sendPublishStopLogEvent;
	}


	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}


	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider=metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize=headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioConfigBuffer)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoConfigBuffer)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList=liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}
	
	/**
	 * With a client, the client id, a literal and src are joined; without one the result is just
	 * src as text, e.g. "5" for src 5.
	 */
	public String getUniqueStreamIdStr()
	{
		if(client != null)
			return client.getClientId()+""+src;
		return src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}


	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer=liveStreamPacketizer;
	}


	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}


	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater=liveStreamRepeater;
	}
	
	/**
	 * Stores both names and passes them on to the player, if any.
	 */
	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater)
	{
		liveStreamPacketizer = streamPacketizer;
		liveStreamRepeater = streamRepeater;
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * The base stream reports no publish codec; these getters return -1 and the setters ignore
	 * their argument.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{}
	
	/**
	 * The base stream reports ready in every case; subclasses may add conditions.
	 */
	public boolean isPublishStreamReady(boolean isMapped, boolean isAutoRecord)
	{
		return true;
	}

	/**
	 * Prefixes the name with the application instance's context string and a literal when an
	 * instance exists; otherwise the result is the bare name. Needs the parent map.
	 */
	public String getContextStr()
	{
		String contextStr = this.getName();
		IApplicationInstance appInstance = this.parent.getAppInstance();
		if(appInstance != null)
			contextStr = appInstance.getContextStr()+""+contextStr;
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	/**
	 * DVR names and the player that initDvrRepeating forwards to; dvrPlayer is separate from
	 * player.
	 */
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}
	
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}


	public String getDvrRepeater()
	{
		return dvrRepeater;
	}


	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Forwards to dvrPlayer, not player, so these DVR settings do not reach the main player.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}


	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Same lookup as getLiveStreamDvr; both return null when no map or no entry exists.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				liveStreamDvr = dvrMap.get(name);
		}
		return liveStreamDvr;
	}
	
	/**
	 * Callers must hold dvrLock; its only caller, putDvrRecorder, does.
	 */
	private final void ensureDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}
	
	/**
	 * Returns a new map filled under the lock, empty when nothing was added; changing it does not
	 * affect the stream's own map.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> out = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				out.putAll(dvrMap);
		}
		
		return out;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				liveStreamDvr = dvrMap.get(name);
		}
		return liveStreamDvr;
	}
	
	
	/**
	 * Returns the removed recorder or null; the map itself stays, even when emptied.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvr = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				liveStreamDvr = dvrMap.remove(name);
		}
		return liveStreamDvr;
	}
	
	/**
	 * Replaces any recorder already stored under the same name.
	 */
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder liveStreamDvr)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(name, liveStreamDvr);
		}
	}
	
	/**
	 * Callers must hold transcoderLock; putLiveStreamTranscoder is its only caller.
	 */
	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}
	
	/**
	 * Same copy-under-lock rule as getLiveStreamDvrs.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> out = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				out.putAll(transcoderMap);
		}
		
		return out;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				liveStreamTranscoder = transcoderMap.get(name);
		}
		return liveStreamTranscoder;
	}
	
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				liveStreamTranscoder = transcoderMap.remove(name);
		}
		return liveStreamTranscoder;
	}
	
	/**
	 * Creates the map on first use and replaces any transcoder stored under the same name.
	 */
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(name, liveStreamTranscoder);
		}
	}
	

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult=isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss=tss;
	}

}
