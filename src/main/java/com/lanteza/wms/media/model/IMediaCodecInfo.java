/*
 * Describes an audio or video codec by type, id and configuration bytes, and writes it to or reads
 * it from a byte buffer.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getType();

	public boolean isAudio();

	public boolean isVideo();

	public int getCodecId();

	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] outputBuffer, int offset);

	public int deserialize(byte[] inputBuffer, int offset, int len);

	public String toCodecsStr();
}
