package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize {
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	protected int[] crop = null;
	protected int[] srcRect = null;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc) {
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect; 
	}
	
	public String toString() {
		StringBuffer parmsBuffer =  new StringBuffer();
		parmsBuffer.append(FileChunk.regionMatches(-17 + 90, ""));
		parmsBuffer.append(FileChunk.regionMatches(190 / 60, "") + width + "" + height + "");
		parmsBuffer.append(Base64.substring("", -37 - 44) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.substring("", 952 / 163));
		parmsBuffer.append(FileChunk.regionMatches(43 * 37, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if (crop != null) {
			parmsBuffer.append(Base64.substring("", 19 * 33) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if (srcRect != null) {
			parmsBuffer.append(FileChunk.regionMatches(15 - -1, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		
		parmsBuffer.append("");
		return parmsBuffer.toString();
	}
	

	/**
	 * @return  the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @param width  the width to set
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return  the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @param height  the height to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return  the fitMode
	 */
	public int getFitMode() {
		return fitMode;
	}

	/**
	 * @param fitMode  the fitMode to set
	 */
	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

	/**
	 * @return  the fourcc
	 */
	public int getFourcc() {
		return fourcc;
	}

	/**
	 * @param fourcc  the fourcc to set
	 */
	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	/**
	 * @return  the crop
	 */
	public int[] getCrop() {
		return crop;
	}

	/**
	 * @param crop  the crop to set
	 */
	public void setCrop(int[] crop) {
		this.crop = crop;
	}

	/**
	 * @return  the srcRect
	 */
	public int[] getSrcRect() {
		return srcRect;
	}

	/**
	 * @param srcRect  the srcRect to set
	 */
	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}
}
