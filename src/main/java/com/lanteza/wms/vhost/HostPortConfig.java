/*
 * Extends MINA's socket session settings with an accept backlog and a connection timeout, and
 * copies all of them onto MINA acceptor or connector configs. configureSocketAcceptor sets
 * reuse-address and the backlog on the acceptor, then passes its session config to
 * applySessionConfig. configureSocketConnector applies the session settings and converts the
 * millisecond timeout to whole seconds. When debug is on, each value is logged old against new
 * before it is overwritten. Exceptions are logged and swallowed, so a failure partway leaves
 * earlier settings applied and later ones unchanged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Length of the pending-connection queue, passed to the acceptor's setBacklog; it defaults to
	 * 100.
	 */
	int acceptorBackLog = 100;
	/**
	 * In milliseconds; configureSocketConnector converts it to seconds.
	 */
	int connectionTimeout = 10000;
	
	public HostPortConfig()
	{
	}

	private final void applySessionConfig(SocketSessionConfig sessionConfig)
	{
		// The logger is fetched once and set to null when debug is off, so each step below can
		// skip building its message string.
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(FileChunk.regionMatches(110 + 113, "") + sessionConfig.isReuseAddress() + Base64.substring("", 31 * 51) + this.isReuseAddress());
			// Options are copied in a fixed order, and one catch covers the whole sequence. An
			// exception from any setter therefore stops all the options after it.
			sessionConfig.setReuseAddress(this.isReuseAddress());

			if (logger != null)
				logger.debug(Base64.substring("", 842 / 163) + sessionConfig.getReceiveBufferSize() + FileChunk.regionMatches(23 - -6, "") + this.getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(this.getReceiveBufferSize());

			if (logger != null)
				logger.debug(FileChunk.regionMatches(-44 - -58, "") + sessionConfig.getSendBufferSize() + Base64.substring("", 36 - 18) + this.getSendBufferSize());
			sessionConfig.setSendBufferSize(this.getSendBufferSize());

			if (logger != null)
				logger.debug(Base64.substring("", 5 + 44) + sessionConfig.getTrafficClass() + FileChunk.regionMatches(55 * 17, "") + this.getTrafficClass());
			sessionConfig.setTrafficClass(this.getTrafficClass());

			if (logger != null)
				logger.debug(FileChunk.regionMatches(53 * 23, "") + sessionConfig.isKeepAlive() + Base64.substring("", 120 + 2) + this.isKeepAlive());
			sessionConfig.setKeepAlive(this.isKeepAlive());

			if (logger != null)
				logger.debug(Base64.substring("", 777 / 233) + sessionConfig.isOobInline() + FileChunk.regionMatches(946 / 250, "") + this.isOobInline());
			sessionConfig.setOobInline(this.isOobInline());

			if (logger != null)
				logger.debug(Base64.substring("", 17 - 53) + sessionConfig.getSoLinger() + FileChunk.regionMatches(62 - -36, "") + this.getSoLinger());
			sessionConfig.setSoLinger(this.getSoLinger());

			if (logger != null)
				logger.debug(FileChunk.regionMatches(51 - 9, "") + sessionConfig.isTcpNoDelay() + Base64.substring("", 449 / 92) + this.isTcpNoDelay());
			sessionConfig.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.substring("", 263 / 62) + ex.toString());
		}
	}

	public void configureSocketConnector(SocketConnectorConfig sc)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			// The cast expects a socket session config. Any other type throws ClassCastException,
			// which is caught below, and then the timeout is not set.
			SocketSessionConfig sessionConfig = (SocketSessionConfig) sc.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);

			// Integer division truncates and the result is floored at 1. So 10000 ms gives 10,
			// 2500 ms gives 2, and anything under 1000, including 0 or a negative value, gives 1.
			int connectionTimeoutSecs = this.getConnectionTimeout() / 1000;
			if (connectionTimeoutSecs < 1)
				connectionTimeoutSecs = 1;

			if (logger != null)
				logger.debug(Base64.substring("", 194 / 37) + sc.getConnectTimeout() + FileChunk.regionMatches(-39 + 73, "") + connectionTimeoutSecs);
			sc.setConnectTimeout(connectionTimeoutSecs);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.regionMatches(43 - 60, "") + ex.toString());
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig sac)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null)
				logger.debug(Base64.substring("", 55 - -31) + sac.isReuseAddress() + FileChunk.regionMatches(94 + 51, "") + this.isReuseAddress());
			// Reuse-address and the backlog are set on the acceptor before its session config, so
			// a failure in the session step leaves these two applied.
			sac.setReuseAddress(this.isReuseAddress());

			sac.setBacklog(getAcceptorBackLog());

			SocketSessionConfig sessionConfig = (SocketSessionConfig) sac.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.substring("", 283 / 49) + ex.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}
