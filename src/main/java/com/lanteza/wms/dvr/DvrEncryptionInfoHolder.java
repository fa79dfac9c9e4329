/*
 * Keeps a list of encryption-info entries for a DVR chunk and converts the whole list to and from
 * bytes. The format is a version byte, a 4-byte entry count, then for each entry a 4-byte length
 * and that entry's own bytes; getSerializeSize predicts the same total. DvrChunkCreator sizes and
 * writes this blob into the chunk header. Reading it back parses each entry through
 * DvrEncryptionInfoFactory and appends the results to the current list, without clearing it first.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encrypts = new ArrayList<IDvrEncryptionInfo>();
	
	public int size()
	{
		return CollectionUtils.size(encrypts);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encrypts);
	}
	
	/**
	 * Returns the first entry whose encryption type equals the argument, or null if none matches.
	 */
	public IDvrEncryptionInfo getEncryption(int uuid)
	{
		if(encrypts != null && size()>0)
		{
			for(IDvrEncryptionInfo encryption:encrypts) {
				
				if(encryption.getEncryptionType() == uuid)
					return encryption;
			}
		}
		
		return null;
	}
	
	/**
	 * Copies the given entries into a new list, so later changes to the caller's list do not
	 * affect the holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		this.encrypts = new ArrayList<IDvrEncryptionInfo>();
		this.encrypts.addAll(encrypts);
	}

	public void addEncryption(IDvrEncryptionInfo encrypt)
	{
		this.encrypts.add(encrypt);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
	{
		this.encrypts.addAll(encrypts);
	}

	/**
	 * Returns the holder's own list, so changes made through it change the holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encrypts;
	}
	
	/**
	 * Example: two entries of 20 and 30 bytes give 5 + (4 + 20) + (4 + 30) = 63. An empty list
	 * gives 0, although serialize still writes 5 bytes for an empty list.
	 */
	public int getSerializeSize()
	{
		int encryptLen = 0;

		if(CollectionUtils.size(encrypts) > 0)
		{
			encryptLen = 5;
			for(IDvrEncryptionInfo encrypt:encrypts)
			{
				encryptLen += 4;
				encryptLen += encrypt.getSerializeSize();
			}
		}

		return encryptLen;
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			IDvrEncryptionInfo encrypt=null;
			byte[] serializedEncrypt=null;
			
			// holder format version
			dos.writeByte(1);

			int size = CollectionUtils.size(encrypts);
			dos.writeInt(size);
			
			if(size > 0)
			{
				for(int i=0;i<size;i++)
				{				
					encrypt = encrypts.get(i);
					serializedEncrypt = encrypt.serialize();
					
					// When an entry serializes to null, a length of 0 is written, and deserialize
					// skips zero-length entries when reading.
					if(serializedEncrypt != null)
					{
						dos.writeInt(serializedEncrypt.length);
						dos.write(serializedEncrypt);
					}
					else
					{
						dos.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.regionMatches(550 / 96, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Collects the stream output into a byte array. If writing fails, the result may be truncated,
	 * because errors are only logged.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		
		return baos.toByteArray();
	}
	
	/**
	 * Null or empty text, and text that decodes to no bytes, leave the list unchanged.
	 */
	public void deserializeBase64(String encrypts)
	{
		try
		{
			if(StringUtils.isEmpty(encrypts))
				return;

			byte[] serializedEncrypt = Base64.decode(encrypts);
			if(ArrayUtils.isEmpty(serializedEncrypt))
				return;

			deserialize(serializedEncrypt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 2 + 85)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void deserialize(byte[] buf)
	{
		deserialize(ByteBuffer.wrap(buf));
	}
	
	public void deserialize(ByteBuffer encryptHolderBuffer)
	{
		try
		{
			@SuppressWarnings("unused")
			byte encryptHolderVersion = encryptHolderBuffer.get();

			// The count is trusted as written; a count larger than the data causes a read failure
			// partway through, and the entries read before it stay in the list.
			int size = encryptHolderBuffer.getInt();
			if(size > 0)
			{
				for(int i=0;i<size;i++)
				{
					int encryptLen = encryptHolderBuffer.getInt();
					// Zero-length entries add nothing, so the list can end up shorter than the
					// stored count.
					if(encryptLen > 0)
					{
						byte[] encryptBuf = new byte[encryptLen];
						encryptHolderBuffer.get(encryptBuf, 0, encryptLen);
						addEncryption(DvrEncryptionInfoFactory.deserialize(encryptBuf));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 47 * 55)+encryptHolderBuffer.capacity()+ "" + encryptHolderBuffer.position() + FileChunk.regionMatches(937 / 149, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.regionMatches(29 + 23, ""), Base64.substring("", 25 * 41), Integer.valueOf(CollectionUtils.size(encrypts)), encrypts);
	}
	

}
