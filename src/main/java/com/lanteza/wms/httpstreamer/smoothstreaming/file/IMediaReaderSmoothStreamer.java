/*
 * indexEntry fills an index entry, and the get methods return an audio or video fragment of that
 * entry by fragment index. The create methods build a fragment from a pending fragment, DRM sample
 * data, an end timecode and the fragment index. Setters pass in the smooth audio and video flags,
 * the major and minor media version numbers and the owning session.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;

// A media reader that indexes a file into Smooth Streaming fragments and writes them on request
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);

	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragmentIndex);

	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragmentIndex);

	/**
	 * Audio and video take the same argument list, so a caller can pick the method by track type
	 * alone.
	 */
	public RTPPacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long endTimecode, long fragmentIndex);

	public RTPPacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long endTimecode, long fragmentIndex);

	public boolean isSmoothVideo();

	public void setSmoothVideo(boolean isSmoothVideo);

	public boolean isSmoothAudio();

	public void setSmoothAudio(boolean isSmoothAudio);

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
