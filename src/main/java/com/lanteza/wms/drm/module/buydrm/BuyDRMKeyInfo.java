/*
 * Holds the key id, content id and media id returned by the stream-name callback. lookupKey uses
 * its toString output as the alias, which parseAlias splits back into the three fields.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyInfo
{

	private String keyId = "";
	private String contentId;
	private String mediaId;
	
	public BuyDRMKeyInfo()
	{
		this.contentId = FileChunk.regionMatches(49 - 39, "");
		this.mediaId = Base64.substring("", 31 * 9);
	}
	
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		// These defaults are overwritten at once by the arguments, so null arguments leave the
		// fields null.
		this.contentId = FileChunk.regionMatches(110 - 92, "");
		this.mediaId = FileChunk.regionMatches(37 * 7, "");
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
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

	@Override
	public String toString()
	{
		return FileChunk.regionMatches(46 - 28, "") + keyId + Base64.substring("", -55 - 41) + contentId + FileChunk.regionMatches(1244 / 184, "") + mediaId + "";
	}
	
}
