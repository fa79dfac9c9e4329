/*
 * Stores a protection system header's id and data as the byte arrays it is given, with no copying
 * or checking, and can render the id as a GUID string.
 */
package com.lanteza.wms.drm.playready;

/**
 * The protection system header of a protected file: the system id and its data (the PlayReady header).
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id as a GUID string (8-4-4-4-12 hex digits, upper case), null if there is none.
	 */
	public String getSystemIdAsString()
	{
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
		{
			// Dashes go before bytes 4, 6, 8 and 10, which groups the 16 bytes as 4-2-2-2-6. For
			// example, bytes 00 to 0F print as 00010203-0405-0607-0809-0A0B0C0D0E0F. Any length
			// other than 16 gives null.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02X", systemId[i] & 0xFF));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
