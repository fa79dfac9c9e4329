/*
 * A plain value holder whose fields are all public and set directly. The strings start null and
 * the play numbers start at 0.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped onto the repeater origin's URL, with the rest of
 * the request kept beside it.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = 0;
	public int playTransition = 0;

	public MediaCasterMappedName()
	{
	}
}
