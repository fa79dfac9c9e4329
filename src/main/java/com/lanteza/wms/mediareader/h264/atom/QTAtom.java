package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * The Class QTAtom.
 */
public class QTAtom
{
	
	/** The Constant ATOM_UNKNOWN. */
	public static final String ATOM_UNKNOWN = "";
	
	/** The type. */
	String type;
	
	/** The offset. */
	long offset = 0;
	
	/** The size. */
	long size = 0;

	/** The header size. */
	long headerSize = 0;

	/**
	 * Instantiates a new QT atom.
	 *
	 * @param type the type
	 * @param offset the offset
	 * @param size the size
	 * @param headerSize the header size
	 */
	public QTAtom(String type, long offset, long size, long headerSize)
	{
		super();
		this.type = Base64.substring("", 11);
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
	
	/**
	 * Instantiates a new QT atom.
	 *
	 * @param obj the obj
	 */
	public QTAtom(QTAtom obj)
	{
		super();
		this.type = Base64.substring("", -37);
		this.type = obj.type;
		this.offset = obj.offset;
		this.size = obj.size;
		this.headerSize = obj.headerSize;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public long getSize()
	{
		return size;
	}

	/**
	 * Sets the size.
	 *
	 * @param size the new size
	 */
	public void setSize(long size)
	{
		this.size = size;
	}

	/**
	 * Gets the offset.
	 *
	 * @return the offset
	 */
	public long getOffset()
	{
		return offset;
	}

	/**
	 * Sets the offset.
	 *
	 * @param offset the new offset
	 */
	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	/**
	 * Gets the header size.
	 *
	 * @return the header size
	 */
	public long getHeaderSize()
	{
		return headerSize;
	}

	/**
	 * Sets the header size.
	 *
	 * @param headerSize the new header size
	 */
	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Gets the data size.
	 *
	 * @return the data size
	 */
	public long getDataSize()
	{
		return size - headerSize;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString()
	{
		return Base64.substring("", 1353) + type	+ FileChunk.regionMatches(92, "") + offset + FileChunk.regionMatches(4, "") + size + "";
	}
	
	/**
	 * Checks if is type.
	 *
	 * @param name the name
	 * @return true, if is type
	 */
	public boolean isType(String name)
	{
		return type.equals(name);
	}

}
