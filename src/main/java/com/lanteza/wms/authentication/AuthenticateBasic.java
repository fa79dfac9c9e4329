/*
 * Checks credentials for RTSP and HTTP requests under a Basic-style scheme. One of the two init
 * methods must run first: it reads the realm, an optional provider class name and an optional
 * password file path from the authentication item's properties. Each authenticate method reads a
 * request header, Base64-decodes it into a user name and password, and looks them up through a
 * provider built from the class name or, failing that, the password file. A match sets the shared
 * authenticated flag. Any failure produces a 401 response carrying the challenge from
 * buildChallenge.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	/**
	 * Holds the configuration item whose properties both init methods read.
	 */
	private AuthenticationItem authItem = null;
	/**
	 * Once set by a successful check, later authenticateRTSP calls on this instance return true at
	 * once without reading any header.
	 */
	private boolean authenticated = false;
	private String realm = null;
	/**
	 * Null when no password file property is set; it is used only when no provider class is
	 * configured.
	 */
	private File passwordFile = null;
	private String providerClassName = null;

	/**
	 * Password file paths may contain variables, which are filled in from the vhost name and home
	 * path and the application and instance names.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
	{
		this.authItem = authItem;

		// The realm starts null, so it stays null unless the property is present, and the
		// challenge then carries no realm part.
		realm = this.authItem.getProperties().getPropertyStr(Base64.substring("", 58 - 1), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.regionMatches(245 / 69, ""), providerClassName);
		
		String passwordFileName = this.authItem.getProperties().getPropertyStr(Base64.substring("", 93 - 27), null);
		if (passwordFileName != null)
		{
			Map<String,String> variables = new HashMap<String,String>();
			IVHost vhost = appInstance.getVHost();
			variables.put(FileChunk.regionMatches(21 * 19, ""), vhost.getName());
			variables.put(FileChunk.regionMatches(608 / 109, ""), vhost.getHomePath());
			variables.put(Base64.substring("", 59 * 57), appInstance.getApplication().getName());
			variables.put(Base64.substring("", 111 + 47), appInstance.getName());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, variables);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Same as the other init, but only vhost name and home path are available for variable
	 * expansion.
	 */
	@SuppressWarnings("rawtypes")
	public void init(IVHost vhost, AuthenticationItem authItem)
	{
		this.authItem = authItem;

		realm = this.authItem.getProperties().getPropertyStr(Base64.substring("", 729 / 192), realm);
		providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.regionMatches(245 / 69, ""), providerClassName);
		
		String passwordFileName = this.authItem.getProperties().getPropertyStr(FileChunk.regionMatches(-42 - 12, ""), null);
		if (passwordFileName != null)
		{
			Map variables = new HashMap();
			variables.put(FileChunk.regionMatches(18 - 13, ""), vhost.getName());
			variables.put(Base64.substring("", 1003 / 145), vhost.getHomePath());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, variables);

			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first differing byte.
	 */
	private static boolean passwordsMatch(String expected, String supplied)
	{
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), supplied.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Appends the realm to the base challenge only when one is configured.
	 */
	private final String buildChallenge()
	{
		String challenge = Base64.substring("", 37 - -3);
		if (realm != null)
		{
			challenge = challenge + Base64.substring("", 111 + 23) + realm + "";
		}

		return challenge;
	}

	/**
	 * Returns true on success; on failure it queues a 401 response, with the challenge header and
	 * the request's CSeq and session id, onto responseMsgs.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMsg, RTSPResponseMessages responseMsgs)
	{
		if (authenticated)
			return true;

		boolean authSucceeded = false;

		String authString = reqMsg.getHeader(FileChunk.regionMatches(3 - 16, ""));
		if (authString != null)
		{
			authString = authString.trim();
			// A matching prefix is removed as a fixed six characters before decoding.
			if (authString.toLowerCase().startsWith(FileChunk.regionMatches(97 - 64, "")))
				authString = authString.substring(6);

			// The bytes become a String in the platform default charset.
			byte[] decodedLoginInfoBytes = Base64.decode(authString.trim());
			String loginInfo = new String(decodedLoginInfoBytes);

			String userName = null;
			String password = null;
			
			// Text before the separator is the user name and text after it is the password; with
			// no separator the whole string is the user name and the password stays null.
			int semiPos = loginInfo.indexOf("");
			if(semiPos >= 0)
			{
				userName = loginInfo.substring(0, semiPos);
				password = loginInfo.substring(semiPos+1);
			}
			else
			{
				userName = loginInfo;
			}
			
			// A configured provider class takes precedence over the password file; with neither,
			// no lookup is possible and the request fails.
			IAuthenticateUsernamePasswordProvider userProvider = null;
			if(providerClassName != null)
			{
				userProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if(passwordFile != null)
			{
				userProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if(userProvider != null)
			{
				userProvider.setRTPSession(rtpSession);

				// With a password, success needs a stored password that matches it; with none, the
				// provider must report that the user exists and has no stored password.
				if (userName != null && password != null)
				{
					String userPassword = userProvider.getPassword(userName);
					if(userPassword != null && passwordsMatch(userPassword, password))
					{
						authSucceeded = true;
						authenticated = true;
					}
				}
				else if(userProvider.userExists(userName) && userProvider.getPassword(userName) == null)
				{
					authSucceeded = true;
					authenticated = true;
				}
			}
			else
			{
				// Without a provider, the failure is logged with the password file path, which may
				// be null.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.regionMatches(954 / 191, "")+passwordFile);
			}
		}

		if (!authSucceeded)
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			// The status object supplies both the code and the message text that are copied into
			// the response.
			RTSPStatics.setStatus(requestStatus, 401);

			RTSPResponseMessage responseMsg = new RTSPResponseMessage();
			responseMsg.setResponseCode(requestStatus.getResponseCode());
			responseMsg.setResponseMessage(requestStatus.getResponseMessage());
			responseMsg.setHeader(Base64.substring("", 328 / 100), buildChallenge());
			responseMsg.setCSeq(reqMsg.getCSeq());
			responseMsg.setSession(rtpSession.getSessionId());

			responseMsgs.addMessage(responseMsg);
		}

		return authSucceeded;
	}
	
	/**
	 * Unlike the RTSP path, this method does not test the authenticated flag first, so each HTTP
	 * request is checked again.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authSucceeded = false;

		String authString = req.getHeader(FileChunk.regionMatches(207 / 47, ""));
		if (authString != null)
		{
			authString = authString.trim();
			if (authString.toLowerCase().startsWith(FileChunk.regionMatches(21 + 71, "")))
				authString = authString.substring(6);

			byte[] decodedLoginInfoBytes = Base64.decode(authString.trim());
			String loginInfo = new String(decodedLoginInfoBytes);

			String userName = null;
			String password = null;
			
			int semiPos = loginInfo.indexOf("");
			if(semiPos >= 0)
			{
				userName = loginInfo.substring(0, semiPos);
				password = loginInfo.substring(semiPos+1);
			}
			else
			{
				userName = loginInfo;
			}
			
			IAuthenticateUsernamePasswordProvider userProvider = null;
			if(providerClassName != null)
			{
				userProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if(passwordFile != null)
			{
				userProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if(userProvider != null)
			{
				// The provider receives the vhost here, where the RTSP path passes the RTP session
				// instead.
				userProvider.setVHost(vhost);

				if (userName != null && password != null)
				{
					String userPassword = userProvider.getPassword(userName);
					if(userPassword != null && passwordsMatch(userPassword, password))
					{
						authSucceeded = true;
						authenticated = true;
					}
				}
				else if(userProvider.userExists(userName) && userProvider.getPassword(userName) == null)
				{
					authSucceeded = true;
					authenticated = true;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.regionMatches(15 * 45, "")+passwordFile);
			}
		}

		if (!authSucceeded)
		{
			// On failure the response gets code 401 and the challenge header; it is left unchanged
			// on success.
			resp.setResponseCode(401);
			String challenge = buildChallenge();
			resp.setHeader(FileChunk.regionMatches(-7 - 55, ""), challenge);
		}

		return authSucceeded;
	}
}
