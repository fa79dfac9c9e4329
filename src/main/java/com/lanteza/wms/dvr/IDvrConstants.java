/*
 * Holds only the time-scale enum, which tags the time line a playlist request's start and end are
 * expressed in.
 */
package com.lanteza.wms.dvr;

/**
 * Constants shared by the DVR stores, manifests and playlist alignment.
 */
public interface IDvrConstants
{
	/**
	 * The time line a timecode is expressed in: the store's own DVR time, the time of the
	 * incoming packets, or wall clock (UTC) time.
	 */
	public enum DvrTimeScale
	{
		/**
		 * DvrBasePlaylistRequestDelegate answers in this scale, and DvrTimeScaleUtils converts the
		 * other two onto it.
		 */
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
