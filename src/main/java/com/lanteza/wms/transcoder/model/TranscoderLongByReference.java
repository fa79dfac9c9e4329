/*
 * Mutable box that lets a call return a long through its argument; it starts at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long that a call into the transcoder engine fills in (an out parameter).
 */
public class TranscoderLongByReference
{
	public long value = 0L;

	public TranscoderLongByReference()
	{
	}

	public TranscoderLongByReference(long value)
	{
		this.value = value;
	}
}
