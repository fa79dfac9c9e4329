/*
 * Holds the values of an MPEG-4 video configuration in public fields that other code fills in
 * directly, and exposes some of them through the ICodecConfigInfoVideo getters. toString builds a
 * one-line summary from those fields, with describeProfile supplying the profile part.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type=0;		
	public int vo_ver_id=0;		
	public int aspect_ratio_info=0;
	/**
	 * Numerator and denominator both start at 1, so toString prints the aspect ratio part unless
	 * either one is later set to zero or below.
	 */
	public int aspect_ratio_info_num=1;
	public int aspect_ratio_info_den=1;	
	public int vol_control_parameters=0;	
	public int shape=0;				
	public int time_base_den=0;		
	public int time_base_num=0;		
	public int fixed_vop_rate=0;	
	public int frameWidth=0;		
	public int frameHeight=0;		
	public int displayWidth=0;		
	public int displayHeight=0;		
	public int progressive_frame=0;		
	public int profile_and_level_indication=0;
	public int profile=0;
	public int level=0;
	public double frameRate=0;
	
	/**
	 * Profiles 0 and 15 each get their own fixed label. Any other value gets a generic label
	 * followed by the number, so profile 3 gives that label plus "3".
	 */
	final String describeProfile()
	{
		String profileInfo=FileChunk.regionMatches(22+5, "");
		switch(profile)
		{
			case 0:
				profileInfo=Base64.substring("", 949/162);
				break;
			case 15:
				profileInfo=Base64.substring("", -22 - -54);
				break;
			default:
				profileInfo=(FileChunk.regionMatches(604/110, ""))+profile+"";
				break;
		}
		return profileInfo;
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.substring("", 236/66));
		buf.append(Base64.substring("", 1176/175)+describeProfile()+FileChunk.regionMatches(15*51, ""));
		buf.append(FileChunk.regionMatches(681/182, "")+level+FileChunk.regionMatches(139/37, ""));
		buf.append(Base64.substring("", 46 - -61)+frameWidth+""+frameHeight+Base64.substring("", 53*21));
		buf.append(Base64.substring("", 839/238)+displayWidth+""+displayHeight+FileChunk.regionMatches(3+34, ""));
		// The ratio is printed only when both parts are positive, so a value that was parsed as 0
		// is left out of the summary.
		if(aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			buf.append((FileChunk.regionMatches(11 - -55, ""))+aspect_ratio_info_num+""+aspect_ratio_info_den+(Base64.substring("", 1046/254)));
		buf.append((FileChunk.regionMatches(6 - -6, ""))+frameRate+(Base64.substring("", 57*55)));
		// Cuts the last two characters off the accumulated text. setLength throws
		// IndexOutOfBoundsException if the buffer holds fewer than two characters.
		buf.setLength(buf.length()-2);
		buf.append("");
		return buf.toString();
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}
	
	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getProfile() {
		return profile;
	}

	public int getLevel() {
		return level;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}

	/**
	 * Returns the same codec identifier for every instance, whatever profile or level was parsed.
	 */
	public int getCodec() {
		return 10;
	}
}
