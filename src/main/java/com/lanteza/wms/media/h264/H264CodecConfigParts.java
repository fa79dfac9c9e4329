package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an AVCDecoderConfigurationRecord (ISO 14496-15 5.2.4.1): the first sequence
 * parameter set and every picture parameter set, each a whole NAL unit (header byte included), and the
 * record's profile, compatibility and level bytes.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	public byte[] profileLevel = null;
	public int nalUnitLen = 4;

	/**
	 * RFC 6184 profile-level-id: profile_idc, constraint flags and level_idc as six hex digits, "" if unknown.
	 */
	public String getProfileLevelIdStr()
	{
		byte[] bytes = profileLevel;
		int offset = 0;
		if (bytes == null || bytes.length < 3)
		{
			bytes = sps;
			offset = 1;
			if (bytes == null || bytes.length < 4)
				return "";
		}
		return BufferUtils.encodeHexString(bytes, offset, 3).toLowerCase();
	}

	/**
	 * RFC 6184 sprop-parameter-sets: the base64 of the SPS, then of each PPS, joined with commas.
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuilder sb = new StringBuilder();
		if (sps != null)
			sb.append(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				if (sb.length() > 0)
					sb.append(",");
				sb.append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
			}
		}
		return sb.toString();
	}
}
