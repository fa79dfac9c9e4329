/*
 * Provides a single no-argument method that restarts a stream's timecodes.
 */
package com.lanteza.wms.stream;

/**
 * A stream whose timecodes can be restarted, for example when its source reconnects.
 */
public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
