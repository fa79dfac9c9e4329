/*
 * Holds one scalar AMF value as an Object together with the type code that says how to read it.
 * Every setter sets both fields together. serialize picks the AMF0 or AMF3 wire form from the
 * context's current encoding. deserialize takes whatever value the dispatcher reads next and
 * copies it in when it is a scalar.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A single AMF value: number, boolean, string, date, xml, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * The runtime class follows type: Double for numbers, Boolean, String for strings and XML,
	 * Date, and null for null or undefined.
	 */
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		set(value);
	}

	public AMFDataItem(double value)
	{
		set(value);
	}

	public AMFDataItem(int value)
	{
		set(value);
	}

	public AMFDataItem(long value)
	{
		set(value);
	}

	public AMFDataItem(boolean value)
	{
		set(value);
	}

	public AMFDataItem(Date value)
	{
		set(value);
	}

	public void set(String value)
	{
		this.value = value;
		// A null string sets the null type, not an empty string.
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
	}

	public void set(double value)
	{
		this.value = new Double(value);
		type = DATA_TYPE_NUMBER;
	}

	/**
	 * Ints and longs are stored as Double. A long larger in magnitude than 2^53 is therefore
	 * rounded to the nearest double.
	 */
	public void set(int value)
	{
		set((double)value);
	}

	public void set(long value)
	{
		set((double)value);
	}

	public void set(boolean value)
	{
		this.value = Boolean.valueOf(value);
		type = DATA_TYPE_BOOLEAN;
	}

	public void set(Date value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
	}

	public void setNull()
	{
		value = null;
		type = DATA_TYPE_NULL;
	}

	public boolean isNull()
	{
		// Undefined also counts as null here.
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		// Dates give their milliseconds since the epoch. A string is trimmed and parsed, so " 42 "
		// gives 42.0 and "abc" gives 0. Null, undefined and XML give 0.
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				return ((Double)value).doubleValue();
			case DATA_TYPE_BOOLEAN:
				return ((Boolean)value).booleanValue() ? 1 : 0;
			case DATA_TYPE_DATE:
				return ((Date)value).getTime();
			case DATA_TYPE_STRING:
				try
				{
					return Double.parseDouble(((String)value).trim());
				}
				catch (Exception e)
				{
					return 0;
				}
			default:
				return 0;
		}
	}

	public int intValue()
	{
		// A Java narrowing cast: 3.9 gives 3 and NaN gives 0.
		return (int)doubleValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		switch (type)
		{
			case DATA_TYPE_BOOLEAN:
				return ((Boolean)value).booleanValue();
			case DATA_TYPE_NUMBER:
				return ((Double)value).doubleValue() != 0;
			case DATA_TYPE_STRING:
				// Only "true" in any case is true. "1" and "yes" are false.
				return ((String)value).equalsIgnoreCase("true");
			default:
				return false;
		}
	}

	public Date dateValue()
	{
		return type == DATA_TYPE_DATE ? (Date)value : null;
	}

	@Override
	public void deserialize(ByteBuffer data)
	{
		deserialize(data, createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// Reads the next value in the buffer. An object or array there leaves this item null.
		AMFData obj = AMFData.deserializeInnerObject(data, context);
		if (obj instanceof AMFDataItem)
		{
			this.value = ((AMFDataItem)obj).value;
			this.type = obj.type;
		}
		else
			setNull();
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.write(AMF0_NUMBER);
				out.writeDouble(((Double)value).doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(AMF0_BOOLEAN);
				out.write(((Boolean)value).booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			{
				byte[] bytes = AMF3Utils.toUTF8((String)value);
				// Strings over 65535 UTF-8 bytes, e.g. 70000, take the long-string marker with a
				// 32-bit length. Shorter ones take a 16-bit length.
				if (bytes.length > 0xFFFF)
				{
					out.write(AMF0_LONG_STRING);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(AMF0_STRING);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			{
				byte[] bytes = AMF3Utils.toUTF8((String)value);
				out.write(AMF0_XML_DOCUMENT);
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
				out.write(AMF0_DATE);
				out.writeDouble(((Date)value).getTime());
				// The AMF0 date's two-byte time-zone field, always zero.
				out.writeShort(0);
				break;
			case DATA_TYPE_UNDEFINED:
				out.write(AMF0_UNDEFINED);
				break;
			default:
				out.write(AMF0_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = ((Double)value).doubleValue();
				int i = (int)d;
				// The integer form is used only for whole values in the signed 29-bit range
				// -2^28..2^28-1 that are not -0.0 (1 / -0.0 is -Infinity). So 5.0 is written as an
				// integer, while 268435456.0 and -0.0 are written as doubles.
				if (i == d && i >= -0x10000000 && i <= 0x0FFFFFFF && !(d == 0 && 1 / d < 0))
				{
					out.write(AMF3_INTEGER);
					// The mask keeps 29 bits, so -1 is written as 0x1FFFFFFF.
					AMF3Utils.serializeInt(out, i & 0x1FFFFFFF);
				}
				else
				{
					out.write(AMF3_DOUBLE);
					out.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(((Boolean)value).booleanValue() ? AMF3_TRUE : AMF3_FALSE);
				break;
			case DATA_TYPE_STRING:
				out.write(AMF3_STRING);
				context.writeString(out, (String)value);
				break;
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			{
				out.write(type == DATA_TYPE_XML ? AMF3_XML_DOC : AMF3_XML);
				// XML and dates share the object reference table with objects and byte arrays.
				// Writing the same instance again gives index << 1.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					byte[] bytes = AMF3Utils.toUTF8((String)value);
					AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
					out.write(bytes);
				}
				break;
			}
			case DATA_TYPE_DATE:
			{
				out.write(AMF3_DATE);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
					AMF3Utils.serializeInt(out, ref << 1);
				else
				{
					// A header of 1 means inline with no length; the milliseconds follow.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				out.write(AMF3_UNDEFINED);
				break;
			default:
				out.write(AMF3_NULL);
				break;
		}
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (type == DATA_TYPE_NUMBER)
		{
			double d = ((Double)value).doubleValue();
			// Whole numbers print without a fraction, so 3.0 prints as "3".
			if (d == (long)d)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}
