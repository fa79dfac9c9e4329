/*
 * Holds a stream's encryption key as text and as bytes, the key URL, an optional repeater form of
 * the key and an internal flag. Two static helpers turn key bytes into the repeater form and back:
 * one encrypts and the other decrypts, each with a key made by digesting the seed plus a fixed
 * suffix. Both helpers log any failure and return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public static final int ENCKEYBYTELENGTH = 16;
	/**
	 * 16 bytes times 8 gives 128 bits, which is the size passed to the key generators.
	 */
	public static final int ENCKEYBITLENGTH = ENCKEYBYTELENGTH * 8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * The constructor does not set this, so it stays null until setEncRepeaterBytes is called.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;


	/**
	 * Stores the given array reference as is.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * The digest of the seed and suffix is used directly as the secret key bytes, so the digest
	 * length must be one the cipher accepts. Any exception, including an unknown algorithm or a
	 * wrong key size, is logged and gives null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String seed)
	{
		byte[] encryptedKey = null;

		String seed0 = seed + FileChunk.regionMatches(443 / 82, "");
		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.regionMatches(95 - 62, ""));
			byte[] digestedKey = md.digest(seed0.getBytes());

			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.regionMatches(53 * 45, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec sks = new SecretKeySpec(digestedKey, Base64.substring("", -30 - 22));

			Cipher cipher = Cipher.getInstance(Base64.substring("", 987 / 149));
			cipher.init(Cipher.ENCRYPT_MODE, sks);
			encryptedKey = cipher.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.regionMatches(41 + 34, "") + e.toString());
		}

		return encryptedKey;
	}

	/**
	 * Decrypts with a key derived from the seed in the same way as the encrypting helper. Any
	 * exception, such as bad padding from a wrong seed, is logged and gives null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterKey, String seed)
	{
		byte[] encKeyBytes = null;

		String seed0 = seed + Base64.substring("", 111 - 60);
		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.regionMatches(-24 - 60, ""));
			byte[] digestedKey = md.digest(seed0.getBytes());

			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.regionMatches(59 * 21, ""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec sks = new SecretKeySpec(digestedKey, Base64.substring("", 98 - 71));

			Cipher cipher = Cipher.getInstance(Base64.substring("", 3 * 27));
			cipher.init(Cipher.DECRYPT_MODE, sks);
			encKeyBytes = cipher.doFinal(encRepeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.substring("", 126 - 103) + e.toString());
		}

		return encKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}


}
