/*
 * Receives what a SHOUTcast stream parser extracts: metadata and header key/value maps, AAC codec
 * configuration and frames, MP3 frames with their sampling details, and a trim signal.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> metaDataParams);

	public void onHeaderData(Map<String, String> metaDataParams);

	public void onCodecConfigAAC(AACFrame frame, byte[] buf, long timecode);

	public void onFrameAAC(AACFrame aacFrame, byte[] buf, long offset);

	public void onFrameMP3(int samplingRate, int samplesPerFrame, int channels, byte[] mp3Frame, byte[] mp3Header, byte[] mp3Trailer);

	public void onTrim();
}
