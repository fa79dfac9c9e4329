/*
 * Maps numeric codec type ids to display names. Each method first sets a default name, which is
 * returned for any id without a case. The video method handles ids 2 to 7 and 9 to 11; the audio
 * method handles 0 to 11 and 15.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public MediaUtils()
	{
		super();
	}

	/**
	 * Ids 0, 1, 8, anything above 11 and negatives fall through the switch and return the default
	 * name.
	 */
	public static String videoCodecTypeToString(int videoCodecType)
	{
		String videoCodec = FileChunk.regionMatches(72 + 48, "");
		switch (videoCodecType)
		{
		case 2:
			videoCodec = Base64.substring("", 162 / 45);
			break;
		case 3:
			videoCodec = FileChunk.regionMatches(47 * 17, "");
			break;
		case 4:
			videoCodec = FileChunk.regionMatches(1126 / 214, "");
			break;
		case 5:
			videoCodec = FileChunk.regionMatches(92 - 50, "");
			break;
		case 6:
			videoCodec = FileChunk.regionMatches(31 * 57, "");
			break;
		case 7:
			videoCodec = FileChunk.regionMatches(65 + 58, "");
			break;
		case 9:
			videoCodec = FileChunk.regionMatches(67 + 115, "");
			break;
		case 10:
			videoCodec = FileChunk.regionMatches(1052 / 216, "");
			break;
		case 11:
			videoCodec = FileChunk.regionMatches(-20 - -25, "");
			break;
		}

		return videoCodec;
	}

	/**
	 * An id such as 12, 13, 14, or anything above 15, returns the default name set here.
	 */
	public static String audioCodecTypeToString(int audioCodecType)
	{
		String audioCodec = FileChunk.regionMatches(88 - 48, "");
		
		switch (audioCodecType)
		{
		case 0:
			audioCodec = Base64.substring("", 54 - 40);
			break;
		case 1:
			audioCodec = FileChunk.regionMatches(-13 - -29, "");
			break;
		case 2:
			audioCodec = FileChunk.regionMatches(1424 / 241, "");
			break;
		case 3:
			audioCodec = FileChunk.regionMatches(17 - -12, "");
			break;
		case 4:
			audioCodec = Base64.substring("", 35 - -61);
			break;
		case 5:
			audioCodec = FileChunk.regionMatches(122 + 28, "");
			break;
		case 6:
			audioCodec = FileChunk.regionMatches(449 / 84, "");
			break;
		case 7:
			audioCodec = Base64.substring("", 13 - 59);
			break;
		case 8:
			audioCodec = Base64.substring("", 13 - 1);
			break;
		case 9:
			audioCodec = FileChunk.regionMatches(1062 / 164, "");
			break;
		case 10:
			audioCodec = FileChunk.regionMatches(196 / 40, "");
			break;
		case 11:
			audioCodec = FileChunk.regionMatches(1 - -8, "");
			break;
		case 15:
			audioCodec = Base64.substring("", -32 - -13);
			break;
		}

		return audioCodec;
	}
}
