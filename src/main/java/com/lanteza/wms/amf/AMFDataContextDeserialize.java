/*
 * Holds the state of one AMF read, shared by every value read from one buffer. The reference
 * tables grow in the order values are read, so an index in the stream is valid only if every
 * earlier value was registered in that same order.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one AMF read: the current encoding (0 or 3), the AMF0 object reference table, the AMF3
 * string, object and trait reference tables, and the U29 header that the dispatcher has read for
 * the object it hands on.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMFDataObjTraits> traits = new ArrayList<AMFDataObjTraits>();
	private boolean intDataSet = false;
	private int intData = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * The dispatcher stores the U29 header it has already read here. The next value's deserialize
	 * takes it with clearIntData.
	 */
	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	/**
	 * Returns the stored header and resets the flag, so only the first reader after setIntData
	 * sees it. Later readers read their header from the buffer.
	 */
	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}

	/**
	 * The table is chosen by the encoding in force at the time of the call. Switching encoding
	 * partway through a read therefore changes which table later indices resolve against.
	 */
	public void addObject(AMFData obj)
	{
		if (isAMF0())
			objects0.add(obj);
		else
			objects3.add(obj);
	}

	/**
	 * Resolves through the same encoding-based choice as addObject. An index outside the table
	 * throws IllegalArgumentException instead of returning null.
	 */
	public AMFData getObject(int ref)
	{
		List<AMFData> objects = isAMF0() ? objects0 : objects3;
		if (ref < 0 || ref >= objects.size())
			throw new IllegalArgumentException("AMF object reference out of range: " + ref);
		return objects.get(ref);
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int ref)
	{
		if (ref < 0 || ref >= strings.size())
			throw new IllegalArgumentException("AMF3 string reference out of range: " + ref);
		return strings.get(ref);
	}

	public void addTraits(AMFDataObjTraits value)
	{
		traits.add(value);
	}

	public AMFDataObjTraits getTraits(int ref)
	{
		if (ref < 0 || ref >= traits.size())
			throw new IllegalArgumentException("AMF3 traits reference out of range: " + ref);
		return traits.get(ref);
	}
}
