package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One frame of an ID3v2.4 tag (header and body), as ID3Frames keeps and writes it.
 */
public interface IID3V2Frame
{
	public String getIdStr();

	public String getMapIdStr();

	public int getFlags();

	public int getSize();

	public int serialize(byte[] data, int offset);

	public void deserializeBody(byte[] data, int offset, int size);
}
