/*
 * Holds the video parameters read from an MPEG-2 sequence header and its optional sequence
 * extension, as public fields that MPEG2Utils.decodeConfigBytes fills directly. The getters expose
 * the sizes, profile, level and frame rate through ICodecConfigInfoVideo, and toString joins the
 * main values into one line of text.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * Raw 4-bit aspect_ratio_information code. aspect_num and aspect_den stay 0 when the code is
	 * 0, is 1, or is 5 or more, so no display-width scaling is applied.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	/**
	 * Single bit read just before the 3-bit profile in the sequence extension; stays 0 when no
	 * extension follows the header.
	 */
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Numerator divided by denominator from the frame rate table, for example index 4 gives
	 * 30000/1001 ≈ 29.97; stays 0 for index 0 or an index past the table.
	 */
	public double frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Frame size with the width rescaled by the display aspect ratio when one is known.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.regionMatches(82 + 68, ""));
		
		sb.append(FileChunk.regionMatches(1316 / 223, "")+profile+Base64.substring("", 122 - 44));
		sb.append(FileChunk.regionMatches(-19 - -15, "")+level+FileChunk.regionMatches(-40 - 5, ""));
		sb.append(FileChunk.regionMatches(33 * 25, "")+progressive+Base64.substring("", 63 + 108));
		
		sb.append(Base64.substring("", 70 + 3)+frameWidth+""+frameHeight);
		sb.append(FileChunk.regionMatches(17 * 19, ""));
		sb.append(FileChunk.regionMatches(886 / 219, "")+displayWidth+""+displayHeight);
		sb.append(FileChunk.regionMatches(95 + 59, ""));
		
		sb.append(FileChunk.regionMatches(73 + 3, "")+aspect_num+""+aspect_den);
		sb.append(FileChunk.regionMatches(36 - 5, ""));
		sb.append(FileChunk.regionMatches(763 / 157, "")+frameRate+Base64.substring("", 99 + 4));

		// Cuts the last two characters from the text built above before it is returned.
		sb.setLength(sb.length()-2);
		
		sb.append("");
		
		return sb.toString();
	}

	public int getCodec()
	{
		// Fixed codec identifier, returned whatever the field values are.
		return 11;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

}
