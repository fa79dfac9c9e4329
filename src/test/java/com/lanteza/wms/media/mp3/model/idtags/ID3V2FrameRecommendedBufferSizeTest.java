/*
 * Writes an ID3v2 recommended-buffer-size frame body, reads it into a fresh frame, and expects all
 * three fields back. The layout of 3-byte size, 1-byte flag and 4-byte offset accounts for the 8
 * bytes serializeBody must report.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ID3V2FrameRecommendedBufferSizeTest
{
	@Test
	public void aWrittenBodyReadsBackToItsLastField()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 8);
		frame.setBufferSize(20000);
		frame.setEmbeddedFlag((byte)1);
		frame.setOffsetToNextTag(300);
		byte[] body = new byte[frame.getBodySize()];
		assertEquals(8, frame.serializeBody(body, 0));

		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize("RBUF", 8);
		read.deserializeBody(body, 0, body.length);
		assertEquals(20000, read.getBufferSize());
		assertEquals(1, read.getEmbeddedFlag());
		assertEquals(300, read.getOffsetToNextTag());
	}
}
