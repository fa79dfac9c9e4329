/*
 * Indexes a single media file: it creates one audio entry and one video entry for the same stream
 * name and extension, copies the index's play start and duration into both, registers them, and
 * then lets the base class index them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{

	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt,
				Base64.substring("", 28 - -19));
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt,
				Base64.substring("", 119 + 85));

		audioEntry.setPlayStart(playStart);
		audioEntry.setPlayDuration(playDuration);
		videoEntry.setPlayStart(playStart);
		videoEntry.setPlayDuration(playDuration);

		this.addAudioEntry(FileChunk.regionMatches(549 / 80, ""), audioEntry);
		this.addVideoEntry(FileChunk.regionMatches(-65 - 31, ""), videoEntry);

		super.indexFile();
	}

}
