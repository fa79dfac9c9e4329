/*
 * Parses a synchronized-lyrics frame body and expects each text entry to be paired with the 4-byte
 * big-endian timecode that follows its terminating zero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ID3V2FrameSynchronizedTextTest
{
	@Test
	public void everyEntryIsReadUpToTheLastTimeCode()
	{
		// UTF-8, "eng", milliseconds, lyrics, then "la" at 100 ms and "li" at 200 ms, ending the body
		byte[] body = { 3, 'e', 'n', 'g', 2, 1, 'l', 'a', 0, 0, 0, 0, 100, 'l', 'i', 0, 0, 0, 0, (byte)200 };
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", body.length);
		frame.deserializeBody(body, 0, body.length);
		List<ID3V2FrameSynchronizedTextDescriptor> entries = frame.getContentDescriptors();
		assertEquals(2, entries.size());
		assertEquals("la", entries.get(0).getValue());
		assertEquals(100, entries.get(0).getTimecode());
		assertEquals("li", entries.get(1).getValue());
		// The last byte is (byte)200, negative as a Java byte, so reading back 200 needs the
		// timecode bytes taken as unsigned. The body ends right after it.
		assertEquals(200, entries.get(1).getTimecode());
	}
}
