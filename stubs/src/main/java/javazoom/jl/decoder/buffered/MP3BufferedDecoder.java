package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Stand-in for the buffer-based MPEG audio header decoder that the project's patched JLayer build added:
 * finds and takes apart frame headers (ISO/IEC 11172-3, 13818-3, MPEG 2.5) in byte arrays, using the
 * bit rate and sampling frequency tables of JLayer's Header.
 */
public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	// version, layer and sampling frequency bits: the same in every frame of a stream
	private static final int STREAM_BITS_MASK = 0xFFFE0C00;

	/**
	 * The 32-bit header at the start of buf where it is a valid MPEG audio frame header, else 0. With
	 * STRICT_SYNC the header must also match the stream that headerData was decoded from.
	 */
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData headerData)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int header = ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16) | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
		if (!isValidHeader(header))
			return 0;
		if (syncmode == STRICT_SYNC && headerData != null && headerData.syncword != 0 && (header & STREAM_BITS_MASK) != headerData.syncword)
			return 0;
		return header;
	}

	private static boolean isValidHeader(int header)
	{
		if ((header & 0xFFE00000) != 0xFFE00000)
			return false;
		int versionBits = (header >>> 19) & 3;
		int layerBits = (header >>> 17) & 3;
		int bitrateIndex = (header >>> 12) & 0xF;
		int sampleFrequency = (header >>> 10) & 3;
		return versionBits != 1 && layerBits != 0 && bitrateIndex != 0xF && sampleFrequency != 3;
	}

	/**
	 * Takes the fields of header apart into headerData. With INITIAL_SYNC the stream's fixed header bits are
	 * kept for later strict syncs.
	 */
	public static void decodeHeader(int header, int syncmode, MP3HeaderData headerData)
	{
		int versionBits = (header >>> 19) & 3;
		if (versionBits == 3)
			headerData.h_version = Header.MPEG1;
		else if (versionBits == 2)
			headerData.h_version = Header.MPEG2_LSF;
		else
			headerData.h_version = Header.MPEG25_LSF;
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 0xF;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
		headerData.h_mode_extension = (header >>> 4) & 3;
		headerData.h_copyright = ((header >>> 3) & 1) != 0;
		headerData.h_original = ((header >>> 2) & 1) != 0;
		if (syncmode == INITIAL_SYNC)
			headerData.syncword = header & STREAM_BITS_MASK;
	}

	/**
	 * Sampling frequency in Hz.
	 */
	public static int frequency(MP3HeaderData headerData)
	{
		if (headerData.h_sample_frequency > 2)
			return 0;
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	/**
	 * Samples per channel in one frame.
	 */
	public static int samples_per_frame(MP3HeaderData headerData)
	{
		switch (headerData.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return headerData.h_version == Header.MPEG1 ? 1152 : 576;
			default:
				return 0;
		}
	}

	/**
	 * Samples per channel in a frame that JLayer's Bitstream read (the patched Header had this member).
	 */
	public static int samples_per_frame(Header header)
	{
		MP3HeaderData headerData = new MP3HeaderData();
		decodeHeader(header.getSyncHeader(), STRICT_SYNC, headerData);
		return samples_per_frame(headerData);
	}

	/**
	 * Frame size in bytes after the 4-byte header (0 or less for free format or an invalid header).
	 */
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = headerData.bitrate_instant();
		int frequency = frequency(headerData);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		int frameSize;
		if (headerData.h_layer == 1)
			frameSize = ((12 * bitrate) / frequency + headerData.h_padding_bit) * 4;
		else
		{
			// Layer III of MPEG-2 and 2.5 has half the samples per frame
			int coefficient = (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1) ? 72 : 144;
			frameSize = (coefficient * bitrate) / frequency + headerData.h_padding_bit;
		}
		return frameSize - 4;
	}
}
