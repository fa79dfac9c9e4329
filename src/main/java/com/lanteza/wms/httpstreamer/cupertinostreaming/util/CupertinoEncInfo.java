/*
 * Holds the key material for encrypting a stream's media chunks: the key as raw bytes and as hex
 * text, the URL clients fetch it from, a second form of the key for repeaters, an internal flag
 * and lazily created properties. Two static helpers turn key bytes into that repeater form and
 * back by running them through a cipher keyed with a digest of an address string. setEncKeyBytes
 * keeps the hex text in step with the bytes. serialize writes the hex text, URL and key bytes into
 * a length-prefixed layout sized by getSerializeSize.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
    public static final String KEYPARAMPREFIX = "";
   
	/**
	 * 128 bits gives 16 bytes, the length that getEncInfo in LiveStreamPacketizerCupertinoUtils
	 * gets from decoding 32 hex characters.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	
	public static final String HASH_ALGO	=  "";
	public static final String ENCRYPT_ALGO	= "";


	/**
	 * Holds the hex form of encKeyBytes when set through setEncKeyBytes, but the constructor and
	 * setEncKey can set it independently of the bytes.
	 */
	private String encKey = null;
    private String encUrl = null;
    private byte[] encKeyBytes = null;
    /**
     * Repeater form of the key; clone copies it and equals compares it, but serialize does not
     * write it.
     */
    private byte[] encRepeaterBytes = null;
    private boolean internal = false;

    private WMSProperties properties = null;
	/**
	 * Creates the property set on first call, so an instance that never asks carries none; clone
	 * copies the set only when it already exists.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
    
	/**
	 * Digests repeaterIP plus a suffix with MessageDigest and uses the digest as the secret key to
	 * encrypt encKeyBytes. Any failure, including a digest the cipher does not accept as a key, is
	 * logged and the method returns null instead of throwing.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String repeaterIP)
	{
		byte[] repeaterKeyBytes = null;

		try
		{
			// The suffix is part of the digested input, so the decrypting side must append the
			// same text to derive the same key.
			repeaterIP += KEYPARAMPREFIX + Base64.substring("", 37 - 35);

			MessageDigest sha = MessageDigest.getInstance(Base64.substring("", 378/82));
			byte[] keyBytes = sha.digest(repeaterIP.getBytes());
			
			KeyGenerator kgen = KeyGenerator.getInstance(FileChunk.regionMatches(-37 - -61,""));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(keyBytes, FileChunk.regionMatches(13 - -31, ""));
			
			Cipher cipher = Cipher.getInstance(FileChunk.regionMatches(654/120,""));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			repeaterKeyBytes = cipher.doFinal(encKeyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.regionMatches(11 * 57, "") + e.toString());
		}

		return repeaterKeyBytes;
	}
    
	/**
	 * Follows the steps of encryptionKeyToRepeaterKey in DECRYPT_MODE, so key bytes come back only
	 * when repeaterIP and its suffix produce the digest used for encryption; otherwise the cipher
	 * fails or yields other bytes, and errors are logged with a null result.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKeyBytes, String repeaterIP)
	{
		byte[] encKeyBytes = null;
		try
		{
			repeaterIP += KEYPARAMPREFIX + FileChunk.regionMatches(49 - 36, "");
			
			MessageDigest sha = MessageDigest.getInstance(FileChunk.regionMatches(21 + 104, ""));
			byte[] keyBytes = sha.digest(repeaterIP.getBytes());
			
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.substring("", 90 - 24));
			kgen.init(ENCKEYBITLENGTH);
			SecretKeySpec secretKey = new SecretKeySpec(keyBytes, Base64.substring("",61 * 35));
			
			Cipher cipher = Cipher.getInstance(Base64.substring("", 41 * 23));
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			encKeyBytes = cipher.doFinal(repeaterKeyBytes);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.substring("", 243/63) + e.toString());
		}
		return encKeyBytes;
	}

    public CupertinoEncInfo()
    {
        this.encKey = null;
        this.encUrl = null;
        this.encKeyBytes = null;
    }
    
    /**
     * Stores the given array itself, so later changes made by the caller to it show through this
     * instance.
     */
    public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
    {
        this.encKey = encKey;
        this.encUrl = encUrl;
        this.encKeyBytes = encKeyBytes;
    }

	@Override
	public boolean equals(Object obj)
	{
	    if (obj == null || !(obj instanceof CupertinoEncInfo))
	        return false;
	    
	    CupertinoEncInfo other = (CupertinoEncInfo)obj;
	    // Properties take no part in the comparison, so two instances differing only there are
	    // equal.
	    return (	this.encKey == other.encKey &&
	    			this.encUrl == other.encUrl &&
	    			this.internal == other.internal &&
	    			Arrays.equals(this.encKeyBytes, other.encKeyBytes) &&
	    			Arrays.equals(this.encRepeaterBytes, other.encRepeaterBytes));
	}
	
	@Override
	public CupertinoEncInfo clone()
	{
	    // Copies both byte arrays and the property set, so changing the clone's arrays or
	    // properties leaves this instance unchanged; strings are shared because they are
	    // immutable.
	    CupertinoEncInfo clone = new CupertinoEncInfo();
	    clone.encKey = this.encKey;
	    clone.encUrl = this.encUrl;
        if (encKeyBytes != null)
        {
            clone.encKeyBytes = new byte[encKeyBytes.length];
            System.arraycopy(encKeyBytes, 0, clone.encKeyBytes, 0, clone.encKeyBytes.length);
        }
        if (encRepeaterBytes != null)
        {
            clone.encRepeaterBytes = new byte[encRepeaterBytes.length];
            System.arraycopy(encRepeaterBytes, 0, clone.encRepeaterBytes, 0, clone.encRepeaterBytes.length);
        }
        
        clone.internal = this.internal;
        if (properties != null)
        {
            clone.properties = new WMSProperties();
            clone.properties.putAll(this.properties);
        }
        return clone;
	}
	
	/**
	 * Requires only the key bytes and URL; the hex encKey text may be null, and serialize handles
	 * that.
	 */
	public boolean isValid()
	{
	    return (encKeyBytes != null && encUrl != null);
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

	/**
	 * Keeps encKey in step with the bytes: 16 key bytes become a 32-character hex string, and null
	 * clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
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
	
	/**
	 * Matches the type byte that serialize writes first.
	 */
	public int getEncryptionType()
	{
	    return 1;
	}
	
    /**
     * The 8 fixed bytes are the type byte, the version byte and three two-byte length fields; a
     * 32-character key string, a 20-character URL and 16 key bytes need 8 + 32 + 20 + 16 = 76
     * bytes.
     */
    public int getSerializeSize()
    {
        return 8 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes);
    }

    public byte[] serialize()
    {
        // Sizing with getSerializeSize lets the write at offset 0 fill the array exactly.
        byte[] bytes = new byte[getSerializeSize()];
        int offset = 0;
        serialize(bytes, offset);
        return bytes;
    }

    /**
     * Writes into a caller-supplied array that must have getSerializeSize bytes free from offset,
     * and returns the offset just past the last byte so more data can follow. Each field is a
     * two-byte length followed by its bytes, and a null field is written with no bytes after its
     * length. encRepeaterBytes, internal and properties are not written.
     */
    public int serialize(byte[] bytes, int offset)
    {
        int ARG_ENCRYPTIONTYPE = 0;
        // encryption type
        bytes[offset++] = 1;
        
        // version
        bytes[offset++] = 1;
        
        // enckey
        int i = StringUtils.length(encKey);
        BufferUtils.intToByteArray(i, bytes, offset, 2);
        offset += 2;
        
        if (encKey != null)
        {
            System.arraycopy(encKey.getBytes(), 0, bytes, offset, i);
            offset += i;
        }
        
        // encurl
        i = StringUtils.length(encUrl);
        BufferUtils.intToByteArray(i, bytes, offset, 2);
        offset += 2;
        if (encUrl != null)
        {
            System.arraycopy(encUrl.getBytes(), 0, bytes, offset, i);
            offset += i;
        }

        // encKeyBytes
        i = ArrayUtils.length(encKeyBytes);
        BufferUtils.intToByteArray(i, bytes, offset, 2);
        offset += 2;
        
        if (encKeyBytes != null)
        {
            System.arraycopy(encKeyBytes, 0, bytes, offset, i);
            offset += i;
        }

        return offset;
    }

	@Override
	public String toString()
	{
		// Shows the repeater bytes and properties but leaves out encKeyBytes.
		return String.format(FileChunk.regionMatches(101 + 64, ""), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}
}
