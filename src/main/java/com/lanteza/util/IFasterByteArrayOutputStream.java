/*
 * Redeclares the write methods of OutputStream as abstract without a throws clause, so code
 * holding this type can write without catching IOException. Besides writing, implementations
 * report their size, clear with reset, and hand out their contents as a block list, as one buffer
 * or as an array; FasterByteArrayOutputStream is the block-based implementation.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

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

	/**
	 * Encrypts the bytes held, in order, with the stream cipher of the outgoing direction; with skipFirstByte
	 * the first byte (the RTMPT response's leading byte) stays as it is.
	 */
	public abstract void encrypt(IRTMPEncrypt encrypter, boolean skipFirstByte);
}
