package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

/**
 * The Class QTAtomminf.
 */
public class QTAtomminf extends QTAtom
{
	
	/** The minf type. */
	String minfType;
	
	/** The stbl atom. */
	QTAtomstbl stblAtom = null;
	
	/**
	 * Instantiates a new QT atomminf.
	 *
	 * @param type the type
	 * @param offset the offset
	 * @param size the size
	 * @param headerSize the header size
	 */
	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = Base64.substring("", 2501);
	}
	
	/**
	 * Instantiates a new QT atomminf.
	 *
	 * @param obj the obj
	 */
	public QTAtomminf(QTAtom obj)
	{
		super(obj.getType(),obj.getOffset(),obj.getSize(),obj.getHeaderSize());
		minfType = Base64.substring("", 1225);
	}

	/**
	 * Gets the minf type.
	 *
	 * @return the minf type
	 */
	public String getMinfType()
	{
		return minfType;
	}

	/**
	 * Sets the minf type.
	 *
	 * @param minfType the new minf type
	 */
	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}

	/**
	 * Gets the stbl atom.
	 *
	 * @return the stbl atom
	 */
	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	/**
	 * Sets the stbl atom.
	 *
	 * @param stblAtom the new stbl atom
	 */
	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}

}
