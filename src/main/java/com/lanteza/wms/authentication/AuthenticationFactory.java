/*
 * Resolves a method name through the vhost's authentication list, creates the named class by
 * reflection and initialises it with either an application instance or a vhost. Both
 * createInstance overloads share getItem and newInstance. They return null on any failure: a null
 * name or vhost, an unknown method, a class that cannot be created, or a class that does not
 * implement IAuthenticate.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Creates the authentication method that a vhost's AuthenticationList names
 */
public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		// appInstance is dereferenced before any check, so it must not be null.
		AuthenticationItem item = getItem(appInstance.getVHost(), method);
		IAuthenticate authenticate = newInstance(item);
		// init runs only after creation succeeds, so a caller gets either an initialised object or
		// null.
		if (authenticate != null)
			authenticate.init(appInstance, item);
		return authenticate;
	}

	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		AuthenticationItem item = getItem(vhost, method);
		IAuthenticate authenticate = newInstance(item);
		if (authenticate != null)
			authenticate.init(vhost, item);
		return authenticate;
	}

	private static AuthenticationItem getItem(IVHost vhost, String method)
	{
		if (method == null || vhost == null)
			return null;

		AuthenticationItem item = vhost.getAuthenticationList().get(method);
		if (item == null)
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn("Authentication method not found: " + method);
		return item;
	}

	private static IAuthenticate newInstance(AuthenticationItem item)
	{
		if (item == null)
			return null;

		try
		{
			// The class needs a public no-argument constructor; any reflection failure ends in the
			// catch below and yields null.
			Object obj = Class.forName(item.getClassName()).newInstance();
			if (obj instanceof IAuthenticate)
				return (IAuthenticate)obj;
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("Not an authentication class: " + item.getClassName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error("Authentication class: " + item.getClassName() + ": " + e.toString());
		}
		return null;
	}
}
