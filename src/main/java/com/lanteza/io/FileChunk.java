package com.lanteza.io;

/**
 * Class used to hold information about a chunk of a file
 */
public class FileChunk
{
	private byte[] buffer = null; 	// buffer used for reading/writing data
	private int limit = 0; 			// size of the buffer to allocate
	private int length = 0; 		
	private long pos = 0; 			// position in the file
	private int offset = 0;		
	
	public FileChunk(long pos, int length)
	{
		this.limit = length;
		this.pos = pos;
	}

	public void allocate()
	{
		if(buffer == null)
			buffer = new byte[limit];
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
	public int getLength()
	{
		return length;
	}
	public void setLength(int length)
	{
		this.length = length;
	}
	public long getPos()
	{
		return pos;
	}
	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}
	
	public void setLimit(int length)
	{
		this.limit = length;
	}

	public int getOffset()
	{
		return offset;
	}
	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
    // XORs each character with the masked key; the key advances by one per character
    public static String regionMatches(int key, String cSrc )
    {
		char chars[] = cSrc.toCharArray();
		int cl = chars.length;
		int mask = ((4 << 4 + 1) - 1) ^ 0x20;

		for (int i = 0; i != cl; i++,key++ )
		{
			chars[i] = (char)((key & mask) ^ chars[i]);
		}
		return String.valueOf(chars, 0, cl).intern();
	}
}
