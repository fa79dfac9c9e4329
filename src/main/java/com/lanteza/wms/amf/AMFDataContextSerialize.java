/*
 * Holds the state of one AMF write: the current and target encodings plus reference tables for
 * objects, strings and traits. Each get…Reference call either returns an existing index or assigns
 * the next index and returns -1. A -1 tells the caller to write the value inline, so table order
 * always matches write order.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one AMF write: the encoding being written now (0 or 3), the encoding the receiver
 * accepts (target), and the AMF3 string, object and trait reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * An identity map, so only the very same instance becomes a reference. Two objects with equal
	 * contents are both written inline.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	/**
	 * Strings are matched by value, not identity.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();
	private Map<String, Integer> traits = new HashMap<String, Integer>();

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

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Index of an object already written, or -1 after adding it to the table.
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// The new index is the table size before insertion: the first object gets 0 and the second
		// gets 1.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	/**
	 * Index of a traits description already written (key: class name and member names), or -1 after adding it.
	 */
	public int getTraitsReference(String key)
	{
		Integer ref = traits.get(key);
		if (ref != null)
			return ref.intValue();
		traits.put(key, new Integer(traits.size()));
		return -1;
	}

	/**
	 * AMF3 string: by reference when it was written before, the empty string never goes in the table.
	 */
	public void writeString(DataOutputStream out, String value) throws IOException
	{
		// Null and empty strings are both written as the zero-length string and take no table
		// slot. Indices therefore count only non-empty strings.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer ref = strings.get(value);
		if (ref != null)
		{
			// Writing "a" twice gives the header 3 and the byte the first time, then 0 << 1 = 0
			// the second time.
			AMF3Utils.serializeInt(out, ref.intValue() << 1);
			return;
		}
		strings.put(value, new Integer(strings.size()));
		byte[] bytes = AMF3Utils.toUTF8(value);
		// The length is in UTF-8 bytes, not chars. A two-byte string gets the header (2 << 1) | 1
		// = 5.
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
