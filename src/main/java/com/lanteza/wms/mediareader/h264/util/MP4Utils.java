/*
 * parseESDSData reads one esds body strictly in order: version and flags, the ES descriptor header
 * and its optional fields, the decoder config descriptor with its fixed 13 bytes skipped, then the
 * decoder specific info, whose bytes it keeps. At the first mismatched tag, short read or bad
 * length it returns what it has, with specData null. The ES and decoder config lengths are only
 * checked, not used to bound the reads, so the reader is left just after the specific info.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/**
 * MPEG-4 systems structures inside MP4 sample descriptions (ISO 14496-1 descriptors).
 */
public class MP4Utils
{
	private static final int TAG_ES_DESCRIPTOR = 0x03;
	private static final int TAG_DECODER_CONFIG_DESCRIPTOR = 0x04;
	private static final int TAG_DECODER_SPECIFIC_INFO = 0x05;

	/**
	 * Any descriptor length above 1 MiB is rejected.
	 */
	private static final int MAX_DESCRIPTOR_SIZE = 1 << 20;

	/**
	 * Reads the body of an esds box (from its version and flags on) and returns the decoder specific info of
	 * its decoder configuration; specData stays null where the box holds none.
	 */
	public static ESDSData parseESDSData(IRandomAccessReader rar)
	{
		ESDSData esds = new ESDSData();
		byte[] buf = new byte[4];

		// version and flags
		if (rar.read(buf, 0, 4) != 4)
			return esds;

		if (readByte(rar) != TAG_ES_DESCRIPTOR || readDescriptorLength(rar) < 0)
			return esds;
		rar.read(buf, 0, 2); // ES_ID
		int esFlags = readByte(rar);
		// Flag bits as ISO 14496-1 defines them: 0x80 stream dependence, 0x40 URL, 0x20 OCR
		// stream.
		if ((esFlags & 0x80) != 0)
			skip(rar, 2); // dependsOn_ES_ID
		if ((esFlags & 0x40) != 0)
			skip(rar, readByte(rar)); // URL
		if ((esFlags & 0x20) != 0)
			skip(rar, 2); // OCR_ES_Id

		if (readByte(rar) != TAG_DECODER_CONFIG_DESCRIPTOR)
			return esds;
		int configLen = readDescriptorLength(rar);
		// The config must at least hold the 13 fixed bytes that are skipped next.
		if (configLen < 13)
			return esds;
		// objectTypeIndication, streamType, bufferSizeDB, maxBitrate, avgBitrate
		skip(rar, 13);

		if (readByte(rar) != TAG_DECODER_SPECIFIC_INFO)
			return esds;
		int specLen = readDescriptorLength(rar);
		if (specLen <= 0)
			return esds;
		byte[] specData = new byte[specLen];
		// A short read leaves specData null.
		if (rar.read(specData, 0, specLen) == specLen)
			esds.specData = specData;
		return esds;
	}

	// descriptor size: up to four bytes of seven bits each, the high bit telling another byte follows
	private static int readDescriptorLength(IRandomAccessReader rar)
	{
		int len = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(rar);
			if (b < 0)
				return -1;
			// Big-endian 7-bit groups: bytes 0x81 0x10 give (1 << 7) | 0x10 = 144.
			len = (len << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				break;
		}
		return len > MAX_DESCRIPTOR_SIZE ? -1 : len;
	}

	private static int readByte(IRandomAccessReader rar)
	{
		byte[] b = new byte[1];
		if (rar.read(b, 0, 1) != 1)
			return -1;
		return b[0] & 0xFF;
	}

	private static void skip(IRandomAccessReader rar, int count)
	{
		if (count > 0)
			rar.seek(rar.getFilePointer() + count);
	}
}
