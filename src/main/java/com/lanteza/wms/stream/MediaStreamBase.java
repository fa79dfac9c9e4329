/*
 * Exposes three public static fields and no methods, so all readers and writers access them
 * directly.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The server-wide tables that streams, clients and applications read: the licence information
 * ({@link #sinfo}), the product name sent in protocol headers ({@link #p}) and the server name
 * ({@link #serverName}). They are filled only by the server's licence loading; until a valid
 * licence is loaded they hold nothing that passes a check.
 */
public class MediaStreamBase
{
	/**
	 * Each single call on the wrapped map is atomic, but iterating it requires holding the map's
	 * lock.
	 */
	public static final Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());

	public static String p = "";

	public static String serverName = "";
}
