package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder {
	
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1; 
	private long actualHeight = -1; 
	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize) {
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
	}
	
	public String toString() {
		
		StringBuffer parmsBuffer =  new StringBuffer();
		parmsBuffer.append(FileChunk.regionMatches(5 + 114, ""));
		parmsBuffer.append(FileChunk.regionMatches(869 / 217, "") + frameIndex + FileChunk.regionMatches(57 * 7, ""));
		parmsBuffer.append(Base64.substring("", -55 - 61) + (videoFrameSize == null ? FileChunk.regionMatches(51 + 48, "") : (videoFrameSize.width + "" + videoFrameSize.height)) + FileChunk.regionMatches(-1 - 37, ""));
		parmsBuffer.append(Base64.substring("", -8 - -5) + actualWidth + "" + actualHeight + FileChunk.regionMatches(-42 - -41, ""));
		parmsBuffer.append(FileChunk.regionMatches(615 / 170, "") + (videoFrameSize == null ? Base64.substring("", 44 + 114) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + Base64.substring("", -26 - 26));
		parmsBuffer.append(Base64.substring("", 396 / 97) + (videoFrameSize == null ? Base64.substring("", 44 + 114) : TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc())));

		parmsBuffer.append("");

		 
		return parmsBuffer.toString();
	}

	/**
	 * @return  the videoFrameSize
	 */
	public TranscoderVideoFrameSize getVideoFrameSize() {
		return videoFrameSize;
	}

	/**
	 * @param videoFrameSize  the videoFrameSize to set
	 */
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize) {
		this.videoFrameSize = videoFrameSize;
	}

	/**
	 * @return  the frameIndex
	 */
	public long getFrameIndex() {
		return frameIndex;
	}

	/**
	 * @param frameIndex  the frameIndex to set
	 */
	public void setFrameIndex(long frameIndex) {
		this.frameIndex = frameIndex;
	}

	/**
	 * @return  the actualWidth
	 */
	public long getActualWidth() {
		return actualWidth;
	}

	/**
	 * @param actualWidth  the actualWidth to set
	 */
	public void setActualWidth(long actualWidth) {
		this.actualWidth = actualWidth;
	}

	/**
	 * @return  the actualHeight
	 */
	public long getActualHeight() {
		return actualHeight;
	}

	/**
	 * @param actualHeight  the actualHeight to set
	 */
	public void setActualHeight(long actualHeight) {
		this.actualHeight = actualHeight;
	}
	
	public void calculateActualSize(long currentWidth, long currentHeight) {
		// Calculate the actual dimensions using the requested fitMode, currentWidth, currentHeight, videoFrameSize.getWidth() and videoFrameSize.getHeight() 
		// Use currentWidth and currentHeight as the current width and height.
		long width = currentWidth, height = currentHeight;
		// Based on crop get the actual Width  and Height
		int[] crop = videoFrameSize.getCrop(); 
		// Apply crop first
		if (crop != null) {
			width = width - crop[0] - crop[1];
			height = height - crop[2] - crop[3];
			if (width <= 0) width = 1;
			if (height <= 0) height = 1;
		}
		// If crop is not defined, apply input rectangle
		else {
			int[] srcRect = videoFrameSize.getSrcRect();
			if (srcRect != null) {
				width = srcRect[2];
				height = srcRect[3];
				if (width <= 0) width = 1;
				if (height <= 0) height = 1;
			}
		}
		
		switch (videoFrameSize.fitMode)
		{
	    case 2: // fit to width
	    	actualHeight = videoFrameSize.width * height / width;
	        break;
	    case 3: // fit to height
            actualWidth = videoFrameSize.height * width / height;
            break;
	    case 6: // keep the source size
            actualWidth = width;
            actualHeight = height;
			break;
	    default:
	    	break;
		}
		
		// Round both dimensions up to an even value
		int k = 2;
		actualWidth = (actualWidth / k) * k + ((actualWidth % k) > 0 ? k : 0);
		actualHeight = (actualHeight / k) * k + ((actualHeight % k) > 0 ? k : 0);
	        
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.regionMatches(98 + 70, "")
				+ frameIndex
				+ FileChunk.regionMatches(-63 - 27, "")
				+ width
				+ "" + height  
				+ FileChunk.regionMatches(83 + 29, "")
				+ actualWidth
				+ "" + actualHeight);
		
	}
}
