/*
 * Checks the buffer-based MPEG audio header decoder on hand-built frames. syncHeader finds the
 * header, decodeHeader takes it apart, and the derived frequency, samples per frame, bit rate and
 * frame size are compared with worked values. For an MPEG-1 frame they are also compared with what
 * JLayer's Bitstream reads from the same bytes. Further checks show that a strict sync keeps to
 * the stream of the first decoded header, and that bytes which cannot start a frame give 0.
 */
package javazoom.jl.decoder.buffered;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.junit.Test;

public class MP3BufferedDecoderTest
{
	// a frame: the 4 header bytes, then zeros up to the frame size
	private static byte[] frame(int b1, int b2, int b3, int size)
	{
		byte[] data = new byte[size];
		// The first byte is always 0xFF; b1 must carry the remaining three set bits of the 11-bit
		// frame sync, or syncHeader rejects the frame.
		data[0] = (byte)0xFF;
		data[1] = (byte)b1;
		data[2] = (byte)b2;
		data[3] = (byte)b3;
		return data;
	}

	@Test
	public void mpeg1Layer3FrameAgreesWithJLayer() throws Exception
	{
		// MPEG-1 Layer III, no CRC, 128 kbit/s, 44.1 kHz, padding, joint stereo, original
		byte[] data = frame(0xFB, 0x92, 0x64, 418);
		MP3HeaderData hd = new MP3HeaderData();
		int header = MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.INITIAL_SYNC, data, hd);
		// The four bytes read as one big-endian int; the value is negative as an int, which
		// assertEquals compares exactly.
		assertEquals(0xFFFB9264, header);
		MP3BufferedDecoder.decodeHeader(header, 0, hd);

		assertEquals(3, hd.h_layer);
		assertEquals(1, hd.h_mode);
		assertEquals(44100, MP3BufferedDecoder.frequency(hd));
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(hd));
		assertEquals(128000, hd.bitrate_instant());
		// 144 * 128000 / 44100 truncates to 417, the padding bit adds 1 to make 418, and the 4
		// header bytes are subtracted, giving 414.
		assertEquals(418 - 4, MP3BufferedDecoder.calculateFrameSize(hd));

		// JLayer's framesize is compared directly with calculateFrameSize below, so both must
		// count only the bytes after the header.
		Header jl = new Bitstream(new ByteArrayInputStream(data)).readFrame();
		assertEquals(jl.frequency(), MP3BufferedDecoder.frequency(hd));
		assertEquals(jl.bitrate(), hd.bitrate_instant());
		assertEquals(jl.layer(), hd.h_layer);
		assertEquals(jl.mode(), hd.h_mode);
		assertEquals(jl.framesize, MP3BufferedDecoder.calculateFrameSize(hd));
	}

	@Test
	public void mpeg2MonoAndStrictSync()
	{
		// MPEG-2 Layer III, 64 kbit/s, 24 kHz, mono: 576 samples, 72 * 64000 / 24000 = 192 bytes
		byte[] data = frame(0xF3, 0x84, 0xC0, 192);
		MP3HeaderData hd = new MP3HeaderData();
		// A syncmode of 0 is INITIAL_SYNC, so no stream check is made; decodeHeader then records
		// hd.syncword for the strict syncs below.
		int header = MP3BufferedDecoder.syncHeader((byte)0, data, hd);
		MP3BufferedDecoder.decodeHeader(header, MP3BufferedDecoder.INITIAL_SYNC, hd);
		assertEquals(3, hd.h_mode);
		assertEquals(24000, MP3BufferedDecoder.frequency(hd));
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(hd));
		// 72 * 64000 / 24000 = 192 with no padding, minus the 4-byte header.
		assertEquals(188, MP3BufferedDecoder.calculateFrameSize(hd));

		// next frame of the same stream at another bit rate passes a strict sync, one at 22.05 kHz does not
		assertTrue(MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.STRICT_SYNC, frame(0xF3, 0x94, 0xC0, 4), hd) != 0);
		assertEquals(0, MP3BufferedDecoder.syncHeader(MP3BufferedDecoder.STRICT_SYNC, frame(0xF3, 0x80, 0xC0, 4), hd));
	}

	@Test
	public void rejectsWhatIsNoFrameHeader()
	{
		MP3HeaderData hd = new MP3HeaderData();
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[]{0x49, 0x44, 0x33, 0x03}, hd));		// "ID3"
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, frame(0xFB, 0xF0, 0x00, 4), hd));			// bit rate index 15
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, frame(0xFB, 0x9C, 0x00, 4), hd));			// sampling frequency 3
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, frame(0xF9, 0x90, 0x00, 4), hd));			// layer 0
		// Fewer than four bytes give 0 before any bits are tested.
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte)0, new byte[]{(byte)0xFF, (byte)0xFB}, hd));
	}
}
