/*
 * Declares what a virtual host exposes: looking up and removing clients, loading and starting
 * applications and their instances, its thread pools and I/O scheduler, connection and performance
 * counters, tunable timeouts and buffer limits, streaming subsystems (RTP, HTTP streamers, media
 * casters, live packetizers, transcoders, DVR), startup streams and host ports. It also holds
 * shared numeric tables as constants: license counter slots, per-protocol counter slots, video and
 * audio codec ids, file formats and one-byte content types. Listeners for applications, acceptors
 * and idle workers attach and detach through paired add/remove methods. ThreadPool in this package
 * takes an IVHost and hands it to every worker thread it creates.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public static final String VHOST_DEFAULT		= "_defaultVHost_";
	
	/**
	 * License counter slots use the contiguous indices 0 through 19 across this block and the
	 * next, so LICENSECOUNTER_TOTAL (20) is the count, and a table of that length indexed by any
	 * slot stays in bounds; a new slot must take 20 and raise the total to 21.
	 */
	public static final int LICENSECOUNTER_PUBLISHER				= 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE			= 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE			= 2;
	public static final int LICENSECOUNTER_NDVR						= 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE			= 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD			= 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE		= 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD		= 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER		= 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE			= 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD			= 10;

	/**
	 * This group continues directly after the slot valued 10, leaving no gap in the numbering.
	 */
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING			= 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING			= 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES			= 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO		= 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO		= 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO	= 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO		= 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO		= 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO	= 19;

	public static final int LICENSECOUNTER_TOTAL					= 20;	
		
	/**
	 * Each counter slot is the previous one plus 1, giving COUNTER_RTMP = 0 up to
	 * COUNTER_HTTPDVRCHUNKS = 6 and COUNTER_TOTAL = 7; inserting a slot means pointing the
	 * following constant at the new one, and COUNTER_TOTAL then grows by itself.
	 */
	public static final int COUNTER_RTMP			= 0;
	public static final int COUNTER_RTP				= COUNTER_RTMP + 1;
	public static final int COUNTER_HTTPCUPERTINO	= COUNTER_RTP + 1;
	public static final int COUNTER_HTTPSMOOTH		= COUNTER_HTTPCUPERTINO + 1;
	public static final int COUNTER_HTTPSANJOSE		= COUNTER_HTTPSMOOTH + 1;
	public static final int COUNTER_HTTPWEBM		= COUNTER_HTTPSANJOSE + 1;
	public static final int COUNTER_HTTPDVRCHUNKS	= COUNTER_HTTPWEBM + 1;
	public static final int COUNTER_TOTAL			= COUNTER_HTTPDVRCHUNKS + 1;	
	
	/**
	 * Video codec ids run 2 through 11 with no entry for 0 or 1; CODEC_VIDEO_UNKNOWN uses -1,
	 * which lies outside that range.
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	public static final int CODEC_VIDEO_SPARK 	= 2;		// Sorenson H.263
	public static final int CODEC_VIDEO_SCREEN	= 3;		// Screen Video v1
	public static final int CODEC_VIDEO_VP6 	= 4;		// On2 VP6
	public static final int CODEC_VIDEO_VP6A	= 5;		// On2 VP6 with alpha channel
	public static final int CODEC_VIDEO_SCREEN2	= 6;		// Screen Video v2
	public static final int CODEC_VIDEO_H264	= 7;		// AVC
	public static final int CODEC_VIDEO_VP8		= 8;		// On2 VP8
	public static final int CODEC_VIDEO_H263	= 9;		// H263
	public static final int CODEC_VIDEO_MPEG4	= 10;		// MPEG4 Part2
	public static final int CODEC_VIDEO_MPEG2	= 11;		// MPEG2 Part2

	/**
	 * Audio codec ids are not all distinct: CODEC_AUDIO_RESERVED and CODEC_AUDIO_VORBIS are both
	 * 9, so an equality test cannot tell them apart and one switch cannot list both as cases. Ids
	 * 12 to 14 have no constant, and CODEC_AUDIO_MP3_8 at 15 means a table indexed by these ids
	 * needs length 16.
	 */
	public static final int CODEC_AUDIO_UNKNOWN	= -1;
	public static final int CODEC_AUDIO_PCM_BE	= 0;
	public static final int CODEC_AUDIO_PCM_SWF	= 1;
	public static final int CODEC_AUDIO_MP3		= 2;
	public static final int CODEC_AUDIO_PCM_LE	= 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO  = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	public static final int CODEC_AUDIO_RESERVED = 9;
	public static final int CODEC_AUDIO_VORBIS = 9;				// Vorbis
	public static final int CODEC_AUDIO_AAC		= 10;
	public static final int CODEC_AUDIO_SPEEX	= 11;
	public static final int CODEC_AUDIO_MP3_8	= 15;

	/**
	 * Stream codec and file format ids both use -1 for unknown; file formats start at 1, so 0 is
	 * not a defined format.
	 */
	public static final int CODEC_STREAM_UNKNOWN	= -1;
	public static final int CODEC_STREAM_MP2T		= 0;

	public static final int FILEFORMAT_UNKNOWN = -1;
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;
		
	/**
	 * Content type tags are single bytes; values 2 and 7 have no constant here, and 0 is the
	 * unknown tag.
	 */
	public static final byte CONTENTTYPE_UKNOWN 				= (byte)0;
	public static final byte CONTENTTYPE_SETCHUNKSIZE 			= (byte)1;
	public static final byte CONTENTTYPE_WATCHDOG 				= (byte)3;
	public static final byte CONTENTTYPE_BUFFERSIZE 			= (byte)4;
	public static final byte CONTENTTYPE_ACKBANDWIDTH 			= (byte)5;
	public static final byte CONTENTTYPE_SETBANDWIDTH 			= (byte)6;

	public static final byte CONTENTTYPE_AUDIO 					= (byte)8;
	public static final byte CONTENTTYPE_VIDEO 					= (byte)9;

	/**
	 * Three pairs share a value: DATA and DATA0 are 0x12 (18), SHAREDOBJECTS and SHAREDOBJECTS0
	 * are 0x13 (19), FUNCTION and FUNCTION0 are 0x14 (20), while the 3-suffixed forms sit at 0x0F,
	 * 0x10 and 0x11 (15 to 17).
	 */
	public static final byte CONTENTTYPE_DATA					= (byte)0x12;
	public static final byte CONTENTTYPE_DATA0					= (byte)0x12;
	public static final byte CONTENTTYPE_DATA3					= (byte)0x0F;
	public static final byte CONTENTTYPE_SHAREDOBJECTS	 		= (byte)0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS0	 		= (byte)0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS3	 		= (byte)0x10;
	public static final byte CONTENTTYPE_FUNCTION		 		= (byte)0x14;
	public static final byte CONTENTTYPE_FUNCTION0		= (byte)0x14;
	/**
	 * Written in decimal unlike its neighbours: 22 is 0x16.
	 */
	public static final byte CONTENTTYPE_MEDIACHUNK		 		= (byte)22;
	public static final byte CONTENTTYPE_FUNCTION3		 		= (byte)0x11;
	/**
	 * 0x7F (127) is the largest value a signed byte holds, so this cast keeps the number
	 * unchanged.
	 */
	public static final byte CONTENTTYPE_PLAYCALLBACK		 	= (byte)0x7F;
	
	public static final String ACCEPTORS_ACCEPTOR			= "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER		= "handlerAdapter";
	
	public abstract StreamList getStreamTypes();
	public abstract String getProperty(String key);

    public abstract int getClientTimeout();
    public abstract int getNextNetConnectionId();
	public abstract IClient getClient(int nClientId, boolean bSearchReparented);
	public abstract IClient getClient(int nClientId);
	public abstract void removeClient(int nClientId);
	public abstract void killClient(int nClientId);
	public abstract void killRTSPSession(String sessionID);
	public abstract IApplication getApplication(String appName);
	
	public abstract boolean isApplicationLoaded(String appName);
	public abstract String getHomePath();

	public abstract WMSProperties getProperties();
	
    public abstract void setCoreTransportPoolSize(int coreTransportPoolSize);
    public abstract int getCoreTransportPoolSize();
    
    public abstract void setCoreHandlerPoolSize(int coreHandlerPoolSize);
    public abstract int getCoreHandlerPoolSize();
    
    public abstract void setFileIOPoolSize(int fileIOPoolSize);
    public abstract int getFileIOPoolSize();

    public abstract void setClientTimeout(int clientTimeout);
	public abstract HostPortList getHostPortsList();
	
	@NoMBean
	public abstract ThreadPool getThreadPool();
	@NoMBean
	public abstract ThreadPool getTransportThreadPool();
	@NoMBean
	public abstract ThreadPool getHandlerThreadPool();

	public abstract String getName();

	public abstract void setAdminInterfaceHostPort(HostPort adminHostPort);

	public abstract void init(String vhostHomePath);
	public abstract void shutdown();
	
	public abstract int getClientCount();
	
	public abstract int getNetConnectionProcessorCount();
	public abstract void setNetConnectionProcessorCount(int netConnectionProcessorCount);
	
    public abstract void addApplicationListener(IApplicationNotify listener);
    public abstract void removeApplicationListener(IApplicationNotify listener);
    public abstract void addAcceptorListener(IAcceptorNotify listener);
    public abstract void removeAcceptorListener(IAcceptorNotify listener);
    
    public abstract IOScheduler getIOScheduler();
    public abstract IOPerformanceCounter getIoPerformanceCounter();
    public abstract IOPerformanceCounter getIoPerformanceCounter(int type);
    
    public abstract ConnectionCounter getConnectionCounter();
    public abstract ConnectionCounterSimple getConnectionCounter(int type);
    
    public abstract String getDateStarted();
    public abstract String getTimeRunning();
    public abstract double getTimeRunningSeconds();
    
	public abstract int getConnectionLimit();
	
	public abstract MediaReaderList getMediaReaders();
	public abstract MediaWriterList getMediaWriters();
	/**
	 * Returns a raw Map, so key and value types are unchecked at compile time and callers must
	 * cast what they read.
	 */
	public abstract Map getMp3TagMap();
	
	public abstract void updateLoggingDuration();
	
	public abstract int getApplicationTimeout();
	public abstract void setApplicationTimeout(int applicationTimeout);

	public abstract int getPingTimeout();
	public abstract void setPingTimeout(int pingTimeout);

	public abstract int getValidationFrequency();
	public abstract void setValidationFrequency(int validationFrequency);

	public abstract int getMaximumPendingWriteBytes();
	public abstract void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	
	public abstract int getMaximumPendingReadBytes();
	public abstract void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	
	public abstract int getMaximumSetBufferTime();
	public abstract void setMaximumSetBufferTime(int maximumSetBufferTime);
	
	/**
	 * The application lock is the read/write lock type from the bundled backport concurrency
	 * package, not one from java.util.concurrent.locks.
	 */
	public abstract WMSReadWriteLock getApplicationLock();
	public abstract int getClientIdleFrequency();
	public abstract void setClientIdleFrequency(int clientIdleFrequency);
	public abstract int getRTPIdleFrequency();
	public abstract void setRTPIdleFrequency(int rtpIdleFrequency);
	public abstract int getNetConnectionIdleFrequency();
	public abstract void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	public abstract int getIdleCheckFrequency();
	public abstract void setIdleCheckFrequency(int idleCheckFrequency);
	public abstract int getIdleWorkerCount();
	public abstract void setIdleWorkerCount(int idleWorkerCount);
	public abstract int getKeepAliveTimeout();
	public abstract void setKeepAliveTimeout(int keepAliveTimeout);
	
    public abstract void addIdleWorkerListener(IIdleWorkerNotify listener);
    public abstract void removeIdleWorkerListener(IIdleWorkerNotify listener);
    
    public abstract HostPortConfig getNetConnectionHostPortConfig();

	public abstract MediaCasterSettings getMediaCasterSettings();
	public abstract MediaCasterList getMediaCasterList();
    
	/**
	 * Both return raw Lists, unlike getHTTPStreamerAdapterIDs which is typed List<String>; callers
	 * cast each element.
	 */
	public abstract List getApplicationNames();
    public abstract List getApplicationFolderNames();
    public abstract boolean applicationExists(String appName);
    
    public abstract RTPContext getRTPContext();
    public abstract HTTPStreamerContext getHTTPStreamerContext();
    
	public abstract RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public abstract RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	
	public abstract AuthenticationList getAuthenticationList();
	public abstract int getIdleMinimumWaitTime();
	public abstract void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	
	public abstract IdleWorkersUtil getIdleWorkers();
	
	public abstract boolean isShuttingDown();
	public abstract void setShuttingDown(boolean isShuttingDown);
	
	public abstract void reparentClient(IClient client);
	
	public abstract Properties getDynamicLogProperties();
	public abstract void setDynamicLogProperties(Properties properties);
	
	public abstract void shutdownApplication(String appName);
	
	public abstract void unbindAllHostPorts();
	
	public abstract void suspendAllHostPorts();
	public abstract void closeHostPort(HostPort hostPort,boolean activeConnections);
	
	public abstract boolean isSuspended();
	
	/**
	 * Touch and start each come in a form naming only the application and a form that also names
	 * the instance; all four report their outcome as a boolean.
	 */
	public abstract boolean touchApplicationInstance(String appName);
	public abstract boolean touchApplicationInstance(String appName,String instanceName);
	public abstract boolean startApplicationInstance(String appName);
	public abstract boolean startApplicationInstance(String appName,String instanceName);
	
	public abstract UDPTransportManager getUDPTransportManager();
	
	public abstract HTTPStreamerList getHTTPStreamerList();
	public abstract IHTTPStreamerAdapter getHTTPStreamerAdapter(String name);
	public abstract void putHTTPStreamerAdapter(String name,IHTTPStreamerAdapter adapter);
	public abstract List<String> getHTTPStreamerAdapterIDs();
	
	public abstract LiveStreamPacketizerList getLiveStreamPacketizerList();
	public abstract LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	public abstract List<StartupStream> getStartupStreams();
	public abstract void addStartupStream(StartupStream startupStream);

	public abstract boolean isStartStarupStreams();
	public abstract void setStartStarupStreams(boolean startStarupStreams);

	public abstract void startStartupStreams();
	public abstract void stopStartupStreams();
	
	/**
	 * Creating or removing an application and writing a named vhost configuration report success
	 * as booleans, while readVHostConfig returns a String.
	 */
	public abstract boolean createApplication(String appType,String appName,String appLabel);
	public abstract boolean removeApplication(String appName);

	public abstract String readVHostConfig(String configName);
	public abstract boolean writeVHostConfig(String configName, String config);
	
	public abstract DvrRecorderList getDvrRecorderList();
	public abstract DvrStoreList getDvrStoreList();
	
	public abstract int getMediaReaderContentType(String filePath);
}
