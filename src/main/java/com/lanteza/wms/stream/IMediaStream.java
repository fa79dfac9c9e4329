/*
 * Declares everything a stream offers: its identity (name, extension, query string, type, id), the
 * packets it carries, the status messages it sends to a player, the listeners it tells of actions,
 * and the packetizers, transcoders and DVR recorders tied to it. MediaStreamFactory builds a
 * stream in a fixed order: no-argument constructor, then setStreamType, then init with the type's
 * properties, then setPlayer when the type names a player class. The file mapper reads getName,
 * getExt and getQueryStr, and it reaches the application instance only through getStreams. Many
 * send methods come in two forms, one that takes an OutputStream and one that does not.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * A stream of an application instance: played, published or recorded by a client, a media caster,
 * an HTTP or RTP session. {@link MediaStream} and its subclasses implement it.
 */
public interface IMediaStream
{
	/**
	 * Runs after setStreamType and before any player is attached, so an implementation can read
	 * its type here but cannot expect getPlayer to return the factory's player yet. src is the
	 * stream id passed to the factory, and props are the stream type's configured properties.
	 */
	public void init(MediaStreamMap streams,int src,WMSProperties props);

	public int getBufferTime();

	public void setBufferTime(int t);

	public boolean isPlaying();

	public void setIsPlaying(boolean f);

	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	public void setAudioSize(int n);

	public void setVideoSize(int n);

	public void setDataSize(int n);

	/**
	 * Holds the id given to init; MediaStreamFactory passes its streamId argument straight
	 * through.
	 */
	public int getSrc();

	public void setSrc(int s);

	/**
	 * Together with getExt and getQueryStr, this supplies the arguments of the one-argument file
	 * mapper calls, so a null name makes MediaStreamFileMapperBase return no file.
	 */
	public String getName();

	public void setName(String n);

	public void setName(String n,String ext);

	/**
	 * switchName, stopName and the seven-argument setName share one parameter list. The
	 * IMediaStreamPlay methods of the same names also take seven arguments, but they carry an
	 * absolute stream name and a substitute file where these carry a stream type and an extension.
	 */
	public void switchName(String n,String streamType,String ext,String qs,double start,double len,int transition);

	public void stopName(String n,String streamType,String ext,String qs,double start,double len,int transition);

	public void setName(String n,String streamType,String ext,String qs,double start,double len,int transition);

	public void shutdown();

	public void setAudioTC(long n);

	public void setAudioTC(long n,boolean cont);

	public int getDataType();

	public void setDataType(int n);

	public void setDataTC(long n,boolean cont);

	public void setDataTC(long n);

	public void setVideoTC(long n,boolean cont);

	public void setVideoTC(long n);

	public boolean isRecord();

	public void setRecord(boolean v);

	public boolean isPlay();

	public void setPlay(boolean v);

	public IClient getClient();

	public int getClientId();

	public void setClient(IClient c);

	/**
	 * The map is the only route by which MediaStreamFileMapperBase finds the application instance
	 * and its storage path; a null map makes the mapper fall back to a bare relative file.
	 */
	public MediaStreamMap getStreams();

	public int sendPlayReset(String streamName);

	public int sendPlayReset(OutputStream out, String streamName);

	public byte[] getBurstStartStop(boolean v);

	public int sendControlBytes(int id, OutputStream out);

	public int sendStreamNotFound(String streamName);

	public int sendStreamNotFound(OutputStream out, String streamName);

	public int sendPlayStop(long timecode, String streamName);

	public int sendPlayStop(OutputStream out, long timecode, String streamName);

	public int sendPlaySeek(long seek, long timecode, String streamName);

	public int sendPlaySeek(OutputStream out, long seek, long timecode, String streamName);

	public int sendPlaySeek(OutputStream out, long seek, long timecode, String streamName,List<Integer> fastPlayMsgs);

	public int sendPlayStart(String streamName, long timecode);

	public int sendPlayStart(OutputStream out,String streamName,boolean reset,long timecode);

	public int sendPlayStart(OutputStream out,String streamName,boolean reset,long timecode,List<Integer> fastPlayMsgs);

	public int sendPlayStart(OutputStream out,String streamName,boolean reset,boolean isLive,long timecode,List<Integer> fastPlayMsgs);

	public int sendLivePlayStart(OutputStream out,String streamName,long timecode,long seek);

	public int sendVODPlaySwitch(OutputStream out,String streamName,long timecode);

	public int sendLivePlaySwitch(OutputStream out,String streamName,long timecode);

	public int sendLivePlaySeek(OutputStream out,String streamName,long timecode);

	public int sendPlayStatus(long seek,int playStatus,double durationMilli,double bufferMilli);

	public int sendPlayStatus(OutputStream out,long seek,int playStatus,double durationMilli,double bufferMilli);

	public int sendPauseNotify(long timecode,String streamName);

	public int sendPauseNotify(OutputStream out,long timecode,String streamName);

	public int sendUnpauseNotify(long timecode,String streamName);

	public int sendUnpauseNotify(OutputStream out,long timecode,String streamName);

	public int sendUnpauseNotify(OutputStream out,long timecode,String streamName,List<Integer> fastPlayMsgs);

	public boolean isAppend();

	public void setAppend(boolean v);

	/**
	 * MediaStreamFactory calls this only after the player's own init has received this stream as
	 * its parent; for a stream type without a play class, the factory never calls it.
	 */
	public void setPlayer(IMediaStreamPlay v);

	public IMediaStreamPlay getPlayer();

	public void addVideoData(byte data[],int offset,int len);

	public void addAudioData(byte data[],int offset,int len);

	public void addDataData(byte data[],int offset,int len);

	public WMSProperties getProperties();

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public String getStreamType();

	/**
	 * The factory sets this before init, using the type name it just found among the vhost's
	 * stream types.
	 */
	public void setStreamType(String streamType);

	public void close();

	public boolean isOpen();

	public void setOpen(boolean isOpen);

	public FastPlaySettings getFastPlaySettings();

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public boolean isReceiveAudio();

	public void setReceiveAudio(boolean receiveAudio);

	public boolean isReceiveVideo();

	public void setReceiveVideo(boolean receiveVideo);

	public int getReceiveVideoFPS();

	public void setReceiveVideoFPS(int receiveVideoFPS);

	public INetConnection getNetConnection();

	public void setNetConnection(INetConnection nc);

	public void handleCallback(RequestFunction request);

	public void registerOnStatus(IMediaStreamCallback callback);

	public void registerOnPlayStatus(IMediaStreamCallback callback);

	/**
	 * The compiler picks among the three overloads by the listener's declared type: a listener
	 * held in an IMediaStreamActionNotify variable goes to this one even if its object also
	 * implements the richer interfaces.
	 */
	public void addClientListener(IMediaStreamActionNotify notify);

	public void addClientListener(IMediaStreamActionNotify2 notify);

	public void addClientListener(IMediaStreamActionNotify3 notify);

	public void removeClientListener(IMediaStreamActionNotify notify);

	public void removeClientListener(IMediaStreamActionNotify2 notify);

	public void removeClientListener(IMediaStreamActionNotify3 notify);

	/**
	 * Its parameters match IMediaStreamActionNotify.onPlay without the stream argument, just as
	 * each other notifyAction method matches its listener callback.
	 */
	public void notifyActionPlay(String streamName,double start,double len,int transition);

	public void notifyActionPause(boolean pause,long position);

	public void notifyActionPauseRaw(boolean pause,long timecode);

	public void notifyActionSeek(double seek);

	public void notifyActionPublish(String streamName,boolean record,boolean append);

	public void notifyActionUnPublish(String streamName,boolean record,boolean append);

	public void notifyActionOnMetaData(AMFPacket tagHandlerGroup);

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo vCodecInfo);

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio aCodecInfo);

	public void notifyActionStop();

	public IOPerformanceCounter getMediaIOPerformance();

	public long incrementMediaInBytes(long bytes);

	public void startPublishing();

	public void stopPublishing();

	public File getStreamFileForWrite();

	public File getStreamFileForWrite(String name,String ext,String query);

	public File getStreamFileForRead();

	public File getStreamFileForRead(String name,String ext,String query);

	/**
	 * MediaStreamDisconnected overrides this and trim with empty bodies, so neither can be relied
	 * on to do work for every stream.
	 */
	public void publish();

	public void trim();

	public AMFObj getRespAMFAudioObj();

	public AMFObj getRespAMFDataObj();

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public boolean[] getAccess(IClient client,String streamName);

	public void updateLoggingDuration();

	public void clearLoggingValues();

	public void updateLoggingValues();

	public String getExt();

	public void setExt(String ext);

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public boolean isSendRecordStopLogEvent();

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent);

	public boolean isSendPublishStopLogEvent();

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent);

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider);

	public void setHeaderSize(int headerSize);

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public RTPStream getRTPStream();

	public void setRTPStream(RTPStream rtpStream);

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public ElapsedTimer getElapsedTime();

	public String getLiveStreamPacketizer();

	public void setLiveStreamPacketizer(String liveStreamPacketizer);

	public String getLiveStreamRepeater();

	public void setLiveStreamRepeater(String liveStreamRepeater);

	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater);

	public int getPublishVideoCodecId();

	public void setPublishVideoCodecId(int videoCodecId);

	public int getPublishAudioCodecId();

	public void setPublishAudioCodecId(int audioCodecId);

	public boolean isPublishStreamReady(boolean isMapped, boolean isAutoRecord);

	public String getContextStr();

	public boolean isMediaCasterPlay();

	public void setMediaCasterPlay(boolean isMediaCasterPlay);

	public boolean isMergeOnMetadata();

	public String getDvrRecorder();

	public String getDvrRecorderList();

	public ILiveStreamDvrRecorder getDvrRecorder(String name);

	public void putDvrRecorder(String name, ILiveStreamDvrRecorder liveStreamDvr);

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name);

	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder);

	public boolean isTranscodeResult();

	public void setTranscodeResult(boolean isTranscodeResult);
}
