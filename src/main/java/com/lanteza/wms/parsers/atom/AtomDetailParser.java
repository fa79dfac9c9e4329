/*
 * Static decoders that turn one atom's payload into a typed result object, reading fixed-offset
 * fields with BufferUtils. The uuid parsers skip a fixed header, either 16 bytes or 2+3+3+3+3+3+3
 * = 20 bytes, before the fields they read. The codec, metadata, PlayReady and DVR parsers return
 * null for a null atom or null payload. The duration, read-ahead, sdtp, trun, mfhd and tfhd
 * parsers dereference the payload directly, so they need an atom that holds data.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class AtomDetailParser
{
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte data[] = atom.getData();
		int dataOffset = 2+3+3+3+3+3+3;
		// Reads two 8-byte values at offsets 20 and 28, so the payload needs at least 36 bytes.
		long timeScale = BufferUtils.byteArrayToLong(data, dataOffset, 8); dataOffset+=8;
		long trackDuration = BufferUtils.byteArrayToLong(data, dataOffset, 8); dataOffset+=8;
		return new UUIDDurationData(trackDuration, timeScale);
	}
	
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte data[] = atom.getData();
		int dataOffset = 2+3+3+3+3+3+3;
		// A single byte gives the count, 0 to 255 if BufferUtils reads it unsigned, and each entry
		// takes 16 bytes; for example, a count of 2 reads offsets 21 through 52.
		int readAheadCnt = BufferUtils.byteArrayToInt(data, dataOffset, 1); dataOffset+=1;
		long[] timeScale = new long[readAheadCnt];
		long[] languageCode = new long[readAheadCnt];
		
		for(int i=0; i< readAheadCnt; i++)
		{
			timeScale[i] = BufferUtils.byteArrayToLong(data, dataOffset, 8); dataOffset+=8;
			languageCode[i] = BufferUtils.byteArrayToLong(data, dataOffset, 8); dataOffset+=8;
		}
		return new UUIDReadAheadData(timeScale, languageCode);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte data[] = atom.getData();
		// Drops the first 4 bytes; a payload shorter than 4 bytes gives a negative array size and
		// throws.
		byte[] sdtpData = new byte[data.length - 4];
		System.arraycopy(data, 4, sdtpData, 0, sdtpData.length);
		return new SdtpData(sdtpData);
	}
	
	public static TrunData parseTrunAtom(IAtom atom)
	{
		List<TrunDataRecord> recordlist = new ArrayList<TrunDataRecord>();

		byte data[] = atom.getData();
		int pos = 4;
		// Skips the first 4 bytes, then reads a record count followed by 12-byte records; for
		// example, a count of 2 needs at least 8 + 24 = 32 bytes.
		int len = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;

		for(int i=0; i< len; i++)
		{
			int value1 = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
			int value2 = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
			int value3 = BufferUtils.byteArrayToInt(data, pos, 4); pos+=4;
			recordlist.add(new TrunDataRecord(value1, value2, value3));
		}

		return new TrunData(recordlist);
	}
	
	public static MfhdData parseMfrdAtom(IAtom atom)
	{
		byte data[] = atom.getData();
		// Returns an MfhdData holding the 4-byte value after the first 4 bytes.
		int seqnum = BufferUtils.byteArrayToInt(data, 4, 4);
		return new MfhdData(seqnum);
	}
	
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte data[] = atom.getData();
		// The track id is the 4-byte value right after the first 4 bytes.
		int trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		return new TfhdData(trackId);
	}
	
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom uuidAtom)
	{
		UUIDCodecInfoData uuidCodecData = null;
		int offset = 0;
		if (uuidAtom != null)
		{
			byte atomData[] = uuidAtom.getData();
			if(atomData==null)
				return null;
			
			offset = 2+3+3+3+3+3+3;
			int codecType = BufferUtils.byteArrayToInt(atomData, offset, 2); offset+=2;
			int timeScale = BufferUtils.byteArrayToInt(atomData, offset, 4); offset+=4;
			
			int mediaCodecExtraInfoLength = BufferUtils.byteArrayToInt(atomData, offset, 2); offset+=2;
			IMediaCodecInfo mediaCodecInfo = null;
			if (mediaCodecExtraInfoLength > 0)
			{
				// Type 8 decodes audio codec details and type 9 decodes video ones; any other type
				// leaves mediaCodecInfo null, but the extra bytes are still skipped.
				if (codecType == 8)
				{
					mediaCodecInfo = new MediaCodecInfoAudio();
					mediaCodecInfo.deserialize(atomData, offset, mediaCodecExtraInfoLength);
				}
				else if (codecType == 9)
				{
					mediaCodecInfo = new MediaCodecInfoVideo();
					mediaCodecInfo.deserialize(atomData, offset, mediaCodecExtraInfoLength);
				}
				offset += mediaCodecExtraInfoLength;
			}
			uuidCodecData = new UUIDCodecInfoData(codecType, timeScale, mediaCodecInfo);
		}
		return uuidCodecData;
	}
	
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom uuidAtom)
	{
		UUIDMetadataData uuidData = null;
		int offset = 0;
		if (uuidAtom != null)
		{
			byte atomData[] = uuidAtom.getData();
			if(atomData==null)
				return null;
			
			offset = 2+3+3+3+3+3+3;
			int metadataLen = BufferUtils.byteArrayToInt(atomData, offset, 4); offset+=4;
			// Rejects lengths that are negative or that run past the payload; a length of 0 yields
			// an empty array instead of null.
			if (metadataLen < 0 || metadataLen > atomData.length - offset)
				return null;
			byte[] metadata = new byte[metadataLen];
			if (metadataLen > 0)
				System.arraycopy(atomData, offset, metadata, 0, metadataLen);
			uuidData = new UUIDMetadataData(metadata); 
		}
		return uuidData ;
	}
	
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom uuidAtom)
	{
		UUIDPlayReadyData uuidData = null;
		int offset = 0;
		if (uuidAtom != null)
		{
			byte atomData[] = uuidAtom.getData();
			if(atomData==null)
				return null;
			
			offset = 16;

			int recordCount;
			byte recordARC;
			byte recordDataType = 0;
			int recordDataStartIndex;
			byte marker;
			recordARC = atomData[offset];offset+=1;
			// The count is read from offsets 17 to 19, but the offset advances only to 19.
			recordCount = BufferUtils.byteArrayToInt(atomData, offset, 3);offset+=2;
			// the marker is read from the last byte of the record count field
			marker = atomData[offset];offset+=1;
			int dataLength = 0;
			// When the marker's low bit is set, a 3-byte length at offset 20 and a type byte at
			// offset 23 come before the start index at offset 24; otherwise the start index is
			// read at offset 20.
			if((marker & 1) == 1)
			{
				dataLength   = BufferUtils.byteArrayToInt(atomData, offset, 3);offset+=3;
				recordDataType = atomData[offset];offset+=1;	
			}
			recordDataStartIndex = BufferUtils.byteArrayToInt(atomData, offset, 4);
			
			uuidData = new UUIDPlayReadyData(recordARC,recordCount,dataLength,recordDataType,recordDataStartIndex,atomData); 
		}
		return uuidData ;	
	}
	
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom uuidAtom)
	{
		UUIDDvrHeaderData uuidData = null;
		int offset = 0;
		if (uuidAtom != null)
		{
			byte atomData[] = uuidAtom.getData();
			if(atomData==null)
				return null;
			
			offset = 16;
			// Only the first byte of this 4-byte field is read as the version, and as a signed
			// value; the trailing comments give offsets relative to byte 16.
			int formatVersion = (int)atomData[offset]; offset+=4;				// 0
			long recordingTime = BufferUtils.byteArrayToLong(atomData, offset, 8); offset+=8;		// 4
			long immutableTime = BufferUtils.byteArrayToLong(atomData, offset, 8); offset+=8;		// 12
			long immutableDuration = BufferUtils.byteArrayToLong(atomData, offset, 8); offset+=8;	// 20
			long fragmentZeroTime = BufferUtils.byteArrayToLong(atomData, offset, 8); offset+=8;		// 28
			int fragmentZeroDuration = BufferUtils.byteArrayToInt(atomData, offset, 4); offset+=4;	// 36
			int fragmentZeroOffset = BufferUtils.byteArrayToInt(atomData, offset, 4); offset+=4;		// 40
			
			DvrEncryptionInfoHolder encryptionInfo = new DvrEncryptionInfoHolder();
			// Versions 0 and 1 carry no encryption block and get an empty DvrEncryptionInfoHolder.
			if (formatVersion > 1) {
				int encryptionInfoSize = BufferUtils.byteArrayToInt(atomData, offset, 4); offset+=4;
				// An encryption block larger than the remaining bytes rejects the whole header; a
				// size of zero or less leaves the holder empty.
				if (encryptionInfoSize > atomData.length - offset)
					return null;
				if (encryptionInfoSize > 0) {
					byte[] encryptionInfoData = new byte[encryptionInfoSize];
					System.arraycopy(atomData, offset, encryptionInfoData, 0, encryptionInfoSize); 
					offset += encryptionInfoSize;
					encryptionInfo.deserialize(encryptionInfoData);
				}
			}
			
			uuidData = new UUIDDvrHeaderData(
					recordingTime,
					immutableTime,
					immutableDuration,
					fragmentZeroTime,
					fragmentZeroDuration,
					fragmentZeroOffset,
					encryptionInfo
					);
		}
		return uuidData;
	}
}
