package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What an AVCDecoderConfigurationRecord and its first sequence parameter set tell (ISO 14496-15,
 * ITU-T H.264 7.3.2.1 and Annex E): profile, level, picture size after cropping, display size after the
 * sample aspect ratio, frame rate from the VUI timing and the size of the NAL unit length fields.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	public int chromaFormatIDC = 1;
	public int bitDepthLuma = 8;
	public int bitDepthChroma = 8;
	public boolean frameMbsOnly = true;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	public double frameRate = 0;

	public int getCodec()
	{
		return 7;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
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
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{H264CodecConfigInfo: profile:").append(H264Utils.profileIDCToString(profileIDC));
		sb.append(" level:").append(H264Utils.levelIDCToString(levelIDC));
		sb.append(" frameSize:").append(width).append("x").append(height);
		sb.append(" displaySize:").append(displayWidth).append("x").append(displayHeight);
		if (sarWidth > 0 && sarHeight > 0)
			sb.append(" sar:").append(sarWidth).append(":").append(sarHeight);
		if (!frameMbsOnly)
			sb.append(" interlaced");
		if (frameRate > 0)
			sb.append(" frameRate:").append(Math.round(frameRate * 1000) / 1000.0);
		sb.append(" nalUnitLen:").append(nalUnitLen);
		sb.append("}");
		return sb.toString();
	}
}
