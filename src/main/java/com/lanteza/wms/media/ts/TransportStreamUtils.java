/*
 * Writes 188-byte MPEG transport stream packets into arrays the caller supplies: PAT, PMT and PCR
 * packets. Each builder starts at packetOfs and then pads the rest of the packet through
 * fillBlock, using bytes copied from RTPMPEGTSFill.FILL. The codec-to-stream-type mappers produce
 * the stream_type values that fillPMT and fillPMT2 take, and a type of 0 leaves that stream out of
 * the table. The caller owns the continuity counter; each builder writes only its low four bits
 * into the header. The array must hold at least packetOfs+188 bytes.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils 
{
	
	/**
	 * Each builder pads its packet up to this length, computing the fill as 188 minus the bytes it
	 * wrote.
	 */
	public static final int TS_PACKETLEN=188;
	
	/**
	 * PMT stream_type codes. Both "unknown" codes are 0, which the PMT builders treat as "omit
	 * this stream".
	 */
	public static final int STREAM_TYPE_VIDEO_UNKNOWN=0;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN=0;
	public static final int STREAM_TYPE_VIDEO_MPEG1=0x01;
	public static final int STREAM_TYPE_VIDEO_MPEG2=0x02;
	public static final int STREAM_TYPE_AUDIO_MPEG1=0x03;
	public static final int STREAM_TYPE_AUDIO_MPEG2=0x04;
	public static final int STREAM_TYPE_PRIVATE_SECTION=0x05;
	public static final int STREAM_TYPE_PRIVATE_DATA=0x06;
	public static final int STREAM_TYPE_AUDIO_AAC=0x0F;
	public static final int STREAM_TYPE_AUDIO_HEAAC=0x11;
	public static final int STREAM_TYPE_VIDEO_MPEG4=0x10;
	public static final int STREAM_TYPE_VIDEO_H264=0x1B;
	public static final int STREAM_TYPE_AUDIO_AC3=0x81;
	public static final int STREAM_TYPE_AUDIO_DTS=0x8A;
	
	/**
	 * Only codec id 7 maps to H.264. Every other id returns 0, so a PMT built from the result has
	 * no video entry.
	 */
	public static int videoCodecToStreamType(int videoCodecID)
	{
		int streamType = 0;
		switch(videoCodecID)
		{
			case 7:
				streamType=STREAM_TYPE_VIDEO_H264;
				break;
		}
		return streamType;
	}
	
	public static int audioCodecToStreamType(int audioCodecID)
	{
		return audioCodecToStreamType(audioCodecID, -1);
	}
	
	/**
	 * Codec id 2 maps to MPEG-2 audio and id 10 maps to AAC. Any other id returns 0, which keeps
	 * the audio entry out of the PMT.
	 */
	public static int audioCodecToStreamType(int audioCodecID, int audioObjectType)
	{
		int streamType = 0;
		switch(audioCodecID)
		{
			case 2:
				streamType=STREAM_TYPE_AUDIO_MPEG2;
				break;
			case 10:
				streamType=STREAM_TYPE_AUDIO_AAC;
				break;
		}
		return streamType;
	}

	/**
	 * System.arraycopy throws IndexOutOfBoundsException if FILL is shorter than packetLen or the
	 * packet has too little room after packetOfs. A packetLen of 0 copies nothing.
	 */
	public static void fillBlock(byte[] packet, int packetOfs, int packetLen)
	{
		System.arraycopy(RTPMPEGTSFill.FILL,0,packet,packetOfs,packetLen);
	}
	

	public static void fillPCR(byte[] packet, int packetOfs, long continuityCounter, boolean isDiscontinuity, long pcr)
	{
		byte[] PCR={ };
		
		int ofs=0;
		System.arraycopy(PCR,0,packet,packetOfs+ofs,PCR.length);

		// Clears the continuity nibble of header byte 3 first, so the scrambling and adaptation
		// bits survive the OR. Only the low four bits of continuityCounter are used, so 18 is
		// written as 2.
		packet[packetOfs+ofs+3]&=(byte)(0xf0);
		packet[packetOfs+ofs+3]|=(byte)(continuityCounter & 0xf);
		
		// Sets the top bit of byte 5, which is the first adaptation-field flags byte: the
		// discontinuity indicator.
		if(isDiscontinuity)
			packet[packetOfs+ofs+5]|=(byte)0x80;
		
		// The multiplication happens before the shift. So pcr 1000 becomes 90000 ticks of the 90
		// kHz base, and shifting left by 7 gives 11520000. The shift moves the lowest base bit
		// into bit 7, where the 0x80 mask below picks it up.
		byte[] pcrTotalBytes = BufferUtils.longToByteArray(pcr*90L<<7);
		
		// 0x7e sets the six reserved bits and leaves the top extension bit at 0. The 0x80 bit is
		// the last bit of the 33-bit base, and the four lines below place the higher base bytes
		// before it.
		packet[packetOfs+ofs+6+4]  = (byte) (0x7e + (pcrTotalBytes[7] & 0x80));
		packet[packetOfs+ofs+6+3]  = (byte) (pcrTotalBytes[6] & 0xff);
		packet[packetOfs+ofs+6+2]  = (byte) (pcrTotalBytes[5] & 0xff);
		packet[packetOfs+ofs+6+1]  = (byte) (pcrTotalBytes[4] & 0xff);
		packet[packetOfs+ofs+6+0]  = (byte) (pcrTotalBytes[3] & 0xff);
		
		fillBlock(packet,packetOfs+PCR.length,TS_PACKETLEN-PCR.length);
	}
	
	/**
	 * Same steps as fillPAT, except the template is one of two hex strings, chosen by whether id
	 * is 0.
	 */
	public static void fillPATWrong(byte[] packet, int packetOfs, long continuityCounter, int id, int total)
	{
		int ofs=0;
		packet[packetOfs+ofs]=(byte)0x47;
		ofs++;
		
		byte[] PAT=null;
		if(id==0)
			PAT=BufferUtils.decodeHexString(FileChunk.regionMatches(-55 - -7, ""));
		else
			PAT=BufferUtils.decodeHexString(Base64.substring("", 36+28));

		System.arraycopy(PAT,0,packet,packetOfs,PAT.length);
		
		packet[packetOfs+ofs+3]&=(byte)(0xf0);
		packet[packetOfs+ofs+3]|=(byte)(continuityCounter & 0xf);
		
		int filllen=TS_PACKETLEN-PAT.length;

		fillBlock(packet,packetOfs+PAT.length,filllen);
	}
	
	/**
	 * Decodes a hex-encoded PAT template, copies it to packetOfs, writes the continuity counter
	 * into byte 3 and pads the rest. The template must be at least 4 and at most 188 bytes long
	 * for the patch and the fill to stay in range.
	 */
	public static void fillPAT(byte[] packet, int packetOfs, long continuityCounter)
	{
		int ofs=0;
		byte[] PAT=BufferUtils.decodeHexString(FileChunk.regionMatches(619/110, ""));

		System.arraycopy(PAT,0,packet,packetOfs,PAT.length);
		
		packet[packetOfs+ofs+3]&=(byte)(0xf0);
		packet[packetOfs+ofs+3]|=(byte)(continuityCounter & 0xf);

		int filllen=TS_PACKETLEN-PAT.length;

		fillBlock(packet,packetOfs+PAT.length,filllen);
	}

	/**
	 * Passes a caption PID of -1, which skips the metadata descriptor and its stream entry, so the
	 * bytes match those of fillPMT2.
	 */
	public static void fillPMT(byte[] packet, int packetOfs, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		fillPMT(packet,packetOfs,continuityCounter, videoPID, audioPID, -1, videoStreamType, audioStreamType);
	}
	
	/**
	 * Builds a one-packet PMT for program 1 on PID 0xfff. Each byte goes to packetOfs+ofs and ofs
	 * advances; afterwards the section length is filled in, the CRC appended and the packet
	 * padded. With video, audio and no caption PID, the section ends at ofs 27, the section length
	 * is 23, the CRC occupies bytes 27-30 and 157 fill bytes follow.
	 */
	public static void fillPMT(byte[] packet, int packetOfs, long continuityCounter, int videoPID, int audioPID, int fireTVCaptionPID, int videoStreamType, int audioStreamType)
	{
		int pmtPid=0xfff;

		int finalSeqno=0;
		boolean addVideo=videoStreamType!=0;
		boolean addAudio=audioStreamType!=0;
		
		int ofs=0;
		packet[packetOfs+ofs]=(byte)0x47;				// syncbyte
		ofs++;
		
		// With PID 0xfff this byte becomes 0x4f and the next one 0xff. 0x40 marks that the section
		// starts in this packet.
		packet[packetOfs+ofs]=(byte)(0x40|(0x1f&(pmtPid>>8)));		// payload unit start, transport priority & PID
		ofs++;
		packet[packetOfs+ofs]=(byte)(pmtPid&0xff);		// PID
		ofs++;
		packet[packetOfs+ofs]=(byte)(0x10|(continuityCounter & 0xf));		// transport scrambling control, adaptation field control & continuity counter
		ofs++;
		
		packet[packetOfs+ofs]=0;		// pointer field
		ofs++;
		// PMT...
		packet[packetOfs+ofs]=2;		// table_id=PMT
		ofs++;
		// 0xb0 sets the section syntax bit, the zero bit and both reserved bits, and leaves the
		// length's high nibble at 0, so the length must fit in the next byte.
		packet[packetOfs+ofs]=(byte)(0xb0);
		ofs++;
		packet[packetOfs+ofs]=0;		// section length, added once the section is complete
		ofs++;
		// Index of the first byte counted by section_length (8 when packetOfs is the start). The
		// length byte sits just before it and is filled in at the end.
		int SectionLengthOfs=ofs;
		// program_number 1 in two bytes, then 0xc1 (reserved bits, version 0, current_next 1),
		// then section and last section numbers, both 0.
		packet[packetOfs+ofs]=0;
		ofs++;
		packet[packetOfs+ofs]=1;
		ofs++;
		packet[packetOfs+ofs]=(byte)(0xc1);
		ofs++;
		packet[packetOfs+ofs]=(byte)(finalSeqno);
		ofs++;
		packet[packetOfs+ofs]=(byte)(finalSeqno);
		ofs++;
		// The PCR comes from the video PID, or from the audio PID when no video type is given, so
		// audio-only output still names a clock PID.
		int pcrPID=0;
		if(videoStreamType == 0)
			pcrPID = audioPID;
		else
			pcrPID = videoPID;

		packet[packetOfs+ofs]=(byte)(0xE0 + (0xff & (pcrPID>>8)));		// reserved, pcrpid
		ofs++;
		packet[packetOfs+ofs]=(byte)(pcrPID&0xff);
		ofs++;
		packet[packetOfs+ofs]=(byte)(0xf0);      		// reserved, program info len
		ofs++;
		
		// A positive caption PID adds a 17-byte metadata pointer descriptor to the program info
		// and a 20-byte stream-type 0x15 entry for that PID. That grows the section by 37 bytes.
		if (fireTVCaptionPID>0)
		{
			packet[packetOfs+ofs]=(byte)(17);	// program info length section = 0x11
			ofs++;
			// metadata_pointer_descriptor: tag 0x25, length 15
			packet[packetOfs+ofs]=(byte)0x25;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x0F;
			ofs++;
			// metadata application format 0xFFFF with identifier "ID3 "
			packet[packetOfs+ofs]=(byte)0xFF;
			ofs++;
			packet[packetOfs+ofs]=(byte)0xFF;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x49;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x44;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x33;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x20;
			ofs++;
			// metadata format 0xFF with identifier "ID3 "
			packet[packetOfs+ofs]=(byte)0xFF;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x49; // I
			ofs++;
			packet[packetOfs+ofs]=(byte)0x44; // D
			ofs++;
			packet[packetOfs+ofs]=(byte)0x33; // 3
			ofs++;
			packet[packetOfs+ofs]=(byte)0x20;
			ofs++;
			// metadata service id, flags
			packet[packetOfs+ofs]=(byte)0x00;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x1F;
			ofs++;
			
			// program number
			packet[packetOfs+ofs]=(byte)0x00;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x01;
			ofs++;
			// stream type: metadata carried in PES packets
			packet[packetOfs+ofs]=(byte)0x15;
			ofs++;

			// reserved, elementary PID
			packet[packetOfs+ofs]=(byte)(0xE0 + (fireTVCaptionPID>>8));
			ofs++;
			// elementary PID
			packet[packetOfs+ofs]=(byte)(fireTVCaptionPID & 0xFF);
			ofs++;
			// reserved, ES info len
			packet[packetOfs+ofs]=(byte)(0xF0);
			ofs++;
			// ES info length
			packet[packetOfs+ofs]=(byte)(0x0F);
			ofs++;
			// metadata_descriptor: tag 0x26, length 13
			packet[packetOfs+ofs]=(byte)0x26;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x0D;
			ofs++;
			packet[packetOfs+ofs]=(byte)0xFF;
			ofs++;
			packet[packetOfs+ofs]=(byte)0xFF;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x49;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x44;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x33;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x20;
			ofs++;
			packet[packetOfs+ofs]=(byte)0xFF;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x49;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x44;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x33;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x20;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x00;
			ofs++;
			packet[packetOfs+ofs]=(byte)0x0F;
			ofs++;
		}
		else
		{
			packet[packetOfs+ofs]=(byte)(0x0);				// program info length: None
			ofs++;
		}

		// Each stream present adds a 5-byte entry: stream type, a 13-bit PID under three reserved
		// bits, and an ES_info_length of zero.
		if (addVideo)
		{
			packet[packetOfs+ofs]=(byte)videoStreamType;
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xE0 + (0xff & (videoPID>>8)));		// reserved, video pid
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xff & videoPID);
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xf0);      		// reserved, ES_info_length
			ofs++;
			packet[packetOfs+ofs]=(byte)(0x0);				// ES_info_length: None
			ofs++;
		}

		if (addAudio)
		{
			packet[packetOfs+ofs]=(byte)audioStreamType;
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xE0 + (audioPID>>8));		// reserved, audio pid
			ofs++;
			packet[packetOfs+ofs]=(byte)(audioPID&0xff);
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xf0);      		// reserved, ES_info_length
			ofs++;
			packet[packetOfs+ofs]=(byte)(0x0);				// ES_info_length: None
			ofs++;
		}

		// Counts from SectionLengthOfs to the current end, plus the 4 CRC bytes still to come.
		int sectionLength=ofs-SectionLengthOfs+4;
		
		// += acts as a plain store because this byte was written as 0 earlier. The compound
		// assignment keeps only the low 8 bits.
		packet[packetOfs+SectionLengthOfs-1]+=(sectionLength);

		// append CRC
		int crc=BufferUtils.doCRC32(0xFFFFFFFF,packet,packetOfs+5,sectionLength-1);
		// Writes the lowest-order byte of crc first. The sign bits from the arithmetic shift are
		// dropped by the 0xff mask.
		for(int ii=0;ii<4;ii++)
		{
			packet[packetOfs+ofs]=(byte)(0xff&crc);
			ofs++;
			crc>>=8;
		}

		// Pads from just after the CRC up to 188 bytes.
		int filllen=TS_PACKETLEN-ofs;

		fillBlock(packet,packetOfs+ofs,filllen);
	}
	
	/**
	 * Same layout as fillPMT with no caption PID: program info length is fixed at 0 and only the
	 * video and audio entries follow.
	 */
	public static void fillPMT2(byte[] packet, int packetOfs, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int pmtPid=0xfff;

		int finalSeqno=0;
		boolean addVideo=videoStreamType!=0;
		boolean addAudio=audioStreamType!=0;
		
		int ofs=0;
		packet[packetOfs+ofs]=(byte)0x47;				// syncbyte
		ofs++;
		
		packet[packetOfs+ofs]=(byte)(0x40|(0x1f&(pmtPid>>8)));		// payload unit start, transport priority & PID
		ofs++;
		packet[packetOfs+ofs]=(byte)(pmtPid&0xff);		// PID
		ofs++;
		packet[packetOfs+ofs]=(byte)(0x10|(continuityCounter & 0xf));		// transport scrambling control, adaptation field control & continuity counter
		ofs++;
		
		packet[packetOfs+ofs]=0;		// pointer field
		ofs++;
		// PMT...
		packet[packetOfs+ofs]=2;		// table_id=PMT
		ofs++;
		packet[packetOfs+ofs]=(byte)(0xb0);
		ofs++;
		packet[packetOfs+ofs]=0;		// section length, added once the section is complete
		ofs++;
		int SectionLengthOfs=ofs;
		packet[packetOfs+ofs]=0;
		ofs++;
		packet[packetOfs+ofs]=1;
		ofs++;
		packet[packetOfs+ofs]=(byte)(0xc1);
		ofs++;
		packet[packetOfs+ofs]=(byte)(finalSeqno);
		ofs++;
		packet[packetOfs+ofs]=(byte)(finalSeqno);
		ofs++;
		int pcrPID=0;
		if(videoStreamType == 0)
			pcrPID = audioPID;
		else
			pcrPID = videoPID;
		
		packet[packetOfs+ofs]=(byte)(0xE0 + (0xff & (pcrPID>>8)));		// reserved, pcrpid
		ofs++;
		packet[packetOfs+ofs]=(byte)(pcrPID&0xff);
		ofs++;
		packet[packetOfs+ofs]=(byte)(0xf0);      		// reserved, program info len
		ofs++;
		packet[packetOfs+ofs]=(byte)(0);				// program info length
		ofs++;

		if (addVideo)
		{
			packet[packetOfs+ofs]=(byte)videoStreamType;
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xE0 + (0xff & (videoPID>>8)));		// reserved, video pid
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xff & videoPID);
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xf0);      		// reserved, ES_info_length
			ofs++;
			packet[packetOfs+ofs]=(byte)(0x0);				// ES_info_length: None
			ofs++;
		}

		if (addAudio)
		{
			packet[packetOfs+ofs]=(byte)audioStreamType;
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xE0 + (audioPID>>8));		// reserved, audio pid
			ofs++;
			packet[packetOfs+ofs]=(byte)(audioPID&0xff);
			ofs++;
			packet[packetOfs+ofs]=(byte)(0xf0);      		// reserved, ES_info_length
			ofs++;
			packet[packetOfs+ofs]=(byte)(0x0);				// ES_info_length: None
			ofs++;
		}

		// Same section length, CRC and fill steps as fillPMT, with the same offsets.
		int sectionLength=ofs-SectionLengthOfs+4;
		
		packet[packetOfs+SectionLengthOfs-1]+=(sectionLength);

		// append CRC
		int crc=BufferUtils.doCRC32(0xFFFFFFFF,packet,packetOfs+5,sectionLength-1);
		for(int ii=0;ii<4;ii++)
		{
			packet[packetOfs+ofs]=(byte)(0xff&crc);
			ofs++;
			crc>>=8;
		}

		int filllen=TS_PACKETLEN-ofs;

		fillBlock(packet,packetOfs+ofs,filllen);
	}

}
