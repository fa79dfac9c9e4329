/*
 * Obtains one PlayReady content key from a remote key service and hands it to Smooth Streaming
 * sessions. onAppStart runs init to read the service URL, credentials and timeouts from the
 * application properties, then calls getPlayReadyLicense to fetch and cache the key. The cached
 * key in playReadyKeyInfo is read and written only while holding lock. The VOD and live callbacks
 * copy that cached key into each session's key info, ask for a fresh fetch when nothing is cached
 * yet, and fill in a random key only when ifFailFakeKey is enabled.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase {

	public static final String EZDRM_SERVICEURL = "";

	protected String serviceUrl = FileChunk.regionMatches(101 - 11,
			"");
	protected String username = null;
	protected String password = null;

	/**
	 * When true, sessions that get no real key receive a randomly generated one that points at
	 * failLicenseURL instead of being left unset.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.substring("", -58 - 56);
	/**
	 * Timeout passed straight to the key request call; the value is in milliseconds, as the retry
	 * throttle's comparison with currentTimeMillis shows for retryTimeout.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum number of milliseconds between two key requests, so repeated callbacks cannot flood
	 * the service.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;

	protected Object lock = new Object();
	/**
	 * Cached key shared by all sessions; it stays null until a key request fully succeeds.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * Start time of the last key request; -1 means no request has been made yet, which turns off
	 * the throttle for the first call.
	 */
	protected long lastKeyRequestTimecode = -1;

	// Verifies that the server license allows this module to be used
	public ModuleDRMEZDRM() throws LicensingException {
		// Any failure while reading or checking the license values, including a missing entry or a
		// failed cast, is turned into the same LicensingException, so the module cannot be built.
		try {
			String licenseStr = (String) MediaStreamBase.sinfo.get("");
			byte[] licenseBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String licenseText = RTMPRequestAdapter.fS(licenseBytes, licenseStr);
			// Both markers must appear in the license text; if indexOf returns -1 for either one,
			// construction is refused.
			if (licenseText.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.substring("", 232 / 60)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x85))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x0)));
			if (licenseText.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.regionMatches(-4 + 57, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(0x8b))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x0)));
		} catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0x0)));
		}
	}

	public void onAppStart(IApplicationInstance appInstance) {
		getLogger().info(Base64.substring("", 517 / 103) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		// init must run before the first fetch, because the fetch reads the credentials and
		// timeouts that init loads.
		init(appInstance);
		getPlayReadyLicense();
	}

	/**
	 * Each property keeps its current field value as its default, so a setting that is absent
	 * leaves the built-in default in place.
	 */
	public void init(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(FileChunk.regionMatches(103 - 75, ""), serviceUrl);
		username = props.getPropertyStr(Base64.substring("", 1 + 112), username);
		password = props.getPropertyStr(FileChunk.regionMatches(15 * 23, ""), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.substring("", -58 - -35), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.substring("", 570 / 110), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.substring("", 55 * 39), requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.regionMatches(61 + 86, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.regionMatches(58 - -21, ""), debugLog);

		if (username == null || password == null)
			getLogger().warn(FileChunk.regionMatches(6 - -25, "") + appInstance.getContextStr() + Base64.substring("", 61 * 3));

		if (serviceUrl == null)
			getLogger().warn(Base64.substring("", 50 + 53) + appInstance.getContextStr() + FileChunk.regionMatches(647 / 186, ""));
	}

	/**
	 * Fetches a key, checks every field of the response, and only then replaces the cached key.
	 * Any missing or undecodable field returns early and keeps the previous key. Exceptions are
	 * logged and never thrown to the caller.
	 */
	public void getPlayReadyLicense() {
		try {
			long requestTimecode = System.currentTimeMillis();
			synchronized (lock) {
				if (lastKeyRequestTimecode >= 0) {
					// Example: with the last request at 10000 ms, a retryTimeout of 5000 and a
					// call at 12000, the gap is 2000, which is below 5000, so the call returns
					// without contacting the service.
					if ((requestTimecode - lastKeyRequestTimecode) < retryTimeout)
						return;
				}
			}
			// The timestamp is stored before the request is sent, so a failed attempt also counts
			// toward the retry throttle.
			lastKeyRequestTimecode = requestTimecode;

			if (this.username == null || this.password == null || this.serviceUrl == null) {
				if (debugLog)
					getLogger().warn(Base64.substring("", -73 + 112) + appInstance.getContextStr() + FileChunk.regionMatches(53 * 59, ""));
				return;
			}

			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			if (keyResponse == null) {
				if (debugLog)
					getLogger().warn(Base64.substring("", 263 / 46) + appInstance.getContextStr() + Base64.substring("", 91 + 78));
				return;
			}

			if (keyResponse.contentKey == null) {
				getLogger().warn(Base64.substring("", 23 * 29) + appInstance.getContextStr() + Base64.substring("", 19 * 5));
				return;
			}

			byte[] contentKey = Base64.decode(keyResponse.contentKey);
			if (contentKey == null) {
				getLogger().warn(Base64.substring("", 565 / 104) + appInstance.getContextStr() + FileChunk.regionMatches(7 * 57, ""));
				return;
			}

			if (keyResponse.keyId == null) {
				getLogger().warn(FileChunk.regionMatches(-13 - -61, "") + appInstance.getContextStr() + FileChunk.regionMatches(142 / 32, ""));
				return;
			}

			// The key id arrives as hex text and is turned into raw bytes, while the content key
			// and the checksum arrive as Base64.
			byte[] keyId = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
			if (keyId == null) {
				getLogger().warn(Base64.substring("", 25 * 21) + appInstance.getContextStr() + FileChunk.regionMatches(19 * 25, ""));
				return;
			}

			if (keyResponse.keyChecksum == null) {
				getLogger().warn(FileChunk.regionMatches(61 * 53, "") + appInstance.getContextStr() + FileChunk.regionMatches(111 - 102, ""));
				return;
			}

			byte[] keyChecksum = Base64.decode(keyResponse.keyChecksum);
			if (keyChecksum == null) {
				getLogger().warn(FileChunk.regionMatches(19 * 53, "") + appInstance.getContextStr() + Base64.substring("", 115 - 96));
				return;
			}

			if (keyResponse.licenseURL == null) {
				getLogger().warn(FileChunk.regionMatches(709 / 148, "") + appInstance.getContextStr() + Base64.substring("", 648 / 201));
				return;
			}

			// The key info is fully filled in before it is published under the lock, so readers
			// never see a half-built key.
			PlayReadyKeyInfo pri = new PlayReadyKeyInfo();
			pri.setKeyId(keyId);
			pri.setContentKey(contentKey);
			pri.setChecksum(keyChecksum);
			pri.setLicenseURL(keyResponse.licenseURL);
			synchronized (lock) {
				this.playReadyKeyInfo = pri;
			}

			if (debugLog)
				getLogger().info(Base64.substring("", -62 - -13) + appInstance.getContextStr() + FileChunk.regionMatches(43 - 11, "") + username + FileChunk.regionMatches(902 / 156, "")
						+ pri.getKeyIdAsString());
			System.out.println(pri.toString());

		} catch (Exception ex) {
			getLogger().warn(FileChunk.regionMatches(82 - 12, "") + appInstance.getContextStr() + FileChunk.regionMatches(11 * 15, "") + ex.toString());
		}
	}

	/**
	 * Produces a key id and a content key of 16 random bytes each and an 8-byte random checksum,
	 * and points the license URL at failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo pri) {
		SecureRandom r = new SecureRandom();
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		r.nextBytes(keyId);
		r.nextBytes(contentKey);
		r.nextBytes(checksum);
		pri.setKeyId(keyId);
		pri.setContentKey(contentKey);
		pri.setChecksum(checksum);
		pri.setLicenseURL(failLicenseURL);
	}

	/**
	 * Copies the key id, content key, checksum and license URL from the cached key onto the
	 * session's key info.
	 */
	protected void transferKey(PlayReadyKeyInfo oldPri, PlayReadyKeyInfo newPri) {
		newPri.setKeyId(oldPri.getKeyId());
		newPri.setContentKey(oldPri.getContentKey());
		newPri.setChecksum(oldPri.getChecksum());
		newPri.setLicenseURL(oldPri.getLicenseURL());
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo pri) {
		String videoName = session.getStreamName();
		IMediaStream stream = session.getStream();
		if (stream != null) {
			stream.getStreams().addLicense(stream, 5);
		}

		// Stays true unless the cached key is transferred; then it decides whether the fallback
		// path runs.
		boolean setFakeKey = true;
		try {
			PlayReadyKeyInfo tmpPri = null;
			synchronized (lock) {
				tmpPri = playReadyKeyInfo;
			}
			// When nothing is cached, a fetch is attempted, and the cache is read again
			// afterwards. Because of the throttle, that fetch may return at once, and the second
			// read is then still null.
			if (tmpPri == null) {
				getPlayReadyLicense();
				synchronized (lock) {
					tmpPri = playReadyKeyInfo;
				}
			}
			if (tmpPri != null) {
				if (debugLog)
					getLogger().info(Base64.substring("", 695 / 151) + appInstance.getContextStr() + "" + videoName + FileChunk.regionMatches(44 + 62, "")
							+ tmpPri.getKeyIdAsString());
				transferKey(tmpPri, pri);
				setFakeKey = false;
			}

			if (setFakeKey) {
				if (debugLog)
					getLogger().warn(FileChunk.regionMatches(54 - 19, "") + appInstance.getContextStr() + "" + videoName + FileChunk.regionMatches(63 * 45, "") + ifFailFakeKey);
				// With ifFailFakeKey off, pri is left exactly as the caller passed it.
				if (ifFailFakeKey)
					setFakeKey(pri);
			}
		} catch (Exception ex) {
			getLogger().warn(Base64.substring("", 34 + 19) + appInstance.getContextStr() + "" + videoName + Base64.substring("", 63 * 35) + ex.toString());
		}
	}

	/**
	 * Follows the same key flow as the VOD callback, but it finds the stream by name in the
	 * application and registers the license with a different value.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String videoName, PlayReadyKeyInfo pri) {
		IMediaStream stream = appInstance.getStreams().getStream(videoName);
		if (stream != null) {
			stream.getStreams().addLicense(stream, 4);
		}

		boolean setFakeKey = true;
		try {
			PlayReadyKeyInfo tmpPri = null;
			synchronized (lock) {
				tmpPri = playReadyKeyInfo;
			}
			// Same retry as in the VOD path: one fetch attempt that is subject to retryTimeout,
			// then the cache is read again.
			if (tmpPri == null) {
				getPlayReadyLicense();
				synchronized (lock) {
					tmpPri = playReadyKeyInfo;
				}
			}
			if (tmpPri != null) {
				if (debugLog)
					getLogger().info(FileChunk.regionMatches(-2 - 32, "") + appInstance.getContextStr() + "" + videoName + Base64.substring("", -65 - -40)
							+ tmpPri.getKeyIdAsString());
				transferKey(tmpPri, pri);
				setFakeKey = false;
			}

			if (setFakeKey) {
				if (debugLog)
					getLogger().warn(FileChunk.regionMatches(-44 - -17, "") + appInstance.getContextStr() + "" + videoName + Base64.substring("", 19 - 28) + ifFailFakeKey);
				// Only in this case does a live stream with no fetched key get a random fallback
				// key.
				if (ifFailFakeKey)
					setFakeKey(pri);
			}
		} catch (Exception ex) {
			getLogger().warn(FileChunk.regionMatches(274 / 57, "") + appInstance.getContextStr() + "" + videoName + Base64.substring("", 123 - 109) + ex.toString());
		}
	}

}
