/*
 * Fields start empty: no name, payload type -1, no payt string and no hinf entries.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The udta atom of a movie or track: its name and, for hint tracks, the payload type (payt) and the hint
 * information entries (hinf) that QTUtils.parseAtomudta reads.
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * -1 until a payt entry sets it.
	 */
	private int paytType = -1;
	private String paytStr = null;
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String type, byte[] data)
	{
		// A repeated type replaces the earlier bytes, and new types keep the order they were added
		// in.
		hinfData.put(type, data);
	}
}
