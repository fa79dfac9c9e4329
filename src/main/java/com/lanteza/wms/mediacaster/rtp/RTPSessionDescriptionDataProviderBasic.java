/*
 * Resolves a stream alias into session description text for a media caster, and then watches the
 * source that text came from so the stream can be restarted when that source changes. Depending on
 * a marker in the alias, the text is built from the parts of a URI, fetched through a connected
 * rtspWorker, downloaded over HTTP, or read from a file under the application's storage path.
 * getSessionDescriptionData records what it used: the file path with its modification time and
 * length, or the URL with a CRC32 of its bytes. doIdle then compares that record against the
 * current source and calls forceReset on a change. All of this shared state is guarded by lock,
 * because SDPHTTPCheck runs on a pool thread and reports back through the httpSdpChanged flag.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Passed to the HTTP fetch as its final argument when the description is downloaded.
	 */
	public static final long MAXSDPFILESIZE = 25600L;

	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;

	/**
	 * Guards rtspWorker and every file and HTTP tracking field, which are touched by callers of
	 * this class and by background SDPHTTPCheck tasks.
	 */
	private Object lock = new Object();

	/**
	 * Milliseconds to keep polling rtspWorker for description data before giving up.
	 */
	private int sdpWaitTimeout = 8000;
	private int rtspPort = 8000;
	/**
	 * A value of zero or less turns off change detection for the file in doIdle, and likewise for
	 * httpCheckInterval.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;

	/**
	 * Set only once an HTTP fetch succeeds, so the first periodic check is timed from that fetch.
	 */
	private long lastHttpCheckTime = -1L;
	private String httpSdpUrl = null;
	/**
	 * CRC32 of the bytes fetched first, later compared against each refetch.
	 */
	private Checksum httpChecksum = null;
	/**
	 * Stays true while an SDPHTTPCheck is queued or running, so doIdle never starts a second check
	 * at the same time.
	 */
	private boolean httpCheckInProgress = false;
	private boolean httpSdpChanged = false;

	private String sdpFilePath = null;
	private long lastFileCheckTime = -1L;
	private long fileLastModified = -1L;
	private long fileLength = -1L;
	private MediaCaster mediaCaster = null;

	/**
	 * Must run before the other methods, because it loads the timeouts, port and check intervals
	 * from the caster's properties and keeps the defaults for any key that is missing.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;

		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.regionMatches(-63 - 47, ""), sdpWaitTimeout);
		rtspPort = mediaCaster.getProperties().getPropertyInt(Base64.substring("", 59 + 75), rtspPort);

		// Two keys are read in turn, and the first result becomes the default for the second. If
		// only the first is set to 5000, the interval is 5000; if both are set, the second key
		// wins.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.substring("", 31 - 14), fileCheckInterval);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.substring("", 59 * 5), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.regionMatches(63 * 47, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.regionMatches(47 - 42, ""), httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.substring("", -65 - 4) + sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.regionMatches(51 * 3, "") + rtspPort);
	}

	/**
	 * Returns a data object whose description text is null when no branch produced any text. The
	 * portsNegotiated and singlePort flags tell the caller which branch ran.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpData, int suppressLogs, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData rtpSessionDescriptionData = new RTPSessionDescriptionData();

		String sessionDescriptionData = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		byte[] sdpFileData = null;
		String streamAlias = sdpData;

		// Every branch below tests the resolved alias, not the raw sdpData that was passed in.
		streamAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamAlias, mediaCaster);

		if (streamAlias != null)
		{
			if (streamAlias.indexOf(FileChunk.regionMatches(880 / 232, "")) >= 0)
			{
				singlePort = true;

				if (suppressLogs == 0) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 122 / 33) + appInstance.getContextStr() + FileChunk.regionMatches(735 / 146, "") + streamAlias);
				}

				String url = streamAlias;
				String hostname = null;
				String query = null;
				int port = -1;

				try
				{
					// A parse failure is only logged. hostname then stays null and the else branch
					// below logs a warning. When the URI has no port, getPort leaves port at -1.
					URI uri = new URI(url);
					if (uri != null)
					{
						hostname = uri.getHost();
						port = uri.getPort();
						query = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.regionMatches(51 * 13, "") + e.toString());
				}

				if (hostname != null)
				{
					// Seeding from the clock means that two calls in the same millisecond produce
					// the same session id.
					int sessionId = new Random(System.currentTimeMillis()).nextInt();

					// build the session description from the URL parts
					sessionDescriptionData = "";
					sessionDescriptionData += FileChunk.regionMatches(399 / 103, "");
					sessionDescriptionData += FileChunk.regionMatches(63 - -40, "") + sessionId + " " + sessionId + FileChunk.regionMatches(-35 - -12, "");
					sessionDescriptionData += FileChunk.regionMatches(101 - 53, "");
					sessionDescriptionData += FileChunk.regionMatches(680 / 158, "");
					sessionDescriptionData += Base64.substring("", 269 / 52);
					sessionDescriptionData += FileChunk.regionMatches(63 + 100, "") + hostname + "\n";
					sessionDescriptionData += Base64.substring("", 107 + 74) + port + FileChunk.regionMatches(957 / 177, "");
					sessionDescriptionData += FileChunk.regionMatches(59 * 55, "");
					sessionDescriptionData += Base64.substring("", 58 + 43);

					String rtpmap = null;
					String ffmtp = null;
					String control = null;
					String srcfilter = null;
					if (query != null)
					{
						// Each key is compared without regard to case. If a key appears more than
						// once, the last value wins, and unknown keys are ignored.
						String[] queryValues = query.split(FileChunk.regionMatches(927 / 156, ""));
						for (int i = 0; i < queryValues.length; i++)
						{
							String queryValue = queryValues[i].trim();
							// Entries that are blank after trimming, such as those made by
							// separators next to each other, are skipped.
							if (queryValue.length() > 0)
							{
								String key = queryValue;
								String value = null;
								int idx = queryValue.indexOf("");
								if (idx >= 0)
								{
									key = queryValue.substring(0, idx).trim();
									value = queryValue.substring(idx + 1).trim();
								}
								if (key.equalsIgnoreCase(FileChunk.regionMatches(25 * 31, "")))
									rtpmap = value;
								else if (key.equalsIgnoreCase(FileChunk.regionMatches(93 + 100, "")))
									ffmtp = value;
								else if (key.equalsIgnoreCase(FileChunk.regionMatches(36 - 50, "")))
									control = value;
								else if (key.equalsIgnoreCase(Base64.substring("", 29 * 29)))
									srcfilter = value;
							}
						}
					}

					// Only the attributes found in the query are appended, each ending with a
					// newline, in a fixed order that does not depend on the order in the query.
					if (rtpmap != null)
						sessionDescriptionData += Base64.substring("", 59 * 55) + rtpmap + "\n";
					if (ffmtp != null)
						sessionDescriptionData += Base64.substring("", 183 / 43) + ffmtp + "\n";
					if (control != null)
						sessionDescriptionData += FileChunk.regionMatches(7 * 59, "") + control + "\n";
					if (srcfilter != null)
						sessionDescriptionData += Base64.substring("", 9 * 11) + srcfilter + "\n";
				}
				else
				{
					if (suppressLogs == 0) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.regionMatches(19 * 41, "") + streamAlias);
					}
				}
			}
			else if (streamAlias.indexOf(FileChunk.regionMatches(1228 / 226, "")) >= 0)
			{
				portsNegotiated = true;

				String url = streamAlias;
				boolean connected;

				// Any earlier worker is closed before a new one connects, so at most one worker is
				// held at a time. The connect runs under the lock so sessionStart, sessionStop and
				// doIdle never see a half-built worker.
				synchronized (lock)
				{
					if (rtspWorker != null)
					{
						rtspWorker.close();
					}
					rtspWorker = null;

					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					connected = rtspWorker.doConnect(url, rtspPort);
				}

				if (connected)
				{
					// wait for sdp data
					long startMs = System.currentTimeMillis();
					// Polls every 250 ms. With the default 8000 ms timeout, that gives roughly 32
					// attempts before the warning and a null result. An interrupted sleep also
					// ends the wait.
					do
					{
						String sdpData2 = null;

						synchronized (lock)
						{
							sdpData2 = rtspWorker.getSDPData();
						}

						if (sdpData2 != null)
						{
							sessionDescriptionData = sdpData2;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 305 / 95) + appInstance.getContextStr() + Base64.substring("", 960 / 235));
							break;
						}

						if ((System.currentTimeMillis() - startMs) > sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.substring("", 37 - 3));
							break;
						}

						try
						{
							Thread.currentThread();
							Thread.sleep(250L);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.regionMatches(498 / 151, "") + e.toString());
							break;
						}

					} while (true);
				}
				else
				{
					// On a failed connect, the worker is dropped so doIdle and sessionStart have
					// nothing to forward to.
					if (suppressLogs == 0) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.regionMatches(313 / 69, "") + streamAlias);
					}

					synchronized (lock)
					{
						if (rtspWorker != null)
						{
							rtspWorker.close();
						}
						rtspWorker = null;
					}
				}
			}
			else if (streamAlias.indexOf(Base64.substring("", 213 / 37)) >= 0)
			{
				String url = streamAlias;

				if (suppressLogs == 0) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.regionMatches(9 - -55, "") + appInstance.getContextStr() + FileChunk.regionMatches(51 + 68, "") + streamAlias);
				}

				sdpFileData = HTTPUtils.HTTPRequestToByteArray(url, Base64.substring("", 583 / 129), null, null, null, MAXSDPFILESIZE);

				// httpSdpUrl is cleared first, so a failed fetch turns off HTTP change checks left
				// over from an earlier call.
				synchronized (lock)
				{
					httpSdpUrl = null;

					if (sdpFileData != null)
					{
						httpSdpUrl = streamAlias;
						// The stored checksum is the baseline that SDPHTTPCheck compares each
						// later download against.
						httpChecksum = new CRC32();
						httpChecksum.update(sdpFileData, 0, sdpFileData.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}

				if (sdpFileData != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.substring("", -53 - -38) + sdpFileData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.regionMatches(11 * 5, ""));
				}
			}
			else
			{
				String storagePath = appInstance.getStreamStoragePath();
				String pathToSdpFile = storagePath + "" + streamAlias;
				if (suppressLogs == 0) {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 57 - 37) + appInstance.getContextStr() + FileChunk.regionMatches(9 + 20, "") + pathToSdpFile.replace("", ""));
				}
				File sdpFile = new File(pathToSdpFile);
				// The containment check stops an alias from reaching a file outside the storage
				// folder, for example through .. segments.
				if (isInsideFolder(storagePath, sdpFile) && sdpFile.exists())
				{
					int sdpFileDataLen = (int)sdpFile.length();
					// Files over 2,097,152 bytes (2 MiB) are rejected with a warning. In that case
					// sdpFileData stays null and the result has no description.
					if (sdpFileDataLen <= 2097152)
					{
						BufferedInputStream fis = null;

						try
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);

							int readLen = 0;
							int bufferSize = 4096;
							byte[] buffer = new byte[bufferSize];

							fis = new BufferedInputStream(new FileInputStream(sdpFile));
							while ((readLen = fis.read(buffer, 0, bufferSize)) > 0)
							{
								dos.write(buffer, 0, readLen);
							}

							sdpFileData = baos.toByteArray();

							// The modification time and length recorded here are the baseline that
							// doIdle compares against. lastFileCheckTime starts the first check
							// interval.
							synchronized (lock)
							{
								sdpFilePath = pathToSdpFile;
								fileLastModified = sdpFile.lastModified();
								fileLength = sdpFile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.substring("", 301 / 47) + pathToSdpFile + Base64.substring("", 41 + 104) + ex.toString());
						}

						// The stream is closed in its own try block so that a read failure still
						// releases it.
						try
						{
							if (fis != null)
								fis.close();
							fis = null;
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.regionMatches(756 / 156, "") + pathToSdpFile + FileChunk.regionMatches(101 + 121, "") + ex.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.substring("", 5 + 15) + pathToSdpFile + Base64.substring("", -39 - 42) + sdpFileDataLen);
					}
				}
				else
				{
					if (suppressLogs == 0) {
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.substring("", 90 - 39) + pathToSdpFile.replace("", ""));
					}
				}
			}
		}

		// Both the HTTP branch and the file branch end here. The bytes are decoded with the
		// platform default charset.
		if (sdpFileData != null)
		{
			try
			{
				sessionDescriptionData = new String(sdpFileData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.regionMatches(115 + 16, "") + streamAlias + Base64.substring("", 112 - 69) + e.toString());
			}
		}

		rtpSessionDescriptionData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescriptionData));
		rtpSessionDescriptionData.setPortsNegotiated(portsNegotiated);
		rtpSessionDescriptionData.setSinglePort(singlePort);

		return rtpSessionDescriptionData;
	}

	/**
	 * Called periodically. It returns true, after calling forceReset on the caster, when the
	 * watched file or URL has changed or disappeared. The reset runs outside the lock.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean sessionReset = false;

		long time = System.currentTimeMillis();

		synchronized (lock)
		{
			// Example: with an interval of 5000 and the last check at 10000, a call at 15001 runs
			// the check and one at 15000 does not.
			if (sdpFilePath != null && (fileCheckInterval > 0) && (time - lastFileCheckTime) > fileCheckInterval)
			{
				try
				{
					File sdpFile = new File(sdpFilePath);
					if (sdpFile.exists())
					{
						long lastFileModified = sdpFile.lastModified();
						long lastFileLength = sdpFile.length();

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.regionMatches(25 * 51, "") + sdpFile.getAbsolutePath() + Base64.substring("", 548 / 82) + fileLastModified + "" + lastFileModified + Base64.substring("", 44 - -29) + fileLength + "" + lastFileLength);

						// A change in either the modification time or the length counts as a
						// change. Clearing sdpFilePath stops further checks until a new
						// description is loaded.
						if ((fileLastModified != lastFileModified) || (fileLength != lastFileLength))
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.regionMatches(53 - -26, "") + sdpFile.getAbsolutePath() + Base64.substring("", -10 - 63) + fileLastModified + "" + lastFileModified + Base64.substring("", 72 + 92) + fileLength + "" + lastFileLength);

							sdpFilePath = null;
							sessionReset = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.regionMatches(27 * 53, "") + sdpFile.getAbsolutePath() + FileChunk.regionMatches(558 / 131, ""));

						sdpFilePath = null;
						sessionReset = true;
					}
				}
				catch(Exception ex)
				{
				}

				// The check time advances even when the check threw, so a failing file is retried
				// only once per interval.
				lastFileCheckTime = time;
			}
			
			if (httpSdpUrl != null)
			{
				// httpSdpChanged is set by a background SDPHTTPCheck. Clearing httpSdpUrl here
				// makes one change cause only one reset.
				if (httpSdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 33 * 53) + httpSdpUrl + FileChunk.regionMatches(43 - 18, ""));

					httpSdpUrl = null;
					sessionReset = true;
				}
				else if (httpCheckInterval > 0 && (time - lastHttpCheckTime) > httpCheckInterval && !httpCheckInProgress)
				{
					httpCheckInProgress = true;
					// The check runs on the virtual host's thread pool so that the HTTP request
					// does not block this call while the lock is held.
					mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSdpUrl, httpChecksum));
					lastHttpCheckTime = time;
				}
			}

			// The worker's own idle work is skipped when a reset is about to happen.
			if (sessionReset == false)
			{
				if (rtspWorker != null)
				{
					rtspWorker.doIdle();
				}
			}
		}

		if (sessionReset)
		{
			// request to close and restart the stream
			mediaCaster.forceReset();
		}

		return sessionReset;
	}

	/**
	 * Subclasses can override this hook to rewrite the description before it is returned. The
	 * argument may be null.
	 */
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}

	/**
	 * Compares canonical paths while walking up from the file to the root. It returns true only
	 * when some ancestor, or the file itself, is the base folder. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			File base = new File(String.valueOf(basePath)).getCanonicalFile();
			for (File parent = file.getCanonicalFile(); parent != null; parent = parent.getParentFile())
			{
				if (parent.equals(base))
					return true;
			}
		}
		catch (IOException e)
		{
		}
		return false;
	}

	/**
	 * Builds the message text only when debug logging is enabled, so toString is not paid for
	 * otherwise.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled()) {
			logger.debug(Base64.substring("", 821 / 166) + rtspRequest.toString());
		}
	}

	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
			{
				rtspWorker.sessionStart(rtpSession);
			}
		}
	}

	/**
	 * Closes the worker and resets the file and HTTP tracking fields to their initial values, so
	 * doIdle stops checking until getSessionDescriptionData loads a new description.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();

			rtspWorker = null;

			sdpFilePath = null;
			lastFileCheckTime = -1L;
			fileLastModified = -1L;
			fileLength = -1L;
			
			httpSdpUrl = null;
			lastHttpCheckTime = -1L;
			httpChecksum = null;
			httpSdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * The URL and baseline checksum are captured when the task is created, so a later change to
	 * the outer fields does not affect a task already queued.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;

		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}

		public void run()
		{
			boolean sdpChanged = false;

			try
			{
				byte[] httpData = HTTPUtils.HTTPRequestToByteArray(url, Base64.substring("", 858 / 139), null, null);

				if (httpData != null)
				{
					Checksum httpCheckSum = new CRC32();
					httpCheckSum.update(httpData, 0, httpData.length);

					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.regionMatches(49 * 47, "") + url + FileChunk.regionMatches(768 / 155, "") + httpCheckSum.getValue() + "" + checksum.getValue());

					// Any difference between the two CRC32 values counts as a change. A null
					// download also counts as a change, while an exception leaves the flag unset.
					if (httpCheckSum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 53 + 41) + url + Base64.substring("", -11 - -57) + httpCheckSum.getValue() + "" + checksum.getValue());
						sdpChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 25 * 47) + url + Base64.substring("", 75 + 36));
					sdpChanged = true;
				}
			}
			catch (Exception e)
			{
			}

			// httpCheckInProgress is cleared in every outcome, which lets doIdle schedule the next
			// check. The changed flag is only ever set here.
			synchronized (lock)
			{
				if (sdpChanged)
					httpSdpChanged = true;
				httpCheckInProgress = false;
			}

		}

	}
}
