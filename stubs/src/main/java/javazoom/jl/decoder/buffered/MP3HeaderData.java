package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Stand-in for the header record that the project's patched JLayer build added: the fields of one MPEG audio
 * frame header as MP3BufferedDecoder.decodeHeader takes them apart. Version numbering follows JLayer's Header
 * (MPEG2_LSF 0, MPEG1 1, MPEG25_LSF 2); h_layer is 1, 2 or 3; h_mode 0 stereo, 1 joint stereo, 2 dual
 * channel, 3 single channel.
 */
public class MP3HeaderData
{
	public int h_version = Header.MPEG1;
	public int h_layer = 0;
	public int h_protection_bit = 1;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public boolean h_copyright = false;
	public boolean h_original = false;
	// header bits that all frames of the stream share (set on the first sync), for a strict sync
	public int syncword = 0;

	/**
	 * Bit rate of this frame in bits per second (0 for free format).
	 */
	public int bitrate_instant()
	{
		if (h_layer < 1 || h_layer > 3)
			return 0;
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
