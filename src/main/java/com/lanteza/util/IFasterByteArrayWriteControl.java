/*
 * Each call gives src, start or end, the message type and its data.
 */
package com.lanteza.util;

/**
 * An output stream that is told where a stream's control messages start and end in what is written to it.
 */
public interface IFasterByteArrayWriteControl
{
	public abstract void writeControl(int src, boolean start, int type, Object data);
}
