/*
 * Configures a chunk-streaming session: the constructor sets connection type 6, session protocol 4
 * and a session timeout of 20000. updateLoggingValues adds one global log value after the base
 * class sets its own, and shutdown and clearLoggingValues only defer to the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();
		connectionHolder.setConnectionType(6);
		setSessionProtocol(4);					// set protocol id for this session
	
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 13 * 55), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
