/*
 * Encodes 200 patterned bytes with and without line breaks, and checks that each form decodes back
 * to the original.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void roundTripAndHiddenText()
	{
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		String oneLine = Base64.encodeBytes(data, Base64.DONT_BREAK_LINES);
		assertEquals(-1, oneLine.indexOf('\n'));
		// The default form of these 268 characters contains a line break.
		assertTrue(Base64.encodeBytes(data).indexOf('\n') > 0);
		assertArrayEquals(data, Base64.decode(oneLine));
		assertArrayEquals(data, Base64.decode(Base64.encodeBytes(data)));
		// Three input bytes encode to exactly four characters with no padding.
		assertEquals("TWFu", Base64.encodeBytes("Man".getBytes()));
		assertEquals("", Base64.substring("", 42));
	}
}
