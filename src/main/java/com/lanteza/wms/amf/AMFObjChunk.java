/*
 * Holds a slice of a byte array (buffer, offset, len) in public fields. AMFObj fills it with its
 * own copy starting at offset 0.
 */
package com.lanteza.wms.amf;

/**
 * One received chunk of an RTMP message body.
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
