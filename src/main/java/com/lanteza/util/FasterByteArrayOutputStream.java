/*
 * Bytes go into arrays of blockSize bytes. A full block is wrapped and moved to blocks, and a
 * by-reference write closes the open block first so that write order is kept. totalSize counts
 * every byte held, so size never has to walk the blocks. getBuffers returns the closed blocks as
 * duplicates plus a view of the open one; toByteBuffer, toByteArray and encrypt all build on it,
 * and encrypt then replaces everything with one block.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Output stream that grows by blocks instead of copying into ever larger arrays; byte ranges written by
 * reference are held as they are. getBuffers hands the blocks on for writing to the network.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCKSIZE = 10240;

	/**
	 * Closed blocks and by-reference ranges, in write order; the open block is not in this list
	 * until closeBlock runs.
	 */
	protected List<ByteBuffer> blocks = new ArrayList<ByteBuffer>();
	protected int blockSize = DEFAULT_BLOCKSIZE;
	protected byte[] currBlock = null;
	protected int blockPos = 0;		// write position in currBlock
	protected int totalSize = 0;	// bytes held
	protected int count = 0;		// chunk header bytes that the chunked write put in
	protected int currPos = 0;		// the same, since the last reset

	public FasterByteArrayOutputStream()
	{
	}

	/**
	 * A zero or negative size falls back to DEFAULT_BLOCKSIZE, so write always gets a block with
	 * room in it.
	 */
	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize > 0 ? blockSize : DEFAULT_BLOCKSIZE;
	}

	private void closeBlock()
	{
		// An absent or empty block adds nothing, so closeBlock never puts a zero-length buffer
		// into blocks.
		if (currBlock != null && blockPos > 0)
			blocks.add(ByteBuffer.wrap(currBlock, 0, blockPos));
		currBlock = null;
		blockPos = 0;
	}

	public void write(int b)
	{
		write(new byte[]{(byte)b}, 0, 1);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int len)
	{
		while (len > 0)
		{
			// A new array is made only when there is none or the open one is full; with blockSize
			// 4, writing 6 bytes fills one block, closes it and puts the last 2 bytes in a second.
			if (currBlock == null || blockPos >= currBlock.length)
			{
				closeBlock();
				currBlock = new byte[blockSize];
			}
			int copy = Math.min(len, currBlock.length - blockPos);
			System.arraycopy(buf, offset, currBlock, blockPos, copy);
			blockPos += copy;
			offset += copy;
			len -= copy;
			totalSize += copy;
		}
	}

	public void write(byte[] buf, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, offset, len);
			return;
		}
		if (len <= 0)
			return;
		// The open block is closed first so its bytes come before the referenced range in
		// getBuffers; the caller's array is then held, not copied, so later changes to it show in
		// the output.
		closeBlock();
		blocks.add(ByteBuffer.wrap(buf, offset, len));
		totalSize += len;
	}

	/**
	 * Writes len bytes as the body of an RTMP chunk stream at position dtsPos of the body: before each
	 * further chunk of sendChunkSize bytes goes the one-byte chunk header chunkPadByte. Returns the bytes
	 * written, headers included.
	 */
	public int write(byte[] buf, int offset, int len, int dtsPos, byte chunkPadByte, int sendChunkSize)
	{
		int written = 0;
		int bufPos = 0;
		while (len > 0)
		{
			// With sendChunkSize 128, dtsPos 100 and len 200: 28 bytes finish the current chunk;
			// at dtsPos 128 a header byte and 128 bytes follow; at 256 a header byte and the last
			// 44. The method returns 202.
			int chunkLeft = sendChunkSize - (dtsPos % sendChunkSize);
			// No header byte is put before position 0; one goes in only when dtsPos sits exactly
			// on a later chunk boundary.
			if (chunkLeft == sendChunkSize && dtsPos > 0)
			{
				write(new byte[]{chunkPadByte}, 0, 1);
				count++;
				currPos++;
				written++;
			}
			int writeLen = Math.min(chunkLeft, len);
			write(buf, offset + bufPos, writeLen);
			bufPos += writeLen;
			dtsPos += writeLen;
			len -= writeLen;
			written += writeLen;
		}
		return written;
	}

	public int size()
	{
		return totalSize;
	}

	public void reset()
	{
		// count is not cleared here, so it keeps totalling header bytes across resets while
		// currPos starts again at 0.
		blocks = new ArrayList<ByteBuffer>();
		currBlock = null;
		blockPos = 0;
		totalSize = 0;
		currPos = 0;
	}

	public List<ByteBuffer> getBuffers()
	{
		// Closed blocks are duplicated so the caller can move positions without disturbing the
		// held ones; the open block is wrapped fresh on each call and stays open for further
		// writes.
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>(blocks.size() + 1);
		for (ByteBuffer block : blocks)
			ret.add(block.duplicate());
		if (currBlock != null && blockPos > 0)
			ret.add(ByteBuffer.wrap(currBlock, 0, blockPos));
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		// The capacity equals totalSize, so the puts below fill it exactly; the false argument
		// asks for a heap buffer rather than a direct one.
		ByteBuffer ret = ByteBuffer.allocate(totalSize, false);
		// Putting from getBuffers consumes only the duplicates, so the stored blocks can be read
		// again later.
		for (ByteBuffer block : getBuffers())
			ret.put(block);
		ret.flip();
		return ret;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[totalSize];
		toByteBuffer().get(ret);
		return ret;
	}

	/**
	 * Blocks written by reference may be shared, so the bytes are encrypted in a copy that becomes the only
	 * block.
	 */
	public void encrypt(IRTMPEncrypt encrypter, boolean skipFirstByte)
	{
		int offset = skipFirstByte ? 1 : 0;
		// Nothing is left to encrypt, as with a single byte under skipFirstByte; the blocks are
		// then kept as they are.
		if (totalSize <= offset)
			return;
		byte[] data = toByteArray();
		encrypter.encrypt(data, offset, data.length - offset);
		// totalSize stays correct because the single new block has the same length as the bytes it
		// replaces.
		blocks = new ArrayList<ByteBuffer>();
		blocks.add(ByteBuffer.wrap(data));
		currBlock = null;
		blockPos = 0;
	}
}
