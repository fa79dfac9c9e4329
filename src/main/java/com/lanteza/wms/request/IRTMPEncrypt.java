/*
 * RC4 implements this contract: setKey takes a slice of key bytes, and encrypt changes a slice of
 * data in place.
 */
package com.lanteza.wms.request;

/**
 * Cipher of an encrypted RTMP connection, applied in place.
 */
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] data, int offset, int len);
}
