/*
 * FILL is built once, in the static initializer, when the class loads.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// stuffing bytes for MPEG-TS packets (ISO/IEC 13818-1): a whole packet's worth of 0xFF
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xff);
	}
}
