/*
 * Supplies the session description of an RTP source to a media caster. init binds the provider to
 * its caster, and getSessionDescriptionData fetches the description for a stream name and index
 * with a handler for disconnects. doIdle and the session start and stop calls keep it in step with
 * the caster's RTP sessions.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);

	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int streamIndex, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);

	public boolean doIdle(MediaCaster mediaCaster);

	public void sessionStart(RTPSession rtpSession);

	public void sessionStop(RTPSession rtpSession);
}
