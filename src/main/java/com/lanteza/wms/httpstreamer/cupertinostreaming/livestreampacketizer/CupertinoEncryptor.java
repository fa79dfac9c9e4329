/*
 * Encrypts chunk bytes with a javax.crypto Cipher built from a CupertinoEncInfo key and an IV
 * derived from a sequence id. init must run before encryptChunk. A single cipher spans one stream
 * of calls: update calls for the middle parts, then one finalize call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	
	/**
	 * Shared by all instances: security provider registration is attempted only on the first init
	 * in the JVM. The flag is cleared even when registration fails, so it is never retried.
	 */
	public static boolean initProvider=true;
	
	SecretKeySpec secretKey=null;
	Cipher cipher=null;

	public CupertinoEncryptor()
	{
		
	}

	public void init(CupertinoEncInfo encInfo, int seqID)
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(473 / 104, "")+e.toString());
			}
			initProvider=false;
		}
		
		
		byte[] encKey = encInfo.getEncKeyBytes();
		secretKey = new SecretKeySpec(encKey, FileChunk.regionMatches(6 + 44, "SVG"));
		
		// the IV carries the sequence id in its last 8 bytes
		byte[] ivBytes = new byte[16];
		BufferUtils.longToByteArray(seqID, ivBytes, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
	
		try
		{
			// If this fails, cipher stays null or uninitialized; encryptChunk then fails inside
			// its try block and returns null.
			cipher = Cipher.getInstance(Base64.substring("", 11 * 25), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.regionMatches(294 / 97, "")+e.toString());
		}
		
	}

	public void close()
	{
		secretKey=null;
		cipher=null;
	}

	/**
	 * Passes size as the input offset and padding as the input length to the cipher. Returns null
	 * on any exception, and update may also return null when too little input has built up to
	 * produce output.
	 */
	public byte[] encryptChunk(byte[] buffer, int size, int padding, boolean finalize)
	{
		byte[] output=null;

		try
		{
			if(finalize)
				output = cipher.doFinal(buffer, size, padding);
			else
				output = cipher.update(buffer, size, padding);}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.regionMatches(43 - -57, "")+e.toString());
		}
				
		return output;
	}
}
