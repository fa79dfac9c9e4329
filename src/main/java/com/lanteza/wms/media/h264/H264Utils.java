package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * H.264 helpers: NAL units in length-prefixed (ISO 14496-15) and start code delimited (ITU-T H.264
 * Annex B) form, sequence parameter set parsing (7.3.2.1, Annex E) and the AVCDecoderConfigurationRecord.
 */
public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;

	public static final byte[] START_CODE = new byte[] { 0, 0, 0, 1 };

	// Table E-1: sample aspect ratios for aspect_ratio_idc 1 to 16
	private static final int[][] SAR_TABLE = { { 0, 0 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 }, { 24, 11 }, { 20, 11 }, { 32, 11 },
			{ 80, 33 }, { 18, 11 }, { 15, 11 }, { 64, 33 }, { 160, 99 }, { 4, 3 }, { 3, 2 }, { 2, 1 } };

	private static final String[] NALTYPE_NAMES = { "unspecified", "slice", "slice-partition-a", "slice-partition-b", "slice-partition-c", "slice-idr",
			"sei", "sps", "pps", "access-unit-delimiter", "end-of-sequence", "end-of-stream", "filler-data", "sps-extension", "prefix", "subset-sps",
			"depth-parameter-set", "reserved", "reserved", "slice-auxiliary", "slice-extension", "slice-extension-depth", "reserved", "reserved", "stap-a",
			"stap-b", "mtap16", "mtap24", "fu-a", "fu-b", "unspecified", "unspecified" };

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66:
				return "Baseline";
			case 77:
				return "Main";
			case 88:
				return "Extended";
			case 100:
				return "High";
			case 110:
				return "High 10";
			case 122:
				return "High 4:2:2";
			case 244:
				return "High 4:4:4 Predictive";
			case 44:
				return "CAVLC 4:4:4 Intra";
			case 83:
				return "Scalable Baseline";
			case 86:
				return "Scalable High";
			case 118:
				return "Multiview High";
			case 128:
				return "Stereo High";
		}
		return profileIDC + "";
	}

	public static String levelIDCToString(int levelIDC)
	{
		if (levelIDC == 9)
			return "1b";
		if (levelIDC % 10 == 0)
			return (levelIDC / 10) + "";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	public static String nalUnitTypeToStr(int nalType)
	{
		if (nalType < 0 || nalType >= NALTYPE_NAMES.length)
			return nalType + "";
		return NALTYPE_NAMES[nalType];
	}

	/**
	 * Removes the emulation prevention bytes (00 00 03) of a NAL unit payload (7.4.1).
	 */
	private static byte[] toRBSP(byte[] data, int offset, int len)
	{
		byte[] rbsp = new byte[len];
		int rlen = 0;
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			byte b = data[offset + i];
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			rbsp[rlen++] = b;
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		byte[] ret = new byte[rlen];
		System.arraycopy(rbsp, 0, ret, 0, rlen);
		return ret;
	}

	private static int readSignedExpGolomb(BitReader br)
	{
		int k = br.readExpGolomb();
		return ((k & 1) == 1) ? (k + 1) / 2 : -(k / 2);
	}

	private static void skipScalingList(BitReader br, int size)
	{
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++)
		{
			if (nextScale != 0)
			{
				int deltaScale = readSignedExpGolomb(br);
				nextScale = (lastScale + deltaScale + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Reads a sequence parameter set NAL unit (header byte included) into info.
	 */
	private static void decodeSPS(H264CodecConfigInfo info, byte[] data, int offset, int len)
	{
		BitReader br = new BitReader(toRBSP(data, offset + 1, len - 1));

		info.profileIDC = br.getInt(8);
		info.profileCompatibility = br.getInt(8);
		info.levelIDC = br.getInt(8);
		br.readExpGolomb(); // seq_parameter_set_id

		int chromaFormatIDC = 1;
		boolean separateColourPlane = false;
		int p = info.profileIDC;
		if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
		{
			chromaFormatIDC = br.readExpGolomb();
			if (chromaFormatIDC == 3)
				separateColourPlane = br.getBit() == 1;
			info.bitDepthLuma = br.readExpGolomb() + 8;
			info.bitDepthChroma = br.readExpGolomb() + 8;
			br.getBit(); // qpprime_y_zero_transform_bypass_flag
			if (br.getBit() == 1) // seq_scaling_matrix_present_flag
			{
				int lists = (chromaFormatIDC != 3) ? 8 : 12;
				for (int i = 0; i < lists; i++)
				{
					if (br.getBit() == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}
		info.chromaFormatIDC = chromaFormatIDC;

		br.readExpGolomb(); // log2_max_frame_num_minus4
		int picOrderCntType = br.readExpGolomb();
		if (picOrderCntType == 0)
			br.readExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
		else if (picOrderCntType == 1)
		{
			br.getBit(); // delta_pic_order_always_zero_flag
			readSignedExpGolomb(br); // offset_for_non_ref_pic
			readSignedExpGolomb(br); // offset_for_top_to_bottom_field
			int cycle = br.readExpGolomb();
			for (int i = 0; i < cycle; i++)
				readSignedExpGolomb(br); // offset_for_ref_frame
		}
		br.readExpGolomb(); // max_num_ref_frames
		br.getBit(); // gaps_in_frame_num_value_allowed_flag
		int widthInMbs = br.readExpGolomb() + 1;
		int heightInMapUnits = br.readExpGolomb() + 1;
		info.frameMbsOnly = br.getBit() == 1;
		if (!info.frameMbsOnly)
			br.getBit(); // mb_adaptive_frame_field_flag
		br.getBit(); // direct_8x8_inference_flag

		int frameHeightFactor = info.frameMbsOnly ? 1 : 2;
		int width = widthInMbs * 16;
		int height = frameHeightFactor * heightInMapUnits * 16;

		if (br.getBit() == 1) // frame_cropping_flag
		{
			int cropLeft = br.readExpGolomb();
			int cropRight = br.readExpGolomb();
			int cropTop = br.readExpGolomb();
			int cropBottom = br.readExpGolomb();

			int chromaArrayType = separateColourPlane ? 0 : chromaFormatIDC;
			int cropUnitX = 1;
			int cropUnitY = frameHeightFactor;
			if (chromaArrayType != 0)
			{
				cropUnitX = (chromaFormatIDC == 3) ? 1 : 2;
				cropUnitY = ((chromaFormatIDC == 1) ? 2 : 1) * frameHeightFactor;
			}
			width -= cropUnitX * (cropLeft + cropRight);
			height -= cropUnitY * (cropTop + cropBottom);
		}
		info.width = width;
		info.height = height;
		info.displayWidth = width;
		info.displayHeight = height;

		if (br.getBit() == 1) // vui_parameters_present_flag
		{
			if (br.getBit() == 1) // aspect_ratio_info_present_flag
			{
				int aspectRatioIDC = br.getInt(8);
				if (aspectRatioIDC == 255)
				{
					info.sarWidth = br.getInt(16);
					info.sarHeight = br.getInt(16);
				}
				else if (aspectRatioIDC > 0 && aspectRatioIDC < SAR_TABLE.length)
				{
					info.sarWidth = SAR_TABLE[aspectRatioIDC][0];
					info.sarHeight = SAR_TABLE[aspectRatioIDC][1];
				}
			}
			if (info.sarWidth > 0 && info.sarHeight > 0)
				info.displayWidth = (int)Math.round(((double)width * info.sarWidth) / info.sarHeight);

			if (br.getBit() == 1) // overscan_info_present_flag
				br.getBit(); // overscan_appropriate_flag
			if (br.getBit() == 1) // video_signal_type_present_flag
			{
				br.getInt(3); // video_format
				br.getBit(); // video_full_range_flag
				if (br.getBit() == 1) // colour_description_present_flag
					br.getInt(24);
			}
			if (br.getBit() == 1) // chroma_loc_info_present_flag
			{
				br.readExpGolomb();
				br.readExpGolomb();
			}
			if (br.getBit() == 1) // timing_info_present_flag
			{
				long numUnitsInTick = br.getInt(32) & 0xFFFFFFFFL;
				long timeScale = br.getInt(32) & 0xFFFFFFFFL;
				if (numUnitsInTick > 0 && timeScale > 0)
					info.frameRate = (double)timeScale / (2.0 * numUnitsInTick);
			}
		}
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return decodeAVCC(data, 0);
	}

	/**
	 * Decodes the AVCDecoderConfigurationRecord that starts at offset and runs to the end of data, and its
	 * first sequence parameter set; null when it is no such record.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null || offset < 0 || data.length - offset < 7 || data[offset] != 1)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.profileIDC = data[offset + 1] & 0xFF;
		info.profileCompatibility = data[offset + 2] & 0xFF;
		info.levelIDC = data[offset + 3] & 0xFF;
		info.nalUnitLen = (data[offset + 4] & 0x03) + 1;

		int numSPS = data[offset + 5] & 0x1F;
		int pos = offset + 6;
		if (numSPS > 0 && pos + 2 <= data.length)
		{
			int spsLen = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			if (spsLen > 1 && pos + spsLen <= data.length)
			{
				try
				{
					decodeSPS(info, data, pos, spsLen);
				}
				catch (Exception e)
				{
					// an SPS cut short: keep the record's profile and level and what was read
				}
			}
		}
		return info;
	}

	/**
	 * Splits an AVCDecoderConfigurationRecord into its parameter sets; null when it is no such record or
	 * lacks an SPS or a PPS.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		if (data == null || offset < 0 || len < 7 || offset + len > data.length || data[offset] != 1)
			return null;

		int end = offset + len;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		parts.profileLevel = new byte[3];
		System.arraycopy(data, offset + 1, parts.profileLevel, 0, 3);
		parts.nalUnitLen = (data[offset + 4] & 0x03) + 1;

		int pos = offset + 5;
		int numSPS = data[pos++] & 0x1F;
		for (int i = 0; i < numSPS; i++)
		{
			if (pos + 2 > end)
				return null;
			int spsLen = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			if (pos + spsLen > end)
				return null;
			if (parts.sps == null && spsLen > 0)
			{
				parts.sps = new byte[spsLen];
				System.arraycopy(data, pos, parts.sps, 0, spsLen);
			}
			pos += spsLen;
		}

		if (pos + 1 > end)
			return null;
		int numPPS = data[pos++] & 0xFF;
		for (int i = 0; i < numPPS; i++)
		{
			if (pos + 2 > end)
				return null;
			int ppsLen = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;
			if (pos + ppsLen > end)
				return null;
			if (ppsLen > 0)
			{
				byte[] pps = new byte[ppsLen];
				System.arraycopy(data, pos, pps, 0, ppsLen);
				parts.ppss.add(pps);
			}
			pos += ppsLen;
		}

		if (parts.sps == null || parts.ppss.isEmpty())
			return null;
		return parts;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo configInfo)
	{
		return codecConfigInfoToAVCC(configInfo, null);
	}

	/**
	 * Builds an AVCDecoderConfigurationRecord from an SPS and its PPSs; the profile, compatibility and level
	 * bytes come from profileLevel when given, else from the SPS.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo configInfo, byte[] profileLevel)
	{
		if (configInfo == null || configInfo.sps == null || configInfo.sps.length < 4 || configInfo.ppss == null || configInfo.ppss.isEmpty())
			return null;
		byte[] sps = configInfo.sps;
		int len = 7 + 2 + sps.length;
		for (byte[] pps : configInfo.ppss)
			len += 2 + pps.length;

		byte[] config = new byte[len];
		config[0] = 1; // configurationVersion
		if (profileLevel != null && profileLevel.length >= 3)
			System.arraycopy(profileLevel, 0, config, 1, 3);
		else
			System.arraycopy(sps, 1, config, 1, 3);
		config[4] = (byte)0xFF; // lengthSizeMinusOne: 3
		config[5] = (byte)0xE1; // one SPS
		BufferUtils.intToByteArray(sps.length, config, 6, 2);
		System.arraycopy(sps, 0, config, 8, sps.length);
		int pos = 8 + sps.length;
		config[pos++] = (byte)configInfo.ppss.size();
		for (byte[] pps : configInfo.ppss)
		{
			BufferUtils.intToByteArray(pps.length, config, pos, 2);
			pos += 2;
			System.arraycopy(pps, 0, config, pos, pps.length);
			pos += pps.length;
		}
		return config;
	}

	/**
	 * The Smooth Streaming CodecPrivateData of a configuration: SPS and PPSs, each behind a start code.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		int len = START_CODE.length + parts.sps.length;
		if (parts.ppss != null)
		{
			for (byte[] pps : parts.ppss)
				len += START_CODE.length + pps.length;
		}
		byte[] ret = new byte[len];
		int pos = 0;
		System.arraycopy(START_CODE, 0, ret, pos, START_CODE.length);
		pos += START_CODE.length;
		System.arraycopy(parts.sps, 0, ret, pos, parts.sps.length);
		pos += parts.sps.length;
		if (parts.ppss != null)
		{
			for (byte[] pps : parts.ppss)
			{
				System.arraycopy(START_CODE, 0, ret, pos, START_CODE.length);
				pos += START_CODE.length;
				System.arraycopy(pps, 0, ret, pos, pps.length);
				pos += pps.length;
			}
		}
		return ret;
	}

	/**
	 * Rewrites length-prefixed NAL units with length fields of srcSize bytes into ones of destSize bytes;
	 * null when no whole NAL unit is found.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int srcSize, int destSize)
	{
		List<int[]> nalUnits = getLengthPrefixedNALUnits(data, offset, len, srcSize);
		if (nalUnits.isEmpty())
			return null;
		return writeLengthPrefixed(null, 0, data, nalUnits, destSize);
	}

	/**
	 * Turns a sample of 4-byte length-prefixed NAL units into start code delimited ones, the buffer left in
	 * place. A key frame that carries no SPS gets the configuration's SPS and PPSs before its first slice.
	 */
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		RTPPacketFragmentList fragments = new RTPPacketFragmentList();
		List<int[]> nalUnits = getLengthPrefixedNALUnits(data, offset, len, 4);

		boolean addConfig = (frameType == 1 && parts != null && parts.sps != null);
		if (addConfig)
		{
			for (int[] nalUnit : nalUnits)
			{
				if ((data[nalUnit[0]] & 0x1F) == NALTYPE_SPS)
				{
					addConfig = false;
					break;
				}
			}
		}

		for (int[] nalUnit : nalUnits)
		{
			int nalType = data[nalUnit[0]] & 0x1F;
			if (addConfig && nalType >= NALTYPE_SLICE && nalType <= NALTYPE_IDR)
			{
				fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
				fragments.addPacketFragment(new RTPPacketFragment(parts.sps, 0, parts.sps.length));
				if (parts.ppss != null)
				{
					for (byte[] pps : parts.ppss)
					{
						fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
						fragments.addPacketFragment(new RTPPacketFragment(pps, 0, pps.length));
					}
				}
				addConfig = false;
			}
			fragments.addPacketFragment(new RTPPacketFragment(START_CODE, 0, START_CODE.length));
			fragments.addPacketFragment(new RTPPacketFragment(data, nalUnit[0], nalUnit[1]));
		}
		return fragments;
	}

	/**
	 * Mends a packet whose NAL units are part length-prefixed (4 bytes) and part start code delimited: the
	 * bytes before offset are kept, then every NAL unit is written behind a 4-byte length.
	 * startCodeZeros is the count of zero bytes a start code needs before its 01 (2: 00 00 01, 3: 00 00 00 01).
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int startCodeZeros)
	{
		if (startCodeZeros < 2)
			startCodeZeros = 2;

		List<int[]> nalUnits = new ArrayList<int[]>();
		int end = offset + len;
		int pos = offset;
		while (pos < end)
		{
			int nalLen = (pos + 4 <= end) ? BufferUtils.byteArrayToInt(data, pos, 4) : 0;
			if (nalLen <= 1 || nalLen > end - pos - 4)
			{
				// no length here: what is left is start code delimited, or one bare NAL unit
				List<int[]> rest = getAnnexBNALUnits(data, pos, end - pos, startCodeZeros);
				if (rest.isEmpty())
					rest.add(new int[] { pos, end - pos });
				nalUnits.addAll(rest);
				break;
			}
			int bodyStart = pos + 4;
			int bodyEnd = bodyStart + nalLen;
			if (startCodeLength(data, bodyStart, bodyEnd, startCodeZeros) <= 0)
			{
				// the bytes before the first start code inside the body are a NAL unit of their own
				int firstStart = findStartCode(data, bodyStart, bodyEnd, startCodeZeros);
				int headLen = trimTrailingZeros(data, bodyStart, (firstStart < 0 ? bodyEnd : firstStart) - bodyStart);
				if (headLen > 0)
					nalUnits.add(new int[] { bodyStart, headLen });
			}
			nalUnits.addAll(getAnnexBNALUnits(data, bodyStart, nalLen, startCodeZeros));
			pos = bodyEnd;
		}

		byte[] header = new byte[offset];
		System.arraycopy(data, 0, header, 0, offset);
		return writeLengthPrefixed(header, offset, data, nalUnits, 4);
	}

	/**
	 * The FLV frame type of a sample of length-prefixed NAL units: 1 with an IDR slice, 2 with a reference
	 * slice, 3 with non-reference slices only, -1 with no slice.
	 */
	public static int extractFrameType(byte[] data, int offset, int len, int nalUnitLen)
	{
		int frameType = -1;
		for (int[] nalUnit : getLengthPrefixedNALUnits(data, offset, len, nalUnitLen))
		{
			int nalHeader = data[nalUnit[0]] & 0xFF;
			int nalType = nalHeader & 0x1F;
			if (nalType == NALTYPE_IDR)
				return 1;
			if (nalType >= NALTYPE_SLICE && nalType < NALTYPE_IDR)
			{
				int nalRefIdc = (nalHeader >> 5) & 0x03;
				if (nalRefIdc != 0)
					frameType = 2;
				else if (frameType == -1)
					frameType = 3;
			}
		}
		return frameType;
	}

	/**
	 * The SPS and PPSs a frame carries, the frame start code delimited or 4-byte length-prefixed; null when
	 * it lacks one of them.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		if (data == null || len <= 0)
			return null;
		List<int[]> nalUnits;
		if (startCodeLength(data, offset, offset + len, 2) > 0)
			nalUnits = getAnnexBNALUnits(data, offset, len, 2);
		else
			nalUnits = getLengthPrefixedNALUnits(data, offset, len, 4);

		RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo();
		for (int[] nalUnit : nalUnits)
		{
			int nalType = data[nalUnit[0]] & 0x1F;
			if (nalType == NALTYPE_SPS && configInfo.sps == null)
			{
				configInfo.sps = new byte[nalUnit[1]];
				System.arraycopy(data, nalUnit[0], configInfo.sps, 0, nalUnit[1]);
			}
			else if (nalType == NALTYPE_PPS)
			{
				if (configInfo.ppss == null)
					configInfo.ppss = new ArrayList<byte[]>();
				byte[] pps = new byte[nalUnit[1]];
				System.arraycopy(data, nalUnit[0], pps, 0, nalUnit[1]);
				configInfo.ppss.add(pps);
			}
		}
		if (configInfo.sps == null || configInfo.ppss == null)
			return null;
		return configInfo;
	}

	/**
	 * Offset and length of each NAL unit of a length-prefixed buffer; stops at the first length that does
	 * not fit.
	 */
	private static List<int[]> getLengthPrefixedNALUnits(byte[] data, int offset, int len, int nalUnitLen)
	{
		List<int[]> nalUnits = new ArrayList<int[]>();
		if (nalUnitLen < 1 || nalUnitLen > 4)
			return nalUnits;
		int end = offset + len;
		int pos = offset;
		while (pos + nalUnitLen <= end)
		{
			int nalLen = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
			pos += nalUnitLen;
			if (nalLen <= 0 || nalLen > end - pos)
				break;
			nalUnits.add(new int[] { pos, nalLen });
			pos += nalLen;
		}
		return nalUnits;
	}

	/**
	 * Length of the start code at pos (zeros then 01, at least startCodeZeros zeros), 0 if none.
	 */
	private static int startCodeLength(byte[] data, int pos, int end, int startCodeZeros)
	{
		int i = pos;
		while (i < end && data[i] == 0)
			i++;
		if (i < end && data[i] == 1 && (i - pos) >= startCodeZeros)
			return i - pos + 1;
		return 0;
	}

	private static int findStartCode(byte[] data, int from, int end, int startCodeZeros)
	{
		int zeros = 0;
		for (int i = from; i < end; i++)
		{
			if (data[i] == 0)
				zeros++;
			else
			{
				if (data[i] == 1 && zeros >= startCodeZeros)
					return i - startCodeZeros;
				zeros = 0;
			}
		}
		return -1;
	}

	private static int trimTrailingZeros(byte[] data, int start, int len)
	{
		while (len > 0 && data[start + len - 1] == 0)
			len--;
		return len;
	}

	/**
	 * Offset and length of each NAL unit of a start code delimited buffer (Annex B); bytes before the first
	 * start code are left out.
	 */
	private static List<int[]> getAnnexBNALUnits(byte[] data, int offset, int len, int startCodeZeros)
	{
		List<int[]> nalUnits = new ArrayList<int[]>();
		int end = offset + len;
		int pos = findStartCode(data, offset, end, startCodeZeros);
		while (pos >= 0)
		{
			int nalStart = pos + startCodeLength(data, pos, end, startCodeZeros);
			int next = findStartCode(data, nalStart, end, startCodeZeros);
			int nalLen = trimTrailingZeros(data, nalStart, (next < 0 ? end : next) - nalStart);
			if (nalLen > 0)
				nalUnits.add(new int[] { nalStart, nalLen });
			pos = next;
		}
		return nalUnits;
	}

	private static byte[] writeLengthPrefixed(byte[] header, int headerLen, byte[] data, List<int[]> nalUnits, int nalUnitLen)
	{
		int size = headerLen;
		for (int[] nalUnit : nalUnits)
			size += nalUnitLen + nalUnit[1];
		byte[] ret = new byte[size];
		if (header != null)
			System.arraycopy(header, 0, ret, 0, headerLen);
		int pos = headerLen;
		for (int[] nalUnit : nalUnits)
		{
			BufferUtils.intToByteArray(nalUnit[1], ret, pos, nalUnitLen);
			pos += nalUnitLen;
			System.arraycopy(data, nalUnit[0], ret, pos, nalUnit[1]);
			pos += nalUnit[1];
		}
		return ret;
	}
}
