/*
 * Subclasses supply userExists and getPassword. Both protected fields stay null until their setter
 * is called, so a lookup must cope with either one being unset.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Keeps the session or vhost a user name and password provider is asked for
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
