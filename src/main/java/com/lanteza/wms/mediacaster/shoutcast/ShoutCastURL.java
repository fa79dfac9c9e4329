/*
 * Holds a ShoutCast source address as ip, port, path and an optional query, and formats it back
 * into text.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;

public class ShoutCastURL
{
	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;

	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}
	public String getIp()
	{
		return ip;
	}
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public String getPath()
	{
		return path;
	}
	
	public String getPathWithQuery()
	{
		// The query is added after '?' only when non-null, so an empty query still leaves a
		// trailing '?'.
		return path+(query == null ? "" : "?"+query);
	}
	public void setPath(String path)
	{
		this.path = path;
	}
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
	
	@Override
	public String toString()
	{
		// Uses the same path-and-query rule as getPathWithQuery, after a lookup fragment and
		// ip:port.
		return FileChunk.regionMatches(108 + 118, "")+ip+":"+port+path+(query == null ? "" : "?"+query);
	}
	
	public String getQuery()
	{
		return query;
	}
	public void setQuery(String query)
	{
		this.query = query;
	}
}
