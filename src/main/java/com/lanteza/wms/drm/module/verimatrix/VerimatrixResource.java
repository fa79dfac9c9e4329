/*
 * Identity is the position id string built from id, position and token. equals and hashCode both
 * use that string, so key bytes, URLs and timecode never affect equality. Two resources asked for
 * with the same triple are therefore equal whatever they hold.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key of a key server resource: the resource id, the key position within it and the session token
 * it was asked with, then the key bytes and URLs the server answered, and the time it was last used.
 */
public class VerimatrixResource
{
	public long id = -1;
	public long position = 0;
	public String token = null;
	public byte[] keyBytes = null;
	public String encUrl = null;
	public String keyUrl = null;
	public long timecode = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long id, long position, String token)
	{
		this.id = id;
		this.position = position;
		this.token = token;
	}

	public static String getPositionId(long id, long position, String token)
	{
		// For example, id 7, position 3 and token abc give "7/3/abc", and a null token appears as
		// "null".
		return id + "/" + position + "/" + token;
	}

	public String getPositionId()
	{
		return getPositionId(id, position, token);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)obj).getPositionId());
	}

	@Override
	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
