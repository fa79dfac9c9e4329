/*
 * Holds the payload bytes after the first 4 bytes, as copied by AtomDetailParser.parseSdtpAtom.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public byte[] data;
	
	public SdtpData(byte[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		// Keeps the formatted bytes on one line by removing newlines.
		return String.format(Base64.substring("",50), DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
