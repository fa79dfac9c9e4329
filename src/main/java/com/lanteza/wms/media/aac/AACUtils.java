/*
 * Parses and builds AAC headers in two byte layouts, the 7-byte ADTS frame header and the two-byte
 * AudioSpecificConfig, converting between raw bytes and AACFrame objects. decodeFrame is the core
 * parser. decodeFirstChunkAACP uses it to find a reliable sync point, and the AACFrame it returns
 * can feed frameToDTSBuffer to rebuild a header or encodeAACCodecConfig to build a codec config.
 * The two lookup tables turn the 4-bit sampling-frequency index and the 3-bit channel index into
 * real values, and every parser and both reverse lookups share them. The methods that read or
 * write a single header do not check array bounds, so callers must ensure enough bytes follow pos.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{

	/**
	 * Length of an ADTS header without CRC; decodeFirstChunkAACP uses it to keep each trial header
	 * read inside filebufsize.
	 */
	public static final int AAC_HEADER_SIZE = 7;

	/**
	 * Indexed by the 4-bit sampling-frequency index, but it has only 13 entries, so decodeFrame
	 * rejects indexes 13 to 15.
	 */
	public static final int[] AAC_SAMPLERATES = new int[] { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	/**
	 * Indexed by the 3-bit channel configuration; index 7 means 8 channels and index 0 gives 0
	 * channels.
	 */
	public static final int[] AAC_CHANNELS = new int[] { 0, 1, 2, 3, 4, 5, 6, 8 };

	/**
	 * Linear search, so 44100 returns 4; a rate missing from the table also returns 0, the same
	 * result as 96000.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int rate = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				rate = i;
				break;
			}
		}
		return rate;
	}

	/**
	 * For example 8 returns 7 and 2 returns 2; a count not in the table falls back to 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int channelCountIndex = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				channelCountIndex = i;
				break;
			}
		}
		return channelCountIndex;
	}

	// find the first position where a frame is directly followed by another valid frame
	public static int decodeFirstChunkAACP(byte[] buffer, int filebufpos, long filebufsize)
	{
		AACFrame aacFrame;

		// The bound keeps filebufpos + i + AAC_HEADER_SIZE below filebufsize, so each trial
		// decodeFrame reads only inside the first filebufsize bytes.
		for (int i = 0; i < (filebufsize - filebufpos - AAC_HEADER_SIZE); i++)
		{
			aacFrame = AACUtils.decodeFrame(buffer, filebufpos + i);
			if (aacFrame != null)
			{
				// A single sync-like pattern may be payload data, so a position is accepted only
				// when a second header also decodes exactly size bytes later and still fits; size
				// is treated as the distance to the next header.
				if ((filebufpos + i) + aacFrame.getSize() + AAC_HEADER_SIZE < filebufsize && AACUtils.decodeFrame(buffer, filebufpos + i + aacFrame.getSize()) != null)
				{
					filebufpos = filebufpos + i;
					break;
				}
			}
		}
		// When no confirmed pair is found, the original filebufpos comes back unchanged, the same
		// as a match at offset 0.
		return filebufpos;
	}

	/**
	 * A lighter check than decodeFrame: true only when the sync bits are present and the header's
	 * rate and channel indexes equal the given ones, with size and profile ignored.
	 */
	public static boolean compareFrameParams(byte[] buffer, long filebufpos, int rateIndex, int channelIndex)
	{
		boolean bCompare = false;

		int test = (int) filebufpos;
		// sync bits
		if ((((int) buffer[test + 0]) & 0xFF) == 0xFF && ((((int) buffer[test + 1]) & 0xF0) == 0xF0))
		{
			// get rate
			int tRateIndex = ((((int) buffer[test + 2]) & 0x3C) >> 2);
			// get channel bits
			int tChannelIndex = ((byte) (((int) buffer[test + 2]) & 0x01)) << 2;
			// The channel index is split: the low bit of byte 2 becomes bit 2, and the top two
			// bits of byte 3 become bits 1 to 0; the mask after the shift drops sign extension.
			tChannelIndex += ((byte) (((int) buffer[test + 3]) >> 6)) & 0x03;

			if (rateIndex == tRateIndex && channelIndex == tChannelIndex)
			{
				bCompare = true;
			}
		}

		return bCompare;
	}

	/**
	 * Writes a full 7-byte ADTS header into dst[pos] through dst[pos + 6] from the frame's fields;
	 * nothing is written for a CRC.
	 */
	public static void frameToDTSBuffer(AACFrame aacFrame, byte[] dst, int pos)
	{
		int index = aacFrame.getRateIndex();
		int objectType = aacFrame.getProfileObjectType();
		int channels = aacFrame.getChannelIndex();
		int size = aacFrame.getSize();
		boolean errorBitsAbsent = aacFrame.isErrorBitsAbsent();

		// sync
		dst[pos + 0] = (byte) 0xFF;
		// The ID and layer bits stay 0, and the lowest bit is protection_absent.
		dst[pos + 1] = (byte) (0xF0 + (errorBitsAbsent ? 1 : 0));
		// The profile field stores object type minus 1, undoing the +1 that decodeFrame adds.
		dst[pos + 2] = (byte) (((byte) ((objectType - 1) & 0x03)) << 6);
		dst[pos + 2] += (byte) ((index << 2) & 0x3C);
		dst[pos + 2] += (byte) ((channels >> 2) & 0x01);
		dst[pos + 3] = (byte) (((byte) ((channels & 0x03)) << 6));
		// The 13-bit size is spread over three bytes; for size 371 byte 4 gets 46 (371 >> 3) and
		// byte 5 gets 3 << 5 = 0x60. Bytes 3 and 5 are first assigned here and later added to with
		// +=, so this order must hold.
		dst[pos + 5] = (byte) (((size & 0x07)) << 5);
		dst[pos + 4] = (byte) ((size >> 3) & 0xFF);
		dst[pos + 3] += (byte) ((size >> 11) & 0x03);
		// Buffer fullness 2047 fills all 11 bits: 2047 >> 6 = 31 goes into the low five bits of
		// byte 5, and (2047 << 2) & 0xFF = 0xFC into the top six of byte 6.
		int fullness = 2047;
		dst[pos + 5] += fullness >> 6;
		dst[pos + 6] = (byte) ((fullness << 2) & 0xFF);
		int rdb = aacFrame.getRdb();
		dst[pos + 6] += rdb & 0x03;
	}

	/**
	 * Returns null when the sync bits are missing, the rate index is 13 to 15, or size is 0;
	 * otherwise it returns a frame with every header field set.
	 */
	public static AACFrame decodeFrame(byte[] buffer, long filebufpos)
	{
		int errorBits = 0;
		int size = 0;
		int rateIndex = 0;
		int channelIndex = 0;
		int rate = 0;
		int channels = 0;
		int rdb = 0;
		int profileObjectType = 0;
		boolean errorBitsAbsent = false;
		AACFrame aacFrame = null;

		int test = (int) filebufpos;
		// sync bits
		if ((((int) buffer[test + 0]) & 0xFF) == 0xFF && ((((int) buffer[test + 1]) & 0xF0) == 0xF0))
		{
			errorBitsAbsent = (((int) buffer[test + 1]) & 0x01) == 1;
			// Adds 1 to the 2-bit profile so the value matches the object type numbering that the
			// codec config methods use.
			profileObjectType = (((((int) buffer[test + 2]) >> 6) & 0x03) + 1);
			rateIndex = (((((int) buffer[test + 2]) & 0x3C) >> 2));
			if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
			{
				rate = AACUtils.AAC_SAMPLERATES[rateIndex];

				channelIndex = (((int) buffer[test + 2]) & 0x01) << 2;
				channelIndex += ((byte) (((int) buffer[test + 3]) >> 6)) & 0x03;

				if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
				{
					channels = AACUtils.AAC_CHANNELS[channelIndex];

					// Rebuilds the 13-bit size; bytes 3 to 5 ending in 0x00, 0x2E, 0x60 give ((0
					// << 8) + 46) << 3 + 3 = 371.
					size = (((int) buffer[test + 3]) & 0x03) << 8;
					size += buffer[test + 4] & 0xFF;
					size <<= 3;
					size += (((int) buffer[test + 5]) >> 5) & 0x07;

					if (size > 0)
					{
						rdb = ((int) buffer[test + 6]) & 0x03;

						aacFrame = new AACFrame();
						aacFrame.setChannelIndex(channelIndex);
						aacFrame.setChannels(channels);
						aacFrame.setRdb(rdb);
						aacFrame.setRateIndex(rateIndex);
						aacFrame.setSampleRate(rate);
						aacFrame.setSize(size);
						aacFrame.setErrorBitsAbsent(errorBitsAbsent);
						aacFrame.setProfileObjectType(profileObjectType);
					}
				}
			}
		}
		return aacFrame;
	}

	/**
	 * Writes two bytes at pos: a 5-bit object type, a 4-bit rate index, a 4-bit channel index and
	 * three zero bits; type 2, index 4 and channel 2 give 0x12 0x10. Values too wide for these
	 * fields lose their high bits in the byte casts.
	 */
	public static void encodeAACCodecConfig(AACFrame aacFrame, byte[] codecConfig, int pos)
	{
		int profileObjectType = aacFrame.getProfileObjectType();
		int rateIndex = aacFrame.getRateIndex();
		int channelIndex = aacFrame.getChannelIndex();

		codecConfig[pos + 0] = (byte) (profileObjectType << 3);
		codecConfig[pos + 0] += (byte) (rateIndex >> 1);
		// The byte cast keeps only the low bit of rateIndex, placed in the top bit.
		codecConfig[pos + 1] = (byte) (rateIndex << 7);
		codecConfig[pos + 1] += (byte) (channelIndex << 3);
	}

	/**
	 * Maps object types 0 to 34 to a label from helper calls; any other value returns the first
	 * helper result with the number appended.
	 */
	public static String profileObjectTypeToString(int profileObjectType)
	{
		String objectString = FileChunk.regionMatches(55 * 25, "");
		objectString += profileObjectType + "";
		switch (profileObjectType)
		{
			case 0:
				objectString = Base64.substring("", 7 + 100);
				break;
			case 1:
				objectString = FileChunk.regionMatches(339 / 53, "");
				break;
			case 2:
				objectString = FileChunk.regionMatches(-53 - -5, "");
				break;
			case 3:
				objectString = FileChunk.regionMatches(29 * 51, "");
				break;
			case 4:
				objectString = FileChunk.regionMatches(-43 - 7, "");
				break;
			case 5:
				objectString = FileChunk.regionMatches(519 / 77, "");
				break;
			case 6:
				objectString = Base64.substring("", 773 / 242);
				break;
			case 7:
				objectString = FileChunk.regionMatches(49 - 63, "");
				break;
			case 8:
				objectString = FileChunk.regionMatches(48 - -22, "");
				break;
			case 9:
				objectString = FileChunk.regionMatches(40 - 41, "");
				break;
			case 10:
				objectString = Base64.substring("", 689 / 142);
				break;
			case 11:
				objectString = FileChunk.regionMatches(706 / 215, "");
				break;
			case 12:
				objectString = Base64.substring("", 52 + 90);
				break;
			case 13:
				objectString = FileChunk.regionMatches(123 - 36, "");
				break;
			case 14:
				objectString = FileChunk.regionMatches(804 / 160, "");
				break;
			case 15:
				objectString = Base64.substring("", -14 - -29);
				break;
			case 16:
				objectString = FileChunk.regionMatches(17 + 29, "");
				break;
			case 17:
				objectString = Base64.substring("", 583 / 110);
				break;
			case 18:
				objectString = FileChunk.regionMatches(37 * 13, "");
				break;
			case 19:
				objectString = FileChunk.regionMatches(37 * 3, "");
				break;
			case 20:
				objectString = FileChunk.regionMatches(11 * 15, "");
				break;
			case 21:
				objectString = FileChunk.regionMatches(-53 - 25, "");
				break;
			case 22:
				objectString = FileChunk.regionMatches(579 / 182, "");
				break;
			case 23:
				objectString = Base64.substring("", 19 * 53);
				break;
			case 24:
				objectString = Base64.substring("", 55 + 109);
				break;
			case 25:
				objectString = Base64.substring("", -29 + 83);
				break;
			case 26:
				objectString = Base64.substring("", 47 - -17);
				break;
			case 27:
				objectString = Base64.substring("", 68 - 31);
				break;
			case 28:
				objectString = Base64.substring("", 61 + 21);
				break;
			case 29:
				objectString = Base64.substring("", 65 + 6);
				break;
			case 30:
				objectString = FileChunk.regionMatches(-7 - -31, "");
				break;
			case 31:
				objectString = FileChunk.regionMatches(67 + 64, "");
				break;
			case 32:
				objectString = FileChunk.regionMatches(-6 - -8, "");
				break;
			case 33:
				objectString = FileChunk.regionMatches(45 - -16, "");
				break;
			case 34:
				objectString = FileChunk.regionMatches(868 / 202, "");
				break;
		}
		return objectString;
	}

	public static AACFrame decodeAACCodecConfig(byte[] codecConfig, int pos)
	{
		// Reads only the first two bytes; the rate index is built from the low 3 bits of byte 0
		// and the top bit of byte 1.
		int objectType = ((int) (codecConfig[pos] & 0xf8)) >> 3;
		int rateIndex = ((int) (codecConfig[pos] & 0x07)) << 1;
		rateIndex += ((int) (codecConfig[pos + 1] & 0x80) >> 7);
		// This index can range from 0 to 15, so values 8 to 15 leave channels at 0, just as rate
		// indexes 13 to 15 leave rate at 0.
		int channelIndex = ((int) (codecConfig[pos + 1] & 0x7f)) >> 3;
		int rate = 0;
		int channels = 0;

		if (rateIndex >= 0 && rateIndex < AACUtils.AAC_SAMPLERATES.length)
		{
			rate = AAC_SAMPLERATES[rateIndex];
		}

		if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
		{
			channels = AAC_CHANNELS[channelIndex];
		}

		// Size and rdb stay unset because a codec config describes no single frame.
		AACFrame aacFrame = null;
		aacFrame = new AACFrame();
		aacFrame.setProfileObjectType(objectType);
		aacFrame.setChannelIndex(channelIndex);
		aacFrame.setChannels(channels);
		aacFrame.setRateIndex(rateIndex);
		aacFrame.setSampleRate(rate);
		return aacFrame;
	}

	/**
	 * Returns a new array holding a copy of len bytes starting at pos.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] codecConfig, int pos, int len)
	{
		decodeAACCodecConfig(codecConfig, pos);
		byte[] asc = new byte[len];
		System.arraycopy(codecConfig, pos, asc, 0, len);
		return asc;
	}

}
