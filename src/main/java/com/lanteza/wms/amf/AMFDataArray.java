/*
 * Holds elements in a list where every add and set here swaps null for an empty AMFDataItem. The
 * typed getters read only AMFDataItem elements and fall back to null, 0 or false. deserialize and
 * serialize handle the array body in the encoding the context reports, calling AMFData for each
 * element.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dense AMF array (AMF0 strict array, AMF3 array without associative members).
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		// Out-of-range indexes give null rather than an exception, and remove does the same; set
		// and indexed add pass on the list's IndexOutOfBoundsException.
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public void add(AMFData data)
	{
		items.add(data == null ? new AMFDataItem() : data);
	}

	public void add(String data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(double data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(int data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(long data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(boolean data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(Date data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(int index, AMFData data)
	{
		items.add(index, data == null ? new AMFDataItem() : data);
	}

	public void set(int index, AMFData data)
	{
		items.set(index, data == null ? new AMFDataItem() : data);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public void clear()
	{
		items.clear();
	}

	private AMFDataItem getItem(int index)
	{
		AMFData data = get(index);
		// Objects and nested arrays are not AMFDataItem, so the getters below return their
		// defaults for them.
		return data instanceof AMFDataItem ? (AMFDataItem)data : null;
	}

	public String getString(int index)
	{
		AMFDataItem item = getItem(index);
		// An item holding null gives null rather than a text form.
		return item == null || item.isNull() ? null : item.toString();
	}

	public int getInt(int index)
	{
		AMFDataItem item = getItem(index);
		return item == null ? 0 : item.intValue();
	}

	public long getLong(int index)
	{
		AMFDataItem item = getItem(index);
		return item == null ? 0 : item.longValue();
	}

	public double getDouble(int index)
	{
		AMFDataItem item = getItem(index);
		return item == null ? 0 : item.doubleValue();
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = getItem(index);
		return item == null ? false : item.booleanValue();
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	@Override
	public Object getValue()
	{
		// Returns the list itself, not a copy, so changes made through it show in this array.
		return items;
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
				// The array is registered before its elements so that a reference to it from
				// inside them resolves. The count is read as unsigned 32 bits, and reading stops
				// early if the buffer runs out.
				context.addObject(this);
				long count = data.getInt() & 0xFFFFFFFFL;
				for (long i = 0; i < count && data.hasRemaining(); i++)
					add(AMFData.deserializeInnerObject(data, context));
			}
			else
			{
				// AMFData.deserializeInnerObject has usually consumed the header already and left
				// it in the context, which clearIntData hands over; header 0x07 gives a count of
				// 3.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);
				int count = header >> 1;
				context.addObject(this);
				// associative part: a dense array has none, values of others are dropped
				while (data.hasRemaining())
				{
					// Reads name and value pairs until a name is empty; deserializeString returns
					// "" for it, which ends the loop.
					String name = AMF3Utils.deserializeString(data, context);
					if (name.length() == 0)
						break;
					AMFData.deserializeInnerObject(data, context);
				}
				for (int i = 0; i < count && data.hasRemaining(); i++)
					add(AMFData.deserializeInnerObject(data, context));
			}
		}
		catch (Exception e)
		{
			// Elements read before a failure stay in the array; the error is only logged.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(AMF0_STRICT_ARRAY);
				// The AMF0 strict array is a marker, then a 32-bit count, then each element
				// serialized in the same context.
				out.writeInt(items.size());
				for (AMFData item : items)
					item.serialize(out, context);
			}
			else
			{
				out.write(AMF3_ARRAY);
				int ref = context.getObjectReference(this);
				// An array the context already knows is written as a reference header, ref << 1
				// with the inline bit clear, and nothing else.
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// An inline header, then an empty associative part: three items give 0x09, 0x07,
				// 0x01 before the elements, and that 0x01 is what the reader checks to pick a
				// dense array.
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
				for (AMFData item : items)
					item.serialize(out, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		// The output looks like {Array[2]: 0: a, 1: b}, each element in its own toString form.
		out.append("{Array[" + items.size() + "]: ");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				out.append(", ");
			out.append(i + ": " + items.get(i));
		}
		out.append("}");
		return out.toString();
	}
}
