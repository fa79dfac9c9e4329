/*
 * Checks TranscoderSessionBitrateCalculator, which measures the source's audio and video bitrates
 * from packets fed over a five-second window that starts at the first packet's timecode. Each test
 * packet is built with a type, a size and an absolute timecode. Before the window closes no
 * bitrate is known (-1); after it closes the rates stay fixed.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Behind the licence check: the source bitrates that a transcoder session measures from the
 * packets fed to it over the first seconds of the stream.
 */
public class TranscoderSessionBitrateCalculatorTest
{
	private static AMFPacket packet(int type, int size, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, size);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void reportsTheRateOfAudioAndVideoFedOverTheWindow()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		calculator.init(null, null);
		assertEquals(-1L, calculator.getVideoBitrate());

		// 5 s of video at 1000 bytes / 100 ms and audio at 200 bytes / 50 ms, with data between
		for (long tc = 1000; tc < 6000; tc += 50)
		{
			// Video every 100 ms gives 50 packets × 1000 bytes = 50000 bytes in 5 s, or 80000
			// bits/s; audio every 50 ms gives 100 × 200 = 20000 bytes, or 32000 bits/s.
			if ((tc % 100) == 0)
				calculator.handlePacket(null, packet(9, 1000, tc));
			calculator.handlePacket(null, packet(8, 200, tc));
			// The type 18 packets are fed too, but they count toward neither rate.
			calculator.handlePacket(null, packet(18, 5000, tc + 1));
		}
		assertTrue(calculator.isCalculating());

		// the first packet 5 s past the first one ends the window and is not counted
		calculator.handlePacket(null, packet(9, 100000, 6000));
		assertFalse(calculator.isCalculating());
		assertEquals(80000L, calculator.getVideoBitrate());
		assertEquals(32000L, calculator.getAudioBitrate());

		// A packet after the window leaves the measured rate unchanged.
		calculator.handlePacket(null, packet(9, 100000, 7000));
		assertEquals(80000L, calculator.getVideoBitrate());
	}
}
