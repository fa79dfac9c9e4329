/*
 * One yes-or-no answer per recorder name and stream; nothing else is asked of an implementer.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a published stream is recorded by the named DVR recorder.
 */
public interface ILiveStreamDvrRecorderControl
{
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
