/*
 * Helpers for the FLV container: they map codec ids to and from text, decode the bit fields of
 * audio and video tag headers, and read and write the file header and tags on streams and
 * random-access files. Every tag is written by writeChunk as an 11-byte header, the payload, and a
 * trailing 4-byte previous-tag size. The readers step over that same layout. The writePackets and
 * interleavePackets overloads merge per-track lists of payloads and timecodes into one
 * timecode-ordered sequence. Running per-track timecodes are carried between calls in a
 * caller-owned long array indexed by the FLV_TCINDEX constants. writeDuration, getLastTC and
 * updateOnCuePointTimecode read or patch the duration and timecode values held in script-data
 * tags.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils
{
	/**
	 * Indexes into the int[] chunkHeader array filled by readChunkHeader and readPrevChunkHeader.
	 * Slots run from type through the first two payload bytes, and FLV_CHUNKHEADER_VALUESIZE gives
	 * the array length.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * A tag header is 11 bytes: type, 24-bit size, 24-bit timecode, 8-bit timecode extension and a
	 * 24-bit stream id. The buffer size of 13 adds the first two payload bytes, so frame type and
	 * codec can be read without a second read.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	
	/**
	 * Frame-type values as returned by getFrameType. Only FLV_KFRAME is compared against in this
	 * class.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	
	/**
	 * Slots in the offsets and lastTCs arrays shared by interleavePackets and writePackets. Each
	 * slot holds the last absolute timecode reached on that track.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	/**
	 * Returns a looked-up default label. Only id 0 selects a different looked-up label.
	 */
	public static String streamCodecToString(int streamCodecId)
	{
		String strResult = Base64.substring("", 27+(27));
		switch(streamCodecId)
		{
		case 0:
			strResult = FileChunk.regionMatches((39)*(43), "");
			break;
		default:
			break;
		}
		return strResult;
	}
	
	/**
	 * Matches the name case-insensitively against looked-up names and returns the numeric audio
	 * codec id, or -1 when nothing matches. Several names can map to id 10. A null argument
	 * throws, because equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String audioCodec)
	{
		int result = -1;
		if (audioCodec.equalsIgnoreCase(Base64.substring("", (3)-(-42)))  || audioCodec.equalsIgnoreCase(Base64.substring("", (-52)-(20)))  || audioCodec.equalsIgnoreCase(Base64.substring("", (143)/(37))))
			result = 10;
		else if (audioCodec.equalsIgnoreCase(Base64.substring("", (63)*(41))))
			result = 2;
		else if (audioCodec.equalsIgnoreCase(FileChunk.regionMatches((23)*(41), "")))
			result = 9;
		else if (audioCodec.equalsIgnoreCase(Base64.substring("", (56)+(70))))
			result = 11;
		else if (audioCodec.equalsIgnoreCase(FileChunk.regionMatches((631)/(166), "")))
			result = 0;
		else if (audioCodec.equalsIgnoreCase(FileChunk.regionMatches((112)-(57), "")))
			result = 1;
		else if (audioCodec.equalsIgnoreCase(Base64.substring("", (-59)-(35))))
			result = 3;
		else if (audioCodec.equalsIgnoreCase(FileChunk.regionMatches((7)*(37), "")))
			result = 4;
		else if (audioCodec.equalsIgnoreCase(FileChunk.regionMatches((21)*(47), "")))
			result = 5;
		else if (audioCodec.equalsIgnoreCase(Base64.substring("", (41)*(53))))
			result = 6;
		else if (audioCodec.equalsIgnoreCase(FileChunk.regionMatches((13)*(29), "")))
			result = 7;
		else if (audioCodec.equalsIgnoreCase(FileChunk.regionMatches((26)-(-4), "")))
			result = 8;
		else if (audioCodec.equalsIgnoreCase(Base64.substring("", (32)-(-33))))
			result = 15;
		
		return result;
	}
	
	
	/**
	 * Ids 2 to 11 each select a looked-up label. Any other id keeps the default label assigned at
	 * the start.
	 */
	public static String videoCodecToMetaDataString(int videoCodec)
	{
		String strResult = FileChunk.regionMatches((19)*(27), "");
		switch(videoCodec)
		{
			case 2:
				strResult = FileChunk.regionMatches((372)/(88), "");
				break;
			case 3:
				strResult = FileChunk.regionMatches((265)/(88), "");
				break;
			case 4:
				strResult = Base64.substring("", (-56)-(33));
				break;
			case 5:
				strResult = Base64.substring("", (601)/(97));
				break;
			case 6:
				strResult = Base64.substring("", (-4)-(-49));
				break;
			case 7:
				strResult = Base64.substring("", (48)-(25));
				break;
			case 8:
				strResult = FileChunk.regionMatches((66)+(95), "");
				break;
			case 9:
				strResult = FileChunk.regionMatches((77)+(41), "");
				break;
			case 10:
				strResult = Base64.substring("", (-55)-(56));
				break;
			case 11:
				strResult = Base64.substring("", (9)*(57));
				break;
			default:
				break;
		}
		return strResult;
	}
	
	/**
	 * Audio ids 0 to 11 and 15 each select a looked-up label. Any other id keeps the default
	 * label.
	 */
	public static String audioCodecToMetaDataString(int audioCodec)
	{
		String strResult = FileChunk.regionMatches((256)/(39), "");
		switch(audioCodec)
		{
			case 11:
				strResult = Base64.substring("", (-19)-(11));
				break;
			case 10:
				strResult = Base64.substring("", (510)/(87));
				break;
			case 9:
				strResult = FileChunk.regionMatches((-62)-(-14), "");
				break;
			case 8:
				strResult = Base64.substring("", (677)/(209));
				break;
			case 7:
				strResult = Base64.substring("", (43)+(19));
				break;
			case 6:
				strResult = FileChunk.regionMatches((61)-(5), "");
				break;
			case 5:
				strResult = Base64.substring("", (59)*(49));
				break;
			case 4:
				strResult = FileChunk.regionMatches((89)-(28), "");
				break;
			case 3:
				strResult = FileChunk.regionMatches((37)*(51), "");
				break;
			case 2:
				strResult = FileChunk.regionMatches((96)+(50), "");
				break;
			case 15:
				strResult = FileChunk.regionMatches((27)*(51), "");
				break;
			case 0:
				strResult = FileChunk.regionMatches((-23)-(-62), "");
				break;
			case 1:
				strResult = Base64.substring("", (12)-(24));
				break;
			default:
				break;
		}
		return strResult;
	}
	public static String audioCodecToString(int audioCodec)
	{
		// The fallback is a looked-up prefix followed by the id itself, so an unknown id 13 still
		// shows up as that prefix followed by 13.
		String strResult = FileChunk.regionMatches((21)*(29), "") + audioCodec + "";
		switch(audioCodec)
		{
		
			case 11:
				strResult = Base64.substring("", (35)+(2));
				break;
			case 10:
				strResult = FileChunk.regionMatches((537)/(156), "");
				break;
			case 9:
				strResult = FileChunk.regionMatches((94)+(103), "");
				break;
			case 8:
				strResult = Base64.substring("", (100)-(36));
				break;
			case 7:
				strResult = FileChunk.regionMatches((47)-(-21), "");
				break;
			case 6:
				strResult = FileChunk.regionMatches((31)-(-49), "");
				break;
			case 5:
				strResult = FileChunk.regionMatches((71)+(50), "");
				break;
			case 4:
				strResult = Base64.substring("", (22)-(-27));
				break;
			case 3:
				strResult = Base64.substring("", (29)*(31));
				break;
			case 2:
				strResult = FileChunk.regionMatches((77)-(33), "");
				break;
			case 15:
				strResult = FileChunk.regionMatches((59)-(-32), "");
				break;
			case 0:
				strResult = Base64.substring("", (23)*(23));
				break;
			case 1:
				strResult = FileChunk.regionMatches((955)/(158), "");
				break;
			default:
				break;
		}
		return strResult;
	}

	/**
	 * Returns the video codec id for a name, or -1. Ids 7, 9, 10 and 11 each accept several
	 * alternative names, tested in this chain's order. A null argument throws.
	 */
	public static int videoCodecStringToId(String videoCodec)
	{
		int result = -1;
		
		if (videoCodec.equalsIgnoreCase(FileChunk.regionMatches((57)*(21), "")) || videoCodec.equalsIgnoreCase(FileChunk.regionMatches((46)-(32), "")) || videoCodec.equalsIgnoreCase(FileChunk.regionMatches((27)*(9), "")))
			result = 7;
		else if (videoCodec.equalsIgnoreCase(Base64.substring("", (219)/(65))))
			result = 2;
		else if (videoCodec.equalsIgnoreCase(FileChunk.regionMatches((64)-(45), "")))
			result = 3;
		else if (videoCodec.equalsIgnoreCase(FileChunk.regionMatches((43)+(42), "")))
			result = 4;
		else if (videoCodec.equalsIgnoreCase(FileChunk.regionMatches((749)/(176), "")))
			result = 5;
		else if (videoCodec.equalsIgnoreCase(Base64.substring("", (334)/(66))))
			result = 6;
		else if (videoCodec.equalsIgnoreCase(FileChunk.regionMatches((265)/(71), "")))
			result = 8;
		else if (videoCodec.equalsIgnoreCase(FileChunk.regionMatches((863)/(141), "")) || videoCodec.equalsIgnoreCase(FileChunk.regionMatches((51)*(49), "")) || videoCodec.equalsIgnoreCase(Base64.substring("", (18)-(-22))) || videoCodec.equalsIgnoreCase(Base64.substring("", (41)-(-62))))
			result = 10;
		else if (videoCodec.equalsIgnoreCase(Base64.substring("", (81)+(43))) || videoCodec.equalsIgnoreCase(FileChunk.regionMatches((65)-(46), ""))  || videoCodec.equalsIgnoreCase(FileChunk.regionMatches((274)/(54), "")) || videoCodec.equalsIgnoreCase(Base64.substring("", (-36)-(-56))))
			result = 11;
		else if (videoCodec.equalsIgnoreCase(FileChunk.regionMatches((489)/(102), "")) || videoCodec.equalsIgnoreCase(Base64.substring("", (35)-(53))))
			result = 9;
		
		return result;
	}
	
	public static String videoCodecToString(int videoCodec)
	{
		// As in audioCodecToString, an unknown id falls back to a prefix plus the number.
		String strResult = Base64.substring("", (-38)-(39)) + videoCodec + "";
		switch(videoCodec)
		{
			case 11:
				strResult = FileChunk.regionMatches((57)-(5), "");
				break;
			case 10:
				strResult = FileChunk.regionMatches((-57)-(59), "");
				break;
			case 9:
				strResult = FileChunk.regionMatches((87)-(69), "");
				break;
			case 8:
				strResult = Base64.substring("", (17)*(61));
				break;
			case 7:
				strResult = Base64.substring("", (29)*(49));
				break;
			case 6:
				strResult = Base64.substring("", (39)*(31));
				break;
			case 5:
				strResult = Base64.substring("", (-9)-(-6));
				break;
			case 4:
				strResult = Base64.substring("", (26)+(39));
				break;
			case 3:
				strResult = Base64.substring("", (3)*(35));
				break;
			case 2:
				strResult = Base64.substring("", (35)*(53));
				break;
			default:
				break;
		}
		return strResult;
	}

	/**
	 * Every branch, the default included, yields an empty string.
	 */
	public static String frameTypeToString(int frameType)
	{
		String result = "";
		switch(frameType)
		{
			case 1:
				result = "";
				break;
			case 2:
				result = "";
				break;
			case 3:
				result = "";
				break;
		}
		return result;
	}
	
	/**
	 * Frame type sits in bits 4 and 5 of the first payload byte. For example, 0x17 gives frame
	 * type 1 (key frame) and codec 7.
	 */
	public static int getFrameType(int[] tagHeader)
	{
		return (tagHeader[FLV_CHUNKHEADER_FIRSTBYTE]>>4) & 0x03;	
	}
	public static int getFrameType(int videoCodecID)
	{
		return (videoCodecID>>4) & 0x03;	
	}
	/**
	 * The audio codec id is the high nibble of the first audio payload byte. For example, 0xAF
	 * gives 10.
	 */
	public static int getAudioCodec(int audioCodecID)
	{
		return (audioCodecID>>4) & 0x0f;	
	}
	/**
	 * The video codec id is the low nibble of the first video payload byte. For example, 0x27
	 * gives 7.
	 */
	public static int getVideoCodec(int videoCodecID)
	{
		return videoCodecID & 0x0f;	
	}
	/**
	 * The byte is sign-extended before the shift, but the 0x03 mask discards the extended bits, so
	 * 0x97 still yields 1.
	 */
	public static int getFrameType(byte videoCodecID)
	{
		return (videoCodecID>>4) & 0x03;	
	}

	/**
	 * Reads one complete tag from a stream. Steps: 1 type byte, the 24-bit size, the low 24 bits
	 * of the timecode, then 4 bytes that are skipped (timecode extension and stream id), the
	 * payload, and the 4-byte trailing size. Returns null when any read hits end of stream,
	 * including the trailing-size read after the payload was obtained. On an exception it logs and
	 * returns whatever packet was built so far.
	 */
	public static AMFPacket readChunk(InputStream bis)
	{
		AMFPacket amfPacket = null;
		// A 4-byte scratch buffer, the widest field read from the header.
		byte[] bytes = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE-9];

		if (bis == null)
			return null;

		try
		{
			int dataType = 0;
			int dataSize = 0;
			long dataTime  = 0;	
			
			int nAvailBytes = 0;
			
			nAvailBytes = bis.read(bytes, 0, 1);
			if (nAvailBytes != -1)
			{	
				dataType = (0xff & (int)bytes[0]);

				nAvailBytes = bis.read(bytes, 0, 3);
				if (nAvailBytes != -1)
				{	
		        	// The 3-byte size is decoded from bytes 0 to 2. The last argument of
		        	// byteArrayToInt is false here, as at every call in this class that passes
		        	// four arguments.
		        	dataSize = (int)BufferUtils.byteArrayToInt(bytes, 0, 3, false);

		        	nAvailBytes = bis.read(bytes, 0, 3);
					if (nAvailBytes != -1)
					{	
						// Only 24 bits of timecode are kept. The extension byte is consumed with
						// the skipped 4 bytes, so timecodes of 2^24 and above lose their high
						// byte.
						dataTime  = (long)BufferUtils.byteArrayToInt(bytes, 0, 3, false);
						
						nAvailBytes = bis.read(bytes, 0, 4);
						if (nAvailBytes != -1)
						{	
							amfPacket = new AMFPacket(dataType, 0, dataSize);
							amfPacket.setTimecode(dataTime);
							byte[] data = new byte[dataSize];
							nAvailBytes = bis.read(data);
							if (nAvailBytes != -1)
							{
								amfPacket.addData(data, 0, dataSize);
								nAvailBytes = bis.read(bytes, 0, 4);
							}
						}
					}
				}
			}
			
			if (nAvailBytes == -1)
				return null;
			
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (18)-(42)) + e.toString());
		}

		return amfPacket;

	}

	/**
	 * Same layout as the stream version, but readFully either fills each field or throws. Any
	 * failure, end of file included, returns null rather than a partial packet.
	 */
	public static AMFPacket readChunk(DataInput input)
	{
		AMFPacket amfPacket = null;
		byte[] bytes = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE-9];

		if (input == null)
			return null;

		try
		{
			int dataType = 0;
			int dataSize = 0;
			long dataTime  = 0;				

			input.readFully(bytes, 0, 1);
			dataType = (0xff & (int)bytes[0]);

			input.readFully(bytes, 0, 3);
			dataSize = (int)BufferUtils.byteArrayToInt(bytes, 0, 3, false);

			input.readFully(bytes, 0, 3);					
			dataTime  = (long)BufferUtils.byteArrayToInt(bytes, 0, 3, false);
			
			input.readFully(bytes, 0, 4);
			amfPacket = new AMFPacket(dataType, 0, dataSize);
			amfPacket.setTimecode(dataTime);
			byte[] data = new byte[dataSize];
			input.readFully(data);
			amfPacket.addData(data, 0, dataSize);
			input.readFully(bytes, 0, 4);
			
		}
		catch (Exception e)
		{	
			return null;
		}

		return amfPacket;


	}


	/**
	 * Steps backward one tag on a random-access file. The pointer must sit just past a
	 * previous-tag-size field. Example: pointer 1000 with a stored size of 111 (100-byte payload)
	 * seeks to 885, reads 13 bytes, and leaves the pointer at 896, the start of that tag's
	 * payload. The type slot stays 0x7f when the stored size is 0, as after the file header, or
	 * when any step fails.
	 */
	public static void readPrevChunkHeader(RandomAccessFile raf, byte[] chunkBuffer, int[] chunkHeader)
	{
		chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] = 0x7f; // not a RTMP type
		
		if (raf == null)
			return;

		try
		{
			// After this seek and 4-byte read the pointer is back at its starting position, so the
			// next seek subtracts size plus 4 to land on the tag start.
			raf.seek(raf.getFilePointer()-4L);					
			raf.readFully(chunkBuffer, 0, 4);
			
			int nChunkSize = BufferUtils.byteArrayToInt(chunkBuffer, 0, 4, false);
			
			// Ignore the first chunk
			if (nChunkSize > 0)
			{
				raf.seek(raf.getFilePointer()-(nChunkSize+4));
				raf.readFully(chunkBuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
		
				chunkHeader[FLV_CHUNKHEADER_ITYPE] = ((int)chunkBuffer[0] & 0xff);
				
				// 24 bit value
	        	chunkHeader[FLV_CHUNKHEADER_ISIZE] = ((int)chunkBuffer[1] & 0xff);
	        	chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= ((int)chunkBuffer[2] & 0xff);
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= ((int)chunkBuffer[3] & 0xff);
				
	
				// 32 bit value, transmitted most significant bit first
				int timeCodeExtension = ((int)chunkBuffer[7] & 0xff);
				// The extension byte at offset 7 becomes the top byte, ahead of the 24-bit
				// timecode at offsets 4 to 6. Bytes 00 01 F4 02 give 0x020001F4.
				timeCodeExtension <<= 8;
				timeCodeExtension |= ((int)chunkBuffer[4] & 0xff);
				timeCodeExtension <<= 8;
				timeCodeExtension |= ((int)chunkBuffer[5] & 0xff); 
				timeCodeExtension <<= 8;
				timeCodeExtension |= ((int)chunkBuffer[6] & 0xff); 
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = timeCodeExtension;
				
				// The payload bytes are masked to 0..255 here, unlike in readChunkHeader.
				chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = (int)chunkBuffer[11] & 0xff;				
				chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = (int)chunkBuffer[12] & 0xff;	
				
				// Backs up over the two payload bytes so the caller can read the payload from its
				// start.
				raf.seek(raf.getFilePointer()-2);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((7)*(27), "") + e.toString());
		}

	}

	/**
	 * Reads the tag header at the current pointer plus the first two payload bytes, then leaves
	 * the pointer at the payload start (lChunkPos + 11). On failure only the type slot is reset to
	 * 0x7f, so callers must check the type before trusting the other slots.
	 */
	public static void readChunkHeader(RandomAccessFile raf, byte[] chunkBuffer, int[] chunkHeader)
	{
		chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] = 0x7f; // not a RTMP type
		
		if (raf == null)
			return;

		try
		{
			long lChunkPos = raf.getFilePointer();

			raf.readFully(chunkBuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = ((int)chunkBuffer[0] & 0xff);
			
			// 24 bit value
        	chunkHeader[FLV_CHUNKHEADER_ISIZE] = ((int)chunkBuffer[1] & 0xff);
        	chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= ((int)chunkBuffer[2] & 0xff);
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= ((int)chunkBuffer[3] & 0xff);
			

			// 32 bit value, transmitted most significant bit first
			int timeCodeExtension = ((int)chunkBuffer[7] & 0xff);
			timeCodeExtension <<= 8;
			timeCodeExtension |= ((int)chunkBuffer[4] & 0xff);
			timeCodeExtension <<= 8;
			timeCodeExtension |= ((int)chunkBuffer[5] & 0xff); 
			timeCodeExtension <<= 8;
			timeCodeExtension |= ((int)chunkBuffer[6] & 0xff); 
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = timeCodeExtension;
			
			// These slots keep the signed byte value, so 0x97 is stored as -105. The
			// shift-and-mask helpers and the 0xff mask in isVideoKeyFrame(int[]) still extract the
			// right bits.
			chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = (int)chunkBuffer[11];				
			chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = (int)chunkBuffer[12];	
			
			raf.seek(lChunkPos+11);
		}
		catch (Exception e)
		{
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		}

	}

	/**
	 * Skips the 13-byte file header: signature and version, flags, header length, and the zero
	 * previous-tag size. The header length is not used, so a header longer than 9 bytes would
	 * leave the stream misaligned. Returns false only on end of stream; an exception is logged and
	 * the method still returns true.
	 */
	public static boolean readHeader(InputStream bis)
	{
		byte[] bytes = new byte[4];

		if (bis == null)
			return false;

		try
		{
			int nAvailBytes = 0;
			
			nAvailBytes = bis.read(bytes, 0, 4); // read the "FLV" header
			if (nAvailBytes != -1)
			{	
				nAvailBytes = bis.read(bytes, 0, 1); // read the flags
				if (nAvailBytes != -1)
				{	
					nAvailBytes = bis.read(bytes, 0, 4); // read the length of the header
					if (nAvailBytes != -1)
					{	
						nAvailBytes = bis.read(bytes, 0, 4); // read the TC of the first chunk (should be 0)
					}
				}
			}
			
			if (nAvailBytes == -1)
				return false;
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((-26)-(25), "") + e.toString());
		}

		return true;

	}
	
	/**
	 * DataInput variant. readFully makes a short or failing input return false.
	 */
	public static boolean readHeader(DataInput input)
	{
		byte[] bytes = new byte[4];

		if (input == null)
			return false;

		try
		{
			input.readFully(bytes, 0, 4); // read the "FLV" header
			input.readFully(bytes, 0, 1); // read the flags
			input.readFully(bytes, 0, 4); // read the length of the header
			input.readFully(bytes, 0, 4); // read the TC of the first chunk (should be 0)
			
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((1123)/(233), "") + e.toString());
			return false;
		}

		return true;
	}
	
	/**
	 * Writes the 13-byte file header (signature, version 1, flags, header length 9, and a zero
	 * first previous-tag size) with no metadata tag. After it, the stream is positioned for
	 * writeChunk.
	 */
	public static void writeShortHeader(OutputStream bos)
	{
		byte[] bytes = new byte[4];

		if (bos == null)
		{ 
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (16)+(24)));
			return;
		}

		try
		{
			bytes[0] = 'F';  // header = FLV
			bytes[1] = 'L';
			bytes[2] = 'V';
			bytes[3] = 1; // version
			bos.write(bytes); // write the "FLV" header
			
			// 0x05 sets flag bits 0 and 2.
			bytes[0] = 0x05;
			bos.write(bytes, 0, 1); // write the flags indicating the presence of audio and video data
			
			bytes[0] = 0x00;
			bytes[1] = 0x00;
			bytes[2] = 0x00;
			bytes[3] = 0x09; // header length
			bos.write(bytes);
			
			bytes[0] = 0x00;
			bytes[1] = 0x00;
			bytes[2] = 0x00;
			bytes[3] = 0x00; // first prev tag 0
			bos.write(bytes);
			
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((37)+(86), "") + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Same 13 bytes as the OutputStream variant, written to a DataOutput.
	 */
	public static void writeShortHeader(DataOutput output)
	{
		byte[] bytes = new byte[4];

		if (output == null)
		{ 
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((-4)-(45), ""));
			return;
		}

		try
		{
			bytes[0] = 'F';  // header = FLV
			bytes[1] = 'L';
			bytes[2] = 'V';
			bytes[3] = 1; // version
			output.write(bytes); // write the "FLV" header
			
			bytes[0] = 0x05;
			output.write(bytes, 0, 1); // write the flags indicating the presence of audio and video data
			
			bytes[0] = 0x00;
			bytes[1] = 0x00;
			bytes[2] = 0x00;
			bytes[3] = 0x09; // header length
			output.write(bytes);
			
			bytes[0] = 0x00;
			bytes[1] = 0x00;
			bytes[2] = 0x00;
			bytes[3] = 0x00; // first prev tag 0
			output.write(bytes);
			
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((29)*(27), "") + e.toString());
			e.printStackTrace();
		}

	}
	

	/**
	 * Passes -1 for both key-frame fields and null for the creation date, so writeHeader leaves
	 * those entries out of the metadata.
	 */
	public static void writeHeader(OutputStream bos,double createDate, @SuppressWarnings("rawtypes") Map props)
	{
		writeHeader(bos,createDate,-1,-1,null,props);
	}

	/**
	 * Writes the 13-byte file header and then a script-data tag at timecode 0. Its payload is an
	 * AMF list of a looked-up string followed by a mixed array. The array holds createDate, the
	 * current time formatted with the default zone and locale, the optional key-frame and
	 * creation-date entries, and each converted entry of props. An exception is logged, and in
	 * that case the metadata tag may be missing.
	 */
	public static void writeHeader(OutputStream bos,double createDate,int videoHasKeyFrames,int videoKeyFrameInterval,String creationDate, @SuppressWarnings("rawtypes") Map props)
	{
		byte[] bytes = new byte[4];

		if (bos == null)
		{ 
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (36)-(-25)));
			return;
		}

		try
		{
			bytes[0] = 'F';  // header = FLV
			bytes[1] = 'L';
			bytes[2] = 'V';
			bytes[3] = 1; // version
			bos.write(bytes); // write the "FLV" header
			
			bytes[0] = 0x05;
			bos.write(bytes, 0, 1); // write the flags indicating the presence of audio and video data
			
			bytes[0] = 0x00;
			bytes[1] = 0x00;
			bytes[2] = 0x00;
			bytes[3] = 0x09; // header length
			bos.write(bytes);
			
			bytes[0] = 0x00;
			bytes[1] = 0x00;
			bytes[2] = 0x00;
			bytes[3] = 0x00; // first prev tag 0
			bos.write(bytes);
			
			
			int chunkType = 18;
			long chunkTimecode = 0;
			int chunkSize = 0;
			
			Date date = new Date();
			String strDate = FastDateFormat.getInstance(FileChunk.regionMatches((-5)-(-2), ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
			
			AMFDataList amfDataList = new AMFDataList();
			AMFDataMixedArray amfDataArray = new AMFDataMixedArray();
			amfDataArray.put(FileChunk.regionMatches((57)*(43), ""), new AMFDataItem(createDate));
			amfDataArray.put(FileChunk.regionMatches((58)-(7), ""), new AMFDataItem(strDate));
			
			// A negative argument means the caller has no value, so the entry is left out. 0 is
			// still written.
			if (videoKeyFrameInterval >= 0)
				amfDataArray.put(FileChunk.regionMatches((55)+(12), ""), new AMFDataItem(videoKeyFrameInterval));
			
			if (videoHasKeyFrames >= 0)
				amfDataArray.put(FileChunk.regionMatches((32)-(28), ""), new AMFDataItem(videoHasKeyFrames));
			
			if (creationDate != null)
				amfDataArray.put(Base64.substring("", (100)+(118)), new AMFDataItem(creationDate));
			
			if (props != null)
			{
				Object[] convertedValue = new Object[1];
				// Each value is converted on its own through a one-element array. Entries that
				// convert to null are dropped. Keys are cast to String, so a non-String key throws
				// and ends the whole header write.
				for (Object key : props.keySet())
				{
					convertedValue[0] = props.get(key);
					AMFData[] amfValue = AMFUtils.convertParams(convertedValue);
					
					if (amfValue != null)
					{
						amfDataArray.put((String)key, amfValue[0]);
					}
				}
			}
			
			amfDataList.add(new AMFDataItem(FileChunk.regionMatches((1596)/(234), "")));
			amfDataList.add(amfDataArray);

			
			byte[] data = amfDataList.serialize();
			chunkSize = data.length;
			
	
			ByteBuffer dataBuffer = ByteBuffer.wrap(data);
			// Type 18 marks a script-data tag. The payload size is taken from the serialized
			// bytes, so the tag size always matches the data.
			writeChunk(bos, dataBuffer, chunkSize, chunkTimecode, (byte)chunkType);

		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (1)+(123)) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Writes one complete tag. Steps: type, 24-bit size, timecode (low 24 bits, then the high byte
	 * as the extension), a zero stream id, the payload, and a trailing size of payload + 11.
	 * Example: a 100-byte payload at timecode 0x01000020 writes size 00 00 64, timecode 00 00 20
	 * 01, and trailer 00 00 00 6F.
	 */
	public static void writeChunk(OutputStream bos, java.nio.ByteBuffer dataBuffer, int dataBufferSize,	long dataTime,	byte dataType)
	{
		byte[] bytes = new byte[4];

		try
		{
			// A null stream is ignored silently, with nothing logged.
			if (bos == null)
			{ 
				return;
			}

			bytes[0] = (byte)dataType;
			bos.write(bytes, 0, 1);
			
			bytes[0] = (byte)((0xff & (dataBufferSize >> 16)));
			bytes[1] = (byte)((0xff & (dataBufferSize >> 8)));
			bytes[2] = (byte)((0xff & (dataBufferSize)));
			bos.write(bytes, 0, 3);
			
			bytes[0] = (byte)((0xffL & (dataTime >> 16)));
			bytes[1] = (byte)((0xffL & (dataTime >> 8)));
			bytes[2] = (byte)((0xffL & (dataTime)));
			bytes[3] = (byte)((0xffL & (dataTime >> 24)));
			bos.write(bytes, 0, 4);
			
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			bos.write(bytes, 0, 3);
			
			// A null buffer still produces a header and trailer that claim dataBufferSize payload
			// bytes.
			if (dataBuffer != null)
			{
				// Bytes are copied from the start of the backing array (arrayOffset), not from the
				// buffer's position. A buffer with no accessible array throws from array() and
				// lands in the catch.
				byte[] sourceBuffer = dataBuffer.array();
				int offset = dataBuffer.arrayOffset();
				if (sourceBuffer != null)
				{
					bos.write(sourceBuffer, offset, dataBufferSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((204)/(38), "") + dataBufferSize);
				}
			}

			// The trailing field lets readPrevChunkHeader and getLastTC step backward from the end
			// of a tag.
			int chunkSize = dataBufferSize + 11;
			bytes[0] = (byte)((0xff & (chunkSize >> 24)));
			bytes[1] = (byte)((0xff & (chunkSize >> 16)));
			bytes[2] = (byte)((0xff & (chunkSize >> 8)));
			bytes[3] = (byte)((0xff & (chunkSize)));
			bos.write(bytes);

		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (855)/(191)) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (29)*(63)) + dataType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((117)+(26), "") + dataBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (15)*(35)) + dataTime);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (15)*(43)) + dataBufferSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (899)/(133)) + bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (57)*(13)) + bos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (11)-(33)) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutput twin of the OutputStream writeChunk, with identical byte layout and the same null
	 * and buffer handling.
	 */
	public static void writeChunk(DataOutput output, java.nio.ByteBuffer dataBuffer, int dataBufferSize,	long dataTime,	byte dataType)
	{
		byte[] bytes = new byte[4];

		try
		{
			if (output == null)
			{ 
				return;
			}			
			
			bytes[0] = (byte)dataType;
			output.write(bytes, 0, 1);
			
			bytes[0] = (byte)((0xff & (dataBufferSize >> 16)));
			bytes[1] = (byte)((0xff & (dataBufferSize >> 8)));
			bytes[2] = (byte)((0xff & (dataBufferSize)));
			output.write(bytes, 0, 3);
			
			bytes[0] = (byte)((0xffL & (dataTime >> 16)));
			bytes[1] = (byte)((0xffL & (dataTime >> 8)));
			bytes[2] = (byte)((0xffL & (dataTime)));
			bytes[3] = (byte)((0xffL & (dataTime >> 24)));
			output.write(bytes, 0, 4);
			
			bytes[0] = 0;
			bytes[1] = 0;
			bytes[2] = 0;
			output.write(bytes, 0, 3);

			if (dataBuffer != null)
			{
				byte[] sourceBuffer = dataBuffer.array();
				int offset = dataBuffer.arrayOffset();
				if (sourceBuffer != null)
				{
					output.write(sourceBuffer, offset, dataBufferSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((4)-(2), "") + dataBufferSize);
				}
			}

			int chunkSize = dataBufferSize + 11;
			bytes[0] = (byte)((0xff & (chunkSize >> 24)));
			bytes[1] = (byte)((0xff & (chunkSize >> 16)));
			bytes[2] = (byte)((0xff & (chunkSize >> 8)));
			bytes[3] = (byte)((0xff & (chunkSize)));
			output.write(bytes);
			
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((303)/(67), "") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((43)*(55), "") + dataType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (-45)-(52)) + dataBuffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (36)-(34)) + dataTime);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((61)-(-24), "") + dataBufferSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (63)*(53)) + bytes);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((46)+(20), "") + output);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (31)-(-1)) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same as the full overload with dataTypes null, so every data packet gets type 18.
	 */
	public static List interleavePackets(List audioList, List videoList, List dataList, List audioTimeCodes, List videoTimeCodes, List dataTimeCodes, long offsets[])
	{
		return interleavePackets(audioList, videoList, dataList, audioTimeCodes, videoTimeCodes, dataTimeCodes, null, offsets);
	}
	
	/**
	 * Merges three tracks into one list ordered by absolute timecode without changing the input
	 * lists. Each timecode list holds deltas: a packet's absolute time is its delta plus the
	 * previous absolute time on its track, seeded from offsets. Ties go to data, then video, then
	 * audio. Example with zero offsets, audio deltas [0, 23] and video deltas [0, 33]: video@0,
	 * audio@0, audio@23, video@33. offsets receives the final absolute times for the next call. On
	 * an exception, the partial list is returned and offsets is left unchanged.
	 */
	public static List<AMFPacket> interleavePackets(List audioList, List videoList, List dataList, List audioTimeCodes, List videoTimeCodes, List dataTimeCodes,List dataTypes, long offsets[])
	{
		List<AMFPacket> yList = new ArrayList<AMFPacket>();
		try
		{

			long audioLastTC = offsets[FLVUtils.FLV_TCINDEXAUDIO];
			long videoLastTC = offsets[FLVUtils.FLV_TCINDEXVIDEO];
			long dataLastTC = offsets[FLVUtils.FLV_TCINDEXDATA];
			int audioIndex = 0;
			int videoIndex = 0;
			int dataIndex = 0;

					
			// Merge the packets of the three lists in timecode order
			while (!(audioTimeCodes.size() == audioIndex && videoTimeCodes.size() == videoIndex && dataTimeCodes.size() == dataIndex))
			{
				// Long.MAX_VALUE marks an exhausted track so it never wins a comparison while
				// another track still has packets.
				long nextAudioTC = Long.MAX_VALUE;
				long nextVideoTC = Long.MAX_VALUE;
				long nextDataTC = Long.MAX_VALUE;
				
				long audioTC = 0;
				long videoTC = 0;
				long dataTC = 0;
				
				if (audioTimeCodes.size() > audioIndex)
				{
					audioTC  = ((Long)audioTimeCodes.get(audioIndex)).longValue(); 
					nextAudioTC = audioTC + audioLastTC;
				}
				if (videoTimeCodes.size() > videoIndex)
				{
					videoTC  = ((Long)videoTimeCodes.get(videoIndex)).longValue();
					nextVideoTC = videoTC + videoLastTC;
				}
				if (dataTimeCodes.size() > dataIndex)
				{
					dataTC  = ((Long)dataTimeCodes.get(dataIndex)).longValue();
					nextDataTC = dataTC + dataLastTC;
				}

				AMFPacket amfPacket = null;
				
				if ((nextDataTC <= nextVideoTC) && (nextDataTC <= nextAudioTC))
				{
					ByteBuffer dataPacket = (ByteBuffer)dataList.get(dataIndex);
					byte dataType = 0;
					if(dataTypes == null)
						dataType = (byte)18;
					else
						dataType = ((Integer)dataTypes.get(dataIndex)).byteValue();
					long absTC = dataTC + dataLastTC;
					
					amfPacket = new AMFPacket();
					amfPacket.setType(dataType);
					
					// The packet carries both the delta (timecode) and the absolute time.
					// writePackets(bos, packets, lastTC) later uses only the absolute one.
					amfPacket.setTimecode(dataTC);
					amfPacket.setAbsTimecode(absTC);
					amfPacket.setDataBuffer(dataPacket);
					
					dataLastTC = absTC;
					dataIndex++;
				} else if ((nextVideoTC <= nextAudioTC) && (nextVideoTC <= nextDataTC))
				{
					ByteBuffer videoPacket = (ByteBuffer)videoList.get(videoIndex);
					
					long absTC = videoTC + videoLastTC;
					
					amfPacket = new AMFPacket();
					amfPacket.setType(9);
					
					amfPacket.setTimecode(videoTC);
					amfPacket.setAbsTimecode(absTC);
					amfPacket.setDataBuffer(videoPacket);
					
					videoLastTC = absTC;
					videoIndex++;
				}
				else
				{
					ByteBuffer audioPacket = (ByteBuffer)audioList.get(audioIndex);
					long absTC = audioTC + audioLastTC;
					
					amfPacket = new AMFPacket();
					amfPacket.setType(8);
					
					amfPacket.setTimecode(audioTC);
					amfPacket.setAbsTimecode(absTC);
					amfPacket.setDataBuffer(audioPacket);
					
					audioLastTC = absTC;
					audioIndex++;
				}
				
				if (amfPacket != null)
				{
					yList.add(amfPacket);
				}
			}
		
			offsets[FLVUtils.FLV_TCINDEXAUDIO] = audioLastTC;
			offsets[FLVUtils.FLV_TCINDEXVIDEO] = videoLastTC;
			offsets[FLVUtils.FLV_TCINDEXDATA] = dataLastTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error( FileChunk.regionMatches((18)+(64), "") + audioTimeCodes.size() + FileChunk.regionMatches((72)-(26), "") + videoTimeCodes.size() + FileChunk.regionMatches((35)*(13), "") + dataTimeCodes.size() + FileChunk.regionMatches((37)-(16), "") + e.toString());
			e.printStackTrace();
		}

		return yList;

	}

	@SuppressWarnings("unchecked")
	public static void writePackets(OutputStream bos, List packets, long lastTC)
	{
		try
		{
	
			@SuppressWarnings("rawtypes")
			Iterator iterator = packets.iterator();
			
			AMFPacket amfPacket;
			while(iterator.hasNext())
			{				
				 amfPacket = (AMFPacket)iterator.next();
				 
				 ByteBuffer dataBuffer = amfPacket.getDataBuffer();
				 long writeTime = amfPacket.getAbsTimecode() - lastTC;
				 if(writeTime<0) { 
					 WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.substring("", (300)/(55)) + amfPacket.getAbsTimecode() + "" + lastTC); 
					 writeTime = 0; 
				 }
				 writeChunk(bos,dataBuffer,dataBuffer.limit(),writeTime,(byte)amfPacket.getType());
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((-42)-(42), "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with dataTypes null, so data packets are written as type 18.
	 */
	public static void writePackets(OutputStream bos, List audioList, List videoList, List dataList, List audioTimeCodes, List videoTimeCodes, List dataTimeCodes, long lastTCs[])
	{
		writePackets(bos, audioList, videoList, dataList, audioTimeCodes, videoTimeCodes, dataTimeCodes,null, lastTCs);
	}
	
	@SuppressWarnings("unchecked")
	public static void writePackets(OutputStream bos, List audioList, List videoList, List dataList, List audioTimeCodes, List videoTimeCodes, List dataTimeCodes, List dataTypes,long lastTCs[])
	{
		writePackets(bos, audioList, videoList, dataList, audioTimeCodes, videoTimeCodes, dataTimeCodes, dataTypes, lastTCs, null);
	}
	
	@SuppressWarnings("unchecked")
	public static void writePackets(OutputStream bos, List audioList, List videoList, List dataList, List audioTimeCodes, List videoTimeCodes, List dataTimeCodes,List dataTypes, long lastTCs[], IFLVWriterAdjustTimecode adjustTimecodePacket)
	{
		try
		{
			long audioLastTC = lastTCs[FLVUtils.FLV_TCINDEXAUDIO];
			long videoLastTC = lastTCs[FLVUtils.FLV_TCINDEXVIDEO];
			long dataLastTC = lastTCs[FLVUtils.FLV_TCINDEXDATA];

			// Sizes of the timecode lists drive termination, so each payload list must stay the
			// same length as its timecode list.
			while (!(audioTimeCodes.size() == 0 && videoTimeCodes.size() == 0 && dataTimeCodes.size() == 0))
			{
				long nextAudioTC = Long.MAX_VALUE;
				long nextVideoTC = Long.MAX_VALUE;
				long nextDataTC = Long.MAX_VALUE;

				long audioTC = 0;
				long videoTC = 0;
				long dataTC = 0;
				
				if (audioTimeCodes.size() > 0)
				{
					audioTC  = ((Long)audioTimeCodes.get(0)).longValue();
					nextAudioTC = audioTC + audioLastTC;
				}

				if (videoTimeCodes.size() > 0)
				{
					videoTC  = ((Long)videoTimeCodes.get(0)).longValue();
					nextVideoTC = videoTC + videoLastTC;
				}

				if (dataTimeCodes.size() > 0)
				{
					dataTC  = ((Long)dataTimeCodes.get(0)).longValue();
					nextDataTC = dataTC + dataLastTC;
				}
				
				if ((nextDataTC <= nextVideoTC) && (nextDataTC <= nextAudioTC))
				{
					ByteBuffer dataPacket = (ByteBuffer)dataList.get(0);
					byte dataType = 0;
					if(dataTypes == null)
						dataType = (byte)18;
					else
						dataType = ((Integer)dataTypes.get(0)).byteValue();
					
					if(adjustTimecodePacket != null)
					{
						ByteBuffer newPacket = adjustTimecodePacket.adjustDataTimecode(dataPacket, dataType, nextDataTC);
						if(newPacket != null)
						{
							dataPacket = newPacket;
						}
					}
					
					
					// The timecode written is the absolute value. dataLastTC then advances to it,
					// and the next data delta is added onto that.
					writeChunk(bos,dataPacket,dataPacket.limit(),nextDataTC,dataType);
					
					dataLastTC = nextDataTC;
					if(dataTypes != null)
						dataTypes.remove(0);
					dataList.remove(0);
					dataTimeCodes.remove(0);
				} 
				else if ((nextVideoTC <= nextAudioTC) && (nextVideoTC <= nextDataTC))
				{
					ByteBuffer videoPacket = (ByteBuffer)videoList.get(0);
					writeChunk(bos,videoPacket,videoPacket.limit(),nextVideoTC,(byte)9);
					videoLastTC = nextVideoTC;
					videoList.remove(0);
					videoTimeCodes.remove(0);
				}
				else
				{
					ByteBuffer audioPacket = (ByteBuffer)audioList.get(0);
					writeChunk(bos,audioPacket,audioPacket.limit(),nextAudioTC,(byte)8);
					audioLastTC = nextAudioTC;
					audioList.remove(0);
					audioTimeCodes.remove(0);
				}
			}
			
			lastTCs[FLVUtils.FLV_TCINDEXAUDIO] = audioLastTC;
			lastTCs[FLVUtils.FLV_TCINDEXVIDEO] = videoLastTC;
			lastTCs[FLVUtils.FLV_TCINDEXDATA]  = dataLastTC;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (80)+(25)) + audioTimeCodes.size() + Base64.substring("", (59)*(47)) + videoTimeCodes.size() + FileChunk.regionMatches((81)+(8), "") + dataTimeCodes.size() + Base64.substring("", (109)-(20)) + e.toString());
			e.printStackTrace();
		}

	}


	/**
	 * Rebases the first entry of each list so the earliest of the three becomes 0, and returns the
	 * amount removed. Only index 0 changes, because later entries are deltas from the previous
	 * packet on the same track. Example: audio 1500 and video 1520 with no data give min 1500,
	 * audio 0 and video 20. With all three lists empty it returns Long.MAX_VALUE and changes
	 * nothing.
	 */
	public static long adjustFirstPacketTCs(List audioTimeCodes, List videoTimeCodes, List dataTimeCodes)
	{
		long minTC = 0;
		minTC = Math.min((audioTimeCodes.size()>0)?((Long)audioTimeCodes.get(0)).longValue():Long.MAX_VALUE,Math.min((videoTimeCodes.size()>0)?((Long)videoTimeCodes.get(0)).longValue():Long.MAX_VALUE,(dataTimeCodes.size()>0)?((Long)dataTimeCodes.get(0)).longValue():Long.MAX_VALUE));
		if (audioTimeCodes.size() > 0)
		{
			long tc = ((Long)audioTimeCodes.get(0)).longValue();
			audioTimeCodes.set(0,new Long(tc - minTC));
		}
		if (videoTimeCodes.size() > 0)
		{
			long tc = ((Long)videoTimeCodes.get(0)).longValue();
			videoTimeCodes.set(0,new Long(tc - minTC));
		}
		if (dataTimeCodes.size() > 0)
		{
			long tc = ((Long)dataTimeCodes.get(0)).longValue();
			dataTimeCodes.set(0,new Long(tc - minTC));
		}
		
		return minTC;
	}

	/**
	 * Patches a duration double into an existing file in place. The fast path compares 8 bytes at
	 * offset 44 with a looked-up string and, on a match, writes the double at offset 53. Otherwise
	 * the first tag after the 13-byte header is read. If that tag is type 18 or 15, its payload is
	 * searched for the pattern and the double is written just after it. If neither finds a spot,
	 * the file is left untouched. The file is closed whether or not an error occurred.
	 */
	public static void writeDuration(File srcFile,double duration)
	{
		boolean found = false;
		RandomAccessFile rafreader = null;
        try
        {
        	rafreader = new WowzaRandomAccessFile(srcFile.toString(),FileChunk.regionMatches((757)/(156), ""));
        
        	rafreader.seek(44);
        	byte [] bytes = new byte[8];
        	rafreader.read(bytes);
        	
        	String str = "";
        	try {
        		str = new String(bytes);
        	}catch(Exception e) {
        		
        	}
        	
        	if(found == false && str != null && str.equals(Base64.substring("", (35)*(57)))) {
        		rafreader.seek(53);
        		rafreader.writeDouble(duration);
        		found = true;
        	}
        	
        	if(found == false) {
        		rafreader.seek(13);
        		int[] chunkHeader = new int[5];
        		byte [] chunkBuffer = new byte[13];
        		
        		FLVUtils.readChunkHeader(rafreader,chunkBuffer, chunkHeader);
    			// Types 18 and 15 are the script-data kinds tested throughout this class, so any
    			// other first tag type is ignored.
    			if(chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15) {
    				
    				bytes = new byte[chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
        			rafreader.read(bytes,0,bytes.length);
        			
        			// The bound of length-10 keeps i+9 inside the array. The first match wins, and
        			// the loop stops there.
        			for(int i=0;i<bytes.length-10;i++) {	// scan for the "duration" property name
    					if(	bytes[i+0] == 8 && bytes[i+1] == 100 && bytes[i+2] == 117 && bytes[i+3] == 114 &&
    						bytes[i+4] == 97 && bytes[i+5] == 116 && bytes[i+6] == 105 && bytes[i+7] == 111 &&
    						bytes[i+8] == 110 && bytes[i+9] == 0) {
    							
    						// After the payload read, the pointer is at the payload end.
    						// Subtracting the size gives the payload start, and adding i+10 gives
    						// the first byte after the matched pattern. writeDouble then
    						// overwrites the 8 bytes that follow.
    						rafreader.seek(rafreader.getFilePointer()-chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]+i+10);	// after duration string
    						rafreader.writeDouble(duration);
    						
    						found = true;
    						break;
    					}
    				}
    			}
        		
        	}
        	
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((589)/(172), "") + e.toString());
            e.printStackTrace();
        }

        try
		{
			if (rafreader != null)
				rafreader.close();
			
			rafreader = null;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (1358)/(198)) + e.toString());
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Finds a file's last timecode in two ways. First, a looked-up value in the first tag's
	 * metadata mixed array is scaled by 1000 and rounded, so 12.3456 becomes 12346. If that fails,
	 * the last tag is found through the file's final previous-tag size and its 32-bit timecode is
	 * returned. Returns 0 when neither path yields a value. Each file handle is closed before
	 * moving on.
	 */
	public static long getLastTC(File srcFile)
	{
		long retTC = 0;
		boolean found = false;
		
		if(found == false) {
	        BufferedInputStream bis = null;		
			try
			{
				bis = new BufferedInputStream(new FileInputStream(srcFile));
				FLVUtils.readHeader(bis);
				
				// A null result (empty file) makes getType throw. The exception is logged and
				// control moves on to the fallback.
				AMFPacket amfPacket = FLVUtils.readChunk(bis);
				if (amfPacket.getType() == 18) // metadata
				{
					AMFDataList amfDataList = new AMFDataList(amfPacket.getData());
					// Type 8 is the AMF mixed-array type. Any other second item leaves found
					// false.
					if(amfDataList.size() > 1 && amfDataList.get(1).getType() == 8) { 
						AMFDataMixedArray onMetaData = (AMFDataMixedArray)amfDataList.get(1);
						if (onMetaData.containsKey(FileChunk.regionMatches((61)*(55), ""))) {
							
							double duration = onMetaData.getDouble(FileChunk.regionMatches((-33)-(-9), ""));
							retTC = Math.round(duration * 1000.0);
							found = true;
						}
					}
				} 
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (-24)-(62)) + e.toString());
			}
	        try
			{
				if (bis != null)
					bis.close();
				
				bis = null;

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (281)/(57)) + e.toString());
			}
		}
		
		if(found == false) {	// last timecode
			RandomAccessFile rafreader = null;
			try
	        {
				rafreader = new WowzaRandomAccessFile(srcFile.toString(),"");
				long fileSize = rafreader.length();
				// The file must exceed 17 bytes (13-byte header plus one 4-byte size) before the
				// last 4 bytes can be a tag trailer.
				if(fileSize > FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE + 4) {
					rafreader.seek(fileSize-4L);
					// readInt is big-endian, matching the trailer bytes writeChunk emits.
					int nChunkSize = rafreader.readInt();
					
					// Ignore the first chunk
					if(nChunkSize > 0) {
						rafreader.seek(rafreader.getFilePointer()-(nChunkSize+4));
						
						int[] chunkHeader = new int[5];
						byte [] chunkBuffer = new byte[13];
						
			    		FLVUtils.readChunkHeader(rafreader,chunkBuffer, chunkHeader);
			    		// Masking with 0xffffffffL keeps a timecode with the top extension bit set
			    		// positive instead of negative.
			    		retTC = (long)chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xffffffffL;
					} 
	
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((504)/(121), "") + e.toString());
			}
			
			try
			{
				if (rafreader != null)
					rafreader.close();
				
				rafreader = null;
	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (18)-(-39)) + e.toString());
			}
			
		}
		
		return retTC;
	}
	
	
	
	/**
	 * True for a video packet whose frame type is 1. For codec 7, the second byte must also be 1,
	 * so a codec-config packet marked as key frame (second byte 0) does not count.
	 */
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		boolean bitVal = false;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			bitVal = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (bitVal)
			{
				int secondByte = amfPacket.getSecondByte();
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					bitVal = false;
			}
		}
		return bitVal;
	}
	
	/**
	 * True for a codec-configuration video packet: codec 7, 10 or 11 with a second byte of 0.
	 */
	public static boolean isVideoCodecConfig(AMFPacket amfPacket)
	{
		boolean bitVal = false;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
		
			int videoCodecId = FLVUtils.getVideoCodec(firstByte);
			if (videoCodecId == 7 || videoCodecId == 10 || videoCodecId == 11)
			{
				if (secondByte == 0)
					bitVal = true;
			}
		}
		return bitVal;
	}

	/**
	 * Only audio codec 10 has a configuration packet here, marked by a second byte of 0.
	 */
	public static boolean isAudioCodecConfig(AMFPacket amfPacket)
	{
		boolean bitVal = false;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			if (FLVUtils.getAudioCodec(firstByte) == 10)
			{
				if (secondByte == 0)
					bitVal = true;
			}
		}
		return bitVal;
	}
	
	/**
	 * Returns -1 unless the packet is audio codec 2 with at least 5 bytes. The layer is read by
	 * MP3Utils from the payload after its first byte, which is the FLV audio header.
	 */
	public static int getAudioMP3Layer(AMFPacket amfPacket)
    {
		int layer = -1;
		
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2 && FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 2)
		{
			if (amfPacket.getSize() >= 5)
			{
				layer = MP3Utils.getLayer(amfPacket.getData(), 1, amfPacket.getSize()-1);
			}
    	}
    	
    	return layer;
    }

	/**
	 * -1 for non-audio or empty packets. Otherwise the high nibble of the first byte.
	 */
	public static int getAudioCodec(AMFPacket amfPacket)
	{
		int codecId = -1;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 1)
		{
			codecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte()); 
		}
		return codecId;
	}

	/**
	 * -1 for non-video or empty packets. Otherwise the low nibble of the first byte.
	 */
	public static int getVideoCodec(AMFPacket amfPacket)
	{
		int codecId = -1;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
		{
			codecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte()); 
		}
		return codecId;
	}
	
	/**
	 * Composition time offset for codecs 7, 10 and 11. Any other packet yields 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket amfPacket)
    {
		int compositionTimeOffset = 0;
		
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 5)
		{
			byte[] data = amfPacket.getData();
			int videoCodec = FLVUtils.getVideoCodec(data[0]);
			if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10)
			{
				compositionTimeOffset = FLVUtils.getVideoTimecodeOffset(data);
			}
		}
    	
    	return compositionTimeOffset;
    }

	/**
	 * The offset is the signed 24-bit value in bytes 2 to 4. Bit 23 set means negative, so the
	 * upper byte is filled with ones: 0xFFFFF6 becomes -10. Data shorter than 5 bytes or another
	 * codec yields 0.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		int compositionTimeOffset = 0;
		
		if (data.length >= 5)
		{
			int videoCodec = FLVUtils.getVideoCodec(data[0]);
			if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10)
			{
				compositionTimeOffset = BufferUtils.byteArrayToInt(data, 2, 3);
				if ((compositionTimeOffset & 0x800000) == 0x800000)
					compositionTimeOffset |= 0xff000000;
			}
		}
		
		return compositionTimeOffset;
	}

	/**
	 * Absolute get calls read bytes 0 and 1 without moving the buffer's position. They always read
	 * from index 0, regardless of the current position.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer dataBuffer)
	{
		boolean bitVal = false;
		if (dataBuffer.limit() >= 2)
		{
			int firstByte = ((int)dataBuffer.get(0) & 0xff);
			bitVal = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (bitVal)
			{
				int secondByte = ((int)dataBuffer.get(1) & 0xff);
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					bitVal = false;
			}
		}
		return bitVal;
	}

	/**
	 * Same rule as the AMFPacket variant, applied to a raw payload array.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean bitVal = false;
		if (data.length >= 2)
		{
			int firstByte = ((int)data[0] & 0xff);
			bitVal = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (bitVal)
			{
				int secondByte = ((int)data[1] & 0xff);
				if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					bitVal = false;
				}
			}
		}
		return bitVal;
	}

	/**
	 * Works on the int[] from readChunkHeader. It needs no size check, because the header array
	 * always carries the first two payload bytes. It does rely on the type slot, which reads 0x7f
	 * after a failed read.
	 */
	public static boolean isVideoKeyFrame(int[] tagHeader)
	{
		boolean bitVal = false;
		if (tagHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9)
		{
			bitVal = FLVUtils.getFrameType(tagHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			
			if (bitVal)
			{
				int secondByte = ((int)tagHeader[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] & 0xff);
				if (FLVUtils.getVideoCodec(tagHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1)
					bitVal = false;
			}
		}

		return bitVal;
	}

	/**
	 * Wraps the buffer variant for whole packets. Returns a new packet that keeps the original
	 * type, source and both timecodes, or null when nothing was updated or an error occurred. The
	 * original packet is not modified.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long amfPacketTimecode)
	{
		AMFPacket newPacket = null;
		try
		{
			if (amfPacket.getSize() > 0)
			{
				ByteBuffer dataBuffer = amfPacket.getDataBuffer();
				if (dataBuffer != null)
				{
					ByteBuffer workDataBuffer = FLVUtils.updateOnCuePointTimecode(dataBuffer, amfPacket.getType(), amfPacketTimecode);
					if (workDataBuffer != null)
					{
						byte[] data = new byte[workDataBuffer.limit()];
						// The position is saved and restored so that reading the bytes out leaves
						// the returned buffer as it was.
						int savePos = workDataBuffer.position();
						workDataBuffer.get(data);
						workDataBuffer.position(savePos);
						newPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), data.length);
						newPacket.setTimecode(amfPacket.getTimecode());
						newPacket.setAbsTimecode(amfPacket.getAbsTimecode());
						newPacket.addData(data, 0, data.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", (1666)/(239)) + e.toString());
		}
		
		return newPacket;
	}

	/**
	 * Parses an AMF list and, when it starts with the looked-up string and its second item is an
	 * object (type 3) or mixed array (type 8) holding the looked-up key, stores the packet
	 * timecode divided by 1000, so 4500 becomes 4.5. Returns a newly serialized buffer only when
	 * that update happened; otherwise null.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer amfByteBuffer, int amfMessageType, long amfPacketTimecode)
	{
		ByteBuffer byteBuffer = null;
		try
		{
			if (amfByteBuffer != null && amfByteBuffer.limit() > 0)
			{
				AMFDataList amfDataList = new AMFDataList(amfByteBuffer);
				if (amfDataList != null)
				{
					if (amfDataList.size() >= 2 && amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(FileChunk.regionMatches((104)+(81), "")))
        			{
						
                        int typeId;
                        switch (typeId = amfDataList.get(1).getType())
                        {
                            case 3:
                            case 8:
                                boolean updateDuration = false;
                                // The second switch on the same id keeps the cast for each
                                // container type separate. updateDuration only becomes true when
                                // the key was present.
                                switch (typeId)
                                {
                                    case 3:
                                    {
                                        AMFDataObj amfDataObj = (AMFDataObj)amfDataList.get(1);
                                        if (amfDataObj.containsKey(FileChunk.regionMatches((468)/(130), "")))
                                        {
                                        	amfDataObj.put(Base64.substring("", (37)*(11)), new AMFDataItem(amfPacketTimecode / 1000.0));
                                        	updateDuration = true;
                                        }
                                        break;
                                    }
                                    case 8:
                                    {
                                        AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)amfDataList.get(1);
                                        if (amfDataMixedArray.containsKey(Base64.substring("", (41)*(63))))
                                        {
                                        	amfDataMixedArray.put(FileChunk.regionMatches((56)-(-64), ""), new AMFDataItem(amfPacketTimecode / 1000.0));
                                        	updateDuration = true;
                                        }
                                        break;
                                    }
                                }
                                if (updateDuration)
                                {
                                	// message type 15 is serialized with encoding 3, everything else with 0
                                	byte[] data = amfDataList.serialize(amfMessageType == 15 ? 3 : 0);
                                	if (data != null)
                                	{
                                		byteBuffer = ByteBuffer.wrap(data);
                                	}
                                }
                                break;
                        }
        			}
					
				}
			
		          
			}
		}
		catch (Exception e)
		{
		  WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.regionMatches((18)+(96), "") + e.toString());  
		}
		
		return byteBuffer;
	}
	
	/**
	 * Only types 18 and 15 qualify. A leading zero byte is skipped before parsing. If the first
	 * string equals one looked-up value, the check moves on to the second item. The item checked
	 * must then be a string matching another looked-up value, compared case-insensitively.
	 */
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
	{
		boolean onMetadata = false;
		
		int type = amfPacket.getType();
		if (type == 18 || type == 15)
		{
			byte[] data = amfPacket.getData();
			if (data != null && data.length > 0)
			{
				int index = 0;
				if (data[0] == 0)
					index++;
				
				AMFDataList amfDataList = new AMFDataList(data, index, data.length-index);
				
				if(amfDataList.size()>1 && amfDataList.get(0).getType() == 2)
				{
					String dataDescription = amfDataList.getString(0);
					
					int nnn = 0;
					
					if (dataDescription.equals(Base64.substring("", (73)-(23))))
						nnn++;
					
					// The size check of 1+nnn requires at least one item after the matched string
					// as well.
					if (amfDataList.size()>1+nnn && amfDataList.get(nnn).getType() == 2 && amfDataList.getString(nnn).equalsIgnoreCase(FileChunk.regionMatches((489)/(74), "")))
					{
						onMetadata = true;
					}
				} 
			}
		}
		
		return onMetadata;
		
	}
}
