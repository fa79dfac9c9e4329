/*
 * Holds one QTMediaCursor per track, each null where no cursor was saved;
 * H264Cursor.setCurrentPosition copies from the non-null ones only.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Where an H264Cursor stands in each of its tracks, to put another cursor over the same tracks there
 * (the read-ahead cursor continues where the playing cursor or the last read-ahead stopped).
 */
public class H264CursorPosition
{
	private QTMediaCursor video = null;
	private QTMediaCursor audio = null;
	private QTMediaCursor data = null;

	/**
	 * Stores the given cursors exactly as passed.
	 */
	public H264CursorPosition(QTMediaCursor video, QTMediaCursor audio, QTMediaCursor data)
	{
		this.video = video;
		this.audio = audio;
		this.data = data;
	}

	public QTMediaCursor getVideo()
	{
		return video;
	}

	public QTMediaCursor getAudio()
	{
		return audio;
	}

	public QTMediaCursor getData()
	{
		return data;
	}
}
