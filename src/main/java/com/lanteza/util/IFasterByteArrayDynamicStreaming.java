/*
 * Two getters, each returning a list of MINA ByteBuffers: one for what goes before the body, one
 * for what goes after.
 */
package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * An output stream that keeps the blocks to send before and after the body apart.
 */
public interface IFasterByteArrayDynamicStreaming
{
	public abstract List<ByteBuffer> getBeforeBlocks();

	public abstract List<ByteBuffer> getAfterBlocks();
}
