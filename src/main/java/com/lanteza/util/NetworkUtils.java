/*
 * Holds a single static test that decides from the address text alone.
 */
package com.lanteza.util;

/**
 * Address checks for RTP/RTSP.
 */
public class NetworkUtils
{
	/**
	 * True where the text is an IPv4 multicast address (224.0.0.0 to 239.255.255.255) or an IPv6 one (ff00::/8).
	 * Host names are not resolved.
	 */
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		address = address.trim();
		// Drops a leading slash, as in the text InetAddress.toString gives for an address without
		// a host name.
		if (address.startsWith("/"))
			address = address.substring(1);
		// Any colon means IPv6, and then only a leading "ff" counts, with case ignored: "FF02::1"
		// is multicast.
		if (address.indexOf(':') >= 0)
			return address.toLowerCase().startsWith("ff");
		String[] parts = address.split("\\.");
		if (parts.length != 4)
			return false;
		try
		{
			for (String part : parts)
			{
				int v = Integer.parseInt(part);
				if (v < 0 || v > 255)
					return false;
			}
			int first = Integer.parseInt(parts[0]);
			return first >= 224 && first <= 239;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
