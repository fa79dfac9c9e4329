/*
 * Contract for one HTTP playback session, covering identity, timing, request details, per-file
 * caches, stream domain strings, play range, logging and redirects. HTTPStreamerSessions relies on
 * four of its methods: getSessionId as the map key, isTimeout in the expiry sweep, shutdown once
 * the session is removed, and getAppInstance to route destroy callbacks. Most other members come
 * in get and set pairs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPStreamerSession
{
	public String getStreamDomainStr(IApplicationInstance appInstance,String streamName);

	public void lockRepeaterStreams(List<String> streamNameList,String streamName, String repeaterContextStr, String repeaterAppName);

	public ConnectionHolder getConnectionHolder();

	public Object getLock();

	/**
	 * HTTPStreamerSessions stores sessions under this value and removes them by it. Changing the
	 * id after addSession leaves the entry under the old id, where removeSession, which looks up
	 * the current id, cannot find it.
	 */
	public String getSessionId();

	public void setSessionId(String sessionId);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	public void touch(long ms);

	public long getLastRequest();

	/**
	 * HTTPStreamerSessions.removeTimedOutSessions passes its now value unchanged, so the caller's
	 * clock must match the one used with touch.
	 */
	public boolean isTimeout(long timeMS);

	public void setActive(boolean isActive);

	public boolean isActive();

	public void setThreadContext(IApplicationInstance appInstance);

	/**
	 * HTTPStreamerSessions calls this once, after the session has left its map. An exception
	 * thrown here is logged there, and destroy callbacks still run.
	 */
	public void shutdown();

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();

	public void setTimeoutSession(boolean timeoutSession);

	public int getSessionTimeout();

	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();

	public boolean checkAndSetPlayLogged();

	public boolean isPlayLogged();

	public void setPlayLogged(boolean isPlayLogged);

	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter);

	public void addIOPerformance2(IOPerformanceCounter ioPerformance2Counter);

	public IHTTPStreamerAdapter getHTTPStreamerAdapter();

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	/**
	 * A null value makes HTTPStreamerSessions skip all destroy callbacks for this session.
	 */
	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public String getLiveStreamingPacketizer();

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public String getIpAddress();

	public void setIpAddress(String ipAddress);

	public void updateLoggingValues();

	public void clearLoggingValues();

	public int getSessionProtocol();

	public void setSessionProtocol(int sessionProtocol);

	public String getServerIp();

	public void setServerIp(String serverIp);

	public int getServerPort();

	public void setServerPort(int serverPort);

	public String getUserAgent();

	public void setUserAgent(String userAgent);

	public String getUri();

	public void setUri(String uri);

	public String getReferrer();

	public void setReferrer(String referrer);

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public void rejectSession();

	public void acceptSession();

	public boolean isAcceptSession();

	public void setAcceptSession(boolean acceptSession);

	public String getCookieStr();

	public void setCookieStr(String cookieStr);

	public void extractHTTPRequestInfo(IHTTPRequest httpRequest);

	public void addUserHTTPHeaders(IHTTPResponse httpResponse);

	/**
	 * setUserHTTPHeader takes a name and a value. addUserHTTPHeaders is given the response the
	 * collected headers are to be added to.
	 */
	public void setUserHTTPHeader(String headerName, String headerValue);

	public Map<String,String> getUserHTTPHeaders();

	public Map<String,String> getHTTPHeaderMap();

	public String getHTTPHeader(String headerName);

	public int getHTTPIntHeader(String headerName);

	public Set<String> getHTTPHeaderNames();

	/**
	 * Stream name parts and file info are each kept per file path, with a get, a put and a
	 * presence test (containsStreamNameParts and isFileInfo).
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String filePath);

	public boolean containsStreamNameParts(String filePath);

	public void putStreamNameParts(String filePath, HTTPStreamerStreamNameParts streamPart);

	public long getStreamPosition();

	public void setStreamPosition(long streamPosition);

	public IOPerformanceCounter getIOPerformanceCounter();

	public HTTPStreamerFileInfo getFileInfo(String filePath);

	public void putFileInfo(String filePath, HTTPStreamerFileInfo fileInfo);

	public boolean isFileInfo(String filePath);

	public String getStreamName();

	public void setStreamName(String streamName);

	public String getStreamExt();

	public void setStreamExt(String streamExt);

	/**
	 * Stream domain strings are kept by key. There are single and list adds, a remove, a contains
	 * and a validity test, plus a string form of the valid set.
	 */
	public boolean isValidStreamDomainStr(String streamKey);

	public String validStreamDomainToString();

	public boolean containsStreamDomainStr(String streamKey);

	public void removeStreamDomainStr(String streamKey);

	public void addStreamDomainStrs(List<String> streamKeys);

	public void addStreamDomainStr(String streamKey);

	public ElapsedTimer getElapsedTime();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public WMSProperties getProperties();

	public String getUserQueryStr();

	public void setUserQueryStr(String userQueryStr);

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public DvrSessionInfo getDvrSessionInfo();

	/**
	 * The index init methods take a playStart and playDuration pair as well.
	 */
	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	/**
	 * Redirect state is a flag, a code, a URL, a body and a content type. redirectSession has a
	 * form with a code and one without, and doSessionRedirect takes the response it writes to.
	 */
	public boolean isRedirectSession();

	public void setRedirectSession(boolean redirectSession);

	public int getRedirectSessionCode();

	public void setRedirectSessionCode(int redirectSessionCode);

	public String getRedirectSessionURL();

	public void setRedirectSessionURL(String redirectSessionURL);

	public void redirectSession(String newLocationUrl);

	public void redirectSession(String newLocationUrl, int redirectCode);

	public String getHTTPDate();

	public byte[] getRedirectSessionBody();

	public void setRedirectSessionBody(byte[] redirectSessionBody);

	public String getRedirectSessionContentType();

	public void setRedirectSessionContentType(String redirectSessionContentType);

	public void doSessionRedirect(IHTTPResponse httpResponse);
}
