/*
 * Runs a license and connectivity check against a list of remote hosts over HTTP and sends reports
 * of host and runtime details to them. cs runs one check on the caller's thread: it compares the
 * passed bytes with a table, gathers version, MAC and serial data, and calls
 * runConnectivityChecks, which tries each host through checkHost until one gives a definite
 * answer. checkHost runs performHandshake, performKeyExchange and performValidation on one SubSes,
 * then uploads stored and fresh reports through sendLogReport. Reports that cannot be sent are
 * kept RC4-encrypted in a state file under the server home and replayed on a later successful
 * check. After cs has passed once, pg starts a daemon CheckThread whenever checkIntervalMs has
 * elapsed and no check is running.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * State here is shared between the thread calling cs or pg and the background CheckThread;
 * lastRunTime, checkRunning and monitorThread are only changed while holding the lock on this
 * instance.
 */
public class SubCL
{
	// result codes of the license server exchange
	private static final int WMS_SUCCESS = 0;
	/**
	 * Starting value of every step, and the value returned when an exception escapes a step's
	 * outer try, for example when the response map lacks the status entry and the comparison
	 * throws.
	 */
	private static final int WMS_NO_RESPONSE = 1;
	/**
	 * Returned by performHandshake when the reply lacks the authorization answer, the answer fails
	 * SubSes.authorize, or the nonce or realm is absent.
	 */
	private static final int WMS_PROTOCOL_ERROR = 2;
	/**
	 * Set by performValidation when the validation answer is missing or differs.
	 * runConnectivityChecks stops trying further hosts on it, and cs never turns it into success.
	 */
	private static final int WMS_LICENSE_INVALID = 3;
	/**
	 * Returned by any step whose sendRequest call threw, which includes refused connections,
	 * timeouts and HTTP error statuses.
	 */
	private static final int WMS_CONNECTION_FAILED = 4;
	/**
	 * Returned when the status entry of the parsed reply is present but does not equal the
	 * expected value.
	 */
	private static final int WMS_REQUEST_REJECTED = 5;
	/**
	 * Returned by performKeyExchange when the reply has no key material or SubSes derives no
	 * encryption key from it.
	 */
	private static final int WMS_KEY_EXCHANGE_FAILED = 6;
	/**
	 * Returned when the optional second validation answer is present but wrong; it ends host
	 * iteration, is never waived in cs, and makes CheckThread stop the JVM.
	 */
	private static final int WMS_INVALID_SERVER = 7;

	/**
	 * Milliseconds passed to HttpURLConnection.setConnectTimeout for every request; it bounds
	 * connecting only, so reading keeps the connection's default read timeout.
	 */
	private int connectTimeout = 8000;
	
	/**
	 * This field and the four after it are filled by collectSystemInfo and then copied into each
	 * SubSes and each report; the background thread reuses whatever the last cs call stored.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * Stays -1 until a cs call passes, and pg refuses to schedule anything while it is -1, so a
	 * failing first cs leaves the background check disabled.
	 */
	private long lastRunTime = -1;
	/**
	 * True from the moment pg starts a CheckThread until that thread finishes, so only one
	 * background check runs at a time.
	 */
	private boolean checkRunning = false;
	/**
	 * Included in every report and increased only when buildReport finishes without an exception,
	 * so a report that failed part way keeps the same count for the next one.
	 */
	private int requestCounter = 0;
	/**
	 * One hour, 3,600,000 ms, until cs replaces it with the interval read from the decoded license
	 * text.
	 */
	private int checkIntervalMs = 1 * 60 * 60 * 1000;

	/**
	 * Built by the constructor only when a proxy host property is configured; null means direct
	 * connections.
	 */
	private Proxy proxy = null;
	/**
	 * Both credentials must be non-null before sendRequest adds a proxy authorization header.
	 */
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * Reads proxy settings from the server's properties once; any exception, for example when no
	 * server instance exists yet, is swallowed and leaves direct connections in place.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				// Without a configured host no Proxy is made, even if a port or credentials are
				// set.
				String proxyHost = server.getProperties().getPropertyStr(FileChunk.regionMatches(24 + 34, ""),null);
				if (proxyHost != null)
				{
					// The port falls back to 8080 when the property is missing.
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.regionMatches(15 - -41, ""),8080);
					this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,proxyPort));
				}
				// Credentials are read regardless of whether a proxy host was found; the current
				// field values, null at this point, serve as defaults.
				this.proxyUser = server.getProperties().getPropertyStr(FileChunk.regionMatches(40 + 67, ""),this.proxyUser);
				this.proxyPassword = server.getProperties().getPropertyStr(Base64.substring("", 110 + 23),this.proxyPassword);
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Returns the timeout that sendRequest applies to every connection it opens.
	 */
	public int gct()
    {
    	return connectTimeout;
    }

	/**
	 * The value is stored unchecked; in HttpURLConnection zero means wait without limit and a
	 * negative value makes setConnectTimeout throw, which each step reports as a connection
	 * failure.
	 */
	public void sct(int value)
    {
		connectTimeout = value;
    }
	
	/**
	 * Builds one string of key, separator and value triples with a second separator between
	 * entries. The order follows the map's iteration order, which HashMap does not fix, so the
	 * receiver cannot depend on field order; an empty map yields an empty string.
	 */
	private final String joinParams(Map<String, String> params)
	{
		// The raw Iterator needs the cast to String below.
		Iterator i = params.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		
		while(i.hasNext())
		{
			String k = (String)i.next();
			String v = params.get(k);
			if (sb.length() > 0)
				sb.append(Base64.substring("", 1307 / 203));
			sb.append(k+Base64.substring("", 86 + 76)+v+"");
		}
		
		return sb.toString();
	}
	
	/**
	 * Sends one HTTP request and returns the whole response body. Headers from headersOut are
	 * added after the fixed ones, so a caller can override them. The body is written only when
	 * data is non-null, the response is read in 64 KB chunks into memory, and headersIn, when
	 * given, receives every response header. Any I/O problem, including an error status that makes
	 * getInputStream throw, propagates to the caller, and each step maps it to
	 * WMS_CONNECTION_FAILED.
	 */
	private final byte[] sendRequest(String u, String m, byte data[], Map<String, String> headersOut, Map<String, List<String>> headersIn) throws Exception
	{
		DataInputStream inStream = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		URL url = new URL(u);
		HttpURLConnection conn = null;
		
		// A configured proxy is used for every request; openConnection(proxy) sends the request
		// through it.
		if (proxy != null)
		{
			conn = (HttpURLConnection)url.openConnection(proxy);
			// The proxy authorization value is a fixed prefix followed by the Base64 encoding of
			// the credential text built here.
			if (proxyUser != null & proxyPassword != null)
				conn.setRequestProperty(FileChunk.regionMatches(266 / 83, ""), Base64.substring("", 1014 / 195) + Base64.encodeBytes(new String(proxyUser+""+proxyPassword).getBytes()));
		}
		else
			conn = (HttpURLConnection)url.openConnection();
		
		// Only the connect phase is bounded; a server that accepts the connection but answers
		// slowly is not cut off by this value.
		conn.setConnectTimeout(gct());
		if (m != null)
			conn.setRequestMethod(m);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		// A fixed request property is added to every request before the caller's headers.
		conn.setRequestProperty(Base64.substring("", -65 - 42), "");
		// This header carries the body's byte count and is only sent when a body exists.
		if (data != null)
			conn.setRequestProperty(FileChunk.regionMatches(746 / 239, ""), data.length+"");
		
		if (headersOut != null)
		{
			Set<String> keys = headersOut.keySet();
			Iterator<String> i = keys.iterator();
			while(i.hasNext())
			{
				String key = i.next();
				String value = headersOut.get(key);
				conn.setRequestProperty(key,value);
			}
		}
		
		// Writing the body opens the connection; with no body the request is sent when
		// getInputStream is called below.
		if (data != null)
		{
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.flush();
		}

		// This call completes the exchange and throws on connection errors and HTTP error
		// statuses, which is how failures reach the caller.
		inStream = new DataInputStream(conn.getInputStream());
		
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		int byteSize = 64*1024;
		byte[] buffer = new byte[byteSize];
		int len = 0;

		// Reads until end of stream; the whole response is held in memory, so its size is limited
		// only by the heap.
		while((len = inStream.read(buffer,0,byteSize)) != -1)
		{
			dos.write(buffer,0,len);
			// Sleeps one millisecond after each chunk, so reading a large response takes at least
			// one millisecond per chunk read.
			Thread.sleep(1);
		}

		// Headers are copied only after the body has been read completely, and putAll replaces any
		// entries the caller placed in the map with the same keys.
		if (headersIn != null)
			headersIn.putAll(conn.getHeaderFields());

		inStream.close();
		inStream = null;
		
		return baos.toByteArray();
	}
	
	/**
	 * First step of a host check. It sends a request with no body, carrying the joined parameters,
	 * among them a fresh client nonce, in one header and the session's cookies in another. The
	 * reply headers are turned into a map by SubSes, its status is checked, the authorization
	 * answer is checked with SubSes.authorize, and the server nonce and realm are stored in the
	 * session for performKeyExchange. The same SubSes must therefore be passed to all later steps.
	 */
	private final int performHandshake(String targetUrl, SubSes ses)
	{
		int err = WMS_NO_RESPONSE;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			
			Map<String, String> reqHeaders = new HashMap<String, String>();
			
			Map<String, String> initReq = new HashMap<String, String>();
			initReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			initReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// generateNonce is called on the session that will later verify the server's
			// authorization answer, so the nonce and the check belong together.
			initReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			initReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), joinParams(initReq));
			// Cookies come from the session, so any cookie state the session holds travels with
			// each request.
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				// The response body is ignored; only the response headers carry the answer.
				sendRequest(targetUrl, null, null, reqHeaders, respHeaders);
			}
			catch(Exception e)
			{
				return WMS_CONNECTION_FAILED;
			}
			
			// Every later check in this method reads from this map rather than from the raw header
			// lists.
			Map<String, String> respMap = ses.processHeaders(respHeaders);
			
			// A missing status entry makes get return null and the equals call throw; the outer
			// catch then leaves the result at WMS_NO_RESPONSE rather than WMS_REQUEST_REJECTED.
			if (!respMap.get(Base64.substring("", 43 * 51)).equals(Base64.substring("", 127 + 104)))
			{
				err = WMS_REQUEST_REJECTED;
				return err;
			}
			
			String authResp = respMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (authResp == null)
			{
				err = WMS_PROTOCOL_ERROR;
				return err;
			}
			
			// The answer is checked against the same fixed value this method sent as a parameter,
			// which ties the reply to this request.
			if (!ses.authorize(authResp,RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
			{
				err = WMS_PROTOCOL_ERROR;
				return err;
			}
		
			String serverNonce = respMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce is stored before the null check, so a failed handshake can leave a null
			// nonce in the session; performKeyExchange tests for that.
			ses.setServerNonce(serverNonce);
			if (serverNonce == null)
			{
				err = WMS_PROTOCOL_ERROR;
				return err;
			}

			String realm = respMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			// Like the nonce, the realm is stored before it is checked for null.
			ses.setServerRealm(realm);
			if (realm == null)
			{
				err = WMS_PROTOCOL_ERROR;
				return err;
			}
			
			err = WMS_SUCCESS;
		}
		catch(Exception e) {}

		return err;
	}
	
	/**
	 * Second step of a host check. It reuses the nonce and realm that performHandshake stored in
	 * the session, sends the session's public key, and passes the server's key answer to
	 * SubSes.calculateEncryptionKey. Success requires the session to report a non-null key
	 * afterwards; performValidation and sendLogReport then use SubSes.encodeToStr on the same
	 * session.
	 */
	private final int performKeyExchange(String targetUrl, SubSes ses)
	{
		int err = WMS_NO_RESPONSE;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			
			Map<String, String> reqHeaders = new HashMap<String, String>();
			
			Map<String, String> keyFetchReq = new HashMap<String, String>();
			keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			
			String serverNonce = ses.getServerNonce();
			// The authorization answer is only included when both nonce and realm were stored;
			// without them the request still goes out and the server decides.
			if (serverNonce != null)
			{
				String realm = ses.getServerRealm();
				if (realm != null)
					keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(serverNonce, realm));
			}
				
			// getDHKey is called here for every request, so the session must be ready to produce
			// its key at this point.
			keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());
			
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), joinParams(keyFetchReq));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				sendRequest(targetUrl, null, null, reqHeaders, respHeaders);
			}
			catch(Exception e)
			{
				return WMS_CONNECTION_FAILED;
			}
			
			Map<String, String> respMap = ses.processHeaders(respHeaders);

			// A missing status entry throws inside equals and yields WMS_NO_RESPONSE through the
			// outer catch.
			if (!respMap.get(FileChunk.regionMatches(43 * 53, "")).equals(Base64.substring("", 121 - 118)))
			{
				err = WMS_REQUEST_REJECTED;
				return err;
			}
				
			String dhResp = respMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (dhResp == null)
			{
				err = WMS_KEY_EXCHANGE_FAILED;
				return err;
			}
			
			// The key is derived inside the session; success is judged only by whether getEncKey
			// returns non-null afterwards.
			ses.calculateEncryptionKey(dhResp);
			
			if (ses.getEncKey() == null)
			{
				err = WMS_KEY_EXCHANGE_FAILED;
				return err;
			}
			
			err = WMS_SUCCESS;
		}
		catch(Exception e){}

		return err;
	}
	
	/**
	 * Third step of a host check. It sends the serial number encoded by the session, plus a field
	 * whose value depends on the decoded license text, then compares the server's answer with the
	 * value the session computes from the same serial and a fixed input. A second answer is
	 * optional, but when it is present it must match the same value. A missing or wrong first
	 * answer is WMS_LICENSE_INVALID and a wrong second answer is WMS_INVALID_SERVER.
	 */
	private final int performValidation(String targetUrl, SubSes ses)
	{
		int err = WMS_NO_RESPONSE;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			
			Map<String, String> reqHeaders = new HashMap<String, String>();
			
			Map<String, String> keyFetchReq = new HashMap<String, String>();
			
			keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			// A null serial number throws here and the step ends with WMS_NO_RESPONSE through the
			// outer catch.
			byte[] serialBytes = ses.getSerialNumber().getBytes();
			keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(serialBytes,0, serialBytes.length));
			// A preset value goes in first and may be overwritten just below; when decoding the
			// license text fails, the preset is kept.
			keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			
			try
			{
				// The license text is rebuilt on every use from values in MediaStreamBase.sinfo
				// via RTMPRequestAdapter.fS, and a marker search decides the branch; the same
				// pattern repeats throughout this class.
				String sess = (String)MediaStreamBase.sinfo.get("");
				String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					keyFetchReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch(Exception e) {}

			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), joinParams(keyFetchReq));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				sendRequest(targetUrl, null, null, reqHeaders, respHeaders);
			}
			catch(Exception e)
			{
				return WMS_CONNECTION_FAILED;
			}
			
			Map<String, String> respMap = ses.processHeaders(respHeaders);
			
			if (!respMap.get(Base64.substring("", 33 - 56)).equals(FileChunk.regionMatches(-52 - -62, "")))
			{
				err = WMS_REQUEST_REJECTED;
				return err;
			}
			
			String clientValidationResp = respMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (clientValidationResp == null)
			{
				err = WMS_LICENSE_INVALID;
				return err;
			}

			// The expected answer is recomputed from the session, so it depends on the key agreed
			// in performKeyExchange on this same session.
			if (!clientValidationResp.equals(ses.getValidateResponse(ses.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
			{
				err = WMS_LICENSE_INVALID;
				return err;
			}
			
			String serverValidationResp = respMap.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			
			// When the second answer is absent the step still succeeds; only a present but
			// different value fails it.
			if (serverValidationResp != null)
			{
				if (!serverValidationResp.equals(ses.getValidateResponse(ses.getSerialNumber(),RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				{
					err = WMS_INVALID_SERVER;
					return err;
				}
			}
			
			err = WMS_SUCCESS;
		}
		catch(Exception e) {}

		return err;
	}
	
	/**
	 * Builds the plain-text report body as newline-terminated lines, each a label followed by a
	 * value: version, MAC list, serial, request counter, server and session GUIDs, several system
	 * properties, processor count, add-on names and an optional license summary. Each property
	 * read has its own fallback text when it throws. An exception elsewhere stops the build and
	 * returns the partial buffer without increasing the counter.
	 */
	private final StringBuffer buildReport(SubSes ses)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			// Each label comes from the shared string table through RTMPRequestAdapter.fN, so the
			// labels can only be changed there.
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+""+ses.getWowzaProVersion()+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+""+ses.getMacAddress()+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+""+ses.getSerialNumber()+"\n");
			// The counter value is written before it is increased at the end, so the first report
			// carries 0.
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+""+requestCounter+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87))+""+serverGuid+"\n");
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94))+""+sessionGuid+"\n");
			
			String val = null;
			FileChunk.regionMatches(61 * 11, "");
			try { val = System.getProperty(FileChunk.regionMatches(260 / 56, "")); } catch(Exception e) { val = FileChunk.regionMatches(39 * 43, ""); }
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+""+val+"\n");
			
			FileChunk.regionMatches(53 * 29, "");
			try { val = System.getProperty(Base64.substring("", 35 - -54)); } catch(Exception e) { val = FileChunk.regionMatches(14 - -31, ""); }
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+""+val+"\n");
			
			Base64.substring("", 320 / 56);
			try { val = System.getProperty(FileChunk.regionMatches(693 / 130, "")); } catch(Exception e) { val = FileChunk.regionMatches(-50 - -13, ""); }
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+""+val+"\n");

			Base64.substring("", 70 + 83);
			// availableProcessors cannot throw in practice, but it follows the same fallback
			// pattern as the property reads.
			try { val = Runtime.getRuntime().availableProcessors()+""; } catch(Exception e) { val = Base64.substring("", 303 / 79); }
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+""+val+"\n");

			FileChunk.regionMatches(23 * 19, "");
			try { val = System.getProperty(FileChunk.regionMatches(59 * 53, "")); } catch(Exception e) { val = FileChunk.regionMatches(7 + 55, ""); }
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+""+val+"\n");

			Base64.substring("", 53 * 51);
			try { val = System.getProperty(Base64.substring("", 50 - 9)); } catch(Exception e) { val = FileChunk.regionMatches(781 / 120, ""); }
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+""+val+"\n");

			FileChunk.regionMatches(1027 / 151, "");
			try { val = System.getProperty(Base64.substring("", 59 * 17)); } catch(Exception e) { val = Base64.substring("", 11 + 78); }
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+""+val+"\n");

			Base64.substring("", 85 + 20);
			try { val = System.getProperty(Base64.substring("", 46 + 120)); } catch(Exception e) { val = FileChunk.regionMatches(617 / 131, ""); }
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+""+val+"\n");

			// A missing list makes the iterator call throw, which ends the report here and skips
			// the counter increment.
			List<String> sinfos = (List<String>)MediaStreamBase.sinfo.get(FileChunk.regionMatches(668 / 114, ""));
			
			String addOns = "";
			Iterator<String> i = sinfos.iterator();
			while(i.hasNext())
			{
				// Only the first field of each split entry is kept as the add-on name.
				String[] addonFields = i.next().split(Base64.substring("", 204 / 34));
				if (addonFields.length >= 1)
				{
					if (addOns.length() > 0)
						addOns += "";
					addOns += addonFields[0];
				}
			}
			
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+""+addOns+"\n");
			
			// The summary is added only when it is non-empty; buildLicenseSummary returns an empty
			// string both when the license marker is absent and when anything inside it throws.
			String licenseSummary = buildLicenseSummary();
			if (licenseSummary.length() > 0)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158))+""+licenseSummary+"\n");

			// Reached only when every line above was appended without an exception.
			requestCounter++;
		}
		catch(Exception e) {}

		return sb;
	}
	
	/**
	 * Builds a compact license summary, but only when the decoded license text contains a marker.
	 * It counts several marker hits, reads a connection limit from the license entries, and reads
	 * counters from each server license tracker, after checking the byte table that each tracker
	 * hands back. The counters are then joined into three text sections. Any exception, including
	 * a bad number or a missing tracker, yields an empty summary.
	 */
	private final String buildLicenseSummary()
	{
		String summary = "";
		
		try
		{
			String sess = (String)MediaStreamBase.sinfo.get("");
			String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
			
			if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int flagMatches = 0;
				int singleFlagMatches = 0;
				int countMatches = 0;
				int countFlagMatches = 0;
				int max_connections = 0;
				// indexOf must be greater than zero, so a marker at the very start of the text is
				// not counted; each pair of checks adds 0, 1 or 2.
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					flagMatches++;
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					flagMatches++;
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					singleFlagMatches++;
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					singleFlagMatches++;
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					countMatches++;
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					countMatches++;
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					countFlagMatches++;
				// Each entry is split into name and value, and parseInt on a non-numeric value
				// throws and empties the whole summary; when several entries qualify, the last one
				// sets max_connections.
				String[] modes = dec.split(Base64.substring("", 42 - 12));
				for(int i2 = 0; i2 < modes.length; i2++)
				{
					String[] parts = modes[i2].split(Base64.substring("", 96 + 91));
					if (parts.length == 2 && parts[0].equals(""))
						max_connections = Integer.parseInt(parts[1]);
				}
				
				// The cast assumes the server instance is this package's Server, because
				// getLicenseTracker is only reached through that class.
				Server server = (Server)Server.getInstance();
				
				// Both arrays come from BigInteger.toByteArray, so their lengths can vary with the
				// stored numbers; the modulo indexing below adapts to any non-zero length.
				byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", -27 + 70))).toByteArray();
				byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 73 + 57))).toByteArray();
				// The expected table is lc XOR key XOR mask. For example, with a 16-byte key and a
				// 16-byte mask, byte 7 is lc[7] ^ key[(7+11)%16] = key[2] ^ mask[(7+6)%16] =
				// mask[13].
				byte expectedLoc[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, expectedLoc, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
				{
					expectedLoc[i2] ^= key[(i2+11)%key.length];
					expectedLoc[i2] ^= mask[(i2+6)%mask.length];
				}

				Server.LicenseSessionTracker lst11 = server.getLicenseTracker(11);
				// Each tracker receives a fresh copy of lc XOR key at offset 11, the same offset
				// used in verifyKeyTable.
				byte scrambledLocLst11[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst11, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst11[i2] ^= key[(i2+11)%key.length];
				// After getAndClear, the array passed in must equal expectedLoc at every index, so
				// the tracker has to change it in place into lc ^ key ^ mask; any difference logs
				// both bytes and stops the JVM with status 1.
				long[] lst11counts = lst11.getAndClear(scrambledLocLst11);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst11[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(77 - 76, "")+scrambledLocLst11[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}
				
				// The same copy, read and compare block repeats for every tracker, read in the
				// order 11, 12, 14 to 19, 13, 1, 2, then 3, then 4, 9, 5, 10, 6, 7; each tracker
				// is read once per summary.
				Server.LicenseSessionTracker lst12 = server.getLicenseTracker(12);
				byte scrambledLocLst12[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst12, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst12[i2] ^= key[(i2+11)%key.length];
				long[] lst12counts = lst12.getAndClear(scrambledLocLst12);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst12[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(224 / 33, "")+scrambledLocLst12[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}
				
				Server.LicenseSessionTracker lst14 = server.getLicenseTracker(14);
				byte scrambledLocLst14[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst14, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst14[i2] ^= key[(i2+11)%key.length];
				long[] lst14counts = lst14.getAndClear(scrambledLocLst14);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst14[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", -62 - 36)+scrambledLocLst14[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst15 = server.getLicenseTracker(15);
				byte scrambledLocLst15[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst15, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst15[i2] ^= key[(i2+11)%key.length];
				long[] lst15counts = lst15.getAndClear(scrambledLocLst15);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst15[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 93 - 80)+scrambledLocLst15[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst16 = server.getLicenseTracker(16);
				byte scrambledLocLst16[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst16, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst16[i2] ^= key[(i2+11)%key.length];
				long[] lst16counts = lst16.getAndClear(scrambledLocLst16);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst16[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(124 / 38, "")+scrambledLocLst16[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst17 = server.getLicenseTracker(17);
				byte scrambledLocLst17[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst17, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst17[i2] ^= key[(i2+11)%key.length];
				long[] lst17counts = lst17.getAndClear(scrambledLocLst17);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst17[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(60 + 96, "")+scrambledLocLst17[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst18 = server.getLicenseTracker(18);
				byte scrambledLocLst18[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst18, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst18[i2] ^= key[(i2+11)%key.length];
				long[] lst18counts = lst18.getAndClear(scrambledLocLst18);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst18[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(21 * 61, "")+scrambledLocLst18[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst19 = server.getLicenseTracker(19);
				byte scrambledLocLst19[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst19, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst19[i2] ^= key[(i2+11)%key.length];
				long[] lst19counts = lst19.getAndClear(scrambledLocLst19);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst19[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", -33 - 41)+scrambledLocLst19[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst13 = server.getLicenseTracker(13);
				byte scrambledLocLst13[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst13, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst13[i2] ^= key[(i2+11)%key.length];
				long[] lst13counts = lst13.getAndClear(scrambledLocLst13);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst13[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 35 + 39)+scrambledLocLst13[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst1 = server.getLicenseTracker(1);
				byte scrambledLocLst1[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst1, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst1[i2] ^= key[(i2+11)%key.length];
				long[] lst1counts = lst1.getAndClear(scrambledLocLst1);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst1[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 64 + 41)+scrambledLocLst1[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst2 = server.getLicenseTracker(2);
				byte scrambledLocLst2[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst2, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst2[i2] ^= key[(i2+11)%key.length];
				long[] lst2counts = lst2.getAndClear(scrambledLocLst2);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst2[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 321 / 52)+scrambledLocLst2[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				StringBuffer sb2 = new StringBuffer();
				sb2.append("");
				sb2.append(Base64.substring("", 19 + 56));
				// The first section reports whether both count markers were found, the connection
				// limit, whether the count flag was found, and then three counters for each
				// tracker that returned data.
				sb2.append(FileChunk.regionMatches(15 - -23, "")+(countMatches>=2?Base64.substring("", 116 - 100):FileChunk.regionMatches(282 / 88, ""))+"");
				sb2.append(Base64.substring("", 763 / 140)+max_connections+"");
				sb2.append(Base64.substring("", 15 * 35)+(countFlagMatches>0?Base64.substring("", 85 + 122):FileChunk.regionMatches(289 / 87, ""))+"");
				// A tracker that returns null is left out of the section; a returned array must
				// hold at least three entries or the summary becomes empty.
				if (lst1counts != null)
				{
					sb2.append(Base64.substring("", 1264 / 188)+lst1counts[0]+"");
					sb2.append(Base64.substring("", 15 * 51)+lst1counts[1]+"");
					sb2.append(Base64.substring("", 53 + 90)+lst1counts[2]+"");
				}
				if (lst2counts != null)
				{
					sb2.append(FileChunk.regionMatches(480 / 107, "")+lst2counts[0]+"");
					sb2.append(Base64.substring("", -36 - -58)+lst2counts[1]+"");
					sb2.append(Base64.substring("", 247 / 51)+lst2counts[2]+"");
				}
				if (lst11counts != null)
				{
					sb2.append(FileChunk.regionMatches(103 - 87, "")+lst11counts[0]+"");
					sb2.append(Base64.substring("", 733 / 238)+lst11counts[1]+"");
					sb2.append(FileChunk.regionMatches(84 + 23, "")+lst11counts[2]+"");
				}
				if (lst12counts != null)
				{
					sb2.append(Base64.substring("", 71 - 68)+lst12counts[0]+"");
					sb2.append(Base64.substring("", 13 * 59)+lst12counts[1]+"");
					sb2.append(Base64.substring("", 57 * 39)+lst12counts[2]+"");
				}
				if (lst13counts != null)
				{
					sb2.append(FileChunk.regionMatches(769 / 154, "")+lst13counts[0]+"");
					sb2.append(FileChunk.regionMatches(100 - 66, "")+lst13counts[1]+"");
					sb2.append(FileChunk.regionMatches(37 * 61, "")+lst13counts[2]+"");
				}
				if (lst14counts != null)
				{
					sb2.append(Base64.substring("", 72 - 39)+lst14counts[0]+"");
					sb2.append(Base64.substring("", 40 - -49)+lst14counts[1]+"");
					sb2.append(Base64.substring("", 751 / 240)+lst14counts[2]+"");
				}
				if (lst15counts != null)
				{
					sb2.append(FileChunk.regionMatches(45 * 59, "")+lst15counts[0]+"");
					sb2.append(Base64.substring("", 637 / 102)+lst15counts[1]+"");
					sb2.append(Base64.substring("", 116 + 19)+lst15counts[2]+"");
				}
				if (lst16counts != null)
				{
					sb2.append(FileChunk.regionMatches(8 - -62, "")+lst16counts[0]+"");
					sb2.append(Base64.substring("", 15 * 49)+lst16counts[1]+"");
					sb2.append(FileChunk.regionMatches(36 - 9, "")+lst16counts[2]+"");
				}	
				if (lst17counts != null)
				{
					sb2.append(Base64.substring("", 340 / 50)+lst17counts[0]+"");
					sb2.append(Base64.substring("", -27 - -2)+lst17counts[1]+"");
					sb2.append(FileChunk.regionMatches(899 / 131, "")+lst17counts[2]+"");
				}
				if (lst18counts != null)
				{
					sb2.append(FileChunk.regionMatches(-14 - -43, "")+lst18counts[0]+"");
					sb2.append(Base64.substring("", 17 * 61)+lst18counts[1]+"");
					sb2.append(FileChunk.regionMatches(592 / 183, "")+lst18counts[2]+"");
				}
				if (lst19counts != null)
				{
					sb2.append(FileChunk.regionMatches(117 - 49, "")+lst19counts[0]+"");
					sb2.append(Base64.substring("", 829 / 122)+lst19counts[1]+"");
					sb2.append(FileChunk.regionMatches(-43 + 45, "")+lst19counts[2]+"");
				}
				// Drops the last character of the section, which the last append put there; sb3
				// and sb4 are trimmed the same way.
				sb2.setLength(sb2.length() - 1);
				sb2.append("");

				Server.LicenseSessionTracker lst3 = server.getLicenseTracker(3);
				byte scrambledLocLst3[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst3, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst3[i2] ^= key[(i2+11)%key.length];
				long[] lst3counts = lst3.getAndClear(scrambledLocLst3);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst3[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(76 - 45, "")+scrambledLocLst3[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				StringBuffer sb3 = new StringBuffer();
				sb3.append("");
				sb3.append(Base64.substring("", 6 + 94));
				// The second section depends on both single-flag markers, and on tracker 3's
				// second counter being above zero when that tracker returned data.
				sb3.append(FileChunk.regionMatches(-47 - -5, "")+(singleFlagMatches>=2?FileChunk.regionMatches(-73 + 74, ""):FileChunk.regionMatches(-52 - -15, ""))+"");
				// Only index 1 is read here, so the tracker array needs at least two entries.
				if (lst3counts != null)
					sb3.append(FileChunk.regionMatches(55 * 29, "")+(lst3counts[1]>0L?FileChunk.regionMatches(308 / 56, ""):FileChunk.regionMatches(16 + 82, ""))+"");
				sb3.setLength(sb3.length() - 1);
				sb3.append("");

				Server.LicenseSessionTracker lst4 = server.getLicenseTracker(4);
				byte scrambledLocLst4[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst4, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst4[i2] ^= key[(i2+11)%key.length];
				long[] lst4counts = lst4.getAndClear(scrambledLocLst4);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst4[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 724 / 173)+scrambledLocLst4[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst9 = server.getLicenseTracker(9);
				byte scrambledLocLst9[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst9, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst9[i2] ^= key[(i2+11)%key.length];
				long[] lst9counts = lst9.getAndClear(scrambledLocLst9);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst9[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(48 + 42, "")+scrambledLocLst9[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst5 = server.getLicenseTracker(5);
				byte scrambledLocLst5[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst5, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst5[i2] ^= key[(i2+11)%key.length];
				long[] lst5counts = lst5.getAndClear(scrambledLocLst5);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst5[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 23 * 33)+scrambledLocLst5[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst10 = server.getLicenseTracker(10);
				byte scrambledLocLst10[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst10, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst10[i2] ^= key[(i2+11)%key.length];
				long[] lst10counts = lst10.getAndClear(scrambledLocLst10);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst10[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(61 * 41, "")+scrambledLocLst10[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst6 = server.getLicenseTracker(6);
				byte scrambledLocLst6[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst6, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst6[i2] ^= key[(i2+11)%key.length];
				long[] lst6counts = lst6.getAndClear(scrambledLocLst6);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst6[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(1660 / 254, "")+scrambledLocLst6[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				Server.LicenseSessionTracker lst7 = server.getLicenseTracker(7);
				byte scrambledLocLst7[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, scrambledLocLst7, 0, ModuleConnect.lc.length);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					scrambledLocLst7[i2] ^= key[(i2+11)%key.length];
				long[] lst7counts = lst7.getAndClear(scrambledLocLst7);
				for(int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
					if (scrambledLocLst7[i2] != expectedLoc[i2])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 25 * 11)+scrambledLocLst7[i2]+""+expectedLoc[i2]);
						System.exit(1);
					}

				StringBuffer sb4 = new StringBuffer();
				sb4.append("");
				sb4.append(FileChunk.regionMatches(41 * 21, ""));
				// The third section reports whether both flag markers were found, then for each of
				// trackers 4, 5, 6, 7, 9 and 10 whether its second counter is above zero.
				sb4.append(Base64.substring("", 105 + 110)+(flagMatches>=2?FileChunk.regionMatches(31 * 19, ""):Base64.substring("", 33 * 35))+"");
				if (lst4counts != null)
					sb4.append(FileChunk.regionMatches(96 + 116, "")+(lst4counts[1]>0L?FileChunk.regionMatches(19 * 5, ""):Base64.substring("", 53 + 120))+"");
				if (lst5counts != null)
					sb4.append(FileChunk.regionMatches(929 / 195, "")+(lst5counts[1]>0L?Base64.substring("", 39 + 68):FileChunk.regionMatches(62 - -3, ""))+"");
				if (lst6counts != null)
					sb4.append(FileChunk.regionMatches(43 * 53, "")+(lst6counts[1]>0L?Base64.substring("", -23 - 13):FileChunk.regionMatches(53 * 61, ""))+"");
				if (lst7counts != null)
					sb4.append(Base64.substring("", 415 / 125)+(lst7counts[1]>0L?FileChunk.regionMatches(34 - -18, ""):Base64.substring("", 94 + 118))+"");
				if (lst9counts != null)
					sb4.append(Base64.substring("", 51 * 37)+(lst9counts[1]>0L?Base64.substring("", 35 * 33):FileChunk.regionMatches(1060 / 169, ""))+"");
				if (lst10counts != null)
					sb4.append(FileChunk.regionMatches(27 * 35, "")+(lst10counts[1]>0L?FileChunk.regionMatches(367 / 95, ""):FileChunk.regionMatches(912 / 174, ""))+"");
				sb4.setLength(sb4.length() - 1);
				sb4.append("");

				// The three sections are joined in order, so the receiver can rely on their
				// positions.
				summary = ""+sb2.toString()+""+sb3.toString()+""+sb4.toString()+"";
			}
		}
		catch(Exception e) {}

		return summary;
	}

	/**
	 * The state file sits at a fixed relative path under the server home; null is returned when
	 * the home is unknown, and every caller then skips file work.
	 */
	private final File getStateFile()
    {
    	File file = null;
    	
        String serverHome = Bootstrap.getServerHome(2);
        if (serverHome != null)
        {
	        String filePath = serverHome+Base64.substring("", 9 * 57);
	        file = new File(filePath);
        }

        return file;
    }
	
	/**
	 * Tests the state file by appending a line with a random value and reading it back, and
	 * returns true only if the exact line is found. The test line stays in the file afterwards. A
	 * failed write, read or close is swallowed and simply leads to false.
	 */
	private final boolean verifyStateFileWritable()
	{
		boolean canWrite = false;
		
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// Seeding from the clock makes the test value differ from call to call, so an
				// older test line left in the file cannot be mistaken for this one.
				Random random = new Random(System.currentTimeMillis());
				long uniqVal = random.nextLong();
				String writeLine = Base64.substring("", 41 * 25)+uniqVal;
				
				FileWriter fstream = null;
		        BufferedWriter buffWriter = null;
				try
				{
					// Append mode keeps any stored report lines; the file is created when it does
					// not exist.
					fstream = new FileWriter(stateFile,true);
			        buffWriter = new BufferedWriter(fstream);
			        buffWriter.write(writeLine+"\n");
				}
				catch(Exception e) {}
			    
	            try
	            {
	            	// Closing the BufferedWriter flushes the line and closes the underlying
	            	// FileWriter, so the read below sees it.
	            	if (buffWriter != null)
	            		buffWriter.close();
	            	buffWriter = null;
	            }
	            catch (Exception e) {}
	            
				List<String> delayedLogLines = new ArrayList<String>();

				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(stateFile));
					
	        		String line;
	                while((line = br.readLine()) != null)
	            	{
	                	line = line.trim();
	                	if (line.length() <= 0)
	                		continue;
	                	
	                	if (!line.startsWith(""))
	                		continue;
	                	delayedLogLines.add(line);
	            	}
				}
				catch (Exception e) {}
				
	            try
	            {
		            if (br != null)
		            	br.close();
		            br = null;
	            }
	            catch (Exception e) {}
	            
	            // contains compares whole trimmed lines, so only an exact copy of this call's line
	            // counts.
	            if (delayedLogLines.contains(writeLine))
	            	canWrite = true;
			}
		}
		catch(Exception e) {}
		
		return canWrite;
	}
	
	/**
	 * Reads stored report lines from the state file, deletes the file, and decrypts what it read.
	 * Each line is hex text that is decrypted with RC4 keyed by the MD5 digest of the admin GUID
	 * plus a fixed string, must carry fixed start and end markers, and must split into at least
	 * four fields: field 2 is a time in epoch milliseconds and field 3 is the Base64 report text.
	 * Bad lines are dropped silently, and an empty list is returned when the file is missing or
	 * anything fails.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
		
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null && stateFile.exists())
			{
				BufferedReader br = null;
				List<String> delayedLogLinesEnc = new ArrayList<String>();
				try
				{
					br = new BufferedReader(new FileReader(stateFile));
					
	        		String line = null;
	                while((line = br.readLine()) != null)
	            	{
	                	line = line.trim();
	                	if (line.length() <= 0)
	                		continue;
	                	
	                	if (line.startsWith(""))
	                		continue;
	                	delayedLogLinesEnc.add(line);
	            	}
				}
				catch (Exception e) {}
				
				try
				{
		            if (br != null)
		            	br.close();
		            br = null;
				}
	            catch (Exception e) {}
	            
	            // The file is deleted right after reading, before any line is decoded, so stored
	            // lines that fail to decode are gone and writeDelayedLogLines starts from an empty
	            // file.
	            try { stateFile.delete(); } catch(Exception e) {}
	            
	            if (delayedLogLinesEnc.size() > 0)
	            {
		            // Without an admin GUID no key can be derived; the list returned is empty, and
		            // the file has already been deleted.
		            String serverId = Server.getInstance().getAdminGUID();
		            if (serverId == null)
		            	return delayedLogLines;
		            
		            // An MD5 digest is always 16 bytes, so setKey below uses the whole digest as
		            // the RC4 key.
		            byte[] key = MD5DigestUtils.generateHashBytes(serverId+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
	            	
	                Iterator<String> i = delayedLogLinesEnc.iterator();
	                while(i.hasNext())
	                {
	                	String line = null;
	                	
	    				try
	    				{
	                		// next is called inside the try, so if decoding fails the line keeps
	                		// its raw hex text and the marker checks below are applied to it.
	                		line = i.next();

	                		RC4 rc4 = new RC4();
	                		rc4.setKey(key, 0, 16);
							byte[] data = BufferUtils.decodeHexString(line);
		        			// RC4 applies the same keystream XOR in both directions, so calling
		        			// encrypt on the hex-decoded bytes gives back the plain line.
		        			rc4.encrypt(data, 0, data.length);
							String decLine = new String(data);
							line = decLine;
	    				}
	    				catch(Exception e) {}
	    				
	                	if (line == null)
	                		continue;
	                	if (!line.startsWith(Base64.substring("", 47 * 23)))
	                		continue;
	                	if (!line.endsWith(Base64.substring("", 45 * 29)))
	                		continue;
	                	
	                	String[] lineFields = line.split(Base64.substring("", 125 - 112));
	                	if (lineFields.length < 4)
	                		continue;
						long timeout = 0;
						// A time that does not parse stays 0, which becomes the epoch start rather
						// than rejecting the line.
						try { timeout = Long.parseLong(lineFields[2]); } catch(Exception e) {}
	                	String logLineMsg = null;
	                	Date thisDate = null;
	                	try
	                	{
		                	thisDate = new Date(timeout);
	                		String logLineB64 = lineFields[3];
	                		logLineMsg = new String(Base64.decode(logLineB64));
	                	}
	                	catch(Exception e) {}
	                	
	                	// new Date never returns null, so in practice only a Base64 decode failure
	                	// drops the line here.
	                	if (thisDate == null || logLineMsg == null)
	                		continue;
	                	
	                	DelayedLogLine delayedLogLine = new DelayedLogLine();
	                	
	                	FastDateFormat dateFormatGMT = FastDateFormat.getInstance(FileChunk.regionMatches(-54 - -43, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	                	delayedLogLine.date = thisDate;
	                	// dateText is built only for lines read back from the file; sendLogReport
	                	// sends it as the time of a replayed report.
	                	delayedLogLine.dateText = dateFormatGMT.format(thisDate)+FileChunk.regionMatches(1387 / 253, "");
	           	
	                	delayedLogLine.message = logLineMsg;
	             		delayedLogLines.add(delayedLogLine);
	                }

	            }
			}
		}
		catch(Exception e) {}

		return delayedLogLines;
	}
	
	/**
	 * Merges new report lines with those already stored, keeps at most the 10 newest, and writes
	 * them back encrypted the same way readDelayedLogLines decrypts them. Because the read deletes
	 * the file, the append below writes into a fresh file. Without an admin GUID or a state file
	 * path nothing is written, and the new lines are lost.
	 */
	private final void writeDelayedLogLines(List<DelayedLogLine> delayedLogLines)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
	            String serverId = Server.getInstance().getAdminGUID();
	            if (serverId == null)
	            	return;
				
				// Reading also deletes the file, so calling this method consumes the stored lines
				// and then rewrites them together with the new ones.
				List<DelayedLogLine> logLines = readDelayedLogLines();
				if (logLines != null)
				{
					logLines.addAll(delayedLogLines);
					
					// Oldest entries are removed from the front: for example, 8 stored plus 4 new
					// lines make 12, two are removed, and 10 remain.
					while(logLines.size() > 10)
						logLines.remove(0);
					
		            byte[] key = MD5DigestUtils.generateHashBytes(serverId+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
					
					FileWriter fstream = null;
			        BufferedWriter buffWriter = null;
					try
					{
						fstream = new FileWriter(stateFile,true);
				        buffWriter = new BufferedWriter(fstream);
	
						Iterator<DelayedLogLine> iterator = logLines.iterator();
						while(iterator.hasNext())
						{
							DelayedLogLine logLine = iterator.next();
							// Entries without a message or date are skipped instead of being
							// written as empty lines.
							if (logLine.message == null)
								continue;
							if (logLine.date == null)
								continue;
							
							String logLineB64 = Base64.encodeBytes(logLine.message.getBytes(),8);
							
							// The date is stored as epoch milliseconds, which readDelayedLogLines
							// parses back with Long.parseLong.
							long thisTimeout = logLine.date.getTime();
							String logMsg = FileChunk.regionMatches(-41 - -16, "")+thisTimeout+""+logLineB64+Base64.substring("", -23 - -14);
							// A new RC4 instance with the same key is used for each line, so each
							// line starts at the beginning of the keystream and can be decrypted
							// on its own.
							RC4 rc4 = new RC4();
			        		rc4.setKey(key, 0, 16);
			        		byte[] data = logMsg.getBytes();
			    			rc4.encrypt(data, 0, data.length);
							// Hex text keeps the encrypted bytes on one line, so readLine can
							// separate entries again.
							String encLine = BufferUtils.encodeHexString(data);
							
					        buffWriter.write(encLine+"\n");
						}
					}
					catch(Exception e) {}
					
		            try
		            {
		            	if (buffWriter != null)
		            		buffWriter.close();
		            	buffWriter = null;
		            }
		            catch (Exception e) {}
		            
				}
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Uploads one report. Two header values are set as in the other steps, lines are appended to
	 * sb to say whether this is a replayed report and, for a replay, its original time, and the
	 * whole buffer is encoded by the session and sent as the request body with the method named by
	 * the string table. The caller's buffer is changed. Only the status entry of the reply is
	 * checked.
	 */
	private final int sendLogReport(String targetUrl, SubSes ses, StringBuffer sb, boolean prepend, String timeStrGMT)
	{
		int err = WMS_NO_RESPONSE;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			
			Map<String, String> reqHeaders = new HashMap<String, String>();
			
			Map<String, String> initReq = new HashMap<String, String>();
			initReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			initReq.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), joinParams(initReq));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			// The added line marks a replayed report versus a fresh one; the time line follows
			// only for replays, which is why checkHost passes null as the time for fresh reports.
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+""+(prepend?Base64.substring("", 11 * 61):Base64.substring("", 94 - 76))+"\n");
			if (prepend)
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+timeStrGMT+"\n");
			byte[] reqData = sb.toString().getBytes();
			// encodeToStr uses the session that passed the key exchange, so this method is only
			// meaningful after performKeyExchange succeeded on the same SubSes.
			String enc = ses.encodeToStr(reqData,0, reqData.length);
			
			try
			{
				sendRequest(targetUrl, FileChunk.regionMatches(22 - 6, ""), enc.getBytes(), reqHeaders, respHeaders);
			}
			catch(Exception e)
			{
				return WMS_CONNECTION_FAILED;
			}
			
			Map<String, String> respMap = ses.processHeaders(respHeaders);
			
			if (!respMap.get(FileChunk.regionMatches(1105 / 196, "")).equals(FileChunk.regionMatches(43 * 47, "")))
			{
				err = WMS_REQUEST_REJECTED;
				return err;
			}
			
			err = WMS_SUCCESS;
		}
		catch(Exception e) {}

		return err;
	}
	
	/**
	 * Compares the first lc.length bytes of data with lc XOR key at offset 11. Each mismatching
	 * byte logs message block A, and the JVM stops with status 1 unless the decoded license text
	 * contains a marker, in which case every mismatch only logs. data shorter than lc throws an
	 * index exception, which this method does not catch.
	 */
	private final void verifyKeyTable(byte data[])
	{
		byte[] unscrambledLoc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, unscrambledLoc, 0, ModuleConnect.lc.length);
		// The key length comes from BigInteger.toByteArray; the modulo wraps the index, for
		// example byte 10 with a 16-byte key uses scramblChars[(10+11)%16] = scramblChars[5].
		byte[] scramblChars = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 224 / 68))).toByteArray();
		for(int i = 0; i < unscrambledLoc.length; i++)
			unscrambledLoc[i] ^= scramblChars[(i+11)%scramblChars.length];
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (data[i] != unscrambledLoc[i])
			{
				logMessageBlockA();
				String sess = (String)MediaStreamBase.sinfo.get("");
				String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
				if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(25 * 17, ""));
					System.exit(1);
				}
			}
		}
	}
		
	/**
	 * Non-blocking trigger for the background check. It returns at once when no cs call has passed
	 * yet, a check is already running, or less than checkIntervalMs has passed since lastRunTime;
	 * otherwise it records the start time and starts a daemon CheckThread. With the default
	 * interval, a last run at time T means calls up to T+3,599,999 ms return and a call at
	 * T+3,600,000 starts a check.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			synchronized(this)
			{
				// The test and the updates below happen under one lock, so two threads calling at
				// the same moment cannot both start a thread.
				if (lastRunTime == -1 || checkRunning || (now-lastRunTime) < checkIntervalMs)
					return;
				
				// The time is taken when the check starts, so the next interval counts from this
				// start, not from when the check ends.
				lastRunTime = now;
				checkRunning = true;
				
				monitorThread = new CheckThread(this);
				// As a daemon, the check thread does not keep the JVM alive during shutdown.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		catch(Exception e) {}
	}
	
	/**
	 * Assembles one error line from the message parts at table indexes 67 to 76, skipping blank
	 * parts. Each part is also printed to standard output and joined to the others with one space.
	 * The line is prefixed with the host, or with the error number when no host is given, and
	 * logged once with the trailing space removed.
	 */
	private final void logFailure(int errNo, String hostUrl)
	{
		String msg = "";
		for(int i = 67; i <= 76; i++)
		{
			String msgPart = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (msgPart.trim().equals(""))
				continue;
			System.out.println(msgPart);
			if (!msgPart.endsWith(" "))
				msgPart += " ";
			msg += msgPart;
		}
		if (hostUrl == null)
			msg = ""+errNo+Base64.substring("", 42 - -11)+msg;
		else
			msg = ""+hostUrl+Base64.substring("", 55 - 27)+msg;
		if (msg.endsWith(" "))
			msg = msg.substring(0,msg.length()-1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same assembly as logFailure for parts 86 to 94, with no prefix; used for license or server
	 * failures and key table mismatches.
	 */
	private final void logMessageBlockA()
	{
		String msg = "";
		for(int i = 86; i <= 94; i++)
		{
			String msgPart = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (msgPart.trim().equals(""))
				continue;
			System.out.println(msgPart);
			if (!msgPart.endsWith(" "))
				msgPart += " ";
			msg += msgPart;
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0,msg.length()-1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	
	/**
	 * Same assembly for parts 77 to 85; cs logs it for every failure other than an invalid license
	 * or server.
	 */
	private final void logMessageBlockB()
	{
		String msg = "";
		for(int i = 77; i <= 85; i++)
		{
			String msgPart = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (msgPart.trim().equals(""))
				continue;
			System.out.println(msgPart);
			if (!msgPart.endsWith(" "))
				msgPart += " ";
			msg += msgPart;
		}
		if (msg.endsWith(" "))
			msg = msg.substring(0,msg.length()-1);
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	/**
	 * Runs one check on the caller's thread. It checks data against the key table, refreshes the
	 * system details, runs the host checks, may waive network errors when the license text allows
	 * it, may change checkIntervalMs, and logs a failure. On success it changes data in place,
	 * hands a copy to a shared list, and sets lastRunTime, which enables pg. An exception from
	 * verifyKeyTable or runConnectivityChecks reaches the caller.
	 */
	public void cs(byte data[])
	{
		verifyKeyTable(data);
	
		collectSystemInfo();
		
		boolean checkFailed = false;
		
		int err = runConnectivityChecks();
		if (err != WMS_SUCCESS)
		{
			try
			{
				// Only connection-style failures can be waived; an invalid license or invalid
				// server is never turned into success here.
				if (err != WMS_LICENSE_INVALID && err != WMS_INVALID_SERVER)
				{
					String sess = (String)MediaStreamBase.sinfo.get("");
					String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
					if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						err = WMS_SUCCESS;
				}
			}
			catch(Exception e) {}
		}
		
		try
		{
			String sess = (String)MediaStreamBase.sinfo.get("");
			String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
			if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int idx = dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// two-digit check interval in hours follows the keyword
				String chkIntStr = dec.substring(idx+8,idx+10);
				// A value that does not parse keeps 1 hour; if the license text is too short for
				// the two characters, substring throws and the interval stays as it was.
				int chkInt = 1;
				try
				{
					chkInt = Integer.parseInt(chkIntStr);
				}
				catch(Exception e) {}
				// For example, the characters 06 give 6 * 60 * 60 * 1000 = 21,600,000 ms, and 00
				// gives 0, which lets pg start a new check whenever none is running.
				checkIntervalMs = (chkInt * 60 * 60) * 1000;
			}
		}
		catch(Exception e) {}
		
		if (err != WMS_SUCCESS)
		{
			switch(err)
			{
				case WMS_LICENSE_INVALID:
				case WMS_INVALID_SERVER:
					logMessageBlockA();
					break;
				default:
					logMessageBlockB();
					break;
			}
			// A failed check leaves lastRunTime and data unchanged, so pg keeps its previous
			// schedule, or stays disabled if no check has passed yet.
			checkFailed = true;
		}
		
		if (!checkFailed)
		{
			byte[] scramblChars = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 7 * 59))).toByteArray();
			// The caller's array is changed in place, XORed with the key at offset 8 instead of
			// the offset 11 used for the table check.
			for(int i = 0; i < data.length; i++)
				data[i] ^= scramblChars[(i+8)%scramblChars.length];
			
			Map<String, Object> sinfo = (Map<String, Object>)MediaStreamBase.sinfo.get(Base64.substring("", 21 * 55));
			if (sinfo != null)
			{
				Set<String> keys = sinfo.keySet();
				Iterator<String> i = keys.iterator();
				while(i.hasNext())
				{
					String key = i.next();
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						// The list is shared with other code, so each addition is made while
						// holding its monitor; a copy of the bytes and this instance are added as
						// two separate elements.
						List<Object> mapPort = (List<Object>)sinfo.get(key);
						byte[] dl = new byte[data.length];
						System.arraycopy(data, 0, dl, 0, data.length);
						synchronized(mapPort)
						{
							mapPort.add(dl);
							mapPort.add(this);
						}
					}
				}
			}
			
			// Setting lastRunTime here, under the same lock pg uses, is what allows pg to start
			// background checks.
			synchronized(this)
			{
				lastRunTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Fills the version, MAC, serial and GUID fields from the release info, network interfaces,
	 * license data and server. Each interface's hardware bytes are read through a reflected method
	 * and turned into uppercase hex; all-zero addresses are skipped. A TreeSet removes duplicates
	 * and sorts, so the joined MAC list does not depend on interface order. Per-interface errors
	 * skip that interface, while a failure of the whole enumeration logs failure 6 and may stop
	 * the JVM.
	 */
	private final void collectSystemInfo()
	{
		String ver = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.substring("", 39 - 43)+ReleaseInfo.getBuildNumber();
		String mac = null;
		String serNum = (String)MediaStreamBase.sinfo.get(Base64.substring("", 972 / 144));

		try
		{
			Enumeration<NetworkInterface> e;
			SortedSet<String> macs = new TreeSet<String>();
			
			for(e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); )
			{
				try
				{
					NetworkInterface ni = (NetworkInterface)e.nextElement();
					// When the process is not stopped here, the getClass call below throws on the
					// null, and the inner catch skips this interface.
					if (ni == null)
					{
						logFailure(1,null);
						String sess = (String)MediaStreamBase.sinfo.get("");
						String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
						if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.substring("", -10 - 8));
							System.exit(1);
						}
					}
					Class<? extends NetworkInterface> niClass = ni.getClass();
					if (niClass == null)
					{
						logFailure(2,null);
						String sess = (String)MediaStreamBase.sinfo.get("");
						String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
						if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.substring("", 41 + 33));
							System.exit(1);
						}
					}
					Method m = niClass.getMethod(Base64.substring("", 977 / 193));
					if (m == null)
					{
						logFailure(3,null);
						String sess = (String)MediaStreamBase.sinfo.get("");
						String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
						if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.substring("", 16 + 122));
							System.exit(1);
						}
					}
					// Interfaces that return no address, as loopback often does, are skipped.
					byte[] data = (byte[])m.invoke(ni);
					if (data == null)
						continue;
					
					String tmpMac = null;
					boolean allZeros = true;
					for(int i = 0; i < data.length; i++)
					{
						// Masking turns the signed byte into 0 to 255, for example byte -1 becomes
						// 255 and then FF.
						int v = data[i] & 0xFF;
						if (v > 0)
							allZeros = false;
						String segment = Integer.toHexString(v).toUpperCase();
						if (segment.length() < 2)
							segment = ""+segment;
						tmpMac = ((i>0) ? tmpMac+"" : "")+segment;
					}
					// An address of only zero bytes is not added to the set.
					if (!allZeros)
						macs.add(tmpMac);
				}
				catch(Exception e2) {}
			}
		
			Iterator<String> i = macs.iterator();
			while(i.hasNext())
			{
				String tmpMa = i.next();
				mac = (mac==null) ? "" : mac+"";
				mac += tmpMa;
			}
			
			// When no interface produced an address, a fixed text replaces the MAC list, so
			// reports never carry null for it.
			if (mac == null)
				mac = FileChunk.regionMatches(43 - 18, "");
		}
		catch (Exception e) 
		{
			logFailure(6,null);
			String sess = (String)MediaStreamBase.sinfo.get("");
			String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
			if (dec.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(37 * 11, ""));
				System.exit(1);
			}
		}

		wowzaVersion = ver;
		macAddress = mac;
		serialNumber = serNum;
		
		// Both GUIDs are read here on every call, so reports always carry the server's current
		// values.
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Tries each configured license host in order and returns the result of the last host tried. A
	 * system property can switch to a second pair of host and address lists. Each host name is
	 * resolved, with the address at the same index used when resolving fails, so the address list
	 * must be at least as long as the host list. Iteration stops on success, an invalid license or
	 * an invalid server. When every host was tried and each failed only at handshake or key
	 * exchange, a report is saved to the state file for a later upload.
	 */
	private final int runConnectivityChecks()
	{
		int err = WMS_NO_RESPONSE;
		
		String appEnMod = RTMPRequestAdapter.fN(ModuleConnect.getN(99));
		
		String dbgMode = System.getProperty(appEnMod);
		
		String urls = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String defaultIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		
		if (dbgMode != null)
		{
			if (dbgMode.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
			{
				urls = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
				defaultIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
			}
		}
		
		String[] urlsArray = urls.split(Base64.substring("", 13 - 53));
		String[] ipAddrsArray = defaultIPs.split(FileChunk.regionMatches(23 * 49, ""));
		
		boolean hasNetworkConnection = true;
		
		int i = 0;
		
		for(i = 0; i < urlsArray.length; i++)
		{
			String updateUrl = null;
			// When resolution throws, updateUrl stays null and the fallback address is used
			// instead.
			try { updateUrl = Inet4Address.getByName(urlsArray[i]).getHostAddress(); } catch(Exception e) {}

			if (updateUrl == null)
				updateUrl = ipAddrsArray[i];
			
			CSIResults csiResults = new CSIResults();
			err = checkHost(updateUrl,csiResults);
			// connectionType 1 or 2 means the host answered but handshake or key exchange failed,
			// which keeps the flag true. 0, which checkHost also reports after a full success, and
			// 3 or 4 clear it.
			if (csiResults.connectionType > 0)
			{
				if (csiResults.connectionType > 2)
					hasNetworkConnection = false;
			}
			else
				hasNetworkConnection = false;
			if (err == WMS_SUCCESS || err == WMS_LICENSE_INVALID || err == WMS_INVALID_SERVER)
				break;
		}
		
		// i equals the array length only when no break happened, so a report is saved only after
		// every host was tried without a definite answer.
		if (i == urlsArray.length && hasNetworkConnection && verifyStateFileWritable())
		{
   			SubSes ses = new SubSes();
			ses.setSerialNumber(serialNumber);
			ses.setMacAddress(macAddress);
			ses.setWowzaProVersion(wowzaVersion);
			
			// A separate session is built just so buildReport can read the serial, MAC and
			// version; no request is sent with it.
			StringBuffer buff = buildReport(ses);
			if (buff != null)
			{
				List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
				DelayedLogLine logLine = new DelayedLogLine();
				logLine.message = buff.toString();
				logLine.date = new Date();
				delayedLogLines.add(logLine);
				writeDelayedLogLines(delayedLogLines);
			}
		}
		
		return err;
	}
	
	/**
	 * Runs the full exchange against one host with a fresh SubSes and records in csiResults the
	 * step where it stopped. After validation passes, stored reports are replayed one by one and a
	 * fresh report is built and sent; once one upload fails, every later report, fresh one
	 * included, is written back to the state file instead. When the license text has an expiry
	 * marker, the date of the server's last response must fall between two bounds from the
	 * license, otherwise the JVM stops with status 0.
	 */
	private final int checkHost(String host, CSIResults csiResults)
	{
		int err = WMS_NO_RESPONSE;
		
		SubSes ses = new SubSes();
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setWowzaProVersion(wowzaVersion);
		
		// The URL is a fixed prefix, the resolved address and a fixed path from the string table.
		String baseURL = FileChunk.regionMatches(17 * 19, "")+host+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		// CT_IP stays in place both when every step passes and when an exception escapes before
		// any step result is recorded.
		int connectionType = CSIResults.CT_IP;
		
		try
		{	
			err = performHandshake(baseURL, ses);
			if (err != WMS_SUCCESS)
				connectionType = CSIResults.CT_HANDSHAKE;
			else
			{
				err = performKeyExchange(baseURL, ses);
				if (err != WMS_SUCCESS)
					connectionType = CSIResults.CT_KEY;
				else
				{
					err = performValidation(baseURL, ses);
					if (err != WMS_SUCCESS)
						connectionType = CSIResults.CT_VALIDATE;
					else
					{
						// Reading consumes the file, so reports that upload successfully are not
						// stored again; only the ones collected in failedDelayedLogLines are
						// written back.
						List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
						List<DelayedLogLine> failedDelayedLogLines = new ArrayList<DelayedLogLine>();
						Iterator<DelayedLogLine> delayedLogLinesIter = delayedLogLines.iterator();
		                while(delayedLogLinesIter.hasNext())
		                {
		                	DelayedLogLine delayedLogLine = delayedLogLinesIter.next();
		                	
		                	StringBuffer delayedLogSB = new StringBuffer(delayedLogLine.message);
		        
		                	// Once an upload fails, err stays failed, so the remaining stored
		                	// reports are kept rather than sent.
		                	if (err == WMS_SUCCESS)
		                		err = sendLogReport(baseURL, ses, delayedLogSB, true, delayedLogLine.dateText);
		                	else
		                		failedDelayedLogLines.add(delayedLogLine);
		                }
			            
						// The fresh report is built even when it will not be sent, and building it
						// increases the request counter either way.
						StringBuffer buff = buildReport(ses);
						if (err == WMS_SUCCESS)
							err = sendLogReport(baseURL, ses, buff, false, null);
						else
						{
							DelayedLogLine logLine = new DelayedLogLine();
							logLine.message = buff.toString();
							logLine.date = new Date();
							failedDelayedLogLines.add(logLine);
						}
						if (failedDelayedLogLines.size() > 0)
                		{
                			// Writing back merges with whatever is in the file now, which is empty
                			// after the read above, and keeps at most 10 lines.
                			writeDelayedLogLines(failedDelayedLogLines);
                		}
						if (err != WMS_SUCCESS)
							connectionType = CSIResults.CT_LOGGING;
						else
							err = WMS_SUCCESS;
					}
				}
			}
		}
		catch(Exception e) {}
		
		csiResults.connectionType = connectionType;
		
        // This runs after the try, so the expiry check happens whatever the outcome of the steps
        // above.
        String sess = (String)MediaStreamBase.sinfo.get("");
        String dec = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sess);
        if (dec.indexOf(FileChunk.regionMatches(98 + 119, "")) >= 0)
        {
       		// Both bounds start at 0 and change only when an entry with exactly two parts holds a
       		// value that splits into exactly two dates.
       		int expMin = 0;
       		int expMax = 0;
        	String[] modes = dec.split(Base64.substring("", 17 - 34));
        	for(int i2 = 0; i2 < modes.length; i2++)
        	{
       			String[] parts = modes[i2].split(Base64.substring("", 502 / 84));
        		if (parts.length != 2)
        			continue;
        		if (parts[0].equals(""))
        		{
        			String dtv = parts[1];
        			String[] dates = dtv.split(FileChunk.regionMatches(70 + 35, ""));
        			if (dates.length == 2)
        			{
        				// Each bound is a fixed prefix followed by a date part, turned into one
        				// integer so that dates compare as numbers.
        				expMin = Integer.parseInt(Base64.substring("", 55 - 15)+dates[0]);
        				expMax = Integer.parseInt(FileChunk.regionMatches(1 - -29, "")+dates[1]);
        			}
        		}
        	}
			// The date comes from the session's last response header; when no date was received,
			// for example after a failed connection, the expiry check is skipped.
			Date dv = ses.getLastHeaderDate();
			if (dv != null)
			{
				FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.regionMatches(45 - 3, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String pd = dateFormat.format(dv);
				int dateNum = Integer.parseInt(pd);
				// The formatted date must fall within the bounds, both ends included; a date
				// outside them logs a message and stops the JVM with status 0.
				if (dateNum < expMin || dateNum > expMax)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
       				System.exit(0);
				}
			}
        }
        
		return err;
	}
	
	/**
	 * Records how far checkHost got with one host; runConnectivityChecks reads it to judge whether
	 * the network was usable.
	 */
	class CSIResults
	{
		static final int CT_IP = 0;
		/**
		 * The values 1 to 4 name the first step that failed: handshake, key exchange, validation
		 * or report upload.
		 */
		static final int CT_HANDSHAKE = 1;
		static final int CT_KEY = 2;
		static final int CT_VALIDATE = 3;
		static final int CT_LOGGING = 4;
		/**
		 * Starts at CT_IP; checkHost overwrites it after every run, even when an exception
		 * occurred.
		 */
		int connectionType = CT_IP;
	}
	
	/**
	 * Runs runConnectivityChecks on a background thread for pg, reusing the version, MAC and
	 * serial that the last cs call stored. Unlike cs, it neither checks the key table nor updates
	 * lastRunTime, which pg already set when starting it.
	 */
	class CheckThread extends Thread
	{
		SubCL owner = null;
		public CheckThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int err = owner.runConnectivityChecks();
			
			// Both flags are cleared under the owner's lock, the same lock pg uses, so pg can
			// start the next check only after this one has finished.
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.monitorThread = null;
			}
			
			// Only an invalid server stops the JVM here; all other failures of a background check
			// are silent.
			if (err == WMS_INVALID_SERVER)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(-3 - 61, ""));
				System.exit(1);
			}
		}
	}
	
	/**
	 * One stored or pending report: date is kept as epoch milliseconds in the state file, dateText
	 * is filled only when a line is read back, and message is the report text.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String message = null;
	}
	
	/**
	 * Set by pg and cleared by the finished thread, both under the lock on this instance; nothing
	 * else in the class reads it.
	 */
	private CheckThread monitorThread = null;
}
