/*
 * Collects DvrRawChunkBlock objects and packs them into one versioned record: a version byte, the
 * block count, then each block as an int length followed by its serialized bytes. Deserialization
 * reads that layout back, rebuilding each non-empty block and appending it to the current list.
 * Errors in both directions are logged and swallowed.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;
	/**
	 * setBlockList can replace this with any list, including null, which getNumberChunks reports
	 * as 0 and serialize treats as empty.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();
	
	public void addChunk(DvrRawChunkBlock block)
	{
		blockList.add(block);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}
	
	/**
	 * The list is stored as given, not copied, so later changes made by the caller show up here.
	 */
	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public int getNumberChunks()
	{
		if (blockList == null)
			return 0;
		return blockList.size();
	}

	public void serialize(DataOutputStream dos)
	{
		
		try
		{
			// A null or empty list writes nothing, not even the version byte, so the byte-array
			// form returns an empty array.
			if (blockList != null && !blockList.isEmpty())
			{
				dos.writeByte(1);				// version
				dos.writeInt(blockList.size());
				for(DvrRawChunkBlock block : blockList)
				{
					byte[] buff = block.serialize();
					// An incomplete block serializes to zero bytes and is written as length 0, so
					// each counted entry still has a length field.
					if (buff != null && buff.length > 0)
					{
						dos.writeInt(buff.length);
						dos.write(buff);				
					}
					else
					{
						dos.writeInt(0);				
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(com.lanteza.util.Base64.substring("",1423/250)+blockList);
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.substring("",-5-38)+e.toString());
			e.printStackTrace();
		}

	}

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
			byte version = bb.get();
			
			int size = bb.getInt();
			// Blocks are appended rather than replacing the list, so deserializing into a holder
			// that already has blocks adds to them.
			if (size > 0)
			{
				for(int i=0;i<size;i++)
				{
					int length = bb.getInt();
					// A length-0 entry is skipped without creating a block, so the list can end up
					// shorter than size; e.g. a count of 3 with one empty entry yields 2 blocks.
					if (length > 0)
					{
						// A length running past the buffer throws, and the catch below keeps the
						// blocks already added.
						if (length > bb.remaining())
							throw new BufferUnderflowException();
						byte[] buff3 = new byte[length];
						bb.get(buff3, 0, length);
						DvrRawChunkBlock block = new DvrRawChunkBlock();
						block.deserialize(buff3);
						addChunk(block);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.substring("",81+126)+bb.capacity()+""+bb.position()+com.lanteza.util.Base64.substring("",3*21)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	

}
