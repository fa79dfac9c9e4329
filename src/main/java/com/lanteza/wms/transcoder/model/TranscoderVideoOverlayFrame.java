/*
 * Turns an image file into a native overlay frame and keeps the placement settings that travel
 * with it. When the same file was already loaded, loadImage resolves the path, reuses the current
 * frame and only refreshes x, y, align and opacity. Otherwise it reads, scales and repacks the
 * pixels into a new frame. setWidth and setHeight clear loadedPath, so the next loadImage rebuilds
 * the frame at the new size. The other setters take effect on the next loadImage.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An image laid over the video: read from imagePath (a relative path is taken from the
 * application's content folder), scaled to width x height where they are set, and turned into
 * a native frame; opacity, position and alignment go with it to the engine.
 */
public class TranscoderVideoOverlayFrame
{
	private int index = 0;
	private boolean enabled = true;
	private String imagePath = null;
	/**
	 * Copied to the frame exactly as given; no range check is done here.
	 */
	private int opacity = 100;
	private int x = 0;
	private int y = 0;
	/**
	 * -1 keeps the image's own width, and any value above 0 scales to it. height works the same
	 * way.
	 */
	private int width = -1;
	private int height = -1;
	private int align = 0;

	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	/**
	 * Absolute path of the last successful load. null forces the next loadImage to read the file
	 * again.
	 */
	private String loadedPath = null;
	private Object lock = new Object();

	public void loadImage(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			if (imagePath == null)
				return;

			File file = new File(imagePath);
			// Example: an imagePath of logo.png with a storage path of media/app loads
			// media/app/logo.png. An absolute path is used as it is.
			if (!file.isAbsolute() && appInstance != null && appInstance.getStreamStoragePath() != null)
				file = new File(appInstance.getStreamStoragePath(), imagePath);

			String path = file.getAbsolutePath();
			// Skips the read only when the path matches the last load and the frame's a() check
			// passes. Placement is refreshed even then.
			if (path.equals(loadedPath) && videoFrame.a())
			{
				setPlacement();
				return;
			}

			try
			{
				BufferedImage image = ImageIO.read(file);
				// ImageIO.read returns null for a format it cannot decode. In that case the
				// previous frame stays in place.
				if (image == null)
				{
					WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).warn("TranscoderVideoOverlayFrame.loadImage: not an image: " + path);
					return;
				}

				int w = width > 0 ? width : image.getWidth();
				int h = height > 0 ? height : image.getHeight();
				// Drawing into a TYPE_INT_ARGB image both scales the picture and converts any
				// source type, keeping transparency.
				BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = argb.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, 0, 0, w, h, null);
				g.dispose();

				int[] pixels = argb.getRGB(0, 0, w, h, null, 0, w);
				// Four bytes per pixel, written in the order blue, green, red, alpha. Example: the
				// pixel 0x80FF0000 becomes the bytes 00, 00, FF, 80.
				byte[] bytes = new byte[pixels.length << 2];
				for (int i = 0; i < pixels.length; i++)
				{
					int p = pixels[i];
					bytes[(i << 2) + 0] = (byte)(p & 0xFF);
					bytes[(i << 2) + 1] = (byte)((p >> 8) & 0xFF);
					bytes[(i << 2) + 2] = (byte)((p >> 16) & 0xFF);
					bytes[(i << 2) + 3] = (byte)((p >>> 24) & 0xFF);
				}

				// A new frame object is made each time. A caller still holding the old one from
				// getVideoFrame keeps data that this method no longer touches.
				videoFrame = new TranscoderNativeVideoFrame();
				videoFrame.setWidth(w);
				videoFrame.setHeight(h);
				videoFrame.bytes = bytes;
				setPlacement();
				// Set last, so an exception before this point leaves loadedPath unchanged.
				loadedPath = path;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("TranscoderVideoOverlayFrame.loadImage: " + path + ": " + e.toString());
			}
		}
	}

	/**
	 * Called with lock held, only from loadImage.
	 */
	private void setPlacement()
	{
		videoFrame.x = x;
		videoFrame.y = y;
		videoFrame.align = align;
		videoFrame.opacity = opacity;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
			loadedPath = null;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
			loadedPath = null;
		}
	}

	public void setAlign(int align)
	{
		this.align = align;
	}
}
