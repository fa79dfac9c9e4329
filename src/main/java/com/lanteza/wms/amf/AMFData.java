/*
 * Holds the type number every value carries and dispatches decoding. deserializeInnerObject reads
 * one value of either encoding, chooses the concrete class from the marker and leaves the body to
 * that class's deserialize, which calls back here for nested values. The shared context carries
 * the reference tables, the current object encoding and a pre-read AMF3 header between these
 * calls. Encoding goes through serialize(context), which writes the avmplus marker before
 * container values when the target is AMF3 and resets the encoding afterwards.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Base of every AMF value. The type numbers follow the AMF0 markers; values that only AMF3 can carry
 * get numbers past the AMF0 range.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3 = 17;
	/**
	 * These two come only from AMF3 data; 33 and 34 sit apart from the AMF0-based numbers 0 to 17.
	 */
	public static final int DATA_TYPE_BYTEARRAY = 33;
	public static final int DATA_TYPE_AMF3_XML = 34;
	public static final int DATA_TYPE_UNKNOWN = -1;

	/**
	 * Shorter names for the common types; each equals its DATA_TYPE_ counterpart, so either name
	 * can be compared with getType.
	 */
	public static final int TYPE_NUMBER = DATA_TYPE_NUMBER;
	public static final int TYPE_BOOLEAN = DATA_TYPE_BOOLEAN;
	public static final int TYPE_STRING = DATA_TYPE_STRING;
	public static final int TYPE_OBJECT = DATA_TYPE_OBJECT;
	public static final int TYPE_NULL = DATA_TYPE_NULL;
	public static final int TYPE_UNDEFINED = DATA_TYPE_UNDEFINED;
	public static final int TYPE_MIXED_ARRAY = DATA_TYPE_MIXED_ARRAY;
	public static final int TYPE_ARRAY = DATA_TYPE_ARRAY;
	public static final int TYPE_DATE = DATA_TYPE_DATE;
	public static final int TYPE_XML = DATA_TYPE_XML;
	public static final int TYPE_BYTEARRAY = DATA_TYPE_BYTEARRAY;

	// AMF0 markers
	public static final int AMF0_NUMBER = 0x00;
	public static final int AMF0_BOOLEAN = 0x01;
	public static final int AMF0_STRING = 0x02;
	public static final int AMF0_OBJECT = 0x03;
	public static final int AMF0_MOVIECLIP = 0x04;
	public static final int AMF0_NULL = 0x05;
	public static final int AMF0_UNDEFINED = 0x06;
	public static final int AMF0_REFERENCE = 0x07;
	public static final int AMF0_ECMA_ARRAY = 0x08;
	public static final int AMF0_OBJECT_END = 0x09;
	public static final int AMF0_STRICT_ARRAY = 0x0A;
	public static final int AMF0_DATE = 0x0B;
	public static final int AMF0_LONG_STRING = 0x0C;
	public static final int AMF0_UNSUPPORTED = 0x0D;
	public static final int AMF0_RECORDSET = 0x0E;
	public static final int AMF0_XML_DOCUMENT = 0x0F;
	public static final int AMF0_TYPED_OBJECT = 0x10;
	public static final int AMF0_AVMPLUS = 0x11;

	// AMF3 markers
	public static final int AMF3_UNDEFINED = 0x00;
	/**
	 * AMF3 markers reuse small numbers, so a marker byte means nothing unless the encoding being
	 * read is known.
	 */
	public static final int AMF3_NULL = 0x01;
	public static final int AMF3_FALSE = 0x02;
	public static final int AMF3_TRUE = 0x03;
	public static final int AMF3_INTEGER = 0x04;
	public static final int AMF3_DOUBLE = 0x05;
	public static final int AMF3_STRING = 0x06;
	public static final int AMF3_XML_DOC = 0x07;
	public static final int AMF3_DATE = 0x08;
	public static final int AMF3_ARRAY = 0x09;
	public static final int AMF3_OBJECT = 0x0A;
	public static final int AMF3_XML = 0x0B;
	public static final int AMF3_BYTEARRAY = 0x0C;

	/**
	 * Left at DATA_TYPE_UNKNOWN here; subclasses set it in their constructors, as AMFDataArray
	 * does, and the decoder overrides it for XML and undefined items.
	 */
	protected int type = DATA_TYPE_UNKNOWN;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer data);

	public abstract void deserialize(ByteBuffer data, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public void serialize(DataOutputStream out)
	{
		// Goes straight to the abstract serialize with a context targeting version 0; no avmplus
		// marker is written on this path.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int amfVersion)
	{
		// This path also skips the avmplus check, which only serialize(AMFDataContextSerialize)
		// makes, so with version 3 the value's own serialize decides how it is written.
		serialize(out, createContextSerialize(amfVersion));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int amfVersion)
	{
		return serialize(createContextSerialize(amfVersion));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(dataOut);
		try
		{
			// The marker is written only when the context is still below its target and the value
			// is a container; an AMFDataArray with target 3 comes out as 0x11, then 0x09, then the
			// AMF3 array.
			if (context.getObjectEncoding() < context.getTargetEncoding() && triggerAMF3Switch(this))
			{
				out.write(AMF0_AVMPLUS);
				context.setObjectEncoding(context.getTargetEncoding());
			}
			serialize(out, context);
			// The encoding goes back to 0 so the same context can start its next value in AMF0.
			context.setObjectEncoding(0);
			out.flush();
		}
		catch (Exception e)
		{
			// Failures are logged rather than thrown, and the bytes written before the error are
			// still returned.
			WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.serialize: " + e.toString());
		}
		return dataOut.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int amfVersion)
	{
		AMFDataContextSerialize context = new AMFDataContextSerialize();
		// Only the target encoding is chosen here; serialize(context) raises the current encoding
		// to it when needed.
		context.setTargetEncoding(amfVersion);
		return context;
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * Values that AMF0 can't carry as they are (AMF3 containers and byte arrays) are written
	 * behind the AMF0 avmplus marker when the target encoding is AMF3.
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// Numbers, strings, booleans, dates and null give false, so they stay AMF0 even under an
		// AMF3 target.
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_TYPED_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
			case DATA_TYPE_AMF3_XML:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns true (and consumes the marker) when the next byte ends an AMF0 object; the
	 * empty name before it has already been read.
	 */
	protected static boolean isObjEnd(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// The absolute get looks at the byte without moving the position, so a non-matching byte
		// is left for the next value read.
		if (data.remaining() > 0 && data.get(data.position()) == AMF0_OBJECT_END)
		{
			data.get();
			return true;
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// An exhausted buffer gives null instead of an underflow; AMFDataArray stores such a null
		// as an empty item.
		if (!data.hasRemaining())
			return null;

		if (context.isAMF0())
			return deserializeAMF0(data, context);
		return deserializeAMF3(data, context);
	}

	private static AMFData deserializeAMF0(ByteBuffer data, AMFDataContextDeserialize context)
	{
		// Masked to 0..255 so the switch sees unsigned marker values.
		int marker = data.get() & 0xFF;
		switch (marker)
		{
			case AMF0_NUMBER:
				return new AMFDataItem(data.getDouble());
			case AMF0_BOOLEAN:
				return new AMFDataItem(data.get() != 0);
			case AMF0_STRING:
			{
				// AMF0 short strings carry an unsigned 16-bit length, so 0xFF 0xFF means 65535
				// bytes.
				int len = data.getShort() & 0xFFFF;
				return new AMFDataItem(AMF3Utils.readUTF8(data, len));
			}
			case AMF0_LONG_STRING:
			{
				int len = data.getInt();
				return new AMFDataItem(AMF3Utils.readUTF8(data, len));
			}
			case AMF0_XML_DOCUMENT:
			{
				int len = data.getInt();
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF8(data, len));
				// Read like a long string, then retyped so that getType reports XML rather than a
				// string.
				item.type = DATA_TYPE_XML;
				return item;
			}
			case AMF0_OBJECT:
			{
				// The object's members follow the marker, and AMFDataObj.deserialize reads them
				// with the same context.
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(data, context);
				return obj;
			}
			case AMF0_TYPED_OBJECT:
			{
				// The class name comes before the members and uses the same unsigned 16-bit length
				// as a short string.
				int len = data.getShort() & 0xFFFF;
				String className = AMF3Utils.readUTF8(data, len);
				AMFDataObj obj = new AMFDataObj();
				obj.setClassName(className);
				obj.deserialize(data, context);
				return obj;
			}
			case AMF0_ECMA_ARRAY:
			{
				AMFDataMixedArray obj = new AMFDataMixedArray();
				obj.deserialize(data, context);
				return obj;
			}
			case AMF0_STRICT_ARRAY:
			{
				AMFDataArray obj = new AMFDataArray();
				obj.deserialize(data, context);
				return obj;
			}
			case AMF0_DATE:
			{
				// Milliseconds since 1970 as a double; the cast to long drops any fraction.
				double millis = data.getDouble();
				data.getShort(); // time zone, unused
				return new AMFDataItem(new Date((long)millis));
			}
			case AMF0_NULL:
				// Null is the no-argument item, the same value AMFDataArray stores for a null
				// entry.
				return new AMFDataItem();
			case AMF0_UNDEFINED:
			case AMF0_UNSUPPORTED:
			{
				AMFDataItem item = new AMFDataItem();
				// Unsupported is folded into undefined, so the two can't be told apart after
				// reading.
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case AMF0_REFERENCE:
			{
				// An unsigned 16-bit index into the context's object table; no other bytes follow
				// it.
				int ref = data.getShort() & 0xFFFF;
				return context.getObject(ref);
			}
			case AMF0_AVMPLUS:
			{
				// The switch to AMF3 covers exactly one value; the encoding is then set back to 0
				// for the rest of the AMF0 data.
				context.setObjectEncoding(3);
				AMFData ret = deserializeAMF3(data, context);
				context.setObjectEncoding(0);
				return ret;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserialize: unknown AMF0 marker: " + marker);
				return null;
		}
	}

	private static AMFData deserializeAMF3(ByteBuffer data, AMFDataContextDeserialize context)
	{
		int marker = data.get() & 0xFF;
		switch (marker)
		{
			case AMF3_UNDEFINED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case AMF3_NULL:
				return new AMFDataItem();
			case AMF3_FALSE:
				return new AMFDataItem(false);
			case AMF3_TRUE:
				return new AMFDataItem(true);
			case AMF3_INTEGER:
			{
				// After the shifts below, 0x1FFFFFFF becomes -1 while 0x0FFFFFFF stays 268435455;
				// the result is stored as a double, like any AMF0 number.
				int value = AMF3Utils.deserializeInt(data);
				// U29 is a signed 29 bit integer
				value = (value << 3) >> 3;
				return new AMFDataItem((double)value);
			}
			case AMF3_DOUBLE:
				return new AMFDataItem(data.getDouble());
			case AMF3_STRING:
				// Strings use the string table, not the object table, through deserializeString.
				return new AMFDataItem(AMF3Utils.deserializeString(data, context));
			default:
				// All other markers share the header handling that follows.
				break;
		}

		// the rest may be references to the object table
		int header = AMF3Utils.deserializeInt(data);
		// A low bit of 0 means header >> 1 indexes the object table and nothing more is read,
		// whatever the marker; header 0x02 returns object 1.
		if ((header & 0x01) == 0)
			return context.getObject(header >> 1);

		switch (marker)
		{
			case AMF3_XML_DOC:
			case AMF3_XML:
			{
				String value = AMF3Utils.readUTF8(data, header >> 1);
				AMFDataItem item = new AMFDataItem(value);
				// Both XML markers carry text of header >> 1 bytes; the marker decides between
				// type 34 and type 15, and the item takes the next object table slot.
				item.type = marker == AMF3_XML ? DATA_TYPE_AMF3_XML : DATA_TYPE_XML;
				context.addObject(item);
				return item;
			}
			case AMF3_DATE:
			{
				// For a date, only the header's inline bit matters; the double of milliseconds
				// follows, and the cast drops any fraction.
				AMFDataItem item = new AMFDataItem(new Date((long)data.getDouble()));
				context.addObject(item);
				return item;
			}
			case AMF3_ARRAY:
			{
				// an empty associative part makes it a plain array
				boolean dense = data.hasRemaining() && data.get(data.position()) == 0x01;
				AMFData ret = null;
				// The header is already consumed, so it is passed through the context, and the
				// array's deserialize takes it from there instead of reading another. The check
				// above leaves the position alone: header 0x07 followed by 0x01 gives a dense
				// AMFDataArray of 3 items.
				context.setIntData(header);
				if (dense)
				{
					AMFDataArray array = new AMFDataArray();
					array.deserialize(data, context);
					ret = array;
				}
				else
				{
					AMFDataMixedArray array = new AMFDataMixedArray();
					array.deserialize(data, context);
					ret = array;
				}
				return ret;
			}
			case AMF3_OBJECT:
			{
				// As with arrays, the pre-read header travels in the context for AMFDataObj to
				// use.
				context.setIntData(header);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(data, context);
				return obj;
			}
			case AMF3_BYTEARRAY:
			{
				context.setIntData(header);
				AMFDataByteArray obj = new AMFDataByteArray();
				obj.deserialize(data, context);
				return obj;
			}
			default:
				// Unknown markers are logged and give null after their header has been read.
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserialize: unknown AMF3 marker: " + marker);
				return null;
		}
	}
}
