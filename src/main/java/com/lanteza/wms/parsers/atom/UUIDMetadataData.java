/*
 * Wraps a raw byte array and formats its length and a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;

	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		// A null array reports length 0 instead of throwing, and formatBytesShort still receives
		// the null.
		return String.format(Base64.substring("",65+20),this.data == null ? 0 : this.data.length, DebugUtils.formatBytesShort(this.data));
	}
}
