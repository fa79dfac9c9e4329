package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACFrameTest
{
	// ADTS: AAC LC, 44100 Hz (index 4), 2 channels, frame length 200, no CRC, buffer fullness 0x7FF, one raw data block
	private static final byte[] ADTS = { (byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x19, 0x1F, (byte)0xFC };

	@Test
	public void adtsHeaderGivesFrameParameters()
	{
		AACFrame frame = AACUtils.decodeFrame(ADTS, 0);
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(200, frame.getSize());
		assertEquals(2, frame.getProfileObjectType());
		assertTrue(frame.isErrorBitsAbsent());
		assertEquals(1024, frame.getSampleCount());

		byte[] badSync = ADTS.clone();
		badSync[1] = (byte)0xE1;
		assertNull(AACUtils.decodeFrame(badSync, 0));
		byte[] badRate = ADTS.clone();
		badRate[2] = (byte)(0x40 | (13 << 2));
		assertNull(AACUtils.decodeFrame(badRate, 0));
	}

	@Test
	public void frameWritesBackAsADTSAndAudioSpecificConfig()
	{
		AACFrame frame = AACUtils.decodeFrame(ADTS, 0);
		byte[] adts = new byte[7];
		AACUtils.frameToDTSBuffer(frame, adts, 0);
		assertArrayEquals(ADTS, adts);

		// AudioSpecificConfig: object type 2, index 4, channel configuration 2
		byte[] asc = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, asc, 0);
		assertArrayEquals(new byte[] { 0x12, 0x10 }, asc);
		AACFrame config = AACUtils.decodeAACCodecConfig(asc, 0);
		assertEquals(44100, config.getSampleRate());
		assertEquals(2, config.getChannels());
		assertEquals(2, config.getProfileObjectType());
	}

	@Test
	public void firstChunkIsAFrameFollowedByAnother()
	{
		// junk, then a false sync with no frame behind it, then two real 200-byte frames
		byte[] buf = new byte[3 + 7 + 400 + 7];
		buf[1] = (byte)0xFF;
		buf[2] = (byte)0xF1;
		System.arraycopy(ADTS, 0, buf, 10, 7);
		System.arraycopy(ADTS, 0, buf, 210, 7);
		System.arraycopy(ADTS, 0, buf, 410, 7);
		assertEquals(10, AACUtils.decodeFirstChunkAACP(buf, 0, buf.length));

		// from a later start the search ends a header before the buffer's end, as the frame check does
		byte[] tail = new byte[20];
		System.arraycopy(ADTS, 0, tail, 15, 5);
		assertEquals(4, AACUtils.decodeFirstChunkAACP(tail, 4, tail.length));
	}
}
