/*
 * Keeps a single int counter that starts at firstID.
 */
package com.lanteza.wms.mediacaster;

/**
 * Hands out the media caster ids of a vhost in sequence; the caller holds the lock.
 */
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int firstID)
	{
		this.mediaCasterID = firstID;
	}

	public int incMediaCasterID()
	{
		// Returns the value and then increments it: from firstID 5 the calls give 5, 6, 7.
		return mediaCasterID++;
	}
}
