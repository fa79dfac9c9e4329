/*
 * Holds an AMF object as a name-to-value map plus a list that records insertion order; reads and
 * writes follow that order. Typed getters look up a member and convert it through AMFDataItem,
 * returning 0, false or null when the member is missing or is not a scalar. Reading handles the
 * AMF0 name/value list and AMF3 objects with traits, registering traits and this object in the
 * context before reading members. Writing produces an AMF0 object, or an AMF0 typed object when a
 * class name is set, or an AMF3 dynamic object with no sealed members.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * AMF object: named members kept in the order they were added (AMF0 object and typed object,
 * AMF3 object with traits).
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * members and order must stay in step. put adds a name to order only once, and remove and
	 * clear update both.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		// Returns a copy, so callers can change it without affecting the object.
		return new ArrayList<String>(order);
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return members.get(order.get(index));
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public int getType(String name)
	{
		AMFData data = members.get(name);
		return data == null ? DATA_TYPE_UNKNOWN : data.getType();
	}

	public void put(String name, AMFData value)
	{
		// A null value is stored as a null item, so serialize finds a value for every name added
		// through put.
		if (value == null)
			value = new AMFDataItem();
		// Replacing an existing name keeps its original position.
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, value);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, long value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		// With a String argument this is List.remove(Object), which removes the name itself, not
		// an index.
		order.remove(name);
		return members.remove(name);
	}

	public void clear()
	{
		order.clear();
		members.clear();
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = members.get(name);
		// Objects and arrays give null here, so the typed getters return their defaults for them.
		return data instanceof AMFDataItem ? (AMFDataItem)data : null;
	}

	public String getString(String name)
	{
		AMFDataItem item = getItem(name);
		// Numbers go through AMFDataItem.toString, so 3.0 comes back as "3". Null and undefined
		// give null.
		return item == null || item.isNull() ? null : item.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.intValue();
	}

	public long getLong(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.doubleValue();
	}

	public float getFloat(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.floatValue();
	}

	public short getShort(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.shortValue();
	}

	public byte getByte(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.byteValue();
	}

	public boolean getBoolean(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? false : item.booleanValue();
	}

	public Date getDate(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? null : item.dateValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public AMFDataArray getArray(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataArray ? (AMFDataArray)data : null;
	}

	@Override
	public Object getValue()
	{
		return members;
	}

	@Override
	public void deserialize(ByteBuffer data)
	{
		deserialize(data, createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// Registered before any member is read, so a member that refers back to this
				// object resolves to it.
				context.addObject(this);
				// Each member starts with a 16-bit name length. A zero length is passed to
				// isObjEnd to test for the end marker. The loop also stops when fewer than two
				// bytes remain.
				while (data.remaining() >= 2)
				{
					int nameLen = data.getShort() & 0xFFFF;
					if (nameLen == 0 && isObjEnd(data, context))
						break;
					String name = AMF3Utils.readUTF8(data, nameLen);
					AMFData obj = AMFData.deserializeInnerObject(data, context);
					if (obj != null)
						put(name, obj);
				}
			}
			else
				deserializeAMF3(data, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	private void deserializeAMF3(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// Either the header handed on by the dispatcher or a fresh read from the buffer.
		int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);

		AMFDataObjTraits traits = null;
		// Bit 1 clear means the traits come from the table at index header >> 2. For example,
		// header 0x05 gives traits index 1.
		if ((header & 0x02) == 0)
			traits = context.getTraits(header >> 2);
		else
		{
			// Header 0x0B (binary 1011) means inline traits, not externalizable, dynamic, and 0
			// sealed names; this is the header serialize writes. Header 0x23 means 2 sealed names
			// and not dynamic.
			boolean externalizable = (header & 0x04) != 0;
			boolean dynamic = (header & 0x08) != 0;
			int sealedCount = header >> 4;
			traits = new AMFDataObjTraits(AMF3Utils.deserializeString(data, context), dynamic, externalizable);
			for (int i = 0; i < sealedCount; i++)
				traits.addSealedName(AMF3Utils.deserializeString(data, context));
			// Added before this object and before its members, matching the order in which the
			// writer assigned the indices.
			context.addTraits(traits);
		}

		context.addObject(this);
		// An empty class name leaves className as it was.
		if (traits.getClassName().length() > 0)
			className = traits.getClassName();

		if (traits.isExternalizable())
		{
			// Flex collections write their content as one value
			AMFData source = AMFData.deserializeInnerObject(data, context);
			if (source != null)
				put("source", source);
			return;
		}

		// Sealed values follow in traits order, without names.
		for (String name : traits.getSealedNames())
		{
			AMFData obj = AMFData.deserializeInnerObject(data, context);
			if (obj != null)
				put(name, obj);
		}

		if (traits.isDynamic())
		{
			// Dynamic members are name/value pairs that end at the first empty name.
			while (data.hasRemaining())
			{
				String name = AMF3Utils.deserializeString(data, context);
				if (name.length() == 0)
					break;
				AMFData obj = AMFData.deserializeInnerObject(data, context);
				if (obj != null)
					put(name, obj);
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				if (className != null && className.length() > 0)
				{
					out.write(AMF0_TYPED_OBJECT);
					// The class name is written as UTF-8 with a 16-bit length.
					AMF3Utils.writeUTF8Short(out, className);
				}
				else
					out.write(AMF0_OBJECT);

				for (Iterator<String> iterator = order.iterator(); iterator.hasNext();)
				{
					String name = iterator.next();
					AMF3Utils.writeUTF8Short(out, name);
					members.get(name).serialize(out, context);
				}
				// An empty name followed by the end marker closes the member list.
				out.writeShort(0);
				out.write(AMF0_OBJECT_END);
			}
			else
			{
				out.write(AMF3_OBJECT);
				// An instance that was already written goes out as index << 1, with no traits or
				// members.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}

				// dynamic object with no sealed members
				String name = className == null ? "" : className;
				// Traits are keyed only by class name, since every object written here uses the
				// same dynamic layout with no sealed names. The first anonymous object writes 0x0B
				// plus the name. The next one finds index 0 and writes (0 << 2) | 1 = 1.
				int traitsRef = context.getTraitsReference(name);
				if (traitsRef >= 0)
					AMF3Utils.serializeInt(out, (traitsRef << 2) | 0x01);
				else
				{
					AMF3Utils.serializeInt(out, 0x0B);
					context.writeString(out, name);
				}

				for (Iterator<String> iterator = order.iterator(); iterator.hasNext();)
				{
					String key = iterator.next();
					// Empty names are skipped because an empty name ends the dynamic member list.
					if (key.length() == 0)
						continue;
					context.writeString(out, key);
					members.get(key).serialize(out, context);
				}
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("{Obj[]: ");
		int idx = 0;
		for (Iterator<String> iterator = order.iterator(); iterator.hasNext();)
		{
			String name = iterator.next();
			if (idx > 0)
				out.append(", ");
			out.append(name + ": " + members.get(name));
			idx++;
		}
		out.append("}");
		return out.toString();
	}
}
