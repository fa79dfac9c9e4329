/*
 * Common view of a decoded video codec configuration, whatever the codec.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	/**
	 * H264CodecConfigInfo returns 7, the id CodecConfigInfoUtils decodes as H.264.
	 */
	public int getCodec();

	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public int getProfile();

	public int getLevel();

	public double getFrameRate();
}
