/*
 * Adds to each lookup the object on whose behalf it runs. The four play overloads differ only in
 * their third parameter type, so a call with a literal null there is ambiguous and will not
 * compile. A caller must cast null to the wanted type or use the two-argument form inherited from
 * the base interface.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Name alias provider that is also told who asks: an RTMP client, an HTTP streamer session, an
 * RTP session, a live stream packetizer or a media caster.
 */
public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName, IClient client);

	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession);

	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName, RTPSession rtpSession);

	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName, ILiveStreamPacketizer liveStreamPacketizer);

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName, IMediaCaster mediaCaster);
}
