/*
 * Callbacks that report a media caster being created or destroyed, a player registering or
 * unregistering with one, and its source stream being set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public interface IMediaCasterNotify
{
	public void onMediaCasterCreate(IMediaCaster mediaCaster);

	public void onMediaCasterDestroy(IMediaCaster mediaCaster);

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player);

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream);
}
