/*
 * Builds H.264 parameter sets bit by bit, wraps them in an avcC configuration record, and checks
 * what the decoder reads back: profile, level, size after cropping, display aspect and frame rate.
 * The u and ue helpers append to one shared bit string. nal() turns that string into a NAL unit
 * and then clears it, so each parameter set is a run of u/ue calls ending in nal(). A further
 * check turns an Annex B buffer with mixed 3- and 4-byte start codes into length-prefixed units.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class H264UtilsTest
{
	private static final byte[] PPS = { 0x68, (byte)0xCE, 0x3C, (byte)0x80 };

	// bit writer for the test's parameter sets
	private final StringBuilder bits = new StringBuilder();

	/**
	 * Appends the low n bits of value, most significant first; u(66, 8) appends 01000010.
	 */
	private void u(int value, int n)
	{
		for (int i = n - 1; i >= 0; i--)
			bits.append((value >> i) & 1);
	}

	/**
	 * Exp-Golomb ue(v) as H.264 defines it: value+1 in binary, preceded by one zero for each bit
	 * after its first. So ue(4) appends 00101 and ue(0) appends a single 1.
	 */
	private void ue(int value)
	{
		String b = Integer.toBinaryString(value + 1);
		for (int i = 1; i < b.length(); i++)
			bits.append('0');
		bits.append(b);
	}

	/** header byte, then the RBSP with trailing bits and emulation prevention bytes (7.4.1) */
	private byte[] nal(int header)
	{
		// rbsp_trailing_bits: a stop bit, then zeros up to the next byte boundary.
		bits.append('1');
		while (bits.length() % 8 != 0)
			bits.append('0');
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		int zeros = 0;
		for (int i = 0; i < bits.length(); i += 8)
		{
			int b = Integer.parseInt(bits.substring(i, i + 8), 2);
			// After two zero bytes, any byte from 0 to 3 gets 0x03 written before it, so 00 00 01
			// becomes 00 00 03 01. This keeps start codes out of the unit, and the zero count
			// restarts.
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		bits.setLength(0);
		return out.toByteArray();
	}

	/** Baseline 3.0, 40x23 macroblocks cropped by 4 at the bottom: 640x360 */
	private byte[] baselineSPS()
	{
		// profile_idc 66, constraint flags 0xC0, level_idc 30.
		u(66, 8); u(0xC0, 8); u(30, 8);
		// SPS id 0, frame_num and POC order-count fields at their minimum, one reference frame, no
		// frame-num gaps.
		ue(0); ue(0); ue(0); ue(0); ue(1); u(0, 1);
		// Width and height in macroblocks minus one: 40x23 macroblocks give 640x368 before
		// cropping.
		ue(39); ue(22);
		u(1, 1); u(1, 1);
		// Cropping is on with only the bottom set to 4. With frame-only 4:2:0 each crop unit is 2
		// lines, so 8 lines come off and 368 becomes 360.
		u(1, 1); ue(0); ue(0); ue(0); ue(4);
		// No VUI, so the record carries no aspect ratio or timing.
		u(0, 1);
		return nal(0x67);
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	@Test
	public void configRecordFromSPSAndPPSParsesBack()
	{
		byte[] sps = baselineSPS();
		RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
		configInfo.sps = sps;
		configInfo.ppss = new ArrayList<byte[]>();
		configInfo.ppss.add(PPS);

		byte[] avcc = H264Utils.codecConfigInfoToAVCC(configInfo);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc);
		assertEquals(66, info.profileIDC);
		assertEquals(30, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(640, info.width);
		assertEquals(360, info.height);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(PPS, parts.ppss.get(0));
		// The profile-level string is the first three SPS payload bytes in hex: 66 is 42, then c0,
		// and 30 is 1e.
		assertEquals("42c01e", parts.getProfileLevelIdStr());

		// a record cut short is refused
		assertNull(H264Utils.breakApartAVCC(avcc, 0, avcc.length - 1));

		// as a video packet it is a sequence header
		byte[] body = RTPUtils.formatH264CodecConfigPacket(sps, configInfo.ppss, null);
		// Type 9 marks the body as a video message for the FLV sequence-header check.
		AMFPacket packet = new AMFPacket(9, 0, body.length);
		packet.addData(body, 0, body.length);
		assertTrue(FLVUtils.isVideoCodecConfig(packet));
	}

	@Test
	public void highProfileSPSWithInterlaceAspectAndTiming()
	{
		// High 4.0, 4:2:0, 120x34 map units of field pairs (1920x1088) cropped by 2 (8 lines) at the bottom,
		// sample aspect ratio 4:3 (idc 14), timing 1/60 (emulation prevention needed)
		u(100, 8); u(0, 8); u(40, 8);
		ue(0); ue(1); ue(0); ue(0); u(0, 1); u(0, 1);
		ue(0); ue(0); ue(4); ue(2); u(0, 1);
		ue(119); ue(33);
		// frame_mbs_only is 0, so each map unit is a field pair and the height is 2*34*16 = 1088.
		// The bottom crop unit doubles to 4 lines, so 2 units remove 8 lines and leave 1080.
		u(0, 1); u(1, 1); u(1, 1);
		u(1, 1); ue(0); ue(0); ue(0); ue(2);
		u(1, 1);
		// Aspect ratio idc 14 is 4:3, so the display width is 1920*4/3 = 2560.
		u(1, 1); u(14, 8);
		u(0, 1); u(0, 1); u(0, 1);
		// num_units_in_tick 1 and time_scale 60 are 32-bit values written as two 16-bit halves;
		// the frame rate 60/(2*1) gives 30.
		u(1, 1); u(0, 16); u(1, 16); u(0, 16); u(60, 16); u(1, 1);
		byte[] sps = nal(0x67);

		RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
		configInfo.sps = sps;
		configInfo.ppss = new ArrayList<byte[]>();
		configInfo.ppss.add(PPS);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(configInfo));
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(false, info.frameMbsOnly);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		assertEquals(2560, info.displayWidth);
		assertEquals(30.0, info.frameRate, 0.001);
	}

	@Test
	public void annexBBufferSplitsIntoNALUnits()
	{
		byte[] sps = baselineSPS();
		byte[] idr = { 0x65, (byte)0x88, (byte)0x84, 0x00, 0x21 };
		byte[] flvHeader = { 0x17, 0x01, 0, 0, 0 };
		// The units sit behind a 5-byte FLV video header, with a 4-byte start code and then two
		// 3-byte ones; offset 5 skips the header in every call below.
		byte[] data = concat(flvHeader, new byte[] { 0, 0, 0, 1 }, sps, new byte[] { 0, 0, 1 }, PPS, new byte[] { 0, 0, 1 }, idr);

		// the live receiver's mend: start codes become 4-byte lengths, the FLV header stays
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(data, 5, data.length - 5, 2);
		byte[] expected = concat(flvHeader, BufferUtils.intToByteArray(sps.length), sps, BufferUtils.intToByteArray(PPS.length), PPS,
				BufferUtils.intToByteArray(idr.length), idr);
		assertArrayEquals(expected, fixed);
		assertEquals(1, H264Utils.extractFrameType(fixed, 5, fixed.length - 5, 4));

		RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(data, 5, data.length - 5);
		assertArrayEquals(sps, configInfo.sps);
		assertArrayEquals(PPS, configInfo.ppss.get(0));
		// a frame with no PPS gives no configuration
		assertNull(H264Utils.extractCodecConfigFromFrame(data, 5, sps.length + 4));
	}
}
