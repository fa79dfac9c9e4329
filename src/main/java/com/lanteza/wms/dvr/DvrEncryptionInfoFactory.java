/*
 * Rebuilds one encryption-info object from its serialized bytes. The buffer starts with a version
 * byte, which is skipped, and a type byte: type 1 builds a CupertinoEncInfo and type 2 builds a
 * PlayReadyKeyInfo. Each variable field in the rest of the buffer is a 2-byte length followed by
 * that many bytes. DvrEncryptionInfoHolder calls this for each entry it reads.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] buf)
	{
		return deserialize(ByteBuffer.wrap(buf));
	}

	/**
	 * Fields are read in the order the serializers wrote them, using ByteBuffer's default
	 * big-endian order. A short or shifted buffer throws and ends in the catch block.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer encryptInfoBuffer)
	{
		try
		{
			@SuppressWarnings("unused")
			byte encryptInfoVersion = encryptInfoBuffer.get();
			byte encryptType = encryptInfoBuffer.get();
			switch(encryptType)
			{
				// Cupertino
				case 1:
				{
					// A length of 0 or less leaves the field null and reads no bytes. The length
					// is a signed short, so a stored value above 32767 reads as negative and the
					// field is treated as absent.
					short keysize = encryptInfoBuffer.getShort();
					String licenseUrl = null;
					if(keysize > 0)
					{
						byte[] kbuf = new byte[keysize];
						encryptInfoBuffer.get(kbuf, 0, keysize);
						// Converts bytes to a string with the platform default charset.
						licenseUrl = new String(kbuf);
			        }

					keysize = encryptInfoBuffer.getShort();
					String keyVaultToken = null;
					if(keysize > 0)
					{
						byte[] kbuf = new byte[keysize];
						encryptInfoBuffer.get(kbuf, 0, keysize);
						keyVaultToken = new String(kbuf);
					}

					keysize = encryptInfoBuffer.getShort();
					byte[] encryptionInfo = null;
					if(keysize > 0)
					{
						encryptionInfo = new byte[keysize];
						encryptInfoBuffer.get(encryptionInfo, 0, keysize);
					}

					CupertinoEncInfo cei = new CupertinoEncInfo(licenseUrl, encryptionInfo, keyVaultToken);
					return cei;
				}
				// PlayReady
				case 2:
				{
					PlayReadyKeyInfo pei = new PlayReadyKeyInfo();
					// Type 2 starts with two fixed 4-byte ints, the algorithm id and the IV
					// length, before its five length-prefixed fields.
					int algorithmType = encryptInfoBuffer.getInt();
					int seedSize = encryptInfoBuffer.getInt();
					pei.setAlgorithmId(algorithmType);
					pei.setIvLen(seedSize);

					short keysize = encryptInfoBuffer.getShort();
					byte[] keyId = null;
					if(keysize > 0)
					{
						keyId = new byte[keysize];
						encryptInfoBuffer.get(keyId, 0, keysize);
					}
					pei.setKeyId(keyId);

					keysize = encryptInfoBuffer.getShort();
					byte[] seed = null;
					if(keysize > 0)
					{
						seed = new byte[keysize];
						encryptInfoBuffer.get(seed, 0, keysize);
					}
					pei.setSeed(seed);

					keysize = encryptInfoBuffer.getShort();
					byte[] contentKey = null;
					if(keysize > 0)
					{
						contentKey = new byte[keysize];
						encryptInfoBuffer.get(contentKey, 0, keysize);
					}
					pei.setContentKey(contentKey);

					keysize = encryptInfoBuffer.getShort();
					byte[] checksum = null;
					if(keysize > 0)
					{
						checksum = new byte[keysize];
						encryptInfoBuffer.get(checksum, 0, keysize);
					}
					pei.setChecksum(checksum);

					keysize = encryptInfoBuffer.getShort();
					String licenseUrl = null;
					if(keysize > 0)
					{
						byte[] kbuf = new byte[keysize];
						encryptInfoBuffer.get(kbuf, 0, keysize);
						licenseUrl = new String(kbuf);
					}
					pei.setLicenseURL(licenseUrl);
					return pei;
				}
			}
		}
		catch (Exception e)
		{
			// Any read failure, such as running past the end of the buffer, is logged and the
			// method falls through to return null.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 31 + 52)+e.toString());
			e.printStackTrace();
		}

		// Also reached for a type byte other than 1 or 2.
		return null;

	}

}
