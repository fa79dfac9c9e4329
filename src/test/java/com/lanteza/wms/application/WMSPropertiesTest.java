/*
 * Checks that cloneProperties copies every key, keeping a key mapped to null and a non-string
 * value.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void cloneCopiesEveryKeyIncludingOnesWithNoValue()
	{
		WMSProperties src = new WMSProperties();
		src.put("name", "live");
		// A null value must still arrive as a key, which containsKey tells apart from an absent
		// key.
		src.put("unset", null);
		src.put("count", Integer.valueOf(3));
		WMSProperties dst = new WMSProperties();
		WMSProperties.cloneProperties(src, dst);
		assertEquals(3, dst.size());
		assertEquals("live", dst.get("name"));
		assertTrue(dst.containsKey("unset"));
		assertNull(dst.get("unset"));
		assertEquals(Integer.valueOf(3), dst.get("count"));
	}
}
