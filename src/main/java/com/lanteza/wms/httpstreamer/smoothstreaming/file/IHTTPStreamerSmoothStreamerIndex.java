/*
 * The index is set up by init with the session, application context, a version name, a stream name
 * alias and a play range, then opened, indexed and closed. Fragments are fetched by track type,
 * track id and timecode, and isOriginalTimecode says how that timecode is to be read. The video
 * start timecode can be read and set, and the DRM key info comes with separate audio and video
 * encryptors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

// The index of a VOD file or SMIL playlist: its client manifest and its fragments
public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext haContext, String httpStreamingVersionName, String streamNameAlias, long playStart, long playDuration);

	public void open();

	public void indexFile();

	public void close();

	public List<String> getStreamNames();

	public String getPlaylistStr();

	public RTPPacketFragmentList getFragment(int trackType, int trackId, long timecode, boolean isOriginalTimecode);

	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);

	public PlayReadyKeyInfo getPlayReadyKeyInfo();

	public PlayReadyEncryptor getPlayReadyEncryptorAudio();

	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
}
