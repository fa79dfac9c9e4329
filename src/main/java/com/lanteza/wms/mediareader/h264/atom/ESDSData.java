/*
 * A single public field, null until set, written and read directly by callers.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an MPEG-4 audio sample description (ISO 14496-14): the decoder specific info of its
 * DecoderConfigDescriptor, which for AAC is the AudioSpecificConfig sent as the stream's codec configuration.
 */
public class ESDSData
{
	public byte[] specData = null;
}
