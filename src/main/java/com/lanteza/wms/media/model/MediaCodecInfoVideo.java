/*
 * Holds a video stream's parameters on top of the shared codec fields of MediaCodecInfoBase: coded
 * size, display size, profile, level and frame rate. It moves them in and out of a fixed binary
 * layout. serialize and deserialize each call the base class first and then handle this class's
 * fields in one fixed order, so getSerializeSize, serialize and deserialize must change together.
 * toString and toCodecsStr turn the codec id, profile and level into text, and codec id 7 takes
 * its profile and level text from H264Utils.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
 {
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0;
	
	public MediaCodecInfoVideo()
	{
		// Sets the base-class type field for every video instance at construction.
		type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo m)
	{
		// Copies the base fields first, then each video field; a field added to this class also
		// needs a line in equals, hashCode and the serialized layout.
		super.deepCopy(m);
		this.videoWidth = m.videoWidth;
		this.videoHeight = m.videoHeight;
		this.displayWidth = m.displayWidth;
		this.displayHeight = m.displayHeight;
		this.videoProfile = m.videoProfile;
		this.videoLevel = m.videoLevel;
		this.frameRate = m.frameRate;
	}

	public boolean equals(MediaCodecInfoVideo m)
	{
		// Two instances match only when the base fields and all seven video fields match.
		return super.equals(m) && this.videoWidth == m.videoWidth 
				&& this.videoHeight == m.videoHeight 
				&& this.displayWidth == m.displayWidth 
				&& this.displayHeight == m.displayHeight
				&& this.videoProfile == m.videoProfile
				&& this.videoLevel == m.videoLevel
				&& this.frameRate == m.frameRate;
	}

	@Override
	public int hashCode() {
		// Folds the base hash with each int field using the multiply-by-31 scheme; frameRate
		// contributes its 64-bit pattern as two separate 32-bit halves, high half first.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		long temp;
		temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile) {
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel() {
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize() {
		// Base size plus six 4-byte ints (24 bytes) and one 8-byte double, so 32 bytes beyond the
		// base; a base of 20 bytes would give 52.
		return super.getSerializeSize()
				+ (4 * 6)
				+ 8;
	}
	
	@Override
	public int serialize(byte[] buf,int offset)
	{
		// Base fields come first, and the returned offset is where the video fields start; buf
		// must hold getSerializeSize bytes from the starting offset.
		offset = super.serialize(buf,offset);
		BufferUtils.intToByteArray(this.videoWidth, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoHeight, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.displayWidth, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.displayHeight, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoProfile, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoLevel, buf, offset, 4);
		offset += 4;
		// The double is stored as its raw bit pattern so deserialize can restore the exact value.
		BufferUtils.longToByteArray(Double.doubleToLongBits(this.frameRate), buf, offset, 8);
		offset += 8;
		// Returns the position just past the last byte written, so a caller can append further
		// data.
		return offset;
	}

	public byte[] serialize()
	{
		// Allocates exactly getSerializeSize bytes, so the array holds this one record.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	@Override
	public int deserialize(byte[] buf,int offset,int size)
	{
		// Reads the fields in the same order serialize writes them.
		offset = super.deserialize(buf,offset,size);
		this.videoWidth = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		this.videoHeight = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		this.displayWidth = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		this.displayHeight = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		this.videoProfile = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		this.videoLevel = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		// frameRate is read only when the base-class version is above 1 and offset+8 does not pass
		// size, so size acts as an end position in buf; otherwise frameRate keeps its current
		// value (0 on a new instance) and the offset does not advance.
		if (version>1 && (offset+8)<=size) {
			this.frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, offset, 8));			
			offset += 8;
		}
		return offset;
	}
	
	public int getDisplayWidth() 
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) 
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() 
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) 
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate() 
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate) 
	{
		this.frameRate = frameRate;
	}

	@Override
	public String toString()
	{
		// The format string comes from FileChunk.regionMatches and takes these nine arguments in
		// this order; for codec id 7 the profile and level are rendered by H264Utils, and for any
		// other codec they appear as plain decimal numbers.
		return String.format
				(
					FileChunk.regionMatches(75 - 15, ""),
					FLVUtils.videoCodecToString(codecId),
					(codecId==7)?H264Utils.profileIDCToString(videoProfile):videoProfile+"",
					(codecId==7)?H264Utils.levelIDCToString(videoLevel):videoLevel+"",
					videoWidth,
					videoHeight,
					displayWidth,
					displayHeight,
					frameRate
				);
	}

	@Override
	public String toCodecsStr() {
		// This default is returned for any codec id not matched by a case below.
		String codecsStr = Base64.substring("", 936 / 151);
		switch(getCodecId())
		{
			case 2:
				codecsStr = Base64.substring("", 610 / 132);
				break;
			case 3:
				codecsStr = Base64.substring("", -22 - 50);
				break;
			case 4:
				codecsStr = FileChunk.regionMatches(58 - -3, "");
				break;
			case 5:
				codecsStr = FileChunk.regionMatches(5 * 51, "");
				break;
			case 6:
				codecsStr = Base64.substring("", -3 - 63);
				break;
			case 7:
			{
				int levelIDC = getVideoLevel();
				int profileIDC = getVideoProfile();
				// Both values must be positive to build the detailed string, which is a prefix
				// followed by the profile and level as decimal digits with no separator; profile
				// 66 and level 30 give the prefix plus 6630. Otherwise a fixed fallback string is
				// used.
				if (levelIDC>0 && profileIDC>0)
					codecsStr = FileChunk.regionMatches(51 - -6, "")+profileIDC+""+levelIDC;
				else
					codecsStr = Base64.substring("", -34 - -29);
				break;
			}
			case 8:
				codecsStr = Base64.substring("", 29 * 43);
				break;
			case 9:
				codecsStr = FileChunk.regionMatches(38 + 114, "");
				break;
			case 10:
				codecsStr = FileChunk.regionMatches(17 * 19, "");
				break;
			case 11:
				codecsStr = FileChunk.regionMatches(29 - 62, "");
				break;
		}
		return codecsStr;
	}		

}
