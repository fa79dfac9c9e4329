package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.CodecConfigInfoUtils;

import org.junit.Test;

public class MPEG2UtilsTest
{
	@Test
	public void sequenceHeaderGivesSizeFrameRateAndDisplayAspect()
	{
		// sequence header: 720x576, frame_rate_code 4 (30000/1001), then bit rate, VBV size and flags
		byte[] config = { 0, 0, 1, (byte)0xB3, 0x2D, 0x02, 0x40, 0x14, 0, 0, 0, 0 };
		MPEG2CodecConfigInfo info = (MPEG2CodecConfigInfo)CodecConfigInfoUtils.parseCodecConfigInfoVideo(11, config);
		assertEquals(720, info.frameWidth);
		assertEquals(576, info.frameHeight);
		assertEquals(4, info.frame_rate_index);
		assertEquals(30000.0 / 1001, info.frameRate, 1e-9);
		assertEquals(720, info.displayWidth);

		// the same picture with a 16:9 display aspect ratio (code 3)
		config[7] = 0x34;
		info = (MPEG2CodecConfigInfo)CodecConfigInfoUtils.parseCodecConfigInfoVideo(11, config);
		assertEquals(1024, info.displayWidth);
		assertEquals(576, info.displayHeight);
	}
}
