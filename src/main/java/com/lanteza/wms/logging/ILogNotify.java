/*
 * Callback that receives each log line's level, logger name, stream, event, code, client and
 * comment.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of each log line that a WMSLogger writes with its context (the server's logNotifier).
 */
public interface ILogNotify
{
	public abstract void onLog(Level level, String logger, IMediaStream stream, String event, String code, int client, String comment);
}
