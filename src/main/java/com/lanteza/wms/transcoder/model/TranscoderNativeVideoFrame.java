/*
 * Describes a video picture as a byte buffer plus its width and height, and carries the placement
 * values used when the picture is an overlay.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A picture handed to or filled by the transcoder engine: 4 bytes a pixel (B, G, R, A), rows top
 * down. For an overlay, x, y, align and opacity (0-100) place it on the frame it is laid over.
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;

	public int x = 0;
	public int y = 0;
	public int align = 0;
	/**
	 * The default of 100 lays the picture over at full opacity.
	 */
	public int opacity = 100;

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * True when the frame holds a whole picture of its size.
	 */
	public boolean a()
	{
		// At 4 bytes a pixel a 640x360 frame needs (640*360)<<2 = 921600 bytes; a longer buffer
		// still passes.
		return width > 0 && height > 0 && bytes != null && bytes.length >= (width * height) << 2;
	}
}
