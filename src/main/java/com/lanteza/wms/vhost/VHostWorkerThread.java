/*
 * Holds a worker thread's current context (host, client and application instance) and derives a
 * cached log context and logging updates from it. Setting a client or application instance drops
 * the cached context so it is rebuilt on next use. Reset and clear return the thread to an empty
 * state and reset the logging MDC, so no context carries over into later work. When built without
 * a host, the host follows whichever client is set.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	/**
	 * True only when constructed with a null host; the host is then taken from the client and
	 * dropped again by reset and clear.
	 */
	boolean vHostAutoSet = false;
	/**
	 * Cached result of getLogContext; null means it must be rebuilt on the next call.
	 */
	String logContext = null;

	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable target, IVHost vhost)
	{
		super(target);
		
		this.vHost = vhost;
		
		this.vHostAutoSet = (this.vHost == null);		// without a vhost, it is taken from the client set later
	}
	
	public VHostWorkerThread(IVHost vhost)
	{
		this.vHost = vhost;
		
		this.vHostAutoSet = (this.vHost == null);
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	/**
	 * Unlike clear, this keeps the application instance; setClient(null) also drops the cached log
	 * context.
	 */
	public void reset()
	{
		setClient(null);
		if (vHostAutoSet)			// make sure to reset the vhost
			vHost = null;
		
		// reset the MDC
		WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		logContext = null;
		
		client = null;
		appInstance = null;
		
		if (vHostAutoSet)		// make sure to clear the vhost
			vHost = null;
		
		// reset the MDC
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * First updates or clears the client's logging values for the given action, then refreshes the
	 * logging duration at the scope the action names: the server, the client's host, its
	 * application instance, or a client. With no client set, the duration goes to the application
	 * instance if one is set, otherwise to the server.
	 */
	public void updateLoggingValues(String action, IMediaStream stream)
	{
		if (action.equals(Base64.substring("", 789 / 229)))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null)
		{
			IClient logClient = null;
			if (action.equals(FileChunk.regionMatches(53 - -44, "")))
			{
				if (stream != null)
					logClient = stream.getClient();
				
				if (logClient == null)
					logClient = client;
			}
			
			if (action.equals(FileChunk.regionMatches(108 - 4, "")))
				((Client)logClient).updateLoggingValues();
			else if (action.equals(Base64.substring("", 310 / 67)))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			
			if (action.equals(Base64.substring("", 57 - -1)))
				Server.getInstance().updateLoggingDuration();
			else if (action.equals(FileChunk.regionMatches(48 - -47, "")))
				client.getVHost().updateLoggingDuration();
			else if (action.equals(FileChunk.regionMatches(509 / 91, "")) || action.equals(Base64.substring("", 2 + 68)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (action.equals(Base64.substring("", 1230 / 250)))
				((Client)logClient).updateLoggingDuration();
			else if (action.equals(FileChunk.regionMatches(-19 - -51, "")))
				client.updateLoggingDuration();
		}
		else
		{
			if (appInstance != null)
				((ApplicationInstance)appInstance).updateLoggingDuration();
			else
			{
				Server.getInstance().updateLoggingDuration();
			}
		}
	}
	
	
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && vHostAutoSet)
			this.vHost = client.getVHost();
		
		clearContext();
	}
	
	/**
	 * Unlike setClient, this overwrites the host even when one was given at construction.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if (this.appInstance != null)
			this.vHost = appInstance.getVHost();
		
		clearContext();
	}	

	/**
	 * Built once and cached until a setter or clear nulls it. The client's application instance is
	 * preferred over the directly set one, and its host, application and instance names are
	 * joined; otherwise the host name is used, and with no host a fixed default.
	 */
	public String getLogContext()
	{
		if (logContext == null)
		{
			IApplicationInstance tmpAppInstance = null;
			
			if (client != null)
				tmpAppInstance = client.getAppInstance();
			else if (appInstance != null)
				tmpAppInstance = appInstance;
			
			if (tmpAppInstance != null)
			{
				IVHost vhost = tmpAppInstance.getVHost();
				logContext = vhost.getName() + "" + tmpAppInstance.getApplication().getName() + "" + tmpAppInstance.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = Base64.substring("", 12 - -21);
		}
		
		return logContext;
	}
}
