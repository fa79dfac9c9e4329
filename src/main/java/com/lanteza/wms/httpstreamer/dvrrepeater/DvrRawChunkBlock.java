/*
 * Holds one DVR chunk with an index and type, and converts it to and from a versioned binary
 * record. The record is a version byte, then index and type as ints, then an int length and the
 * bytes from DvrChunk.serialize(false), with length 0 when there are no chunk bytes. Both
 * directions log and swallow exceptions instead of throwing.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private final static Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	
	/**
	 * -1 marks an unset index or type; serialize writes nothing while either is negative or chunk
	 * is null.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}
	public int getType()
	{
		return type;
	}
	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	public DvrRawChunkBlock()
	{
		super();
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk dvrChunk)
	{
		super();
		this.index = index;
		this.type = type;
		this.chunk = dvrChunk;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// An incomplete block produces no bytes, only a warning, so the byte-array form
			// returns an empty array for it.
			if (index>=0 && type>=0 && chunk != null)
			{
				dos.writeByte(1);				// version
				dos.writeInt(index);
				dos.writeInt(type);
				byte[] chunkInfoBuff = chunk.serialize(false);
				if (chunkInfoBuff != null && chunkInfoBuff.length > 0)
				{
					dos.writeInt(chunkInfoBuff.length);
					dos.write(chunkInfoBuff);
				}
				else
					dos.writeInt(0);
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.substring("",22+71)+index+com.lanteza.util.Base64.substring("",564/178)+type+com.lanteza.util.Base64.substring("",33*7)+chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.io.FileChunk.regionMatches(762/157, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes to an in-memory stream; an empty result means the block was incomplete or writing
	 * failed before any output.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	public void deserialize(byte[] buff)
	{
		deserialize(ByteBuffer.wrap(buff));
	}
	
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is read to advance the position but is not otherwise checked.
			byte version = bb.get();
			
			index = bb.getInt();
			type = bb.getInt();
			
			int length = bb.getInt();
			// Length 0 leaves chunk unchanged; a length larger than the remaining bytes raises
			// BufferUnderflowException, which the catch below logs while index and type stay
			// already updated.
			if (length > 0)
			{
				if (length > bb.remaining())
					throw new BufferUnderflowException();
				byte[] buff3 = new byte[length];
				bb.get(buff3, 0, length);
				chunk = new DvrChunk();
				chunk.deserialize(buff3);
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the buffer's capacity and position, and the block keeps
			// whatever fields were read before the error.
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.io.FileChunk.regionMatches(625/176, "")+bb.capacity()+""+bb.position()+com.lanteza.io.FileChunk.regionMatches(-34-15, "")+e.toString());
			e.printStackTrace();
		}
		
	}

	@Override
	public String toString()
	{
	    return String.format(com.lanteza.util.Base64.substring("",97+2), index,type,chunk);
	}
	
}
