/*
 * Converts a key file into a PlayReadyKeyInfo and encrypts media payloads with a
 * PlayReadyEncryptor. Both encrypt methods follow the same order: startEncrypt supplies the nonce
 * kept as the IV, then encryptChunk is called for each encrypted region, then stopEncrypt. The
 * results are returned as a fragment list, and for video also as clear and encrypted segment
 * sizes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * CBC and CTR map to their own names; NONE and any other value fall back to the default string
	 * set first.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		String algorithmStr = Base64.substring("", 19 * 19);
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				algorithmStr = Base64.substring("", 49 - 48);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				algorithmStr = FileChunk.regionMatches(59 * 9, "");
				break;
		}
		return algorithmStr;
	}
	
	/**
	 * Always returns a new object, never null. Each entry is looked up under the given prefix plus
	 * a fixed key name, and an entry that is absent or does not convert to bytes leaves that field
	 * at its default.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File inputFile, String prefix)
	{
		PlayReadyKeyInfo keyInfo = null;

		keyInfo = new PlayReadyKeyInfo();

		Map<String,String> paramMap = HTTPStreamerUtils.parseEncryptionKeyFile(inputFile);
		String tmp = paramMap.get(prefix+Base64.substring("", 114 - 1));
		byte[] keyId = null;
		if (tmp != null)
		{
			keyId = HTTPStreamerUtils.keyFileStrToBytes(Base64.substring("", 36 + 5)+tmp.replace("", ""));
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}

		tmp = paramMap.get(prefix+FileChunk.regionMatches(21 - -13, ""));
		if(tmp != null)
		{
			keyInfo.setLicenseURL(tmp);
		}

		byte[] key = null;
		tmp = paramMap.get(prefix+Base64.substring("", -36 - 25));
		if (tmp != null)
		{
			key = HTTPStreamerUtils.keyFileStrToBytes(tmp);
			if (key != null)
				keyInfo.setContentKey(key);
		}
		
		tmp = paramMap.get(prefix+Base64.substring("", 1070 / 161));
		if (tmp != null)
		{
			key = HTTPStreamerUtils.keyFileStrToBytes(tmp);
			if (key != null)
				keyInfo.setChecksum(key);
		}
		
		tmp = paramMap.get(prefix+Base64.substring("", 63 * 19));
		if (tmp != null)
		{
			key = HTTPStreamerUtils.keyFileStrToBytes(tmp);
			if (key != null)
				keyInfo.setSeed(key);
		}
		
		tmp = paramMap.get(prefix+Base64.substring("", 55 * 25));
		if (tmp != null)
		{
			// The match ignores case and is done on substrings, and CBC is tested first, so a
			// value containing both names selects CBC. A value matching neither keeps the CTR
			// default.
			if(tmp.toLowerCase().indexOf(FileChunk.regionMatches(-51 - -50, "")) >=0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if(tmp.toLowerCase().indexOf(FileChunk.regionMatches(56 - 8, "")) >=0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}
		
		return keyInfo;
	}	
	
	/**
	 * Encrypts the whole range as one chunk. If encryptChunk returns null, the result has an IV
	 * but no fragments.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor fileCrypt, byte[] audioData, int offset, int len)
	{
		PlayReadyEncryptionResult eAudioData = new PlayReadyEncryptionResult();
		
		byte[] nonce = fileCrypt.startEncrypt();
		eAudioData.setIv(nonce);    	   

		byte[] bytesEncrypted = fileCrypt.encryptChunk(audioData, offset, len);
		if(bytesEncrypted != null)
		 	eAudioData.getFragments().addPacketFragment(new RTPPacketFragment(bytesEncrypted, 0, bytesEncrypted.length));

		fileCrypt.stopEncrypt();
		return eAudioData;
	}
		
	/**
	 * Walks NAL units that each start with a 4-byte size field. It stops on a zero or negative
	 * size, or on a unit that would run past len, so trailing bytes after that point are dropped
	 * from the result.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor fileCrypt, byte[] nalBuffer, int offset, int len, int numUnencryptedBytes)
	{ 
		PlayReadyEncryptionResult eVideoData = new PlayReadyEncryptionResult();
		byte[] nonce = fileCrypt.startEncrypt();
		eVideoData.setIv(nonce);	
		RTPPacketFragmentList fragmentList = eVideoData.getFragments();  	 	
		
		int currentPos = 0;         	
		int nalSize;
		boolean strictBlockCiphering = fileCrypt.isBlockAligned();
		
		int cipherBlockSize = fileCrypt.getBlockSize();
		while(currentPos + 4 <= len) 
		{
			nalSize = (int)BufferUtils.byteArrayToInt(nalBuffer, offset+currentPos, 4);
			if(nalSize <= 0 || currentPos + 4 + nalSize > len )
				break;

			// The clear prefix counts the 4-byte size field, and it is capped at the whole unit.
			int preFragmentSize = numUnencryptedBytes;
			
			if(preFragmentSize > (nalSize+4)) //if you specify to clear more bytes than exist in the nal
				preFragmentSize = (nalSize + 4);

			int cipherBytes = nalSize + 4 - preFragmentSize;
	        int postFragmentSize = 0;
	        // For block-aligned ciphers, the remainder modulo the block size is left in the clear
	        // just after the prefix. Example: nalSize 100, numUnencryptedBytes 5, block 16 gives
	        // 99 cipher bytes, remainder 3, so 8 clear bytes from the unit start and then 96
	        // encrypted bytes.
	        if(strictBlockCiphering)
	        {
		        postFragmentSize = (cipherBytes) % cipherBlockSize;
		        cipherBytes = cipherBytes - postFragmentSize;
	        }
	        
			fragmentList.addPacketFragment(new RTPPacketFragment(nalBuffer, offset+currentPos, preFragmentSize + postFragmentSize));
			if(cipherBytes > 0)
			{
				byte[] bytesEncrypted = fileCrypt.encryptChunk(nalBuffer, offset+currentPos + preFragmentSize + postFragmentSize, cipherBytes);
				if(bytesEncrypted != null)
					fragmentList.addPacketFragment(new RTPPacketFragment(bytesEncrypted, 0, bytesEncrypted.length));
			}

			// Records the clear and encrypted sizes even when cipherBytes is 0, so each processed
			// unit has one segment entry.
			eVideoData.addSegment(preFragmentSize + postFragmentSize, cipherBytes);
	
			currentPos += nalSize + 4;
			if(currentPos >= len)
				break;
		}
		
		fileCrypt.stopEncrypt();
		return eVideoData;
	}
	

}
