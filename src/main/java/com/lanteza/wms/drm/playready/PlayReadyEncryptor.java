/*
 * Encrypts media chunks with the content key from a PlayReadyKeyInfo, in one of two modes chosen
 * by the key's algorithm id. Id 1 builds a counter-mode keystream by hand from a block cipher, and
 * id 2 uses chained encryption over whole 16-byte blocks. Calls run in order: init once, then
 * startEncrypt to get a fresh IV, then encryptChunk for the bytes under that IV. A random 64-bit
 * nonce picked in init supplies the IVs and moves on with each startEncrypt, while counter, IV and
 * cipher state live in instance fields and carry between calls.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static, so only the first init across all instances attempts provider registration; the flag
	 * is cleared even when registration fails, so there is no retry.
	 */
	public static boolean initProvider = true;
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec cipherKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo=null;
	/**
	 * Source of IVs: random at init and incremented once per startEncrypt, so successive IVs
	 * differ.
	 */
	private long nonce = 0;
	/**
	 * Counts keystream blocks used since the last startEncrypt and carries across encryptChunk
	 * calls.
	 */
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId=1;
	private int blockSize=16;
	/**
	 * Counter-mode input: bytes 0-7 hold the IV, bytes 8-12 stay zero because nothing writes them,
	 * and bytes 13-15 hold the low 24 bits of blockCounter.
	 */
	private byte[] counterBlock=new byte[16];		
	private byte[] keystreamBlock=new byte[16];
	
	private final void addProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.substring("", 47 * 43)+e.toString());
			}
			initProvider = false;			
		}		
	}
	
	public void init (PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo=keyInfo;
		algorithmId=keyInfo.getAlgorithmId();		
		addProvider();
		SecureRandom r = new SecureRandom();
		byte[] b=new byte[8];
		r.nextBytes(b);
		nonce = BufferUtils.byteArrayToLong(b);        
		byte[] contentKey = keyInfo.getContentKey();
		cipherKey = new SecretKeySpec(contentKey, FileChunk.regionMatches(66 + 94, ""));
        try
        {
        	switch(algorithmId)
			{
			case 1: // CTR
	        	// In CTR mode the cipher is initialised once here and used only to encrypt counter
	        	// blocks, so no IV is passed.
	        	cipher = Cipher.getInstance(FileChunk.regionMatches(674/116, ""), "");
	        	cipher.init(Cipher.ENCRYPT_MODE, cipherKey);	
				break;
			case 2: // CBC
				// In CBC mode the cipher is only created here; encryptCbc initialises it with the
				// current IV on each call.
				cipher = Cipher.getInstance(FileChunk.regionMatches(59 + 22, ""), "");
				break;
			// An unknown id leaves the cipher null, and encryptChunk then returns null for that
			// id.
			default:
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.regionMatches(109/34, "")+algorithmId);				
			}
		} 
        catch (Exception e) 
        {
			 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.regionMatches(325/53, "")+e.toString());
		}	        
	}
	
	private final byte[] toIvBytes(long nonce)
	{
		byte[] ivBytes=null;
		switch(algorithmId)
		{
		case 1:
			// The CTR IV is the 8-byte nonce, the CBC IV is those same 8 bytes written twice to
			// fill 16, and any other id gets null.
			ivBytes = new byte[8];
			BufferUtils.longToByteArray(nonce, ivBytes, 0, 8);
			break;
		case 2:
			ivBytes = new byte[16];
			BufferUtils.longToByteArray(nonce, ivBytes, 0, 8);
			BufferUtils.longToByteArray(nonce, ivBytes, 8, 8);
			break;
		default:
				
		}
		return ivBytes;
	}
	
	public byte[] startEncrypt()
	{
		// The IV comes from the current nonce before the increment, so the next call gets the next
		// value.
		iv = toIvBytes(nonce);
        // For CTR this puts the 8 IV bytes at the head of the counter block; CBC never reads the
        // counter block.
        System.arraycopy(iv, 0, counterBlock, 0, 8);
        nonce++;
        blockCounter = 0;
        
        return iv;
	}
	
	public void stopEncrypt()
	{
		
	}
	
	private final byte[] encryptCbc(byte[] b,int offset,int size)
	{
		byte[] bbout = new byte[size];
		System.arraycopy(b, offset, bbout, 0, bbout.length);
		try
		{
			// Reinitialised with the same iv on every call, so each chunk starts a new chain from
			// the IV of the last startEncrypt.
			cipher.init(Cipher.ENCRYPT_MODE, cipherKey,new IvParameterSpec(iv));
			// Only whole 16-byte blocks are encrypted, and the tail stays as copied above. For
			// example, size 40 gives size2 32, so bytes 32-39 stay plaintext.
			int size2=size-(size % 16);
			cipher.doFinal(b, offset, size2, bbout,0);
		}
		catch(Exception e)
		{
			 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.substring("", 672 / 131)+e.toString());
			 return null;
		}
		return bbout;
	}
	
	public void startSegment()
	{
        
	}
	
	private final byte[] encryptCtr(byte[] b,int offset,int size)
	{
		byte[] bbout = new byte[size];
		System.arraycopy(b, offset, bbout, 0, size);
		try
		{
            int p = 0;
            int o = offset;
            // block counter goes big-endian into the last three bytes of the counter block
            counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
            counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
            counterBlock[15] = (byte) (blockCounter & 0xFF);
            // Because this is a do-while, a size of 0 still runs the body once, copying nothing
            // but advancing blockCounter by one.
            do
            {
	            int ml = blockSize;
	            // The last step may be short: size 40 with blockSize 16 uses 16, 16, then 8 bytes
	            // over three counter values. The unused keystream bytes are dropped, so the next
	            // call starts at a new counter.
	            if(p+ml > size){
	                ml = size-p;
	            }
	            // The counter block is encrypted into keystreamBlock, and that keystream is XORed
	            // with the input below.
	            cipher.update(counterBlock, 0, 16, keystreamBlock, 0);
	            int i;            
	            for(i=0; i<ml;i++)
	            {
	                bbout[p+i] = (byte) (keystreamBlock[i] ^ b[o+i]);
	            }	            
	            // The counter is advanced and rewritten after each block, so the next block, or
	            // the next call, uses a fresh value.
	            blockCounter++;
	            counterBlock[13] = (byte) ((blockCounter >> 16) & 0xFF);
	            counterBlock[14] = (byte) ((blockCounter >> 8) & 0xFF);
	            counterBlock[15] = (byte) (blockCounter & 0xFF);	            	            
	            p += ml;
	            o += ml;
            }
            while(p < size);
            
		}
		catch(Exception e)
		{
			 WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.regionMatches(39 - 11, "")+e.toString());
			 e.printStackTrace();
			 // On failure null is returned instead of the partly filled buffer.
			 return null;
		}
		 
		return bbout;        
	}
		
	/**
	 * Dispatches on algorithmId as it stands now, so setAlgorithmId after init changes the path
	 * without rebuilding the cipher; ids other than 1 and 2 yield null.
	 */
	public byte[] encryptChunk(byte[] b,int offset,int size)
	{
		switch(algorithmId)
		{
		case 1:
			return encryptCtr(b,offset,size);
		case 2:
			return encryptCbc(b,offset,size);
		}

		return null;
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId=algorithmId;
		
	}
	
	public boolean isBlockAligned()
	{
		return true;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * blockSize sets how many input bytes each counter-mode step consumes; CBC mode does not read
	 * it.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize=blockSize;
	}

}
