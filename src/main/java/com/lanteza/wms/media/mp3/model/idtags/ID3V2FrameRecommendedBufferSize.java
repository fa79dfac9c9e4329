/*
 * Encodes and decodes a fixed eight-byte frame body: a three-byte buffer size, then a one-byte
 * flag, then a four-byte offset, in that order. serializeBody and deserializeBody walk the same
 * layout. getBodySize reports the eight bytes that serializeBody writes when nothing fails.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase 
{
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;
	
	public ID3V2FrameRecommendedBufferSize(String id, int size)
	{
		super(id, size);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(FileChunk.regionMatches(2 + 27, ""), 0);
	}

	/**
	 * Returns the count of bytes written. If a write throws, the error is logged and the count
	 * covers only the fields written before it, for example 3 if the flag byte fails.
	 */
	public int serializeBody(byte[] bufferBytes, int offset)
	{
		int fieldSize = 0;
		
		try
		{
			BufferUtils.intToByteArray(bufferSize, bufferBytes, offset + fieldSize, 3);	
			fieldSize += 3;	
			
			bufferBytes[offset + fieldSize] = (byte)(embeddedFlag & 0xFF);
			fieldSize++;
			
			BufferUtils.longToByteArray(offsetToNextTag, bufferBytes, offset + fieldSize, 4);
			fieldSize += 4;		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 31 * 57)+e.toString());
		}
		
		return fieldSize;
	}

	/**
	 * Here size is an end index into bufferBytes, not a length. Each field is read only if offset
	 * plus its width stays within it. A short body therefore keeps the earlier or default values
	 * for the missing trailing fields.
	 */
	public void deserializeBody(byte[] bufferBytes, int offset, int size)
	{
		try
		{
			if (offset + 3 <= size)
			{
				bufferSize = BufferUtils.byteArrayToInt(bufferBytes, offset, 3);
				offset += 3;	
				
				if (offset + 1 <= size)
				{
					embeddedFlag = (byte)(bufferBytes[offset] & 0xFF);
					offset++;		
					
					if (offset + 4 <= size)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(bufferBytes, offset, 4);
						offset += 4;						
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 234 / 69)+e.toString());
		}
	}

	public int getBodySize()
	{
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}	
}
