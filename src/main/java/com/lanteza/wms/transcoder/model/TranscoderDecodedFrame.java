/*
 * Plain holder for one decoded frame; every field is public and stays at -1 or 0 until filled in.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A decoded frame handed from decoder to scaler to encoders: the decoder buffer it sits in,
 * the encoder buffer set it was scaled into, its frame type and timecode.
 */
public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1L;
	public long encoderNextFrame = -1L;
	public long frameType = 0L;
	public long timecode = -1L;
}
