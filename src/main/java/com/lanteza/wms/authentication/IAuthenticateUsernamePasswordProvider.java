/*
 * A provider is given its scope through setRTPSession or setVHost, and is asked whether a user
 * exists and for that user's password.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Source of user names and passwords for an authentication method
 */
public interface IAuthenticateUsernamePasswordProvider
{
	public boolean userExists(String username);
	public String getPassword(String username);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
