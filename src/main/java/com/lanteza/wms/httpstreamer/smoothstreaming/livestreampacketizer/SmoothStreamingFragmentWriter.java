/*
 * Builds MP4-style atoms (size, type, body) into a byte array the caller supplies, for Smooth
 * Streaming and DASH fragments and their initialization data. Each writeAtom method reserves an
 * 8-byte header with startAtom, writes the body from SmoothStreamingFragmentWriterMedia fields,
 * then back-fills size and type with stopAtom, returning the next free position so calls chain.
 * Container atoms are split into writeStart/writeStop pairs that keep the body start in a
 * SmoothStreamingFragmentWriterContext while children are written between them. The get…Size
 * methods predict the same byte counts. Each writeAtom method prints any exception instead of
 * throwing it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.Iterator;

public class SmoothStreamingFragmentWriter
{
	/**
	 * Identifier bytes that writeAtomPlayReadyTrackUUID copies verbatim after its atom header.
	 * They are decoded once from hex text when the class loads.
	 */
	public final static byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.regionMatches(-27 - 6, ""));
	
	public static final String DURATION_GUID = "";
	public final static byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.regionMatches(23 - -2, ""));

	public static final String READ_AHEAD_GUID = "";
	/**
	 * Identifier bytes that writeAtomUUIDReadAhead copies directly after its atom header, decoded
	 * once at class load.
	 */
	public final static byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.regionMatches(-54 - -32, ""));

	/**
	 * Size of every atom header: a 4-byte size followed by a 4-byte type. startAtom skips this
	 * space and stopAtom fills it in.
	 */
	public final static int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes, the prefix of each full atom written below.
	 */
	public final static int VERSIONFLAGSSIZE = 4;
	/**
	 * Used by the fragment size sums as a 16-byte unit. For uuid atoms it is the identifier
	 * length. Paired with ATOMHEADERSIZE it gives 24 bytes: a container header plus a 16-byte
	 * atom.
	 */
	public final static int GUIDESIZE = 16;

	/**
	 * Bits of the 24-bit flags field of the run atom. Each set bit adds one optional field, as
	 * getTRUNSize counts. The two low bits each add 4 bytes once per run; the 0x100 to 0x800 bits
	 * each add 4 bytes per sample. writeAtomTRUN always uses 0x100 + 0x200 + 0x800 = 0xB00.
	 */
	public final static int MP4_TRUN_DATA_OFFSET = 0x001;
	public final static int MP4_TRUN_FIRST_FLAGS =0x004;
	public final static int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public final static int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public final static int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public final static int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;

	/**
	 * Sums getSize over the packets in list order; an empty list gives 0. This is the same payload
	 * count getFragmentSize adds for the mdat body when writeData is true.
	 */
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia media)
	{
		int size = 0;
		Iterator<SmoothStreamingMediaPacket> itrPackets = media.packets.iterator();
		while(itrPackets.hasNext())
			size += itrPackets.next().getSize();
		return size; 
	}

	/**
	 * Defaults to counting packet data and leaving out the atoms from writeAtomSTYP and
	 * writeAtomSIDX.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media)
	{
		return getFragmentSize(media,true,false);
	}

	/**
	 * Same as the three-argument form with writeHeader false.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media, boolean writeData)
	{
		return getFragmentSize(media,writeData,false);
	}

	/**
	 * Predicts the byte length of a Smooth Streaming fragment, one term per writer, so buffers and
	 * offsets can be set before writing. Example: two packets of 100 and 200 bytes, no uuid or
	 * PlayReady data, writeData true, writeHeader false: 24 + 24 + (8 + 4 + 4 + 24) + (8 + 4 + 2)
	 * + (8 + 300) = 410.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia media,boolean writeData,boolean writeHeader)
	{
		int fragmentSize = 0;

		int numPackets = media.packets.size();
		
		int payloadSize = 0;
		// When writeData is false, only the 8-byte mdat header is counted, so the result excludes
		// the packet bytes.
		if(writeData)
		{
			Iterator<SmoothStreamingMediaPacket> itrPackets = media.packets.iterator();
			while(itrPackets.hasNext())
				payloadSize += itrPackets.next().getSize();
		}
		
		// Adds the atoms written by writeAtomSTYP and writeAtomSIDX, which precede the fragment.
		if(writeHeader)
		{
			fragmentSize += getSTYPSize(media);
			fragmentSize += getSIDXSize(media);
		}

		
		// These two header-plus-16 pairs total 24 bytes each. Each is one container header plus
		// the 16-byte atom from writeAtomMFHD or writeAtomTFHD: 8 header, 4 version/flags and one
		// 4-byte value.
		fragmentSize += ATOMHEADERSIZE;
		fragmentSize += GUIDESIZE;
		fragmentSize += ATOMHEADERSIZE;
		fragmentSize += GUIDESIZE;
		// Matches writeAtomTRUN, which always writes a 4-byte sample count and then duration, size
		// and time offset, 12 bytes per packet.
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (numPackets * 12);
		// Matches writeAtomSDTP: version/flags and one dependency byte per packet.
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + numPackets;
		
		// In the first line, the 16 is the two 8-byte values from writeAtomUUIDDuration. The
		// second line covers writeAtomUUIDReadAhead: a one-byte entry count plus 16 bytes per
		// entry. readAheadDurations must not be null when writeUUID is set.
		if(media.writeUUID)
		{
			fragmentSize += SmoothStreamingFragmentWriter.ATOMHEADERSIZE + SmoothStreamingFragmentWriter.GUIDESIZE + SmoothStreamingFragmentWriter.VERSIONFLAGSSIZE + 16; // uuid
			fragmentSize += SmoothStreamingFragmentWriter.ATOMHEADERSIZE + SmoothStreamingFragmentWriter.GUIDESIZE + SmoothStreamingFragmentWriter.VERSIONFLAGSSIZE + 1 + media.readAheadDurations.length * 16; // read-ahead
		}
		
		// Adds zero when there is no PlayReady sample data.
		fragmentSize += getPlayReadySize(media.playReadySampleData);   
		fragmentSize += ATOMHEADERSIZE + payloadSize;  // mdat
		return fragmentSize;
	}
	
	/**
	 * Same sum as getFragmentSize, except the run atom is sized by getTRUNSize from
	 * media.trunFlags. This matches writeAtomTRUNDASH rather than the fixed 12-byte-per-sample
	 * layout of writeAtomTRUN.
	 */
	public static int getFragmentSizeDASH(SmoothStreamingFragmentWriterMedia media,boolean writeData,boolean writeHeader)
	{
		int fragmentSize = 0;
		int numPackets = media.packets.size();
		
		int payloadSize = 0;
		if(writeData)
		{
			Iterator<SmoothStreamingMediaPacket> itrPackets = media.packets.iterator();
			while(itrPackets.hasNext())
				payloadSize += itrPackets.next().getSize();
		}
		
		if(writeHeader)
		{
			fragmentSize += getSTYPSize(media);
			fragmentSize += getSIDXSize(media);
		}
		
		fragmentSize += ATOMHEADERSIZE;
		fragmentSize += GUIDESIZE;
		fragmentSize += ATOMHEADERSIZE;
		fragmentSize += GUIDESIZE;

		fragmentSize += getTRUNSize(media);
		fragmentSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + numPackets;
		
		if(media.writeUUID)
		{
			fragmentSize += SmoothStreamingFragmentWriter.ATOMHEADERSIZE + SmoothStreamingFragmentWriter.GUIDESIZE + SmoothStreamingFragmentWriter.VERSIONFLAGSSIZE + 16; // uuid
			fragmentSize += SmoothStreamingFragmentWriter.ATOMHEADERSIZE + SmoothStreamingFragmentWriter.GUIDESIZE + SmoothStreamingFragmentWriter.VERSIONFLAGSSIZE + 1 + media.readAheadDurations.length * 16; // read-ahead
		}
		
		fragmentSize += getPlayReadySize(media.playReadySampleData);   
		fragmentSize += ATOMHEADERSIZE + payloadSize;  // mdat
		return fragmentSize;
	}

	/**
	 * Sizes the atom from writeAtomPlayReadyTrackUUID: header, identifier, version/flags, a 4-byte
	 * sample count and sampleData.getSize() bytes of per-sample data. The 20 bytes for a key id
	 * equal 3 algorithm-id bytes, 1 IV-length byte and a 16-byte key id. A key id of another
	 * length would make this differ from what is written.
	 */
	public static int getPlayReadySize(PlayReadySampleData sampleData)
	{
		int ret = 0;
		if(sampleData != null)
		{
			int keylen = 0;
			if(sampleData.getKeyId() != null)
				keylen = 20;
			
			ret += SmoothStreamingFragmentWriter.ATOMHEADERSIZE + SmoothStreamingFragmentWriter.GUIDESIZE + SmoothStreamingFragmentWriter.VERSIONFLAGSSIZE + keylen + 4 + sampleData.getSize();		
		}
		return ret;
	}

	/**
	 * Reserves the 8-byte header at loc without writing to it and returns where the body starts;
	 * buffer and context are not touched. The header is filled in later by stopAtom, once the body
	 * length is known.
	 */
	public static int startAtom(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		loc += 8;
		return loc;
	}

	/**
	 * Back-fills the header reserved by startAtom. start is the body start that startAtom returned
	 * and loc is the position after the body, so the header sits at start - 8. Example: startAtom
	 * at 100 returns 108; after 20 body bytes loc is 128, so 28 is written at 100 and the type at
	 * 104. Only the first four bytes of atomName's default-charset encoding are copied; a shorter
	 * name throws.
	 */
	public static void stopAtom(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, String atomName, int start)
	{
		int atomSize = loc - start;
		int startLoc = loc - atomSize - 8;

		atomSize += 8;

		BufferUtils.intToByteArray(atomSize, buffer, startLoc, 4);
		startLoc += 4;

		System.arraycopy(atomName.getBytes(), 0, buffer, startLoc, 4);
	}

	/**
	 * Variant where the body length is given rather than measured. The header is taken to be the 8
	 * bytes just before loc, so loc must be the body start that startAtom returned; the size
	 * written is atomSize + 8. Example: loc 108 with atomSize 500 writes 508 at 100.
	 */
	public static void stopAtom(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, String atomName, int start, int atomSize)
	{
		int startLoc = loc - 8;

		int adjSize = atomSize + 8;

		BufferUtils.intToByteArray(adjSize, buffer, startLoc, 4);
		startLoc += 4;

		System.arraycopy(atomName.getBytes(), 0, buffer, startLoc, 4);
	}

	
	/**
	 * Opens a container: reserves its header and pushes the body start onto the context, so the
	 * matching stop call can find it after the children are written. Returns the position where
	 * the first child goes.
	 */
	public static int writeStartMOOF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}
	/**
	 * Closes the container opened by writeStartMOOF: pops the start it pushed and sizes the atom
	 * from that start to loc. loc comes back unchanged because the header space was already
	 * reserved. Each writeStart must be closed by its writeStop before the enclosing container's
	 * writeStop runs.
	 */
	public static int writeStopMOOF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = Base64.substring("", 7 * 17);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}
	/**
	 * Same reserve-and-push pattern as writeStartMOOF; every writeStart method here differs only
	 * in which writeStop is expected to close it.
	 */
	public static int writeStartMOOV(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}
	public static int writeStopMOOV(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = Base64.substring("", 454 / 69);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}
	public static int writeStartTRAK(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}
	public static int writeStopTRAK(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = Base64.substring("", 10 + 24);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}
	
	/**
	 * Pairs with either writeStopMDAT overload. With the overload that takes a size, the caller
	 * passes this return value back as loc.
	 */
	public static int writeStartMDAT(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}
	
	/**
	 * Pops the start pushed by writeStartMDIA. Its type string comes from FileChunk.regionMatches,
	 * while most other stop methods use Base64.substring.
	 */
	public static int writeStopMDIA(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = FileChunk.regionMatches(1177 / 244, "");
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}
	
	public static int writeStartMDIA(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}
	
	public static int writeStopMVEX(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = Base64.substring("", 485 / 141);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}
	
	public static int writeStartMVEX(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}
	
	public static int writeStopMINF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = Base64.substring("", 351 / 115);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}
	
	public static int writeStartMINF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}

	
	public static int writeStopDINF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = Base64.substring("", -25 - 12);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}
	public static int writeStartSTBL(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}
	public static int writeStopSTBL(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = Base64.substring("", 406 / 84);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}

	public static int writeStartDINF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}

	
	public static int writeStopMDAT(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = FileChunk.regionMatches(84 + 41, "");
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}
	
	/**
	 * Closes the mdat atom with a body length from the caller instead of measuring it, so the
	 * header can be written while loc is still at the body start. loc must be the value
	 * writeStartMDAT returned, and the size written is fragmentSize + 8. The pop is still needed
	 * so that writeStartMDAT's start does not stay on the context.
	 */
	public static int writeStopMDAT(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, int fragmentSize)
	{
		String subStr = Base64.substring("", 8 + 123);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start, fragmentSize);
		return loc;
	}
	
	
	public static int writeStartTRAF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		int start = startAtom(buffer, loc, context);
		context.pushStartLoc(start);
		return start;
	}

	
	
	
	
	public static int writeStopTRAF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context)
	{
		String subStr = Base64.substring("", -7 - -12);
		int start = context.popStartLoc();
		stopAtom(buffer, loc, context, subStr, start);
		return loc;
	}

	
	
	
	
	
	/**
	 * Counts the bytes writeAtomSTYP writes. Brands are measured by their default-charset byte
	 * length, not assumed to be four bytes. Example: a 4-byte major brand and two 4-byte
	 * compatible brands give 8 + 4 + 4 + 8 = 24.
	 */
	public static int getSTYPSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		
		ret += media.majorBrand.getBytes().length;
		
		ret += VERSIONFLAGSSIZE;
		for(int i=0;i<media.compatibleBrands.length;i++)
			ret += media.compatibleBrands[i].getBytes().length;
		return ret;
	}
	
	/**
	 * Writes the brand atom at loc and returns the position after it. As in every writeAtom
	 * method, an exception such as a buffer too short is printed, not thrown. The header may then
	 * be left unfilled, and the returned position is wherever writing stopped.
	 */
	public static int writeAtomSTYP(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			byte[] majorBrandBytes = media.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0,buffer, loc, majorBrandBytes.length);
			loc += majorBrandBytes.length;
			
			BufferUtils.intToByteArray(media.majorBrandVersion,buffer,loc,4);
			loc += 4;
			
			for(int i=0;i<media.compatibleBrands.length;i++)
			{
				byte[] compatibleBrandBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0,buffer, loc, compatibleBrandBytes.length);
				loc += compatibleBrandBytes.length;
			}      
			stopAtom(buffer,loc,context,Base64.substring("", 51 - -24),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 43 * 57) + ex.toString());
		}
		return loc;
	}
	/**
	 * Same count as getSTYPSize; the two atoms differ only in their type string.
	 */
	public static int getFTYPSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		
		ret += media.majorBrand.getBytes().length;
		
		ret += VERSIONFLAGSSIZE;
		for(int i=0;i<media.compatibleBrands.length;i++)
			ret += media.compatibleBrands[i].getBytes().length;
		return ret;
	}
	/**
	 * Byte-for-byte the layout of writeAtomSTYP, closed with a type string from
	 * FileChunk.regionMatches.
	 */
	public static int writeAtomFTYP(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			byte[] majorBrandBytes = media.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0,buffer, loc, majorBrandBytes.length);
			loc += majorBrandBytes.length;
			
			BufferUtils.intToByteArray(media.majorBrandVersion,buffer,loc,4);
			loc += 4;
			
			for(int i=0;i<media.compatibleBrands.length;i++)
			{
				byte[] compatibleBrandBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(compatibleBrandBytes, 0,buffer, loc, compatibleBrandBytes.length);
				loc += compatibleBrandBytes.length;
			}
			stopAtom(buffer,loc,context,FileChunk.regionMatches(737 / 158, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 61 * 63) + ex.toString());
		}
		return loc;
	}
	
	/**
	 * Fixed 44 bytes: the 8-byte header plus the 36 body bytes writeAtomSIDX writes for its single
	 * reference entry.
	 */
	public static int getSIDXSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		
		ret += 4;
		
		ret += 4;
		ret += 8; // times
		ret += 4;
		
		ret += 2;
		ret += 2;

		ret += 4;
		ret += 4;
		ret += 4;
		
		return ret;
	}

	/**
	 * Writes a segment index with one reference: referenceSize and media.duration describe the
	 * fragment that follows it.
	 */
	public static int writeAtomSIDX(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, int referenceSize, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			
			BufferUtils.intToByteArray(media.trackIndex,buffer,loc,4);
			loc += 4;
			// Version 0 selects 32-bit times, so the timescale, startTimecode and pendingTimecode
			// are each written in 4 bytes.
			BufferUtils.longToByteArray(media.timescale,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(media.startTimecode,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(media.pendingTimecode,buffer,loc,4);
			loc += 4;

			// A 16-bit zero, then a reference count of 1, so exactly one 12-byte reference entry
			// follows.
			BufferUtils.intToByteArray(0,buffer,loc,2);
			loc += 2;
			BufferUtils.intToByteArray(1,buffer,loc,2);
			loc += 2;

			BufferUtils.intToByteArray(referenceSize,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(media.duration,buffer,loc,4);
			loc += 4;
			
			// Last word of the entry: only the top bit is set and the lower 31 bits are zero.
			BufferUtils.longToByteArray(0x80000000L,buffer,loc,4);
			loc += 4;
			
			stopAtom(buffer,loc,context,Base64.substring("", 228 / 41),start);
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.regionMatches(63 * 29, "") + ex.toString());
		}
		return loc;
	}
	/**
	 * 16 bytes in all: header, zero version/flags and media.sequenceNumber. getFragmentSize counts
	 * it as the 16 after the container header opened by writeStartMOOF.
	 */
	public static int writeAtomMFHD(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			BufferUtils.intToByteArray(media.sequenceNumber,buffer,loc,4);
			loc += 4;
			stopAtom(buffer,loc,context, FileChunk.regionMatches(465 / 68, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 41 * 53) + ex.toString());
		}
		return loc;
	}
	/**
	 * Same 16-byte layout as writeAtomMFHD, with media.trackId as the value and all flags zero, so
	 * no optional default fields follow.
	 */
	public static int writeAtomTFHD(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			BufferUtils.intToByteArray(media.trackId,buffer,loc,4);
			loc += 4;
			stopAtom(buffer,loc,context,Base64.substring("", 23 + 41),start);
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.regionMatches(47 * 53, "") + ex.toString());
		}
		return loc;
	}
	
	/**
	 * The four empty sample-table atoms have fixed sizes: 16 bytes here and for getSTSCEmpty and
	 * getSTCOEmpty, and 20 for getSTSZEmpty.
	 */
	public static int getSTTSEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += 4;
		return ret;
	}
	/**
	 * Writes zero version/flags and an entry count of 0, with no entries after it.
	 */
	public static int writeAtomSTTSEmpty(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;
			stopAtom(buffer,loc,context,FileChunk.regionMatches(-46 - -52, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.regionMatches(103 - 11, "") + ex.toString());
		}
		return loc;
	}
	
	public static int getSTSCEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += 4;
		return ret;
	}
	public static int writeAtomSTSCEmpty(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;
			stopAtom(buffer,loc,context, Base64.substring("", 254 / 78),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 57 * 35) + ex.toString());
		}
		return loc;
	}
	
	public static int getSTSZEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += 4;
		ret += 4;
		return ret;
	}
	/**
	 * Two zero words: a sample size of 0 and a sample count of 0.
	 */
	public static int writeAtomSTSZEmpty(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			
			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;

			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;
			
			stopAtom(buffer,loc,context,Base64.substring("", 51 + 70),start);
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.regionMatches(15 * 49, "") + ex.toString());
		}
		return loc;
	}
	
	public static int getSTCOEmpty(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += 4;
		return ret;
	}
	public static int writeAtomSTCOEmpty(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;
			stopAtom(buffer,loc,context,FileChunk.regionMatches(31 - -42, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 70 - 47) + ex.toString());
		}
		return loc;
	}
	
	/**
	 * Header, version/flags, a 2-byte descriptor header for tag 0x10 with length 7, and 2 + 1 + 4
	 * = 7 payload bytes: 8 + 4 + 2 + 7 = 21.
	 */
	public static int getIODSSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += 2;
		ret += 1;
		ret += 4;
		return ret + getDescriptorHeaderSize(0x10, 7);
	}
	/**
	 * Writes the descriptor with a 16-bit 0x4F field and five one-byte values. The third is 0xFE
	 * only when trackType is 8 and the fourth only when it is 9; otherwise each is 0xFF.
	 */
	public static int writeAtomIODS(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			buffer[loc] = 0;
			loc += 1;
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			loc = writeDescriptorHeader(buffer, loc, 0x10, 7);
			BufferUtils.intToByteArray(0x4F,buffer,loc,2);
			loc += 2;
			buffer[loc] = (byte)0xFF;
			loc += 1;
			buffer[loc] = (byte)0xFF;
			loc += 1;
			buffer[loc] = (byte)(media.trackType==8?0xFE:0xFF);
			loc += 1;
			buffer[loc] = (byte)(media.trackType==9?0xFE:0xFF);
			loc += 1;
			buffer[loc] = (byte)0xFF;
			loc += 1;
			stopAtom(buffer,loc,context,Base64.substring("", 648 / 138),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", -52 - -55) + ex.toString());
		}
		return loc;
	}

	/**
	 * 8 + 4 + five 4-byte fields = 32 bytes, as writeAtomTREX writes.
	 */
	public static int getTREXSize(SmoothStreamingFragmentWriterMedia media)  {
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += 4;
		ret += 4;
		ret += 4;
		ret += 4;
		ret += 4;
		return ret;
	}
	/**
	 * Sets per-track defaults for the fragments of media.trackId: description index 1, duration 1,
	 * size 1 and sample flags chosen by trackType.
	 */
	public static int writeAtomTREX(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) {
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			buffer[loc] = 0;
			loc += 1;
			
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			BufferUtils.intToByteArray(media.trackId,buffer,loc,4);
			loc += 4;
			BufferUtils.intToByteArray(1,buffer,loc,4);
			loc += 4;  // default sample description index
			BufferUtils.intToByteArray(1,buffer,loc,4);
			loc += 4; // default sample duration
			BufferUtils.intToByteArray(1,buffer,loc,4);
			loc += 4; // default sample size
			
			// trackType 9 gets 0x02000000; every other type gets 0x01010000.
			int defaultSampleFlags = (media.trackType==9) ? 0x02000000: 0x1010000;
			BufferUtils.intToByteArray(defaultSampleFlags,buffer,loc,4);
			loc += 4; // default sample flags
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(8 + 38, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.regionMatches(45 * 3, "") + ex.toString());
		}
		return loc;
	}
	/**
	 * Mirrors writeAtomTRUNDASH for media.trunFlags: header, version/flags and count, plus 4 bytes
	 * for each once-per-run option and 4 bytes per packet for each per-sample option. Example:
	 * flags 0x301 with 3 packets give 8 + 4 + 4 + 4 + 12 + 12 = 44.
	 */
	public static int getTRUNSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		int flags = media.trunFlags ;
		ret += 4;
		ret += 4; // sample count
		if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
		{
			ret += 4;
		}
		if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS) 
		{
			ret += 4;
		}

		int numPackets = media.packets.size();

		if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION) 	
			ret += 4 * numPackets;
		if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE) 	
			ret += 4 * numPackets;
		if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS) 	
			ret += 4 * numPackets;
		if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET) 	
			ret += 4 * numPackets;
		
		return ret;
	}
	
	/**
	 * Version 0 gives 108 bytes. A version above 0 adds 12 more: 8 for the two times and 4 for the
	 * duration.
	 */
	public static int getMVHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += (media.mvhdVersion > 0)?16:8;
		ret += 4;
		ret += (media.mvhdVersion > 0)?8:4;
		ret += 4; 
		ret += 2;
		ret += 2;
		
		ret += 4;
		ret += 4;
		ret += 36;
		ret += 24;
		ret += 4;
		
		return ret;
	}
	/**
	 * A version above 0 switches the creation and modification times and the duration to 8 bytes
	 * each. Both time fields take media.createTime.
	 */
	public static int writeAtomMVHD(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = (byte) media.mvhdVersion;
			loc += 1;    // version
			
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3; // flags
			
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime,buffer,loc,8);
				loc += 8;			
				BufferUtils.longToByteArray(media.createTime,buffer,loc,8);
				loc += 8;			
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,buffer,loc,4);
				loc += 4;			
				BufferUtils.longToByteArray(media.createTime,buffer,loc,4);
				loc += 4;			
			}
			
			BufferUtils.longToByteArray(media.timescale,buffer,loc,4);
			loc += 4;
			
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration,buffer,loc,8);
				loc += 8;			
			}
			else
			{
				BufferUtils.longToByteArray(media.duration,buffer,loc,4);
				loc += 4;			
			}
			
			BufferUtils.longToByteArray(0x10000L,buffer,loc,4);
			loc += 4; // 0x00010000L play rate
			BufferUtils.longToByteArray(0x100L,buffer,loc,2);
			loc += 2; // full volume  0x0100  is full volume
			BufferUtils.longToByteArray(0L,buffer,loc,2);
			loc += 2; // reserved
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4; // reserved1
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4; // reserved1
			
			// row/matrix1
			BufferUtils.longToByteArray(0x10000L,buffer,loc,4);
			// The three rows form the identity transform: 0x10000 is 1.0 in 16.16 fixed point, and
			// 0x40000000 is 1.0 in the 2.30 format of the last column.
			loc += 4; 
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4; 
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			
			// row/matrix2
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0x10000L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			
			// row/matrix3
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0x40000000L,buffer,loc,4);
			loc += 4;
			
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // pre_defined
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // pre_defined
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // pre_defined
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // pre_defined
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // pre_defined
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // pre_defined
			
			BufferUtils.longToByteArray(media.trackId,buffer,loc,4);
			loc += 4;   // next_track_ID
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(37 * 39, ""),start);
			
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 1139 / 195) + ex.toString());
		}
		return loc;
	}
	
	/**
	 * Version 0 totals 92 bytes: header, version/flags, two 4-byte times, id, reserved, duration,
	 * 12 bytes of reserved/layer, volume, reserved, a 36-byte matrix, width and height. A version
	 * above 0 adds 12.
	 */
	public static int getTKHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += (media.mvhdVersion > 0)?16:8;
		ret += 4;
		ret += 4;
		ret += (media.mvhdVersion > 0)?8:4;
		ret += 4;
		ret += 4;
		ret += 4; 
		ret += 2;
		ret += 2;
		
		ret += 36;
		ret += 4;
		ret += 4;
		
		return ret;
	}
	/**
	 * Flags are 1, or 7 (1 | 6) when trackType is 9 or 8. Width and height are written only for
	 * type 9, each shifted left 16 into 16.16 fixed point, so a width of 1280 becomes 0x05000000;
	 * other types get zeros.
	 */
	public static int writeAtomTKHD(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = (byte) media.tkhdVersion;
			loc += 1;    // version
			
			int trackFlags = 1;
			if(media.trackType == 9 || media.trackType == 8) // audio or video
				trackFlags |= 6;

			BufferUtils.intToByteArray(trackFlags,buffer,loc,3);
			loc += 3; 
			
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime,buffer,loc,8);
				loc += 8;			
				BufferUtils.longToByteArray(media.createTime,buffer,loc,8);
				loc += 8;			
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,buffer,loc,4);
				loc += 4;			
				BufferUtils.longToByteArray(media.createTime,buffer,loc,4);
				loc += 4;			
			}
			
			BufferUtils.longToByteArray(media.trackId,buffer,loc,4);
			loc += 4;   // track ID
			
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    //  reserved
			
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration,buffer,loc,8);
				loc += 8;			
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration,buffer,loc,4);
				loc += 4;			
			}
			
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // reserved1
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // reserved1
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;    // layer / alternate_group
			
			BufferUtils.longToByteArray(0x100L,buffer,loc,2);
			loc += 2;    // volume
			BufferUtils.longToByteArray(0L,buffer,loc,2);
			loc += 2;    // reserved2
			
			// row/matrix1
			BufferUtils.longToByteArray(0x10000L,buffer,loc,4);
			// Same identity matrix as in writeAtomMVHD.
			loc += 4;    
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			
			// row/matrix2
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0x10000L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			
			// row/matrix3
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0L,buffer,loc,4);
			loc += 4;
			BufferUtils.longToByteArray(0x40000000L,buffer,loc,4);
			loc += 4;

			if(media.trackType == 9)
			{
				BufferUtils.longToByteArray(media.trackWidth<<16,buffer,loc,4);
				loc += 4;    // width
				BufferUtils.longToByteArray(media.trackHeight<<16,buffer,loc,4);
				loc += 4;    // height
			}
			else
			{
				BufferUtils.longToByteArray(0L,buffer,loc,4);
				loc += 4;    // width
				BufferUtils.longToByteArray(0L,buffer,loc,4);
				loc += 4;    // height
			}
			
			
			stopAtom(buffer,loc,context,Base64.substring("", 669 / 168),start);
			
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", -57 - -55) + ex.toString());
		}
		return loc;
	}

	/**
	 * Version 0 totals 32 bytes: header 8, version/flags 4, two 4-byte times, timescale 4,
	 * duration 4 and two 2-byte fields.
	 */
	public static int getMDHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += (media.mvhdVersion > 0)?16:8;
		ret += 4;
		ret += (media.mvhdVersion > 0)?8:4;
		ret += 2;
		ret += 2;
		return ret;
	}
	/**
	 * Uses media.trackTimescale and media.trackDuration rather than the values writeAtomMVHD
	 * writes; media.mdhdVersion chooses 4- or 8-byte times.
	 */
	public static int writeAtomMDHD(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = (byte) media.mdhdVersion;
			loc += 1;
			
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;
			
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime,buffer,loc,8);
				loc += 8;
				BufferUtils.longToByteArray(media.createTime,buffer,loc,8);
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,buffer,loc,4);
				loc += 4;
				BufferUtils.longToByteArray(media.createTime,buffer,loc,4);
				loc += 4;
			}
			
			BufferUtils.longToByteArray(media.trackTimescale,buffer,loc,4);
			loc += 4;
			
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration,buffer,loc,8);
				loc += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration,buffer,loc,4);
				loc += 4;
			}
			
			BufferUtils.longToByteArray(5575L,buffer,loc,2);
			loc += 2;    
			BufferUtils.longToByteArray(0L,buffer,loc,2);
			loc += 2;
			
			stopAtom(buffer,loc,context,Base64.substring("", -60 - 53),start);
			
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 123 - 52) + ex.toString());
		}
		return loc;
	}

	
	/**
	 * 32 fixed bytes plus the component name's default-charset bytes and its terminating zero. The
	 * 4 bytes for the handler type assume each type string in writeAtomHDLR encodes to four bytes.
	 * Example: a 5-byte name gives 38.
	 */
	public static int getHDLRSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		
		ret += 4;
		
		ret += 4;
		
		ret += 4;
		ret += 4;
		ret += 4;
		
		ret += (media.componentName.getBytes().length + 1);
		
		return ret;
	}
	
	
	public static int writeAtomHDLR(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = (byte) 0;
			loc += 1;   // version
			
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;  // flags

			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;
			
			// The handler type is picked by trackType: one string for 9, another for 8 and a third
			// for any other value.
			byte[] trackTypeBytes = null;
			switch(media.trackType)
			{
			case 9:
				trackTypeBytes = FileChunk.regionMatches(31 * 37, "").getBytes();
				break;
			case 8:
				trackTypeBytes = Base64.substring("", 572 / 117).getBytes();
				break;
			default:
				trackTypeBytes = FileChunk.regionMatches(9 * 23, "").getBytes();
			}
			
			System.arraycopy(trackTypeBytes, 0, buffer, loc, trackTypeBytes.length);
			loc += trackTypeBytes.length;

			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;    //  reserved1
			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;    // reserved2
			BufferUtils.intToByteArray(0,buffer,loc,4);
			loc += 4;    // reserved3
			
			byte[] componentNameBytes = media.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, buffer, loc, componentNameBytes.length);
			loc += componentNameBytes.length;
			
			// Zero terminator after the name, counted by the + 1 in getHDLRSize.
			buffer[loc] = 0;
			loc += 1;
			stopAtom(buffer,loc,context,FileChunk.regionMatches(340 / 75, ""),start);
			
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.regionMatches(62 - 25, "") + ex.toString());
		}
		return loc;
	}

	/**
	 * 8 + 4 + 2 + 6 = 20 bytes, as writeAtomVMHD writes.
	 */
	public static int getVMHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;

		ret += 2;
		ret += 3 * 2;
		return ret;
	}
	public static int writeAtomVMHD(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = (byte) 0;
			loc += 1;    // version
			
			// Flags are 1, while the mode and colour fields that follow are all zero.
			BufferUtils.intToByteArray(1,buffer,loc,3);
			loc += 3; // flags

			BufferUtils.intToByteArray(0,buffer,loc,2);
			loc += 2;    // graphics mode
			BufferUtils.intToByteArray(0,buffer,loc,2);
			loc += 2;    // opcolor
			BufferUtils.intToByteArray(0,buffer,loc,2);
			loc += 2;    // opcolor
			BufferUtils.intToByteArray(0,buffer,loc,2);
			loc += 2;    // opcolor
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(693 / 121, ""),start);
			
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 47 * 21) + ex.toString());
		}
		return loc;
	}

	/**
	 * 8 + 4 + 2 + 2 = 16 bytes.
	 */
	public static int getSMHDSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;

		ret += 2;
		ret += 2;
		return ret;
	}
	public static int writeAtomSMHD(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = (byte) 0;
			loc += 1;    // version
			
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3; // flags

			BufferUtils.intToByteArray(0,buffer,loc,2);
			loc += 2;    // balance
			BufferUtils.intToByteArray(0,buffer,loc,2);
			loc += 2;    // reserved
			
			stopAtom(buffer,loc,context,Base64.substring("", 5 + 61),start);
			
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.regionMatches(33 + 36, "") + ex.toString());
		}
		return loc;
	}

	
	/**
	 * 28 bytes: the outer full atom with its count, plus one nested entry made of a header and
	 * version/flags only.
	 */
	public static int getDREFSize(SmoothStreamingFragmentWriterMedia media)
	{
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += 4;  // count
		
		ret += ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		return ret;
	}
	/**
	 * Writes one nested reference entry. The entry uses startAtom and stopAtom directly, without
	 * pushing onto the context.
	 */
	public static int writeAtomDREF(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			
			buffer[loc] = 0;
			loc += 1;   
			
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;  // flags
			
			BufferUtils.intToByteArray(1,buffer,loc,4);
			loc += 4;
			
			// url/alias
			
			int urlStart = startAtom(buffer,loc,context);
			loc = urlStart;
			buffer[loc] = 0;
			loc += 1;    // version
			
			// Entry flag 1 marks the media as in the same file, so no location string follows.
			BufferUtils.intToByteArray(1,buffer,loc,3);
			loc += 3; // flags
			
			
			
			// The inner entry is closed first. Both calls end at the same loc, so the outer size
			// also covers the 12-byte entry: 4 + 4 + 12 + 8 = 28.
			stopAtom(buffer,loc,context,Base64.substring("", 49 * 53),urlStart);
			
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(55 * 27, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", -27 - -22) + ex.toString());
		}
		return loc;
	}

	/**
	 * Returns the full size of a descriptor with a len-byte payload: one tag byte, the length
	 * written 7 bits per byte, and the payload. Example: len 7 needs one length byte, giving 9;
	 * len 200 needs two (200 >> 7 is 1), giving 203.
	 */
	static int getVarIntSize(int len)
	{
		int lenSize = 1;
		while((len >> (7 * lenSize)) > 0)
			lenSize++;
		return len + 1 + lenSize;
	}

	/**
	 * Tag byte plus length bytes: getVarIntSize minus the payload, with one byte added for each
	 * length byte beyond the first. Example: len 7 gives 2 and len 200 gives 3.
	 */
	static int getDescriptorHeaderSize(int type,int len)
	{
		int ret = 2;
		try
		{
			int sizeleft = getVarIntSize(len) - len - 2;
			while(sizeleft>0)
			{
				ret++;
				sizeleft--;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(71 + 38, "") + ex.toString());
		}

		return ret;
	}
	/**
	 * Writes the tag, then the length from the high end. Every length byte except the last carries
	 * 0x80 as a continuation mark; the last holds the low 7 bits. Example: len 200 writes the tag,
	 * 0x81, 0x48, since 1 * 128 + 72 = 200. Returns the position after the header, matching
	 * getDescriptorHeaderSize.
	 */
	static int writeDescriptorHeader(byte[] buffer,int loc,int type,int len)
	{
		try
		{
			int sizeleft = getVarIntSize(len) - len - 2;
			buffer[loc] = (byte)type;
			loc ++;
			while(sizeleft>0)
			{
				buffer[loc] = (byte)(len >> (7 * sizeleft) | 0x80);
				loc ++;
				sizeleft--;
			}
			buffer[loc] = (byte)(len & 0x7F);
			loc++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.regionMatches(55 - 26, "") + ex.toString());
		}
		return loc;
	}

	/**
	 * Mirrors the three branches of writeAtomSTSD. Any other trackType/trackCodec pair gets only
	 * the 16-byte atom with a zero count.
	 */
	public static int getSTSDSize(SmoothStreamingFragmentWriterMedia media)  {
		int ret = ATOMHEADERSIZE;
		ret += VERSIONFLAGSSIZE;
		ret += 4;  // count
		
		if(media.trackType == 9 &&  media.trackCodec == 7 )
		{
			// 70 + 16 = 86 is the whole sample entry written for type 9 with codec 7: its 8-byte
			// header and 78 fixed body bytes, ending with the 0x0018 and 0xFFFF fields.
			ret += 70;   // sampleinfo
			ret += 16;  // addition video info
			if (media.trackAVCCBytes != null)
				ret += ATOMHEADERSIZE + media.trackAVCCBytes.length;
			
		}
		else if(media.trackType == 8 &&  media.trackCodec == 10)
		{
			ret += 36;   // sampleinfo
			
			ret += ATOMHEADERSIZE;
			ret += VERSIONFLAGSSIZE;

			// aacDescriptorLen is the full size of the decoder-specific descriptor, so it nests
			// inside the decoder config length. Example with a 2-byte config: aacDescriptorLen 4,
			// decoder config length 17, and esDescriptorLen 3 + 19 + 3 = 25. The child atom then
			// totals 8 + 4 + 2 + 3 + 2 + 13 + 2 + 2 + 2 + 1 = 39.
			int aacDescriptorLen = 0;
			if(media.trackAACConfigBytes != null)
				aacDescriptorLen = getVarIntSize(media.trackAACConfigBytes.length);

			// The 3 is the 2-byte ES id and the flag byte; getVarIntSize(1) is the 3-byte SL
			// descriptor.
			int esDescriptorLen = 3
					+ getVarIntSize(13 + aacDescriptorLen)		// size of decoderConfigDescriptor
					+ getVarIntSize(1)  // size of slConfigDescriptor
					;

			// elementary stream descriptor
			ret += getDescriptorHeaderSize(0x03,esDescriptorLen);  // elementary stream descriptor
			ret += 2; // track id
			ret += 1; // flag

			// decoder config descriptor
			ret += getDescriptorHeaderSize(0x04,13 + aacDescriptorLen);  // decoder config descriptor	
			ret += 1; // object type indication
			ret += 1; // stream Type
			ret += 3; // bufferSize DB
			ret += 4; //maxBitrate
			ret += 4; //avgBitrate

			//decoder specific info descriptor
			if(media.trackAACConfigBytes != null)
			{
				ret += getDescriptorHeaderSize(0x05,media.trackAACConfigBytes.length);  // decoder specific info descriptor	
				ret += media.trackAACConfigBytes.length;
				
			}

			// SL descriptor
			ret += getDescriptorHeaderSize(0x06,1);  // SL config descriptor	
			ret += 1;
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			// The sample entry alone, with no child atoms.
			ret += 36;   // sampleinfo				
		}
		return ret;
	}   
	/**
	 * Writes one sample entry chosen by trackType and trackCodec, or none with a count of 0. Each
	 * entry and each child inside it is opened with startAtom and closed with stopAtom, inner atom
	 * first.
	 */
	public static int writeAtomSTSD(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = 0;
			loc += 1;    // version
			
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3;  // flags
			
			if(media.trackType == 9 &&  media.trackCodec == 7)
			{
				// count
				BufferUtils.intToByteArray(1,buffer,loc,4);
				loc += 4;
				String trackTypeMoovPacketDataFormat = FileChunk.regionMatches(67 + 83, "");
				
				// video sample
				int entryStart = startAtom(buffer,loc,context);
				loc = entryStart;
				
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4; //data reference
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2;
				BufferUtils.intToByteArray(0x01,buffer,loc,2);
				loc += 2;
				
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; // data version
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; // sub id
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4; // vendor
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4; 
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4;
				
				BufferUtils.intToByteArray(media.trackWidth,buffer,loc,2);
				loc += 2;
				BufferUtils.intToByteArray(media.trackHeight,buffer,loc,2);
				loc += 2;
				
				// default dpi
				BufferUtils.intToByteArray(0x480000,buffer,loc,4);
				loc += 4;
				BufferUtils.intToByteArray(0x480000,buffer,loc,4);
				loc += 4;
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4;
				
				BufferUtils.intToByteArray(1,buffer,loc,2);
				loc += 2;
				
				// The name field is fixed at 32 bytes: a length byte, then the name, and loc moves
				// 31 past the length byte whatever the name's length. Bytes after a shorter name
				// keep whatever the buffer already held.
				byte[] componentNameBytes = media.componentName.getBytes();
				buffer[loc] = (byte)(componentNameBytes.length & 0xFF);
				loc += 1;
				System.arraycopy(componentNameBytes, 0, buffer, loc, componentNameBytes.length);
				loc += 31;
				
				BufferUtils.intToByteArray(0x0018,buffer,loc,2);
				loc += 2;
				BufferUtils.intToByteArray(0xFFFF,buffer,loc,2);
				loc += 2;
				
				
				// The AVCC bytes are copied as given into a child atom. When they are null, no
				// child is written, and getSTSDSize counts none.
				if (media.trackAVCCBytes != null)
				{
					int childStart = startAtom(buffer,loc,context);
					loc = childStart;
					
					System.arraycopy(media.trackAVCCBytes, 0, buffer, loc, media.trackAVCCBytes.length);
					loc += media.trackAVCCBytes.length;
					
					stopAtom(buffer,loc,context,FileChunk.regionMatches(114 + 105, ""),childStart);
					
				}
				
				stopAtom(buffer,loc,context, trackTypeMoovPacketDataFormat,entryStart);
				
			}
			else if(media.trackType == 8 &&  media.trackCodec == 10)
			{
				/*
		                        ENTRY_FORMAT_MP4A	AudioSampleEntry	
		                        ENTRY_FORMAT_ESDS	FullBox		
		                            ES_DESCRIPTOR_TAG	ElementaryStreamDescriptor	
		                                SL_DESCRIPTOR_TAG	SLConfigDescriptor		
		                                DECODER_CONFIG_TAG	DecoderConfigDescriptor		
		                                DECODER_SPECIFIC_INFO_TAG	AACDecoderConfigDescriptor		
				 */
				
				// count
				BufferUtils.intToByteArray(1,buffer,loc,4);
				loc += 4;
				String trackTypeMoovPacketDataFormat = Base64.substring("", 47 * 45);

				int entryStart = startAtom(buffer,loc,context);
				loc = entryStart;
				
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4; //data reference
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2;
				BufferUtils.intToByteArray(0x01,buffer,loc,2);
				loc += 2;
				
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; // data version
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; // sub id
				
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4; // vendor
				
				BufferUtils.intToByteArray(media.trackAudioChannelCount,buffer,loc,2);// channel
				loc += 2; 

				BufferUtils.intToByteArray(0x10,buffer,loc,2);// sample sizeinbits
				loc += 2; 

				// This branch stores the sample rate and then media.trackTimescale as separate
				// 16-bit fields, each followed by a 16-bit zero.
				BufferUtils.intToByteArray(media.trackAudioSampleRate,buffer,loc,2);
				loc += 2; 

				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; 

				BufferUtils.longToByteArray(media.trackTimescale,buffer,loc,2);
				loc += 2; 

				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; 
				

				// es descriptor
				
				
				int childStart = startAtom(buffer,loc,context);
				loc = childStart;
				
				// Zero version/flags of the child full atom, ahead of its descriptors.
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4;		

				
				int aacDescriptorLen = 0;
				if(media.trackAACConfigBytes != null)
					aacDescriptorLen = getVarIntSize(media.trackAACConfigBytes.length);

				int esDescriptorLen = 3
						+ getVarIntSize(13 + aacDescriptorLen)		// size of decoderConfigDescriptor
						+ getVarIntSize(1)  // size of slConfigDescriptor
						;


				// elementary stream descriptor
				loc = writeDescriptorHeader(buffer, loc, 0x03, esDescriptorLen);
				// The descriptor's 16-bit ES id is media.trackId + 1.
				BufferUtils.intToByteArray(media.trackId + 1,buffer,loc,2);
				loc += 2; // track id
				buffer[loc] = 0; loc++; // flag

				// decoder config descriptor
				loc = writeDescriptorHeader(buffer, loc, 0x04, 13 + aacDescriptorLen);  // decoder config descriptor	
				// Fixed object type and stream type bytes; the buffer size and both bitrates that
				// follow are written as zeros.
				buffer[loc] = 0x40; loc++; // object type indication
				buffer[loc] = 0x15; loc++; // stream Type
				
				// bufferSizeDB
				int bufferSizeDB = 0;
				int maxBitrate = 0;
				int avgBitrate = 0;
				
				BufferUtils.intToByteArray(bufferSizeDB,buffer,loc,3);
				loc += 3;
				BufferUtils.intToByteArray(maxBitrate,buffer,loc,4);
				loc += 4;
				BufferUtils.intToByteArray(avgBitrate,buffer,loc,4);
				loc += 4;

				//decoder specific info descriptor
				if(media.trackAACConfigBytes != null)
				{
					loc = writeDescriptorHeader(buffer, loc, 0x05, media.trackAACConfigBytes.length);  // decoder specific info descriptor	
					System.arraycopy(media.trackAACConfigBytes, 0, buffer, loc, media.trackAACConfigBytes.length);
					loc += media.trackAACConfigBytes.length;
				}

				// SL descriptor
				loc = writeDescriptorHeader(buffer, loc, 0x06, 1);  // SL config descriptor	
				// The SL config's single payload byte, counted by the + 1 in getSTSDSize.
				buffer[loc] = 0x02; loc ++;
				
				stopAtom(buffer,loc,context, Base64.substring("", 110 + 54),childStart);

				// end of esds
				
				stopAtom(buffer,loc,context, trackTypeMoovPacketDataFormat,entryStart);
				
			}
			else if(media.trackType == 8 &&  media.trackCodec == 2)
			{
				// count
				BufferUtils.intToByteArray(1,buffer,loc,4);
				loc += 4;
				String trackTypeMoovPacketDataFormat = FileChunk.regionMatches(1492 / 235, "");
				
				int entryStart = startAtom(buffer,loc,context);
				loc = entryStart;
				
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4; //data reference
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2;
				BufferUtils.intToByteArray(0x01,buffer,loc,2);
				loc += 2;
				
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; // data version
				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; // sub id
				
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4; // vendor
				
				BufferUtils.intToByteArray(media.trackAudioChannelCount,buffer,loc,2);// channel
				loc += 2; 

				// Unlike the codec 10 branch, the sample size here is 0, and the 16-bit rate
				// follows two zero words; no child atoms are written.
				BufferUtils.intToByteArray(0,buffer,loc,2);// sample sizeinbits
				loc += 2; 
				BufferUtils.intToByteArray(0,buffer,loc,2);// reserved
				loc += 2; 
				BufferUtils.intToByteArray(0,buffer,loc,2);// reserved
				loc += 2; 

				BufferUtils.intToByteArray(media.trackAudioSampleRate,buffer,loc,2);
				loc += 2; 

				BufferUtils.intToByteArray(0,buffer,loc,2);
				loc += 2; 
				
				stopAtom(buffer,loc,context, trackTypeMoovPacketDataFormat,entryStart);
			}
			else {
				// count
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4;				
			}
			
			
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(123 + 59, ""),start);
			
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 15 * 23) + ex.toString());
		}
		return loc;
	}   
	
	/**
	 * Writes the run with the optional fields chosen by media.trunFlags, matching getTRUNSize.
	 * offset is written only when bit 0x001 is set. The first-sample flags and every per-sample
	 * flags value are zero.
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, int offset, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = (byte) 0;
			loc += 1;   // version
			
			int trunFlags = 0;
			trunFlags = media.trunFlags;
			BufferUtils.intToByteArray(trunFlags,buffer,loc,3);
			loc += 3;  // flags
			
			int totalDuration = 0;
			
			int numPackets = media.packets.size();
			
			BufferUtils.intToByteArray(numPackets,buffer,loc,4);
			loc += 4;
			
			if((trunFlags & MP4_TRUN_DATA_OFFSET)==MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.intToByteArray(offset,buffer,loc,4);
				loc += 4;
			}

			if((trunFlags & MP4_TRUN_FIRST_FLAGS)==MP4_TRUN_FIRST_FLAGS)
			{
				BufferUtils.intToByteArray(0,buffer,loc,4);
				loc += 4;
			}

			for (int i=0;i<numPackets;i++)
			{
				// Each duration is the difference to the next packet's timecode, and the last
				// packet runs to media.lastTimecode. Example: timecodes 0, 40, 80 with
				// lastTimecode 120 give 40, 40, 40.
				long sampleDuration = (i == numPackets-1) ? (media.lastTimecode-media.packets.get(i).getTimecode()) : ( media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode());
				int sampleSize = media.packets.get(i).getSize();
				long sampleTimeOffset = media.packets.get(i).getCTTS();
				int sampleFlags = 0;
				totalDuration += sampleDuration;
				
				if((trunFlags & MP4_TRUN_SAMPLE_DURATION)==MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(sampleDuration,buffer,loc,4);
					loc += 4;
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_SIZE)==MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(sampleSize,buffer,loc,4);
					loc += 4;
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_FLAGS)==MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(sampleFlags,buffer,loc,4);
					loc += 4;
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET)==MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(sampleTimeOffset,buffer,loc,4);
					loc += 4;
				}
			}
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(11 * 45, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 51 + 18) + ex.toString());
		}
		return loc;
	}

	
	/**
	 * Fixed-layout run: flags 0xB00, no data offset, and 12 bytes per packet, as getFragmentSize
	 * counts.
	 */
	public static int writeAtomTRUN(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = (byte) 0;
			loc += 1;   // version
			

			int trunFlags = 0;
			
			trunFlags += MP4_TRUN_SAMPLE_TIME_OFFSET;
			trunFlags += MP4_TRUN_SAMPLE_DURATION;
			trunFlags += MP4_TRUN_SAMPLE_SIZE;
			
			
			BufferUtils.intToByteArray(trunFlags,buffer,loc,3);
			loc += 3;  // flags
			
			
			int numPackets = media.packets.size();
			
			int totalDuration = 0;
			
			BufferUtils.intToByteArray(numPackets,buffer,loc,4);
			loc += 4;
			
			for (int i=0;i<numPackets;i++)
			{
				long sampleDuration = (i == numPackets-1) ? (media.lastTimecode-media.packets.get(i).getTimecode()) : ( media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode());
				// Durations and composition offsets are multiplied by media.timescaleAdjust. For
				// example, a 40-tick gap with an adjust of 10000 is written as 400000.
				sampleDuration *= media.timescaleAdjust;
				int sampleSize = media.packets.get(i).getSize();
				long sampleTimeOffset = media.packets.get(i).getCTTS() * media.timescaleAdjust;
				totalDuration += sampleDuration;
				
				BufferUtils.longToByteArray(sampleDuration,buffer,loc,4);
				loc += 4;
				
				BufferUtils.intToByteArray(sampleSize,buffer,loc,4);
				loc += 4;

				BufferUtils.longToByteArray(sampleTimeOffset,buffer,loc,4);
				loc += 4;
			}
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(13 * 29, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", -15 - 28) + ex.toString());
		}
		return loc;
	}

	/**
	 * One byte per packet in packet order, 8 + 4 + numPackets bytes in all, as getFragmentSize
	 * counts.
	 */
	public static int writeAtomSDTP(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			buffer[loc] = 0;
			loc += 1;    // version
			
			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3; // flags
			int numPackets = media.packets.size();
			for (int i=0;i<numPackets;i++)
			{
				// key frames depend on no other sample, all others do
				long dependsOn = media.packets.get(i).getFrameType()==1?36:20;
				BufferUtils.longToByteArray(dependsOn,buffer,loc,1);
				loc += 1;
			}
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(13 * 47, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 344 / 62) + ex.toString());
		}
		return loc;
	}

	/**
	 * Writes the per-fragment encryption data from media.playReadySampleData, which must be
	 * non-null. Otherwise the exception is printed, and loc is returned from where writing
	 * stopped.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media)
	{
		try
		{
			int start = SmoothStreamingFragmentWriter.startAtom(buffer, loc, context);
			loc = start;

			System.arraycopy(SmoothStreamingFragmentWriter.PLAYREADY_GUID_BYTES, 0, buffer, loc, SmoothStreamingFragmentWriter.PLAYREADY_GUID_BYTES.length);

			loc += SmoothStreamingFragmentWriter.PLAYREADY_GUID_BYTES.length;

			buffer[loc] = 0;
			loc += 1; // version

			byte[] keyid = media.playReadySampleData.getKeyId();

			// Flag 1 marks that an algorithm id, IV length and key id follow; flag 2 marks
			// subsample data. Example: a key id with subsamples gives 3.
			int flags = 0;
			if (keyid != null)
				flags++;
			if (media.playReadySampleData.isSubSamples())
				flags += 2;

			BufferUtils.intToByteArray(flags, buffer, loc, 3);
			loc += 3; // flags

			if (keyid != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivlen = media.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithmId, buffer, loc, 3); // algorithm id
				loc += 3;
				BufferUtils.intToByteArray(ivlen, buffer, loc, 1); // iv len
				loc += 1;
				System.arraycopy(keyid, 0, buffer, loc, keyid.length);
				loc += keyid.length;
			}

			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buffer, loc, 4);
			loc += 4; // sample count

			// Sample entries are copied verbatim from each fragment's buffer, getLen bytes from
			// getOffset. getPlayReadySize counts them through sampleData.getSize().
			Iterator<RTPPacketFragment> itrFrag = media.playReadySampleData.getFragments().iterator();
			while (itrFrag.hasNext())
			{
				RTPPacketFragment fragment = itrFrag.next();
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, loc, fragment.getLen());
				loc += fragment.getLen();
			}

			SmoothStreamingFragmentWriter.stopAtom(buffer, loc, context, FileChunk.regionMatches(781 / 194, ""), start);
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.regionMatches(982 / 186, "") + ex.toString());
		}
		return loc;
	}
	
	
	/**
	 * Writes the two uuid atoms back to back, duration first. Their sizes are the two uuid terms
	 * in getFragmentSize.
	 */
	public static int writeAtomUUID(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			loc = writeAtomUUIDDuration(buffer, loc, context, media);
			loc = writeAtomUUIDReadAhead(buffer, loc, context, media);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 65 + 60) + ex.toString());
		}
		return loc;
	}

	/**
	 * Version 1, so startTimecode and duration are 8 bytes each. The identifier is decoded from
	 * hex text on each call.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			
			// uuid
			byte[] uuidBytes = BufferUtils.decodeHexString(Base64.substring("", 3 - -5));
			System.arraycopy(uuidBytes, 0, buffer, loc, uuidBytes.length);
			loc += uuidBytes.length;
			
			buffer[loc] = 1;// version
			loc += 1; 

			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3; // flags

			BufferUtils.longToByteArray(media.startTimecode,buffer,loc,8);
			loc += 8;		
			
			BufferUtils.longToByteArray(media.duration,buffer,loc,8);
			loc += 8;

			stopAtom(buffer,loc,context,FileChunk.regionMatches(199 / 37, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 113 + 102) + ex.toString());
		}
		return loc;
	}
	
	/**
	 * The entry count is one byte, followed by an 8-byte start time and an 8-byte duration per
	 * entry. readAheadStartTimes needs at least as many elements as readAheadDurations, or the
	 * loop throws and the exception is printed.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer, int loc, SmoothStreamingFragmentWriterContext context, SmoothStreamingFragmentWriterMedia media) 
	{
		try
		{
			int start = startAtom(buffer,loc,context);
			loc = start;
			// uuid
			System.arraycopy(SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES, 0, buffer, loc, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES.length);
			loc += SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES.length;

			
			buffer[loc] = 1; loc += 1; // version

			BufferUtils.intToByteArray(0,buffer,loc,3);
			loc += 3; // flags

			int entryCount = media.readAheadDurations.length;
			BufferUtils.intToByteArray(entryCount,buffer,loc,1);
			loc += 1; 
			for(int i=0;i<entryCount;i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i],buffer,loc,8);
				loc += 8;		
				BufferUtils.longToByteArray(media.readAheadDurations[i],buffer,loc,8);
				loc += 8;		
			}
			
			stopAtom(buffer,loc,context,FileChunk.regionMatches(15 + 76, ""),start);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.substring("", 27 * 19) + ex.toString());
		}
		return loc;
	}
}
