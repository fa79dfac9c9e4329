/*
 * Builds the two extra uuid atoms that a DVR chunk carries on top of an inherited Smooth Streaming
 * fragment, and predicts how many bytes they add. getFragmentSize adds fixed atom sizes and the
 * variable encryption and codec payloads to the inherited fragment size, so a buffer can be sized
 * before writeAtomUUIDDvrChunkHeader and writeAtomUUIDCodecInfo fill it. Each writer opens its
 * atom with the inherited startAtom, writes fields at an advancing position and closes the atom
 * with stopAtom. DvrChunkToAMFPacketParser matches the GUID byte arrays to find these atoms again.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class DvrChunkCreator extends SmoothStreamingFragmentWriter
{
	public static final String DVR_HEADER_INFO_GUID = "";
	/**
	 * DvrChunkToAMFPacketParser.extractHeaderInfo matches these bytes to pick the header atom out
	 * of the chunk's uuid atoms.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.substring("", 33 * 47));

	public static final String CODEC_INFO_GUID = "";
	/**
	 * createAMFPacketsFromAVChunk matches these bytes to pick the codec atom out of the chunk's
	 * uuid atoms.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.regionMatches(104 + 7, ""));

	/**
	 * Example: an inherited size of 1000, encryption data of 63 bytes and codec info of 40 bytes
	 * give 1000 + 68 + 4 + 63 + 36 + 40 = 1211. The 4-byte encryption length is counted even when
	 * there is no holder, because writeAtomUUIDDvrChunkHeader always writes that field.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia ssmedia,DvrPacketHolder dvrmedia, boolean hasmdat)
	{
		int len = SmoothStreamingFragmentWriter.getFragmentSize(ssmedia, hasmdat);

		// size of DvrHeaderInfo atom
		len += 68;
		// length field of the serialized encryption info
		len += 4;
		
		DvrEncryptionInfoHolder eInfo = dvrmedia.getEncryptions();
		// An empty holder reports 0 from getSerializeSize, which matches the writer: it writes
		// only the zero length for an empty holder.
		if(eInfo != null)
			len += eInfo.getSerializeSize();

		// size of DvrCodecInfo atom
		len += 36;
		IMediaCodecInfo codecInfo = dvrmedia.getCodecInfo();
		if(codecInfo != null)
			len+=codecInfo.getSerializeSize();

		return len;
	}

	/**
	 * Writes the GUID, a version byte of 2, three zero bytes, the duration, three timecodes from
	 * dvrMedia, the bitrate, the protection scheme and the length-prefixed encryption data. It
	 * returns the position just after the last field.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] buffer,int pos,SmoothStreamingFragmentWriterContext ssfwContext, DvrPacketHolder dvrMedia,long durationMSec, int bitrateMedia, int protectionScheme) {
		
		// The atom's start position is kept so that stopAtom can close the atom once the end
		// position is known.
		int startPos = startAtom(buffer, pos, ssfwContext);
		pos = startPos;

		// write the uuid header info
		byte[] sfilter = BufferUtils.decodeHexString(Base64.substring("", 62 - -4));
		System.arraycopy(sfilter, 0, buffer, pos, sfilter.length);
		pos += sfilter.length;
		
		buffer[pos] = (byte)0x02;
		pos += 1;
		
		BufferUtils.intToByteArray(0, buffer, pos, 3);
		pos += 3;

		BufferUtils.longToByteArray(durationMSec, buffer, pos, 8);
		pos += 8;
		
		long timecode = dvrMedia.getUtcTimecode();
		BufferUtils.longToByteArray(timecode, buffer, pos, 8);
		pos += 8;
		
		timecode = dvrMedia.getPacketTimecode();
		BufferUtils.longToByteArray(timecode, buffer, pos, 8);
		pos += 8;

		timecode = dvrMedia.getPacketTimecode90();
		BufferUtils.longToByteArray(timecode, buffer, pos, 8);
		pos += 8;

		BufferUtils.intToByteArray(bitrateMedia, buffer, pos, 4);
		pos += 4;
		
		BufferUtils.intToByteArray(protectionScheme, buffer, pos, 4);
		pos += 4;
		
		byte[] serializedEncrypts = null;
		int encryptLen = 0;
		DvrEncryptionInfoHolder eInfo = dvrMedia.getEncryptions();
		// With no holder or an empty holder, encryptLen stays 0, so only the 4-byte zero length is
		// written and no payload follows.
		if(eInfo != null && !eInfo.isEmpty())
		{
			serializedEncrypts = eInfo.serialize();
			encryptLen = serializedEncrypts.length;
		}

		BufferUtils.intToByteArray(encryptLen, buffer, pos, 4);
		pos += 4;
		if(encryptLen > 0)
		{
			System.arraycopy(serializedEncrypts, 0, buffer, pos, encryptLen);
			pos += encryptLen;
		}

		// stop the uuid header info
		stopAtom(buffer, pos, ssfwContext, FileChunk.regionMatches(596 / 144, ""), startPos);

		return pos;
	}

	/**
	 * Writes the GUID, a version byte of 1, three zero bytes, a 2-byte type, a 4-byte codec id, a
	 * 2-byte length and then the codec's serialized bytes. It returns the position after that
	 * payload.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] buffer,int pos,SmoothStreamingFragmentWriterContext ssfwContext, IMediaCodecInfo codecInfo, int type,int codec) {
		
		int startPos = startAtom(buffer, pos, ssfwContext);
		pos = startPos;

		// write the uuid codec info
		byte[] sfilter = BufferUtils.decodeHexString(FileChunk.regionMatches(61 * 11, ""));
		System.arraycopy(sfilter, 0, buffer, pos, sfilter.length);
		pos += sfilter.length;
		
		buffer[pos] = (byte)0x01;
		pos += 1;
		
		BufferUtils.intToByteArray(0, buffer, pos, 3);
		pos += 3;
		
		BufferUtils.intToByteArray(type, buffer, pos, 2);
		pos += 2;

		BufferUtils.intToByteArray(codec, buffer, pos, 4);
		pos += 4;

		// A null codecInfo gives a length of 0, so no codec payload is written.
		int clen=0;
		if(codecInfo != null)
		{
			clen = codecInfo.getSerializeSize();
		}
		
		BufferUtils.intToByteArray(clen, buffer, pos, 2);
		pos += 2;
		
		if(clen > 0)
		{
			// codec specific info is stashed here
			pos = codecInfo.serialize(buffer, pos);
		}

		// stop the uuid codec info
		stopAtom(buffer, pos, ssfwContext, Base64.substring("", 620 / 168), startPos);

		return pos;
	}
	
}
