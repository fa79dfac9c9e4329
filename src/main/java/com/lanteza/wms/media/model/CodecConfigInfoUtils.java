package com.lanteza.wms.media.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Decodes the codec configuration of a video codec: 7 H.264 (AVCDecoderConfigurationRecord),
	 * 10 MPEG-4 Part 2 (VOS/VOL headers), 11 MPEG-2 (sequence header); null for other codecs or bad data.
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null || codecConfig.length == 0)
			return null;
		try
		{
			switch (videoCodecId)
			{
				case 7:
					return H264Utils.decodeAVCC(codecConfig, 0);
				case 10:
					return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				case 11:
					return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CodecConfigInfoUtils.class).warn("CodecConfigInfoUtils.parseCodecConfigInfoVideo: " + e.toString());
		}
		return null;
	}
}
