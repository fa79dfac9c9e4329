/*
 * Contract for classes that AuthenticationFactory loads by name, which therefore need a
 * no-argument constructor, and then initialises with either an application instance or a vhost.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * An authentication method, created by AuthenticationFactory from an AuthenticationItem
 */
public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance, AuthenticationItem authItem);
	public void init(IVHost vhost, AuthenticationItem authItem);
}
