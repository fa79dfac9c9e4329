/*
 * Implementations serialize either into a new array or into a caller's buffer at an offset.
 * getSerializeSize says how many bytes to reserve for the latter.
 */
package com.lanteza.wms.dvr;

/**
 * Encryption key information stored with DVR chunks (see DvrEncryptionInfoFactory for the types).
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();

	public int getSerializeSize();

	public byte[] serialize();

	public int serialize(byte[] buffer, int offset);
}
