/*
 * Holds an AMF3 byte array and reads or writes it as a U29 header followed by raw bytes. In an
 * AMF0 stream the write first emits the avmplus marker and switches the context to AMF3 for this
 * one value, then switches back. Reads and writes both register the instance in the context's
 * object table, so a later occurrence of the same instance is written as a reference.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * AMF3 byte array. AMF0 has no such type: there it is written behind the avmplus marker.
 */
public class AMFDataByteArray extends AMFData
{
	/**
	 * Never null: the constructor default and setValue both store an empty array rather than null,
	 * so size and toString need no null check.
	 */
	private byte[] value = new byte[0];

	public AMFDataByteArray()
	{
		type = DATA_TYPE_BYTEARRAY;
	}

	public AMFDataByteArray(byte[] value)
	{
		type = DATA_TYPE_BYTEARRAY;
		setValue(value);
	}

	public void setValue(byte[] value)
	{
		this.value = value == null ? new byte[0] : value;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public byte[] getBytes()
	{
		return value;
	}

	public int size()
	{
		return value.length;
	}

	@Override
	public void deserialize(ByteBuffer data)
	{
		AMFDataContextDeserialize context = createContextDeserialize();
		context.setObjectEncoding(3);
		deserialize(data, context);
	}

	@Override
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			// The header was either read already by the dispatcher and handed over through the
			// context, or it is read here. Shifting right by one drops the low flag bit, so a
			// header of 11 gives a 5-byte array.
			int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(data);
			value = new byte[header >> 1];
			data.get(value);
			// This object is registered after its bytes are read, so its index is the next free
			// slot in the table for the current encoding.
			context.addObject(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			boolean switched = false;
			if (context.isAMF0())
			{
				out.write(AMF0_AVMPLUS);
				context.setObjectEncoding(3);
				switched = true;
			}
			out.write(AMF3_BYTEARRAY);
			// The first write of an instance returns -1 and is written inline, e.g. 3 bytes give
			// the header (3 << 1) | 1 = 7. A later write of the same instance returns its index,
			// written as index << 1.
			int ref = context.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				AMF3Utils.serializeInt(out, (value.length << 1) | 1);
				out.write(value);
			}
			// Restoring encoding 0 matters: any sibling values that follow must again be written
			// in AMF0.
			if (switched)
				context.setObjectEncoding(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "{ByteArray[" + value.length + "]}";
	}
}
