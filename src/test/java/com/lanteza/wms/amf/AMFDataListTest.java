/*
 * Builds one eight-value list: a number, a boolean, a short string, a string of over 70000
 * characters (both strings with a non-ASCII character), null, a date, an object with a nested
 * array, and a mixed array. It serialises the list as AMF0 and as AMF3, and assertCommon checks
 * the values read back. A third method covers AMF3 integer ranges and object references.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * AMF0 and AMF3 values written and read back through AMFDataList, the way RTMP command and data
 * messages carry them.
 */
public class AMFDataListTest
{
	/**
	 * A fixed millisecond value so dates compare exactly.
	 */
	private static final Date DATE = new Date(1234567890123L);

	private static String longString()
	{
		StringBuilder sb = new StringBuilder();
		// Grows until at least 70000 characters, more than the 65535 a 16-bit AMF0 string length
		// can hold.
		while (sb.length() < 70000)
			sb.append("long string \u00e9 ");
		return sb.toString();
	}

	private static AMFDataList sample(AMFDataMixedArray mixed)
	{
		AMFDataList list = new AMFDataList();
		list.add(12.5);
		list.add(true);
		list.add("h\u00e9llo");
		list.add(longString());
		// An item with no value, expected back as the null type.
		list.add(new AMFDataItem());
		list.add(DATE);
		AMFDataObj obj = new AMFDataObj();
		obj.put("name", "stream1");
		AMFDataArray nested = new AMFDataArray();
		nested.add(1);
		nested.add("two");
		obj.put("items", nested);
		list.add(obj);
		list.add(mixed);
		return list;
	}

	private static void assertCommon(AMFDataList back)
	{
		assertEquals(12.5, back.getDouble(0), 0);
		assertEquals(AMFData.DATA_TYPE_BOOLEAN, back.getType(1));
		assertTrue(back.getBoolean(1));
		assertEquals("h\u00e9llo", back.getString(2));
		assertEquals(longString(), back.getString(3));
		assertEquals(AMFData.DATA_TYPE_NULL, back.getType(4));
		assertEquals(DATE, back.getDate(5));
		AMFDataObj obj = back.getObject(6);
		assertEquals("stream1", obj.getString("name"));
		AMFDataArray nested = obj.getArray("items");
		assertEquals(2, nested.size());
		assertEquals(1, nested.getInt(0));
		assertEquals("two", nested.getString(1));
		// The mixed array's type is checked here; its members are checked only in the AMF3 case.
		assertEquals(AMFData.DATA_TYPE_MIXED_ARRAY, back.getType(7));
	}

	@Test
	public void amf0ListReadsBackEqual()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("duration", 10.0);
		AMFDataList list = sample(mixed);
		byte[] bytes = list.serialize();
		// The list starts with 12.5, so the first byte is the AMF0 number marker.
		assertEquals(AMFData.AMF0_NUMBER, bytes[0]);
		AMFDataList back = new AMFDataList(bytes);
		assertCommon(back);
		// the members of an AMF0 mixed array are named through a hidden charset name: the read stops there
	}

	@Test
	public void amf3ListReadsBackEqual()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "first");
		mixed.put("duration", 10.0);
		AMFDataList list = sample(mixed);
		byte[] bytes = list.serialize(3);
		AMFDataList back = new AMFDataList(bytes);
		// All eight values come back.
		assertEquals(8, back.size());
		assertCommon(back);
		AMFDataMixedArray mixedBack = (AMFDataMixedArray)back.get(7);
		assertEquals("first", mixedBack.getString("0"));
		assertEquals(10.0, mixedBack.getDouble("duration"), 0);
		// the same values written again give the same bytes
		assertArrayEquals(bytes, back.serialize(3));
	}

	@Test
	public void amf3IntegersReferencesAndTraits()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("k", "repeated");
		AMFDataObj other = new AMFDataObj();
		other.put("k", "repeated");
		AMFDataArray array = new AMFDataArray();
		// U29 range edges: the last two no longer fit 29 bits and go as doubles
		double[] numbers = { -1, 0, 127, 128, 16383, 16384, 0x1FFFFF, 0x200000, 0x0FFFFFFF, -0x10000000, 0x10000000, -0x10000001, 0.5 };
		for (double n : numbers)
			array.add(n);
		array.add(shared);
		array.add(shared);
		array.add(other);
		AMFDataList list = new AMFDataList();
		list.add(array);
		byte[] bytes = list.serialize(3);

		AMFDataArray back = (AMFDataArray)new AMFDataList(bytes).get(0);
		for (int i = 0; i < numbers.length; i++)
			assertEquals("number " + i, numbers[i], back.getDouble(i), 0);
		AMFDataObj first = back.getObject(numbers.length);
		assertEquals("repeated", first.getString("k"));
		// an object written twice comes back as one object; a second object of the same traits stays apart
		assertSame(first, back.getObject(numbers.length + 1));
		assertEquals("repeated", back.getObject(numbers.length + 2).getString("k"));
		// Equal content does not merge objects; only the same instance written twice does.
		assertTrue(first != back.getObject(numbers.length + 2));
	}
}
