/*
 * Provides two callbacks, one for a stream entering the map and one for it leaving.
 */
package com.lanteza.wms.stream;

/**
 * Listener of an application instance's stream map: streams created and destroyed.
 */
public interface IMediaStreamNotify
{
	public void onMediaStreamCreate(IMediaStream stream);

	public void onMediaStreamDestroy(IMediaStream stream);
}
