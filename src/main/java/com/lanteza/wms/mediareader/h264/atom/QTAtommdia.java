package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * The Class QTAtommdia.
 */
public class QTAtommdia extends QTAtom
{
	
	/** The minf atom. */
	QTAtomminf minfAtom = null;
	
	/** The timescale. */
	long timescale = 0;
	
	/** The duration. */
	long duration = 0;
	
	/** The sub type. */
	String subType;
	
	/** The language. */
	int language = 0;
	
	/**
	 * Instantiates a new QT atommdia.
	 *
	 * @param type the type
	 * @param offset the offset
	 * @param size the size
	 * @param headerSize the header size
	 */
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = Base64.substring("", 87);
	}
	
	/**
	 * Instantiates a new QT atommdia.
	 *
	 * @param obj the obj
	 */
	public QTAtommdia(QTAtom obj)
	{
		super(obj.getType(),obj.getOffset(),obj.getSize(),obj.getHeaderSize());
		subType = Base64.substring("", 14);
	}
	
	/**
	 * Gets the minf atom.
	 *
	 * @return the minf atom
	 */
	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	/**
	 * Sets the minf atom.
	 *
	 * @param minfAtom the new minf atom
	 */
	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Gets the minf type.
	 *
	 * @return the minf type
	 */
	public String getMinfType()
	{
		if(minfAtom!=null)
			return minfAtom.getMinfType();
		return Base64.substring("", 5);
	}
	
	/**
	 * Gets the timescale.
	 *
	 * @return the timescale
	 */
	public long getTimescale()
	{
		return timescale;
	}
	
	/**
	 * Sets the timescale.
	 *
	 * @param timescale the new timescale
	 */
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	/**
	 * Gets the duration.
	 *
	 * @return the duration
	 */
	public long getDuration()
	{
		return duration;
	}
	
	/**
	 * Sets the duration.
	 *
	 * @param duration the new duration
	 */
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Gets the sub type.
	 *
	 * @return the sub type
	 */
	public String getSubType()
	{
		return subType;
	}

	/**
	 * Sets the sub type.
	 *
	 * @param subType the new sub type
	 */
	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	/**
	 * Gets the language.
	 *
	 * @return the language
	 */
	public int getLanguage()
	{
		return language;
	}
	
	/**
	 * Sets the language.
	 *
	 * @param language the new language
	 */
	public void setLanguage(int language)
	{
		this.language = language;
	}
	
	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString()
	{
		return FileChunk.regionMatches(91, "") + super.type + Base64.substring("", 39) + super.offset + FileChunk.regionMatches(6, "") + super.size + Base64.substring("", 3465) + timescale + Base64.substring("", 3) + duration + FileChunk.regionMatches(1209, "") + subType + "";
	}
}
