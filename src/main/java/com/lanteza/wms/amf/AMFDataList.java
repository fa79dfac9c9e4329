/*
 * Holds an ordered sequence of AMFData values that is read from a buffer and written to a stream
 * as back-to-back encoded values, with no count or terminator around them. The constructors set
 * type code 10, and any constructor given bytes decodes them at once. The add and set overloads
 * wrap primitives, strings and dates in AMFDataItem. Decoding reads inner values until the buffer
 * is used up. Encoding writes each item in order: before any item that needs it, it writes marker
 * byte 17 and raises the context's object encoding, and it resets the encoding to 0 after every
 * item.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Backing list of AMFData. The getters and loops cast each element, so only AMFData values, or
	 * null through add or set, should go in.
	 */
	private List items = new ArrayList();
	
	public AMFDataList()
	{
		type = 10;
	}
	
	public AMFDataList(byte[] data)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int offset, int length)
	{
		type = 10;
		// The wrapped buffer starts at offset and has its limit at offset+length, so decoding
		// reads only that slice of the array.
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataList(ByteBuffer data)
	{
		type = 10;
		deserialize(data);
	}

	public AMFDataList(ByteBuffer data, AMFDataContextDeserialize context)
	{
		type = 10;
		deserialize(data, context);
	}

	/**
	 * An index at or past the end returns null instead of throwing, but a negative index still
	 * reaches List.remove and throws.
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
			return (AMFData)items.remove(index);
		return null;
	}
	
	public int size()
	{
		return items.size();
	}
	
	public void add(AMFData data)
	{
		items.add(data);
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

	public void add(Date data)
	{
		items.add(new AMFDataItem(data));
	}

	public void add(boolean data)
	{
		items.add(new AMFDataItem(data));
	}

	/**
	 * Inserts at index and shifts later items right. The index must be in 0..size, or List.add
	 * throws.
	 */
	public void add(int index, AMFData data)
	{
		items.add(index, data);
	}

	public void add(int index, String data)
	{
		items.add(index, new AMFDataItem(data));
	}
	
	public void add(int index, double data)
	{
		items.add(index, new AMFDataItem(data));
	}

	public void add(int index, int data)
	{
		items.add(index, new AMFDataItem(data));
	}

	public void add(int index, long data)
	{
		items.add(index, new AMFDataItem(data));
	}

	public void add(int index, Date data)
	{
		items.add(index, new AMFDataItem(data));
	}

	public void add(int index, boolean data)
	{
		items.add(index, new AMFDataItem(data));
	}

	/**
	 * Replaces an existing slot. Unlike get, an index at or past the end throws here.
	 */
	public void set(int index, AMFData data)
	{
		items.set(index, data);
	}

	public void set(int index, String data)
	{
		items.set(index, new AMFDataItem(data));
	}
	
	public void set(int index, double data)
	{
		items.set(index, new AMFDataItem(data));
	}

	public void set(int index, int data)
	{
		items.set(index, new AMFDataItem(data));
	}

	public void set(int index, long data)
	{
		items.set(index, new AMFDataItem(data));
	}

	public void set(int index, Date data)
	{
		items.set(index, new AMFDataItem(data));
	}

	public void set(int index, boolean data)
	{
		items.set(index, new AMFDataItem(data));
	}
	
	/**
	 * Returns -1 when the index is at or past the end or the slot holds null. Any other exception,
	 * such as one from a negative index, is logged with a stack trace and also gives -1.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			
			AMFData data = (AMFData)items.get(index);
			if (data == null)
				return -1;
			
			return data.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(com.lanteza.util.Base64.substring("",18+99)+e.toString());
			e.printStackTrace();
		}
		
		return -1;
	}

	/**
	 * Returns null for an index at or past the end. Any exception from the list is logged and also
	 * gives null.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			
			return (AMFData)items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.regionMatches(13*39, "")+e.toString());
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The typed getters cast the element to AMFDataItem, so a slot holding another AMFData
	 * subclass throws ClassCastException. A missing item yields null or a zero or false default.
	 */
	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.toString() :  null;
	}
	
	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.intValue() :  0;
	}
	
	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.longValue() :  0;
	}
	
	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.doubleValue() :  0.0;
	}
	
	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.floatValue() :  0.0f;
	}
	
	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.shortValue() :  0;
	}
	
	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.byteValue() :  0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return item != null ? item.booleanValue() :  false;
	}

	/**
	 * The value is returned only when the item's type code is 11; any other item gives null, so
	 * numbers are never turned into dates.
	 */
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		return (Date)(item != null ? (item.getType()==11 ? item.getValue() : null) : null);
	}

	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj) get(index);
	}

	@Override
	public void deserialize(ByteBuffer data)
	{
		// Creates a new context for this call alone and delegates to the context-taking overload.
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		deserialize(data, ctx);
	}
	
	@Override
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			// Reads one value per pass until nothing remains. Because there is no element count,
			// any trailing bytes in the buffer become extra items.
			while(data.hasRemaining())
			{
				AMFData obj = AMFData.deserializeInnerObject(data, context);
				
				// A null result is logged and skipped, so the list can hold fewer items than the
				// values read.
				if (obj != null)
					items.add(obj);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.regionMatches(438/71,""));
				
				// Resetting to 0 after each value keeps an encoding switch made while reading one
				// value from carrying over to the next.
				context.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			// Any exception stops decoding, and the items read so far stay in the list. The buffer
			// position and limit are logged, and with debug enabled the backing array is dumped
			// too.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(com.lanteza.util.Base64.substring("",207/62)+data.position()+"" + data.limit()+com.lanteza.util.Base64.substring("",0-60-63)+e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.regionMatches(399/110,"") + DebugUtils.formatBytes(data.array())+com.lanteza.util.Base64.substring("",105-14));
				e.printStackTrace();
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		serialize(out, context, null);
	}

	@Override
	public void serialize(DataOutputStream out, int amfVersion)
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(amfVersion);
		serialize(out, context, null);
	}
	
	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out, context, null);
	}
	
	/**
	 * When writeBytes is not null, it is written as a prefix ahead of the items.
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte writeBytes[])
	{
		try
		{
			if (writeBytes != null)
				out.write(writeBytes);
			int amfVersion = context.getTargetEncoding();
			for(AMFData item:(List<AMFData>)items)
			{
				// Byte 17 is written only when the current object encoding is below the target and
				// triggerAMF3Switch accepts the item. Example: with target 3 and encoding 0, a
				// triggering item gets 17, the encoding is set to 3, and the item is written. The
				// reset to 0 then makes the next triggering item get its own 17.
				if (context.getObjectEncoding() < amfVersion && triggerAMF3Switch(item))
				{
					out.write(17);
					context.setObjectEncoding(amfVersion);
				}
				
				item.serialize(out, context);

				context.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(com.lanteza.util.Base64.substring("",32-54)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public byte[] serialize()
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		return serialize(context);
	}

	@Override
	public byte[] serialize(int amfVersion)
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(amfVersion);
		return serialize(context);
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}
	
	public byte[] serialize(AMFDataContextSerialize context, byte writeBytes[])
	{
		// Returns whatever reached the in-memory buffer, so after a swallowed failure the array
		// holds only the bytes written before the error.
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		serialize(new DataOutputStream(dataOut), context, writeBytes);
		return dataOut.toByteArray();
	}

	@Override
	public Object getValue()
	{
		// Returns the live backing list itself, so changes made through it change this object.
		return items;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(com.lanteza.util.Base64.substring("",361/82));
		int idx = 0;
		// Writes one line per item, prefixed by its index. Items with type code 3 use a different
		// separator string from the rest.
		for(AMFData value:(List<AMFData>)items)
		{
			AMFData item = (AMFData) value;
			if (item.getType() == 3)
				out.append(""+idx+com.lanteza.util.Base64.substring("",107+81)+item.toString()+"\n");
			else
				out.append(""+idx+FileChunk.regionMatches(7*53,"")+item.toString()+"\n");

			idx++;
		}
		return out.toString();
	}

}
