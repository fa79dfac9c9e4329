/*
 * Holds a byte array together with the version, rights count, key count, header length and data
 * offset passed in, and formats them as text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	public byte[] data;
	
	private int version;
	private int rightsCount;
	private int keyCount;
	
	private int headerLength;
	private int dataOffset;
	
	public UUIDPlayReadyData(int version, int rightsCount, int keyCount, int headerLength, int dataOffset, byte[] data)
	{
		this.version = version;
		this.rightsCount = rightsCount;
		this.keyCount = keyCount;
		this.headerLength = headerLength;
		this.dataOffset = dataOffset;
		this.data = data;
	}
	
	public String toString()
	{
		// Values go in as rights count, key count, header length, data offset, then the short byte
		// dump; the version is not passed.
		return String.format(Base64.substring("",51*39),this.rightsCount,this.keyCount,this.headerLength,this.dataOffset, DebugUtils.formatBytesShort(this.data));
	}
}
