/*
 * In FasterByteArrayOutputStream, byReference false gives a plain copying write.
 */
package com.lanteza.util;

/**
 * An output stream that can take a byte range by reference, holding the caller's array rather than a copy.
 */
public interface IFasterByteArrayWriteReference
{
	public abstract void write(byte[] buf, int offset, int len, boolean byReference);
}
