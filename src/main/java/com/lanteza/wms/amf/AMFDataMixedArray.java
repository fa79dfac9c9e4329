/*
 * Decodes and encodes a keyed collection with type code 8, keeping entries in the inherited
 * members map and order list. The context chooses between two wire forms. In the non-AMF0 form, a
 * header holds the count of index-named values, the named pairs come first, and the index-named
 * values follow an empty name. In the AMF0 form, a 4-byte count comes first, then name/value
 * pairs, then an end check. When encoding, names "0", "1", … in an unbroken run from 0 form the
 * indexed part, and every other name is written as a named pair. Both directions log and swallow
 * exceptions.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		super();
		type = 8;
	}

	public AMFDataMixedArray(byte[] data)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int offset, int length)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}
	
	public AMFDataMixedArray(ByteBuffer data)
	{
		super();
		type = 8;
		deserialize(data);
	}

	public AMFDataMixedArray(ByteBuffer data, AMFDataContextDeserialize context)
	{
		super();
		type = 8;
		deserialize(data, context);
	}

	@Override
	public void deserialize(ByteBuffer data)
	{
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		deserialize(data, ctx);
	}
	
	@Override
	public void deserialize(ByteBuffer data, AMFDataContextDeserialize context)
	{
		try
		{
			
			if (!context.isAMF0())
			{
				// The header integer is taken from the context when the caller has already read
				// it; otherwise it is read here. Its low bit is checked, and the remaining bits
				// give the indexed count. Example: a header of 7 has low bit 1 and yields count 3.
				int count = 0;
				if (context.isIntData())
					count = context.clearIntData();
				else
				{
					count = AMF3Utils.deserializeInt(data);
				}
				
				if ((count & 0x01)==0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(com.lanteza.util.Base64.substring("",409/99));

				count >>= 1;

				// The array is added to the context before its children are decoded, so it comes
				// ahead of them in the context's object list.
				context.addObject(this);
				
				while(true)
				{
					String name = AMF3Utils.deserializeString(data, context);
					// An empty name ends the named pairs. Then count values follow, stored under
					// keys "0" to count-1, and each key is placed at position i in order; null
					// values are skipped.
					if (name.length() == 0)
					{
						for(int i=0; i < count; i++)
						{
							AMFData obj = AMFData.deserializeInnerObject(data, context);
							if (obj != null)
							{
								String orderName = new String(i+"");
								members.put(orderName, obj);
								order.remove(orderName);
								order.add(i, orderName);
							}
						}
						return;
					}
					
					// A repeated name replaces the earlier value and moves that name to the end of
					// order.
					AMFData obj = AMFData.deserializeInnerObject(data, context);
					if (obj != null)
					{
						members.put(name, obj);
						order.remove(name);
						order.add(name);
					}
				}

			}
			else
			{
				// AMF0
				context.addObject(this);

				// skip the array count
				data.getInt();
				
				// end with 0x00000009
				while(data.remaining()>=3)
				{
					// Each pass reads a 2-byte unsigned name length. A zero length triggers the
					// isObjEnd check, and if that check fails the entry is read with an empty
					// name.
					int nameLen = BufferUtils.getUnsignedShort(data);
					if (nameLen == 0)
					{
						// verify end of object
						if (isObjEnd(data, context))
							break;
					}
					
					String name = null;
					if (nameLen>0)
					{
						byte buff[] = new byte[nameLen];
						data.get(buff);
						name = new String(buff, com.lanteza.util.Base64.substring("",25+124));
					}
					else
						name = new String();

					AMFData obj = AMFData.deserializeInnerObject(data, context);
					// Here a repeated name replaces the value in members but is appended to order
					// a second time.
					if (obj != null)
					{
						members.put(name, obj);
						order.add(name);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.regionMatches(1041/178,""));
				}
	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.regionMatches(946/247,"")+data.capacity()+""+data.position()+FileChunk.regionMatches(870/149,"")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		serialize(out, context);
	}

	@Override
	public void serialize(DataOutputStream out, int amfVersion)
	{
		AMFDataContextSerialize context = AMFData.createContextSerialize(amfVersion);
		serialize(out, context);
	}
	
	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(9);

				// A negative reference means the object has not been written yet, so it is written
				// inline with low bit 1. Otherwise only its reference index is written, shifted
				// left with low bit 0.
				int ref = context.getObjectReference(this);
				if (ref < 0)
				{
			        // Walks a copy of order, removing "0", "1", … until the first missing index.
			        // The count is the length of that run, and the copy keeps the remaining names.
			        // Example: order [0, 1, x, 3] gives count 2, with x and 3 as named entries.
			        List order2 = new ArrayList(order);
			        int count = 0;
			        int len = order2.size();
			        for(int i=0; i < len; i++)
			        {
			            String name = (new StringBuilder()).append(i).toString();
			            if (!order2.contains(name))
			                break;
			            order2.remove(name);
			            count++;
			        }
			        AMF3Utils.serializeInt(out, (count << 1) | 1);
			        for(Iterator iterator = order2.iterator(); iterator.hasNext();)
			        {
			            String name = (String)iterator.next();
			            context.writeString(out, name);
			            members.get(name).serialize(out, context);
			        }
	
					// write empty name to indicate end of mixed array 
					AMF3Utils.serializeZeroLengthString(out);

					// write the list values
			        for(int i=0; i<count; i++)
			        {
			            String name = (new StringBuilder()).append(i).toString();
			            members.get(name).serialize(out, context);
			        }
				}
				else
				{
					// serialize object as int reference
					AMF3Utils.serializeInt(out, ref<<1);
				}
			}
			else
			{
				out.write(8);
				
				// The AMF0 count is one more than the largest integer-parsable key, or 0 when no
				// key parses. Example: keys 0, 4 and name give 5. A negative key such as -3 still
				// sets the flag, giving at least 1.
				boolean hasPositiveIntegers = false;
				int idx = 0;
				for (Iterator<String> iterator = order.iterator(); iterator.hasNext();)
				{
					String name = iterator.next();
					try
					{
						int value = Integer.parseInt(name);
						if (value > idx)
							idx = value;
						hasPositiveIntegers = true;
					}
					catch (Exception e)
					{
					}
				}
				if (hasPositiveIntegers)
					idx++;
				
				out.writeInt(idx);
				
				for (Iterator<String> iterator = order.iterator(); iterator.hasNext();)
				{
					String name = iterator.next();
					// writeUTF writes a 2-byte length followed by modified UTF-8. The closing
					// short 0 and byte 9 match the reader's zero-length name and end check.
					out.writeUTF(name);
					AMFData obj = (AMFData) members.get(name);
					obj.serialize(out, context);
				}
				out.writeShort(0);
				out.write(9);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(com.lanteza.util.Base64.substring("",709/225)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.regionMatches(-12- -60,""));
		int idx = 0;
		for(Iterator<String> iterator = order.iterator(); iterator.hasNext();)
		{
			String name = iterator.next();
			AMFData obj = (AMFData) members.get(name);
			
			if (idx>0)
				out.append(com.lanteza.util.Base64.substring("",-50-52));

			// Type codes 2, 11, 15 and 34 use one separator string and all other types use
			// another. Every entry after the first is preceded by a delimiter.
			switch(obj.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					out.append(name+com.lanteza.util.Base64.substring("",0-31- -50)+obj.toString()+"");
					break;
				default:
					out.append(name+com.lanteza.util.Base64.substring("",15+92)+obj.toString());
					break;
			}
			

			idx++;
		}
		out.append("");
		return out.toString();
	}
}
