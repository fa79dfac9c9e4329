/*
 * Encodes an H.263 picture header from a 176x144 frame with its type, quantizer and timestamp set,
 * then decodes it back and expects each value unchanged.
 */
package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitWriter;

import org.junit.Test;

public class H263UtilsTest
{
	@Test
	public void standardPictureHeaderReadsBackItsSizeTypeAndQuantizer()
	{
		H263Frame frame = new H263Frame();
		frame.width = 176;
		frame.height = 144;
		frame.frameType = 1;
		frame.qscale = 10;
		frame.timeStamp = 7;
		byte[] header = new byte[16];
		H263Utils.encodeH263Header(new BitWriter(header), frame);

		H263Frame read = H263Utils.decodeH263Header(header, 0);
		// The encoder derives format 2, the H.263 source format code for 176x144, from the width
		// and height alone, since format is never set.
		assertEquals(2, read.format);
		assertEquals(176, read.width);
		assertEquals(144, read.height);
		assertEquals(1, read.frameType);
		assertEquals(10, read.qscale);
		assertEquals(7, read.timeStamp);
	}
}
