/*
 * Notified, per media caster, of SHOUTcast header and metadata maps and of the AAC or MP3 encoding
 * found: sampling rate, channel count and samples per packet.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.mediacaster.IMediaCaster;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(IMediaCaster mediaCaster, Map<String, String> metaDataParams);

	public void onMetaData(IMediaCaster mediaCaster, Map<String, String> metaDataParams);

	public void onAACEncodeInfo(IMediaCaster mediaCaster, int samplingRate, int channels, int samplesPerPacket);

	public void onMP3EncodeInfo(IMediaCaster mediaCaster, int samplingRate, int channels, int samplesPerPacket);
}
