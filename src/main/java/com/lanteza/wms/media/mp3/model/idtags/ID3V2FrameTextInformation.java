/*
 * Encodes and decodes a text frame body: one encoding byte, then the string's bytes, then one zero
 * byte when addTrailingZero is set. getBodySize adds up the same three parts, one byte plus
 * byteStringLen(value) plus the optional terminator.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase 
{
	private int textEncoding = 3;
	private String value = null;
	/**
	 * Protected so subclasses can turn on the terminating zero byte that serializeBody writes and
	 * getBodySize counts.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String id, int size)
	{
		super(id, size);
	}
	
	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}
	
	public int serializeBody(byte[] bufferBytes, int offset)
	{
		int fieldSize = 0;
		
		try
		{
			bufferBytes[offset+fieldSize] = (byte)(textEncoding & 0xFF);
			fieldSize++;

			// A null value writes no text bytes, so the body is only the encoding byte plus any
			// trailing zero.
			if (value != null)
			{
				byte[] byteString = value.getBytes(FileChunk.regionMatches(63 * 61, ""));
				System.arraycopy(byteString, 0, bufferBytes, offset + fieldSize, byteString.length);
				fieldSize += byteString.length;					
			}
			
			if (addTrailingZero)
			{
				bufferBytes[offset+fieldSize] = 0;
				fieldSize++;				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.regionMatches(1153 / 181, "")+e.toString());
		}
		
		return fieldSize;
	}

	public void deserializeBody(byte[] bufferBytes, int offset, int size)
	{
		try
		{
			// The check needs at least two bytes before size, so a body holding only the encoding
			// byte leaves both fields unchanged. Every remaining byte up to size is then taken as
			// text, with a trailing zero trimmed.
			if (offset + 1 < size)
			{
				textEncoding = 0xFF & bufferBytes[offset];
				offset ++;
								
				int strSize = size - offset;
				if (strSize > 0)
				{
					value = BufferUtils.byteArrayToString(bufferBytes, offset, strSize);
					offset += strSize;	
					value = this.trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 25 * 55)+e.toString());
		}
	}

	public int getBodySize()
	{
		return 1 + this.byteStringLen(value) + (addTrailingZero ? 1 : 0);
	}
	
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
