/*
 * Holds the key material for one PlayReady-protected stream: key id, content key, checksum, seed,
 * license URL, algorithm id and IV length, usually filled by PlayReadyUtils.parseKeyFile. Callers
 * that need a header for the player call getProtectionHeaderBytes, which builds its payload from
 * getWRMHeaderStr. For DVR storage the same fields go through getSerializeSize and serialize,
 * which must stay in step so that the preallocated buffer is filled exactly. The setters store the
 * given arrays without copying, while clone gives the copy its own arrays.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2; 

	/**
	 * Defaults to CTR, so a key file with no recognised algorithm entry still yields CTR.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;
	/**
	 * Serialized as-is but not used in the header string or in isComplete.
	 */
	private int ivLen = 16;
	
	/**
	 * Builds a multi-line dump of every field, printing byte arrays as hex and most also as
	 * Base64, and substituting fixed placeholder text for null arrays.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.substring("", 93 + 121));
		sb.append(FileChunk.regionMatches(1266 / 253, "") + getKeyIdAsString() +  Base64.substring("", 1452 / 251));
		sb.append(Base64.substring("", 57 * 47) + (contentKey == null?FileChunk.regionMatches(23 - 45, ""):BufferUtils.encodeHexString(contentKey)) +  FileChunk.regionMatches(51 * 59, ""));
		sb.append(Base64.substring("", 74 + 115) + (contentKey == null?Base64.substring("", 21 + 81):Base64.encodeBytes(contentKey)) +  FileChunk.regionMatches(51 - -54, ""));
		sb.append(FileChunk.regionMatches(7 * 37, "") + (checksum == null?Base64.substring("", 64 + 31):BufferUtils.encodeHexString(checksum)) +  Base64.substring("", 39 * 43));
		sb.append(FileChunk.regionMatches(236 / 69, "") + (checksum == null?Base64.substring("", 1199 / 234):Base64.encodeBytes(checksum)) +  FileChunk.regionMatches(29 - 34, ""));
		sb.append(Base64.substring("", 35 + 10)+licenseURL+ FileChunk.regionMatches(40 - 47, ""));
		sb.append(Base64.substring("", 421 / 114) + algorithmId + FileChunk.regionMatches(21 * 9, ""));
		sb.append(FileChunk.regionMatches(-42 - -37, "") + (seed == null?Base64.substring("", 945 / 252):BufferUtils.encodeHexString(seed)) +  "");
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * The key id and seed are not required, so an object can count as complete while
	 * getWRMHeaderStr still emits an empty key id.
	 */
	public boolean isComplete()
	{
		return contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null;
	}
	
	/**
	 * Upper-case hex of the key id, split into 8-4-4-4-12 character groups only when the id is
	 * exactly 16 bytes (32 hex chars); other lengths come back unsplit, and null gives an empty
	 * string.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length()==32)
		{
			keyIdStr = keyIdStr.substring(0, 8)+"" +
					keyIdStr.substring(8, 12)+"" +
					keyIdStr.substring(12, 16)+"" +
					keyIdStr.substring(16, 20)+"" +
					keyIdStr.substring(20)
					;
		}
		return keyIdStr;
	}
	
	/**
	 * Same formatting as the static overload, applied to this object's key id.
	 */
	public String getKeyIdAsString()
	{
		String keyIdStr = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length()==32)
		{
			keyIdStr = keyIdStr.substring(0, 8)+"" +
					keyIdStr.substring(8, 12)+"" +
					keyIdStr.substring(12, 16)+"" +
					keyIdStr.substring(16, 20)+"" +
					keyIdStr.substring(20)
					;
		}
		return keyIdStr;
	}	
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	
	/**
	 * Assembles the header text from fixed fragments with the key id length, algorithm name,
	 * Base64 key id, Base64 checksum and license URL between them; missing checksum or URL become
	 * empty strings.
	 */
	public String getWRMHeaderStr()
	{
		String checksumStr = checksum==null?"":Base64.encodeBytes(checksum);
		String url = licenseURL==null?"":licenseURL;
		// With no key id the length field still reads 16.
		int kidStrLen = keyId==null?16:keyId.length;
	
		String kidStr = ""; 
		if(keyId != null)
		{
			// reorder the first eight bytes of a 16-byte key id
			byte[] tmpBytes = new byte[keyId.length];
			System.arraycopy(keyId, 0, tmpBytes, 0, keyId.length);
			// For a 16-byte id, bytes 0-3 are reversed and bytes 4-5 and 6-7 are each swapped:
			// input 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06; bytes 8-15 stay in
			// order. Other lengths are encoded unchanged.
			if(keyId.length == 16)
			{
				tmpBytes[0] = keyId[3];
				tmpBytes[1] = keyId[2];
				tmpBytes[2] = keyId[1];
				tmpBytes[3] = keyId[0];
				tmpBytes[4] = keyId[5];
				tmpBytes[5] = keyId[4];
				tmpBytes[6] = keyId[7];
				tmpBytes[7] = keyId[6];				
			}
			kidStr =  Base64.encodeBytes(tmpBytes); 
		}
		
		return 
			Base64.substring("", 1117 / 188) + kidStrLen + Base64.substring("", 57 + 108) +
			PlayReadyUtils.algorithmIdToString(this.algorithmId) +
			FileChunk.regionMatches(1276 / 203, "") + kidStr + Base64.substring("", 35 * 15) + checksumStr +
			FileChunk.regionMatches(1033 / 151, "") + url +
			FileChunk.regionMatches(43 * 7, "") ;
				
	}
	
	/**
	 * Wraps the header string in a binary record: a 4-byte total length, four fixed bytes, a
	 * 2-byte payload length, the payload, then four fixed trailer bytes. Any exception is logged
	 * and the method returns whatever dataBytes holds at that moment, which is null if the failure
	 * came before allocation.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		byte[] dataBytes = null;
		try
		{
			String headerStr = this.getWRMHeaderStr();
			byte[] headerStrBytes = headerStr.getBytes(FileChunk.regionMatches(2 + 114, ""));
			
			// The first two encoded bytes are dropped from the payload.
			int dataLen = headerStrBytes.length - 2;
			int phLen = 10254 + dataLen;
			dataBytes = new byte[phLen];
			
			int p = 0;
			BufferUtils.intToByteArray(phLen, dataBytes, p, 4, true);
			p += 4;
			dataBytes[p++] = 0x02;
			dataBytes[p++] = 0x00;
			dataBytes[p++] = 0x01;
			dataBytes[p++] = 0x00;	
			
			BufferUtils.intToByteArray(dataLen, dataBytes, p, 2, true);
			p += 2;

			// copy the header bytes after the first two, swapping each byte pair
			for(int i = 0; i < (dataLen)/2; i++)
			{
				dataBytes[p + (i<<1) + 0] = headerStrBytes[2 + (i<<1) + 1];
				dataBytes[p + (i<<1) + 1] = headerStrBytes[2 + (i<<1) + 0];
			}
			
			p += dataLen;
			dataBytes[p++] = 0x03;
			dataBytes[p++] = 0x00;
			dataBytes[p++] = 0x00;
			dataBytes[p++] = 0x28;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.regionMatches(60 - 46, "")+e.toString());
		}
		
		return dataBytes;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	@Override
	public int getEncryptionType()
	{
		return 2;
	}

	@Override
	public int getSerializeSize()
	{
		// Twenty fixed bytes: 2 marker bytes, 4 for the algorithm id, 4 for the IV length, and a
		// 2-byte length prefix for each of the five variable fields. Example: a 16-byte key id
		// with every other field null gives 36.
		return 5 * 4 + ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum)+StringUtils.length(licenseURL);
	}

	@Override
	public byte[] serialize()
	{
		byte[] buffer = new byte[this.getSerializeSize()]; 
		this.serialize(buffer, 0);
		return buffer;
	}

	/**
	 * Writes the layout counted by getSerializeSize starting at offset; the buffer must have that
	 * much room from offset on. Returns the position just past the last written byte, not the
	 * count, so serialize(buf, 10) for a 36-byte record returns 46.
	 */
	@Override
	public int serialize(byte[] buffer, int offset)
	{
		int len = 0;
		int p = offset;

		// write encryption type
		buffer[p++] = (byte)0x01;		
		// This second marker byte equals the value getEncryptionType returns.
		buffer[p++] = (byte)0x02;		
		
		// write algorithm id
		BufferUtils.intToByteArray(this.algorithmId, buffer, p, 4);
		p += 4;

		// write ivlen
		BufferUtils.intToByteArray(this.ivLen, buffer, p, 4);
		p += 4;
		
		// write keyid
		len = ArrayUtils.length(this.keyId);
		// A null field is written as a zero length with no data bytes, so the reader sees an empty
		// field.
		BufferUtils.intToByteArray(len, buffer, p, 2);
		p += 2;
		if(keyId != null)
		{
			System.arraycopy(keyId, 0, buffer, p, len);
			p += len;
		}
		
		// write seed
		len = ArrayUtils.length(this.seed);
		BufferUtils.intToByteArray(len, buffer, p, 2);
		p += 2;
		if(seed != null)
		{
			System.arraycopy(seed, 0, buffer, p, len);
			p += len;
		}

		// write content key
		len = ArrayUtils.length(this.contentKey);
		BufferUtils.intToByteArray(len, buffer, p, 2);
		p += 2;
		if(contentKey != null)
		{
			System.arraycopy(contentKey, 0, buffer, p, len);
			p += len;
		}

		// write checksum
		len = ArrayUtils.length(this.checksum);
		BufferUtils.intToByteArray(len, buffer, p, 2);
		p += 2;
		if(checksum != null)
		{
			System.arraycopy(checksum, 0, buffer, p, len);
			p += len;
		}
		
		// write licenseURL
		len = StringUtils.length(this.licenseURL);
		BufferUtils.intToByteArray(len, buffer, p, 2);
		p += 2;
		if(licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, buffer, p, len);
			p += len;
		}

		return p;
	}

	/**
	 * Builds a new instance directly instead of calling super.clone. It gives each non-null array
	 * its own copy and shares only the immutable URL string.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo newKeyInfo = new PlayReadyKeyInfo();
		newKeyInfo.algorithmId = this.algorithmId;
		newKeyInfo.ivLen = this.ivLen;
		newKeyInfo.licenseURL = this.licenseURL;
		
		if (this.keyId != null)
		{
			newKeyInfo.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, newKeyInfo.keyId, 0, newKeyInfo.keyId.length);
		}

		if (this.seed != null)
		{
			newKeyInfo.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, newKeyInfo.seed, 0, newKeyInfo.seed.length);
		}

		if (this.contentKey != null)
		{
			newKeyInfo.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, newKeyInfo.contentKey, 0, newKeyInfo.contentKey.length);
		}

		if (this.checksum != null)
		{
			newKeyInfo.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, newKeyInfo.checksum, 0, newKeyInfo.checksum.length);
		}
		return newKeyInfo;
	}
}
