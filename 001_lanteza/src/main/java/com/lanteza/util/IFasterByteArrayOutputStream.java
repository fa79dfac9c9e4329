package com.lanteza.util;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Base of the response body streams (callers hand it on as an OutputStream): bytes held in a list of blocks
 * that the server writes out as they are.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(int b);

	public abstract void write(byte[] buf);

	public abstract void write(byte[] buf, int offset, int len);

	public abstract int size();

	public abstract void reset();

	public abstract List<ByteBuffer> getBuffers();

	public abstract ByteBuffer toByteBuffer();

	public abstract byte[] toByteArray();
}
