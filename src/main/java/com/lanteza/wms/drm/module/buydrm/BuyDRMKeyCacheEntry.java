/*
 * Mutable record of a fetched key together with the content id and media id it belongs to, and a
 * last-use stamp that starts at 0.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * A content key fetched from the key server, kept by BuyDRMKeyCache with the time it was last used.
 */
public class BuyDRMKeyCacheEntry
{
	/**
	 * This field is public and also behind getTimecode and setTimecode, so direct access and the
	 * accessors read and write the same value.
	 */
	public long timecode = 0;

	private PlayReadyKeyInfo keyInfo = null;
	private String contentId = null;
	private String mediaId = null;

	public BuyDRMKeyCacheEntry()
	{
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
}
