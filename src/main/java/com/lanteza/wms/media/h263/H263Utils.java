/*
 * Reads and writes the picture headers of H.263 video and of the Sorenson Spark variant, moving
 * fields between a bit stream and an H263Frame. Each decoder starts at the start code and reads
 * the fields in stream order into a new frame. Each encoder writes the same fields from a filled
 * frame to a BitWriter. Both decoders, and encodeH263Header, catch every exception and return or
 * stop silently, so a truncated header leaves a partly filled frame rather than an error.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils 
{
	/**
	 * Frame sizes indexed by the 3-bit H.263 source format code: code 1 gives 128x96 and code 5
	 * gives 1408x1152, while code 0 has no size.
	 */
	public final static int[][] H263FRAMESIZES = {
		{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};

	/**
	 * Pixel aspect pairs (numerator, denominator) indexed by the 4-bit aspect code of a custom
	 * picture format.
	 */
	public final static int[][] PIXELASPECT = {
		{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Largest macroblock address for each size class, paired by index with MBAMAXLEN, which gives
	 * the bit width used to code that address in a slice header; for example 352x288 has 22*18=396
	 * macroblocks, so its highest address is 395, at index 2, coded in 9 bits.
	 */
	public final static int[] MBAMAX = {
		47, 98, 395, 1583, 6335, 9215};

	public final static int[] MBAMAXLEN = {
		6, 7, 9, 11, 13, 14};
	
	public static H263Frame decodeH263Header(byte[] data, int offset)
	{
		BitReader br = new BitReader(data);
		// The offset is in bytes and the reader counts bits, so it is shifted left by 3: offset 2
		// skips 16 bits.
		br.skip(offset<<3);
		return H263Utils.decodeH263Header(br);
	}

	/**
	 * Field order is a 17-bit start code of value 1, five zero bits, an 8-bit timestamp, a 3-bit
	 * format, an optional custom size, a 2-bit frame type, a one bit, a 5-bit qscale and a zero
	 * bit; decodeSorensonSparkHeader reads them back in this order.
	 */
	public static void encodeSorensonSparkHeader(BitWriter bw, H263Frame frame)
	{
		bw.putInt(17, 1); // picture start code
		bw.putInt(5, 0); // = 0 escape_code_type
		bw.putInt(8, frame.timeStamp); // timestamp
		// Five known sizes map to codes 2 to 6, and these codes differ from the H.263 ones
		// (352x288 is 2 here but 3 in encodeH263Header); other sizes get code 0 with byte-wide
		// dimensions if both fit in 8 bits (200x150), otherwise code 1 with 16-bit dimensions
		// (640x480).
		int format = -1;
		if (frame.width == 352 && frame.height == 288)
		{
			format = 2;
		}
		else if (frame.width == 176 && frame.height == 144)
		{
			format = 3;
		}
		else if (frame.width == 128 && frame.height == 96)
		{
			format = 4;
		}
		else if (frame.width == 320 && frame.height == 240)
		{
			format = 5;
		}
		else if (frame.width == 160 && frame.height == 120)
		{
			format = 6;
		}
		else if (frame.width <= 255 && frame.height <= 255)
		{
			format = 0;
		}
		else
		{
			format = 1;
		}
		bw.putInt(3, format); // format
		if (format == 0)
		{
			bw.putInt(8, frame.width);
			bw.putInt(8, frame.height);
		}
		else if (format == 1)
		{
			bw.putInt(16, frame.width);
			bw.putInt(16, frame.height);
		}
		bw.putInt(2, frame.frameType); // frame type
		bw.putInt(1, 1);
		bw.putInt(5, frame.qscale); // qscale
		bw.putInt(1, 0);
	}

	public static H263Frame decodeSorensonSparkHeader(BitReader br)
	{
		H263Frame frame = new H263Frame();

		try
		{
			//PICTURE_START_CODE
			br.skip(17);

			// Each field is printed to standard output as soon as it is read.
			frame.escape_code_type = br.getInt(5);
			System.out.println(Base64.substring("", 68 + 15) + frame.escape_code_type);

			frame.timeStamp = br.getInt(8);
			System.out.println(FileChunk.regionMatches(-52 - -27, "") + frame.timeStamp);

			frame.format = br.getInt(3);
			System.out.println(Base64.substring("", 112 - 76) + frame.format);

			// A format code of 7 matches no branch, so no size is read and width and height keep
			// the values a new H263Frame starts with.
			if (frame.format == 2)
			{
				frame.width = 352;
				frame.height = 288;
			}
			else if (frame.format == 3)
			{
				frame.width = 176;
				frame.height = 144;
			}
			else if (frame.format == 4)
			{
				frame.width = 128;
				frame.height = 96;
			}
			else if (frame.format == 5)
			{
				frame.width = 320;
				frame.height = 240;
			}
			else if (frame.format == 6)
			{
				frame.width = 160;
				frame.height = 120;
			}
			else if (frame.format == 0)
			{
				// custom width and height
				frame.width = br.getInt(8);
				frame.height = br.getInt(8);
			}
			else if (frame.format == 1)
			{
				// custom width and height
				frame.width = br.getInt(16);
				frame.height = br.getInt(16);
			}

			frame.frameType = br.getInt(2);
			// Discards the one bit that the encoder writes between frame type and qscale.
			br.getInt(1);
			frame.qscale = br.getInt(5);
			br.getInt(1);
		}
		catch (Exception e)
		{

		}

		return frame;
	}

	/**
	 * The start code is written as six bits of value 32, the same width decodeH263Header reads,
	 * followed by the 8-bit temporal reference and the two fixed bits.
	 */
	public static void encodeH263Header(BitWriter bw, H263Frame frame)
	{
		try
		{
			//PICTURE_START_CODE
			bw.putInt(6, 32);

			//TEMPORARY_REFERENCE
			bw.putInt(8, frame.timeStamp);

			//FIXED BITS
			bw.putInt(1, 1);
			bw.putInt(1, 0);

			// split screen
			bw.putInt(1, 0);
			// document camera
			bw.putInt(1, 0);
			// full picture freeze
			bw.putInt(1, 0);

			System.out.println(Base64.substring("", 39 * 31) + frame.width + "" + frame.height);
			// Sizes other than the five standard ones leave format 0, which carries no size, so
			// such a frame decodes as 0x0.
			int format = 0;
			if (frame.width == 128 && frame.height == 96)
			{
				format = 1;
			}
			else if (frame.width == 176 && frame.height == 144)
			{
				format = 2;
			}
			else if (frame.width == 352 && frame.height == 288)
			{
				format = 3;
			}
			else if (frame.width == 704 && frame.height == 576)
			{
				format = 4;
			}
			else if (frame.width == 1408 && frame.height == 1152)
			{
				format = 5;
			}

			// Format here is only ever 0 to 5, so the else branch always runs: a frame type of 1
			// or more sets the inter bit, and a type above 1 also sets the bi-directional bit, so
			// type 2 writes both as 1.
			bw.putInt(3, format);

			// extended PTYPE mode
			if (format == 7 || format == 6)
			{
				System.out.println(Base64.substring("", 79 - 74) + frame.width + "" + frame.height);
			}
			else
			{
				// inter frame picture type
				bw.putInt(1, frame.frameType >= 1 ? 1 : 0);
				// unrestricted mode
				bw.putInt(1, 0);
				// arithmetic mode
				bw.putInt(1, 0);
				// advanced prediction mode
				bw.putInt(1, 0);
				// bi-directional predicion
				bw.putInt(1, frame.frameType > 1 ? 1 : 0);
				// quantizer
				bw.putInt(5, frame.qscale);
				// reserved
				bw.putInt(1, 0);
			}
			
			// PEI Bit
			bw.putInt(1, 0);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Reads the 6-bit start code, the 8-bit temporal reference, two fixed bits, three flags and a
	 * 3-bit format, then takes the extended type path for formats 6 and 7 and the baseline path
	 * otherwise; both paths end with qscale, after which the spare-information bits and any slice
	 * header are read.
	 */
	public static H263Frame decodeH263Header(BitReader br)
	{
		H263Frame frame = new H263Frame();

		try
		{
			//PICTURE_START_CODE
			int startCode = br.getInt(6);
			System.out.println(FileChunk.regionMatches(55 - -2, "") + Integer.toHexString(0xff & startCode));

			frame.timeStamp = br.getInt(8);
			
			int i = br.getInt(1);
			System.out.println(Base64.substring("", 15 * 39) + i);

			i = br.getInt(1);
			System.out.println(Base64.substring("", 87 + 42) + i);

			int splitScreen = br.getInt(1);
			int documentCamera = br.getInt(1);
			int pictureFreeze = br.getInt(1);
			if (splitScreen > 0 || documentCamera > 0 || pictureFreeze > 0)
			{
				System.out.println(FileChunk.regionMatches(-37 + 99, ""));
			}

			frame.format = br.getInt(3);
			System.out.println(Base64.substring("", 29 * 31) + frame.format);

			int sliceStructured = 0;
			if (frame.format == 7 || frame.format == 6)
			{
				// Only an extended format of 1 carries the optional part with the real source
				// format and option flags; other values go straight to the coding type.
				int extFormat = br.getInt(3);
				int frameRateScale = 0;
				int unrestrictedMotion = 0;

				if (extFormat == 1)
				{
					// The 3-bit source format read here replaces the first one; a value of 6 means
					// a custom size follows later.
					frame.format = br.getInt(3);

					frameRateScale = br.getInt(1);
					unrestrictedMotion = br.getInt(1);
					br.getInt(1);

					int advancedPrediction = br.getInt(1);
					System.out.println(Base64.substring("", 117 + 104) + advancedPrediction);

					br.getInt(1);
					int deblockingFilter = br.getInt(1);
					boolean hasMotionOptions = unrestrictedMotion > 0 || advancedPrediction > 0 || deblockingFilter > 0;

					// slice structured mode
					sliceStructured = br.getInt(1) > 0 ? 1 : 0;

					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);
					br.getInt(1);

					// reserved
					br.getInt(3);
				}

				// picture coding type
				frame.frameType = br.getInt(3);

				// Seven more mandatory type bits follow the coding type and are read without being
				// kept.
				br.skip(2);
				br.getInt(1);
				br.skip(4);

				// end of picture type stream
				if (extFormat > 0)
				{
					// Custom size: a 4-bit aspect code, a 9-bit width field coded as width/4 minus
					// one, a skipped bit, then a 9-bit height field coded as height/4; width field
					// 87 gives (87+1)<<2 = 352 and height field 72 gives 72<<2 = 288.
					if (frame.format == 6)
					{
						frame.aspect_ratio_info = br.getInt(4);
						frame.width = (br.getInt(9) + 1) << 2;
						br.skip(1);
						frame.height = (br.getInt(9)) << 2;
						// Aspect code 15 means the ratio is sent as two explicit bytes instead of
						// being looked up in PIXELASPECT.
						if (frame.aspect_ratio_info == 15)
						{
							frame.aspect_ratio_num = (int) br.getInt(8);
							frame.aspect_ratio_den = (int) br.getInt(8);
						}
						else
						{
							frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
							frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
						}
					}
					else
					{
						// A standard extended format takes its size from the table and the default
						// 12:11 pixel aspect.
						frame.width = H263FRAMESIZES[frame.format][0];
						frame.height = H263FRAMESIZES[frame.format][1];
						// default pixel aspect ratio 12:11
						frame.aspect_ratio_num = 12;
						frame.aspect_ratio_den = 11;
					}
					
					// Custom picture clock over 1800000: the numerator is 1000 plus one flag bit,
					// multiplied by a 7-bit divisor; flag 0 with divisor 60 gives 60000/1800000, a
					// 1/30 second tick.
					if (frameRateScale > 0)
					{
						frame.time_base_den = 1800000;
						frame.time_base_num = 1000 + (int)br.getInt(1);
						frame.time_base_num *= (int)br.getInt(7);
					}
					else
					{
						// 30000/1001 = ~29.97
						frame.time_base_den = 1001;
						frame.time_base_num = 30000;
					}
				}
				// A custom clock adds two more temporal reference bits, which are skipped.
				if (frameRateScale > 0)
				{
					br.skip(2);
				}
				if (extFormat > 0)
				{
					// With unrestricted motion, one bit is read and, when set, one further bit is
					// skipped.
					if (unrestrictedMotion > 0)
					{
						int x = br.getInt(1);
						if (x > 0)
						{
							br.skip(1);
						}
					}
					if (sliceStructured != 0)
					{
						br.skip(2);
					}
				}
				// Both paths converge by reading the 5-bit quantizer last.
				frame.qscale = br.getInt(5);
			}
			else
			{
				// Baseline formats index the size table directly, so format 0 yields 0x0.
				frame.width = H263FRAMESIZES[frame.format][0];
				frame.height = H263FRAMESIZES[frame.format][1];
				
				// In the baseline path the frame type is one bit (0 intra, 1 inter), unlike the
				// 3-bit coding type of the extended path.
				frame.frameType = br.getInt(1);
				frame.unrestrictedMotionVector = br.getInt(1);
				System.out.println(FileChunk.regionMatches(-57 - -26, "") + frame.unrestrictedMotionVector);

				i = br.getInt(1);
				System.out.println(Base64.substring("", 63 * 19) + i);

				i = br.getInt(1);
				System.out.println(Base64.substring("", 24 + 19) + i);

				boolean extendedMotion = frame.unrestrictedMotionVector > 0 || i > 0;
				System.out.println(FileChunk.regionMatches(5 * 13, "") + extendedMotion);

				i = br.getInt(1);
				System.out.println(FileChunk.regionMatches(117 - 41, "") + i);

				frame.qscale = br.getInt(5);
				System.out.println(FileChunk.regionMatches(28 + 42, "") + frame.qscale);

				i = br.getInt(1);
				System.out.println(Base64.substring("", 783 / 113) + i);
			}

			System.out.println(Base64.substring("", -18 - -10) + frame.frameType);
			if (frame.frameType == 0)
			{
				System.out.println(Base64.substring("", 666 / 155));
			}

			// Rounds each dimension up to whole 16-pixel macroblocks: 176x144 gives 11*9 = 99.
			int mbaCount = ((frame.width + 15) / 16)*((frame.height + 15) / 16);
			// Each set bit announces 8 spare bits, and the loop ends at the first zero bit.
			while (br.getInt(1) != 0)
			{
				System.out.println(Base64.substring("", 655 / 199));
				// PSPARE
				br.skip(8);
			}
			
			if (sliceStructured != 0)
			{
				br.skip(1);

				// find the bit length of the macroblock address for this picture size
				int mbaIndex;
				// Stops at the first size class whose highest address is at least mbaCount - 1;
				// for 99 macroblocks that is 98 at index 1, so the address is read in 7 bits.
				for (mbaIndex = 0; mbaIndex < 6 && mbaCount - 1 > MBAMAX[mbaIndex]; mbaIndex++)
				{
				}
				
				br.getInt(MBAMAXLEN[mbaIndex]);
				br.skip(1);
			}
		}
		catch (Exception e)
		{

		}

		return frame;
	}
}
