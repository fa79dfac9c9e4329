/*
 * Keeps the named data encodes of a session in insertion order, behind one lock.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data side of a transcoder session: its lock and the data encode sessions.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
			// Adding a name again replaces the encode and keeps the name's first place in
			// iteration order; getEncode returns null for an unknown name.
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}
