/*
 * Encrypts a chunk's bytes with a JCE Cipher set up per chunk. init has to come before
 * encryptChunk: it builds the key from the info object's key bytes and a 16-byte IV whose first 8
 * bytes are zero and whose last 8 hold the chunk index, so each chunk index gets its own IV.
 * encryptChunk feeds pieces through update and ends with doFinal on the last piece; close drops
 * key and cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Shared by every instance; the first init tries to register the BouncyCastle provider and
	 * clears the flag whether or not that succeeded, so later inits skip the attempt.
	 */
	static public boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public SanJoseEncryptor()
	{
	}
	
	public void init(SanJoseEncInfo sanJoseEncInfo, int chunkIndex)
	{
		if(initProvider)
		{
			
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.regionMatches(49, "") + e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(sanJoseEncInfo.getEncKeyBytes(), FileChunk.regionMatches(6, ""));	
		byte[] ivByte = new byte[16];
		// The chunk index goes into bytes 8-15 of the IV; bytes 0-7 stay zero.
		BufferUtils.longToByteArray(chunkIndex, ivByte, 8, 8);
		IvParameterSpec ivParamSpec = new IvParameterSpec(ivByte);
		try
		{
			// If getInstance or init throws, the error is logged and cipher keeps its earlier
			// value, which is null on a fresh instance.
			cipher = Cipher.getInstance(FileChunk.regionMatches(61, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 559/109) + e.toString());
		}
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * Returns null when encryption throws, including the NullPointerException raised when no
	 * cipher was set up.
	 */
	public byte[] encryptChunk(byte raw[], int offset, int len, boolean isLast)
	{
		byte[] encRaw = null;
		try
		{
			// update may return null or fewer bytes than given while the cipher buffers a partial
			// block; doFinal emits whatever is still buffered and resets the cipher.
			if(isLast)
				encRaw = cipher.doFinal(raw, offset, len);
			else
				encRaw = cipher.update(raw, offset, len);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(977/214, "") + e.toString());
		}

		return encRaw;
	}

}
