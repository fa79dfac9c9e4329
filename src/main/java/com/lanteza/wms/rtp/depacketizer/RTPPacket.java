/*
 * Holds one depacketized RTP media frame as an ordered list of byte fragments, with timing values
 * and FLV-style tag type, codec and frame type, and writes it into the track's media stream. For
 * H.264 video, write can first rewrite start-code-wrapped payloads into 4-byte length prefixes. It
 * then walks each length-prefixed NAL unit to pick the frame type, gather SPS/PPS and optionally
 * drop units, updates the track's codec config, and emits a header followed by the fragments.
 * getH264CodecConfigInfo runs the same walk only to collect SPS/PPS. The size field must equal the
 * sum of fragment lengths, and every method that reads the payload sizes its reader or copy from
 * it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Payload pieces in order. Fragments keep references to their caller's buffers, and size
	 * tracks their total length.
	 */
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Only the low 24 bits reach output, as the composition offset in the 5-byte video header.
	 */
	protected long timeoffset = 0;
	/**
	 * Running total of fragment lengths, kept in step by addFragment, clearFragments and the
	 * rewriting methods.
	 */
	protected int size = 0;
	/**
	 * FLV tag type: 9 takes the video path and 8 the audio path, while 18 and 15 are routed to the
	 * stream's data-packet calls in write.
	 */
	protected int type = 9;
	/**
	 * Codec id placed in the header byte; with type 9, value 7 selects H.264 NAL parsing.
	 */
	protected int codec = 7;
	/**
	 * Frame type in the video header's high nibble (1 key, 2 inter, 3 disposable inter); for audio
	 * it fills the header's low nibble.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	protected int nalUnitFilter = -1;	// when set, only NAL units with a lower type are kept
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Stays true until loadStreamProperties has read the stream properties once for this object;
	 * clone copies the flag.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	
	/**
	 * Defaults describe an H.264 video packet: type 9, codec 7.
	 */
	public RTPPacket()
	{
	}

	/**
	 * Shallow copy: the new list holds the same fragment objects, so both packets share the
	 * underlying buffers.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket rtpPacket = new RTPPacket();
		rtpPacket.seq = this.seq;
		rtpPacket.timecode = this.timecode;
		rtpPacket.timecodeMillis = this.timecodeMillis;
		rtpPacket.timeoffset = this.timeoffset;
		rtpPacket.size = this.size;
		rtpPacket.type = this.type;
		rtpPacket.codec = this.codec;
		rtpPacket.frameType = this.frameType;
		rtpPacket.debugLog = this.debugLog;
		rtpPacket.isRTPPacketDebug = this.isRTPPacketDebug;
		rtpPacket.nalUnitFilter = this.nalUnitFilter;
		rtpPacket.isISliceKey = this.isISliceKey;
		rtpPacket.isAllISliceKey = this.isAllISliceKey;
		rtpPacket.getProperties = this.getProperties;
		rtpPacket.fixH264WrappingProblems = this.fixH264WrappingProblems;
		
		rtpPacket.fragments.addAll(fragments);
		
		return rtpPacket;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}
	
	/**
	 * Live list; changes made through it bypass size, so callers must update size themselves.
	 */
	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}
	
	/**
	 * Returns null on an empty list rather than throwing.
	 */
	public RTPPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	public RTPPacketFragment getLastFragment()
	{
		int size = fragments.size();
		if (size > 0)
		{
			return fragments.get(size-1);
		}
		return null;
	}
	
	public long getSeq()
	{
		return seq;
	}
	
	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}
	
	/**
	 * Does not touch fragments, so the caller must keep it equal to their total length.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public void incSize(int add)
	{
		this.size += add;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}
	
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
		
	/**
	 * Size grows by fragment.size(), which the reading methods treat as the fragment's byte
	 * length.
	 */
	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.size();
	}
	
	public void addFragment(int index, RTPPacketFragment fragment)
	{
		fragments.add(index, fragment);
		size += fragment.size();
	}
	
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void write(RTPTrack rtpTrack, long start)
	{
		write(rtpTrack, start, false);
	}
	
	/**
	 * Returns null with no fragments. A lone fragment at offset 0 returns its own buffer uncopied,
	 * so writing into the result changes the fragment. Otherwise it copies size bytes into a new
	 * array.
	 */
	public byte[] toArray()
	{
		int fragmentCount = fragments.size();
		if (fragmentCount <= 0)
			return null;
		
		byte[] dst = null;
		
		if (fragmentCount == 1)
		{
			RTPPacketFragment fragment = fragments.get(0);		
			if (fragment.getOffset() == 0)
			{
				dst = fragment.getBuffer();
			}
		}
		
		if (dst == null)
		{
			dst = new byte[size];
			int pos = 0;
			for(RTPPacketFragment fragment : fragments)
			{			
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), dst, pos, fragment.getLen());
				pos += fragment.getLen();
			}
		}
		
		return dst;
	}
	
	/**
	 * Detects two wrapping layouts and rewrites the packet into plain 4-byte length-prefixed NAL
	 * units. It returns true if it replaced the fragments. It consumes 8 bytes from in, so callers
	 * must build a new reader afterwards. Any exception ends the attempt silently.
	 */
	private final boolean fixWrappedNalUnits(RTPTrack rtpTrack, RTPPacketFragmentListReader in)
	{
		boolean didFixNalUnits = false;
		byte lenBuf[] = new byte[5];
		int size = getSize();

		// Needs more than the 4-byte length plus a 4-byte start code to test either layout.
		if (in.remaining() > 8)
		{
			try
			{
				in.get(lenBuf, 0, 4);
				int type_len = BufferUtils.byteArrayToInt(lenBuf, 0, 4);

				in.get(lenBuf, 0, 4);
				// First layout: one length prefix covers the whole rest of the packet and is
				// followed by a 00 00 00 01 start code.
				if (type_len == size - 4 && lenBuf[0] == 0x00 && lenBuf[1] == 0x00 && lenBuf[2] == 0x00 && lenBuf[3] == 0x01)
				{
					byte bytes[] = toArray();

					int pos = -1;
					// Each start code is overwritten with the length of the unit before the next
					// one. Example with 20 bytes, prefix 16 and start codes at 4 and 12: 12-4-4=4
					// goes at 4, then 20-12-4=4 goes at 12.
					for (int i = 4; i < bytes.length - 4; i++)
					{
						if (bytes[i] == 0x00 && bytes[i + 1] == 0x00 && bytes[i + 2] == 0x00 && bytes[i + 3] == 0x01)
						{
							if (pos >= 0)
								BufferUtils.intToByteArray(i - pos - 4, bytes, pos, 4);

							pos = i;
						}
					}
					if (pos >= 0)
						BufferUtils.intToByteArray(bytes.length - pos - 4, bytes, pos, 4);

					fragments.clear();
					// Offset 4 drops the outer prefix, leaving only the rewritten units.
					fragments.add(new RTPPacketFragment(bytes, 4, bytes.length - 4));
					this.size = bytes.length - 4;
					didFixNalUnits = true;
				}

				// lenBuf now holds bytes 4..7, so this is the header of whatever follows the first
				// length field.
				int nalType = lenBuf[0] & 0x1F;
				
				
				String trackInfo = rtpTrack.getTrackInfo(Base64.substring("", 48 + 74));
				if (trackInfo == null)
					trackInfo = "";
				
				if (trackInfo.equals(""))
				{
					// Second layout applies only when the track info lookup is empty: a
					// full-length prefix whose unit is not a slice (type 1) or IDR (type 5). pos
					// starts at 0, so the outer prefix itself becomes the first unit's length and
					// the fragment keeps offset 0.
					if (!didFixNalUnits && type_len == size - 4 && nalType != 1 && nalType != 5)
					{
						byte bytes[] = toArray();

						int pos = 0;
						for (int i = 4; i < bytes.length - 4; i++)
						{
							if (bytes[i] == 0x00 && bytes[i + 1] == 0x00 && bytes[i + 2] == 0x00 && bytes[i + 3] == 0x01)
							{
								if (pos >= 0)
									BufferUtils.intToByteArray(i - pos - 4, bytes, pos, 4);

								pos = i;
							}
						}
						if (pos >= 0)
							BufferUtils.intToByteArray(bytes.length - pos - 4, bytes, pos, 4);

						fragments.clear();
						fragments.add(new RTPPacketFragment(bytes, 0, bytes.length));
						this.size = bytes.length;
						didFixNalUnits = true;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return didFixNalUnits;
	}

	/**
	 * Walks the length-prefixed NAL units to collect SPS (the last seen wins) and PPS (all are
	 * appended). An AUD unit's embedded start-code units, when they hold SPS/PPS, replace what was
	 * gathered so far. Missing parts are filled from the track, and null is returned unless both
	 * SPS and PPS end up set. It also sets frameType to 1 when an AUD holds key data, and it may
	 * rewrite fragments first.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo rtpPacketCodecConfigInfo = null;
		byte lenBuf[] = new byte[5];
		int size = getSize();
		RTPPacketFragmentListReader in = new RTPPacketFragmentListReader(fragments, size);
		
		// rewrites NAL units that carry start codes or an extra length field
		if (fixH264WrappingProblems)
		{
			fixWrappedNalUnits(rtpTrack, in);
			// The rewrite replaced fragments and size, so the old reader no longer matches them.
			size = getSize();
			in = new RTPPacketFragmentListReader(fragments, size);
		}
		
		// Five bytes are the 4-byte length plus the NAL header byte.
		while (in.remaining() >= 5) 
		{
			in.get(lenBuf);

			int len = BufferUtils.byteArrayToInt(lenBuf, 0, 4);	// NAL length
			int nalType = lenBuf[4] & 0x1F;		// NAL header

			// The length includes the header byte already read, hence len-1. A negative or
			// overlong length ends the scan.
			if (len < 0 || len - 1 > in.remaining())
				break;

			// Counts payload bytes read past the header, so the skip below moves only over the
			// rest of the unit.
			int pos = 0;
			if (len > 1 && (nalType == 7 || nalType == 8))
			{
				if (in.remaining() >= len - 1 - pos)
				{
					byte out[] = new byte[len];
					out[0] = lenBuf[4];
					pos = len - 1;
					in.get(out, 1, pos);

					if (rtpPacketCodecConfigInfo == null)
						rtpPacketCodecConfigInfo = new RTPPacketCodecConfigInfo();

					if (nalType == 7)
					{
						rtpPacketCodecConfigInfo.sps = out;
					}
					else if (nalType == 8)
					{
						if (rtpPacketCodecConfigInfo.ppss == null)
						{
							rtpPacketCodecConfigInfo.ppss = new ArrayList<byte[]>();
						}
						rtpPacketCodecConfigInfo.ppss.add(out);
					}
				}
			}
			else if (len > 1 && nalType == 9)
			{
				if (in.remaining() >= len - 1 - pos)
				{
					byte out[] = new byte[len];
					out[0] = lenBuf[4];
					pos += len - 1;
					in.get(out, 1, pos);

					// Starts 3 bytes into the unit: the header byte plus the next two bytes are
					// not searched for start codes.
					AudDecode audDecode = decodeAud(out, 3, out.length - 3);
					if (audDecode.isKeyFrame)
						frameType = 1;

					if (audDecode.codecConfigInfo != null)
						rtpPacketCodecConfigInfo = audDecode.codecConfigInfo;
				}
			}

			if (in.remaining() < len - 1 - pos)
				break;

			in.skip(len - 1 - pos);

			if (in.remaining() == 0)
				break;
		}
		
		if (rtpPacketCodecConfigInfo != null)
		{
			// Fallback to the track runs only if this packet contributed something; a packet with
			// neither returns null.
			if (rtpPacketCodecConfigInfo.sps == null && rtpTrack != null)
				rtpPacketCodecConfigInfo.sps = rtpTrack.getSPS();
			if (rtpPacketCodecConfigInfo.ppss == null && rtpTrack != null)
				rtpPacketCodecConfigInfo.ppss = rtpTrack.getPPS();
			
			if (rtpPacketCodecConfigInfo.sps == null || rtpPacketCodecConfigInfo.ppss == null)
				rtpPacketCodecConfigInfo = null;
		}

		return rtpPacketCodecConfigInfo;
	}
	
	/**
	 * Result of scanning the start-code units carried inside an AUD.
	 */
	class AudDecode 
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Classifies one NAL unit that begins at pos without its start code. An IDR marks a key frame,
	 * and SPS/PPS are copied out. A non-IDR slice is key when its slice_type is 2 or 7, which are
	 * the I-slice values.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte bytes[], int pos, int len)
	{
		if (len < 1)
			return;
		
		int nalType = bytes[pos] & 0x1F;
			
		if (nalType == 5)
		{
			audDecode.isKeyFrame = true;
		}
		else if (nalType == 7 || nalType == 8)
		{

			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			byte nalUnit[] = new byte[len];
			System.arraycopy(bytes, pos, nalUnit, 0, len);
			if (nalType == 7)
			{
				audDecode.codecConfigInfo.sps = nalUnit;
			}
			else if (nalType == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nalUnit);
			}
		}
		else if (nalType == 1)
		{
			byte sodb[] = new byte[20];
			int y = 0;
			for (int x = 1; x < sodb.length + 1; x++)
			{
				// Drops the emulation-prevention 0x03 that follows two zero bytes, so the
				// Exp-Golomb reader sees the raw slice header.
				if (x >= 2 && bytes[x] == (byte) 0x03 && bytes[x - 1] == (byte) 0x00 && bytes[x - 2] == (byte) 0x00)
				{
				}
				else
				{
					sodb[y++] = bytes[x];
				}
			}

			BitReader is = new BitReader(sodb, y);

			is.readExpGolomb(); 	// first_mb_in_slice

			int sliceType = is.readExpGolomb();

			boolean isSliceIFrame = false;
			if (sliceType == 2 || sliceType == 7)
				isSliceIFrame = true;
			if (isSliceIFrame)
				audDecode.isKeyFrame = true;
		}
	}

	/**
	 * Splits the range at 3-byte 00 00 01 start codes: each unit runs from just after one start
	 * code to the next, and the last runs to len. For 00 00 01 67 .. 00 00 01 68 .., the units
	 * start at offsets 3 and after the second code. A zero before a 4-byte start code stays at the
	 * end of the previous unit.
	 */
	public AudDecode decodeAud(byte bytes[], int pos, int len)
	{
		AudDecode audDecode = new AudDecode();

		int nalCount = 0;
		int start = -1;
		for (int i = 0; i < len - 3; i++)
		{
			if (bytes[pos + i] == (byte) 0x00 && bytes[pos + i + 1] == (byte) 0x00 && bytes[pos + i + 2] == (byte) 0x01)
			{
				if (start >= 0)
				{
					nalCount++;
					decodeAudNALUnit(audDecode, bytes, pos + start, i - start);
				}

				start = i + 3;
			}
		}
		// start is at least 3 once any start code was found, so this means "at least one start
		// code seen".
		if (start > 0)
		{
			nalCount++;
			decodeAudNALUnit(audDecode, bytes, pos + start, len - start);
		}

		return audDecode;
	}

	/**
	 * Reads the per-stream settings once. nalUnitFilter defaults to 0 here, which leaves filtering
	 * off in write unless the property is above 0. The packet-debug setting also turns on
	 * debugLog.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(Base64.substring("", 35 + 121), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.substring("", 22 + 116), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.substring("", 12 - -59), isAllISliceKey);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.substring("", 97 + 15), isRTPPacketDebug);
			if(isRTPPacketDebug)
				debugLog = true;
			getProperties = false;
		}
	}

	/**
	 * Converts a start-code payload into length-prefixed units. If no start code opens the
	 * payload, the fragments stay as they were.
	 */
	public void h264StartCodesToLengths()
	{
		byte bytes[] = null;
		int len = getSize();
		bytes = new byte[len];
		int pos = 0;
		for(RTPPacketFragment fragment : fragments)
		{			
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
			pos += fragment.getLen();
		}

		if (len >= 4)
		{
			// With 4-byte codes, each code is replaced in place by the next unit's length. Example
			// with 11 bytes and codes at 0 and 6: 6-0-4=2 goes at 0 and 11-6-4=1 goes at 6,
			// leaving one fragment.
			if (bytes[0] == 0x00 && bytes[1] == 0x00 && bytes[2] == 0x00 && bytes[3] == 0x01)
			{
				int pos2 = 0;
				for (int i = 4; i < bytes.length - 4; i++)
				{
					if (bytes[i] == 0x00 && bytes[i + 1] == 0x00 && bytes[i + 2] == 0x00 && bytes[i + 3] == 0x01)
					{
						if (pos2 >= 0)
							BufferUtils.intToByteArray(i - pos2 - 4, bytes, pos2, 4);

						pos2 = i;
					}
				}
				if (pos2 >= 0)
					BufferUtils.intToByteArray(bytes.length - pos2 - 4, bytes, pos2, 4);

				fragments.clear();
				fragments.add(new RTPPacketFragment(bytes, 0, bytes.length));
				this.size = bytes.length;
			}
			else if (bytes[0] == 0x00 && bytes[1] == 0x00 && bytes[2] == 0x01)
			{
				fragments.clear();
				this.size = 0;
				int pos2 = 0;
				for (int i = 3; i < bytes.length - 3; i++)
				{
					if (bytes[i] == 0x00 && bytes[i + 1] == 0x00 && bytes[i + 2] == 0x01)
					{
						if (pos2 >= 0)
						{
							int i_len = i - pos2 - 3;
							byte i_bytes[] = BufferUtils.intToByteArray(i_len, 4);										
							fragments.add(new RTPPacketFragment(i_bytes, 0, i_bytes.length));
							fragments.add(new RTPPacketFragment(bytes, pos2 + 3, i_len));
							this.size += i_bytes.length + i_len;
						}
						pos2 = i;
					}
				}
				if (pos2 >= 0)
				{
					int i_len = bytes.length - pos2 - 3;
					byte i_bytes[] = BufferUtils.intToByteArray(i_len, 4);										
					fragments.add(new RTPPacketFragment(i_bytes, 0, i_bytes.length));
					fragments.add(new RTPPacketFragment(bytes, pos2 + 3, i_len));
					this.size += i_bytes.length + i_len;
				}
			}
		}		
	}

	/**
	 * With isCheckCodecOnly set it returns at once. Otherwise it derives the frame type and codec
	 * config from H.264 video, builds the tag header, and pushes header and fragments into the
	 * stream as one packet. All failures are caught and logged.
	 */
	public void write(RTPTrack rtpTrack, long start, boolean isCheckCodecOnly)
	{
		if (isCheckCodecOnly)
			return;

		try
		{
			IMediaStream stream = rtpTrack.getRTPStream().getStream();

			loadStreamProperties(stream);

			boolean hasKeyFrames = true;

			byte[] headerBytes = null;
			
			if (type == 9)
			{
				if (codec == 7)
				{
					// Default is inter. The NAL scan raises it to key or lowers it to disposable,
					// and later units overwrite earlier choices.
					frameType = 2;
					
					byte lenBuf[] = new byte[5];
					byte sodb[] = new byte[20];
					byte sodbOut[] = new byte[20];
					int size = getSize();
					RTPPacketFragmentListReader in = new RTPPacketFragmentListReader(fragments, size);

					// rewrites NAL units that carry start codes or an extra length field
					if (fixH264WrappingProblems)
					{
						fixWrappedNalUnits(rtpTrack, in);
						size = getSize();
						in = new RTPPacketFragmentListReader(fragments, size);
					}

					// when nalUnitFilter is set, only NAL units with a lower type are kept
					boolean isNalUnitFilterEnabled = nalUnitFilter > 0;
					// Kept units are stored as offsets into the flattened payload; their buffer is
					// attached after the scan.
					List<RTPPacketFragment> oldFragments = null;
					boolean isFilteredPacket = false;

					if (isNalUnitFilterEnabled)
						oldFragments = new ArrayList<RTPPacketFragment>();

					// Only NAL types 0 to 6 and 9 set this again. A packet holding only SPS, PPS
					// or filler still updates the codec config but writes nothing to the stream.
					hasKeyFrames = false;

					RTPPacketCodecConfigInfo rtpPacketCodecConfigInfo = null;
					boolean found_meta = false;
					
					int framePktLoss = 1;
					int nalUnitCnt = 0;
					int nalDropCnt = 0;
					while (true)
					{
						// Fewer than 5 bytes cannot start a unit. The fragments are trimmed to the
						// bytes consumed so far and size is set to that count, which is 0 if the
						// packet never held a full header.
						if (in.remaining() < 5)
						{
							int bytesLeft = in.count();
							if (bytesLeft < 0)
								bytesLeft = 0;
							if (bytesLeft > 0)
								RTPPacketFragmentListReader.trim(fragments, bytesLeft);
							this.size = bytesLeft;
							if (!isCheckCodecOnly)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.substring("", -64 - -47));	
							break;
						}

						// Offset of this unit's length field, used as the kept fragment's start
						// when filtering.
						int startPos = in.count();

						in.get(lenBuf);

						int lenHeaders = 4;
						int nal_len = BufferUtils.byteArrayToInt(lenBuf, 0, 4);
						byte nalHeader = lenBuf[4];
						int nalType = nalHeader & 0x1F;
																		

						// A bad length stops the scan but leaves fragments and size as they are.
						if (nal_len - 1 > in.remaining() || nal_len < 0)
						{
							break;
						}

						// Includes the 4-byte length prefix so a kept fragment spans the whole
						// unit.
						int nalFragmentLen = nal_len + lenHeaders;

						if (debugLog)
						{
							String logStr = Base64.substring("", -55 - -53) + Integer.toHexString(nalHeader & 0xFF) + Base64.substring("", 19 * 27) + 
											nal_len + "" + size + 
											FileChunk.regionMatches(63 - -14, "") + H264Utils.nalUnitTypeToStr(nalType);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
						}

						boolean isFilteredNALUnit = false;
						int pos = 0;
						
						// Filler data
						if (nalType == 12)
						{
							isFilteredNALUnit = true;
						}
						// NAL Unit is an IDR slice
						else if (nalType == 5)
						{
							hasKeyFrames = true;
							frameType = 1;
						}
						// Access unit delimiter
						else if (nalType == 9)
						{
							hasKeyFrames = true;

							if (in.remaining() >= nal_len - 1 - pos)
							{
								byte out[] = new byte[nal_len];
								out[0] = lenBuf[4];
								pos += nal_len - 1;
								in.get(out, 1, pos);

								AudDecode audDecode = decodeAud(out, 3, out.length - 3);
								if (audDecode.isKeyFrame)
									frameType = 1;

								if (audDecode.codecConfigInfo != null)
									rtpPacketCodecConfigInfo = audDecode.codecConfigInfo;
							}
						}
						// Sequence or picture parameter set
						else if (nalType == 7 || nalType == 8)
						{
							if (in.remaining() >= nal_len - 1 - pos)
							{
								byte out[] = new byte[nal_len];
								out[0] = lenBuf[4];
								pos += nal_len - 1;
								in.get(out, 1, pos);

								if (rtpPacketCodecConfigInfo == null)
									rtpPacketCodecConfigInfo = new RTPPacketCodecConfigInfo();

								if (nalType == 7)
								{
									rtpPacketCodecConfigInfo.sps = out;
									found_meta = true;
								}
								else if (nalType == 8)
								{
									if (rtpPacketCodecConfigInfo.ppss == null)
										rtpPacketCodecConfigInfo.ppss = new ArrayList<byte[]>();
									rtpPacketCodecConfigInfo.ppss.add(out);
									found_meta = true;
								}
							}
						}
						// Slice
						else if (nalType == 1)
						{
							hasKeyFrames = true;

							// Only up to 20 bytes of the slice header are read: enough for
							// first_mb_in_slice and slice_type, capped by the remaining payload
							// and the unit's size.
							int i_len = sodb.length;
							if (i_len > in.remaining())
								i_len = in.remaining();	// not more than the remaining payload
							if (i_len > nal_len - 1)
								i_len = nal_len - 1;	// not more than this NAL unit's payload
							in.get(sodb, 0, i_len);
							pos += i_len;

							int y = 0;
							for (int x = 0; x < i_len; x++)
							{
								if (x >= 2 && sodb[x] == (byte) 0x03 && sodb[x - 1] == (byte) 0x00 && sodb[x - 2] == (byte) 0x00)
								{
								}
								else
								{
									sodbOut[y++] = sodb[x];
								}
							}

							BitReader is = new BitReader(sodbOut, y);

							is.readExpGolomb(); 	// first_mb_in_slice

							int sliceType = is.readExpGolomb();

							if (sliceType == 2 || sliceType == 7)
							{
								frameType = isISliceKey ? 1 : 2;
							}
							else if (sliceType == 1 || sliceType == 6)
							{
								frameType = 3;
							}

							if (isAllISliceKey)
								frameType = 1;
							
							if (debugLog)
							{
								String logStr = FileChunk.regionMatches(173 / 39, "") + sliceType + FileChunk.regionMatches(991 / 235, "") + frameType + "" + FLVUtils.frameTypeToString(frameType)
										+ FileChunk.regionMatches(-65 - 25, "") + isISliceKey + Base64.substring("", 40 - -13) + isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
							}
						}
						else if (nalType <= 6)
						{
							hasKeyFrames = true;
						}
						
						if (isNalUnitFilterEnabled)
						{
							// Units whose type is below the filter are kept. With filter 6, types
							// 1 to 5 stay and SEI, SPS, PPS and AUD are removed.
							if (nalType < nalUnitFilter)
							{
								oldFragments.add(new RTPPacketFragment(null, startPos, nalFragmentLen));
							}
							else
							{
								isFilteredPacket = true;
							}
						}

						// If the unit overruns the payload, the trim keeps in.count()-5-pos bytes,
						// which equals startPos, so only the complete units before it remain.
						if (in.remaining() >= nal_len - 1 - pos)
							in.skip(nal_len - 1 - pos);
						else
						{
							int bytesLeft = in.count() - 5 - pos;
							if (bytesLeft < 0)
								bytesLeft = 0;
							if (bytesLeft > 0)
								RTPPacketFragmentListReader.trim(fragments, bytesLeft);
							this.size = bytesLeft;
							if (!isCheckCodecOnly)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.substring("", 13 * 15));	
							break;
						} 
						if (in.remaining() == 0)
							break;
					}

					// Flattening into one array makes the startPos offsets valid for every kept
					// fragment, and size becomes the sum of the kept lengths.
					if (isNalUnitFilterEnabled && isFilteredPacket && getSize() >= 0)
					{
						byte bytes[] = new byte[getSize()];
						int pos2 = 0;
						for(RTPPacketFragment fragment : fragments)
						{			
							int bytesLen = fragment.getLen();
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos2, bytesLen);
							pos2 += bytesLen;
						}

						this.size = 0;
						for(RTPPacketFragment fragment : oldFragments)
						{
							fragment.setBuffer(bytes);
							this.size += fragment.getLen();
						}
						
						fragments = oldFragments;
					}

					if (rtpPacketCodecConfigInfo != null)
					{
						boolean updateCodecConfig = false;
						boolean writeCodecConfig = false;
						byte codecConfig[] = null;
						
						// A config is built only when both SPS and PPS are present, formatted with
						// the track's profile-level-id.
						if (rtpPacketCodecConfigInfo.sps != null && rtpPacketCodecConfigInfo.ppss != null)
						{
							byte profileLevelId[] = rtpTrack.getProfileLevelIdBytes();
							codecConfig = RTPUtils.formatH264CodecConfig(rtpPacketCodecConfigInfo.sps, rtpPacketCodecConfigInfo.ppss, profileLevelId);
							if (codecConfig != null)
							{
								byte oldCodecConfig[] = rtpTrack.getCodecConfig();
								// The track's first config is both stored and written into the
								// stream at start. Later changes only replace the stored value,
								// and an identical config changes nothing.
								if (oldCodecConfig == null)
								{
									updateCodecConfig = true;
									writeCodecConfig = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo debugInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(rtpPacketCodecConfigInfo));
										H264CodecConfigParts debugParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
										String debugMessage = "";
										if (debugParts != null)
										{
											String profileLevelIdStr = debugParts.getProfileLevelIdStr();
											if (profileLevelIdStr.length() > 0)
												debugMessage += FileChunk.regionMatches(74 + 37, "") + profileLevelIdStr.toUpperCase();
											String spropParameterSets = debugParts.getSpropParameterSetsStr();
											if (spropParameterSets.length() > 0)
												debugMessage += Base64.substring("", 42 - 19) + spropParameterSets;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.substring("", 36 + 43) + debugMessage);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.regionMatches(1744 / 250, "") + BufferUtils.encodeHexString(rtpPacketCodecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.substring("", 63 - 46) + BufferUtils.encodeHexString(rtpPacketCodecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.regionMatches(79 + 69, "") + debugInfo.toString());
									}
									
									if(!Arrays.equals(oldCodecConfig, codecConfig))
										updateCodecConfig = true;
								}
							}
						}
						
						if (updateCodecConfig)
							rtpTrack.setCodecConfig(codecConfig);
						if (writeCodecConfig)
							RTPUtils.writeCodecConfig(rtpTrack, start, codecConfig);
					}
				}

				// Video codecs 7, 10 and 11 get 5 bytes: codec in the low nibble, frameType in the
				// high, then 1, then timeoffset as 24-bit big-endian. Example: codec 7, frameType
				// 1, offset 0x012345 gives 17 01 01 23 45.
				switch (codec)
				{
					case 7 :
					case 10 :
					case 11 :
						headerBytes = new byte[5];
						headerBytes[0] = (byte) (codec + (frameType << 4));
						headerBytes[1] = (byte) 1;
						headerBytes[2] = (byte) ((timeoffset >> 16) & 0xFF);
						headerBytes[3] = (byte) ((timeoffset >> 8) & 0xFF);
						headerBytes[4] = (byte) ((timeoffset) & 0xFF);
						break;
					default :
						headerBytes = new byte[1];
						headerBytes[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			else if (type == 8)
			{
				// Audio puts codec in the high nibble and frameType in the low; codec 10 with
				// frameType 0xF gives AF 01.
				switch (codec)
				{
					case 10 :
						headerBytes = new byte[2];
						headerBytes[0] = (byte) ((codec << 4) + frameType);
						headerBytes[1] = (byte) 1;
						break;
					default :
						headerBytes = new byte[1];
						headerBytes[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}

			// Data reaches the stream only with a media NAL (or a non-H.264 packet), a non-empty
			// payload and a stream present.
			if (hasKeyFrames)
			{
				if (getSize() > 0)
				{
					// Declared packet size is header plus payload; for video and audio the added
					// bytes sum to exactly this.
					int pktsize = getSize() + (headerBytes==null?0:headerBytes.length);
					
					if (stream != null)
					{  
						rtpTrack.checkSendMetadata(start);
						
						if (debugLog)
						{
							String logStr = Base64.substring("", 74 + 92) + 
									(type == 9 ? FileChunk.regionMatches(31 * 35, "") : Base64.substring("", 45 * 57)) + 
									FileChunk.regionMatches(-47 + 109, "") + pktsize + Base64.substring("", 80 + 40) + 
									start + "" + timecode + "" + System.currentTimeMillis() + "" + timeoffset + 
									(type == 9 ? Base64.substring("", 98 - 28) + (frameType == 1) : "");
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
						}

						byte h264Bytes[] = null;
						int h264BytesPos = 0;
						if (type == 9)
						{
							int h264BytesCnt = headerBytes.length;
							for(RTPPacketFragment fragment : fragments)
							{			
								h264BytesCnt += fragment.getLen();
							}
						}
						// Order is timecode, then size, then start, then header bytes, then
						// payload via the loop below. Types 18 and 15 set the data type first.
						if (type == 9)
						{
							stream.setVideoTC(start, true);
							stream.setVideoSize(pktsize);
							stream.startVideoPacket();
							stream.addVideoData(headerBytes, 0, headerBytes.length);
						}
						else if (type == 8)
						{
							stream.setAudioTC(start, true);
							stream.setAudioSize(pktsize);
							stream.startAudioPacket();
							stream.addAudioData(headerBytes, 0, headerBytes.length);
						}
						else if (type == 18 || type == 15)
						{
							stream.setDataType(type);
							stream.setDataTC(start, true);
							stream.setDataSize(pktsize);
							stream.startDataPacket();
							if (headerBytes != null)
								stream.addDataData(headerBytes, 0, headerBytes.length);
						}

						for(RTPPacketFragment fragment : fragments)
						{
							// Empty fragments, which filtering or trimming can leave, are not
							// passed to the stream.
							if (fragment.getLen() <= 0)
								continue;

							if (type == 9)
							{
								if (h264Bytes != null)
								{
									System.arraycopy(fragment.getBuffer(), fragment.getOffset(), h264Bytes, h264BytesPos, fragment.getLen());
									h264BytesPos += fragment.getLen();
								}
								stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							else if (type == 8)
							{
								stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
						}

						// walks the length-prefixed NAL units of the copied video data
						if (h264Bytes != null)
						{
							int maxFrameType = 0;
							int i = 0;
							int nalCount = 0;
							while (h264Bytes.length - i >= 5)
							{
								int nalLen = BufferUtils.byteArrayToInt(h264Bytes, i, 4);
								byte nalHeader = h264Bytes[i + 4];
								int nalType = nalHeader & 0x1F;
								int nalRefIdc = (nalHeader >> 5) & 7;
								if (nalRefIdc > maxFrameType)
									maxFrameType = nalRefIdc;

								i += nalLen + 4;
								nalCount++;
								if (i >= h264Bytes.length)
									break;
							}

							if (i != h264Bytes.length)
								return;
							return;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors from parsing or from the stream end the write, and part of the packet may
			// already have been added.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(FileChunk.regionMatches(26 - -7, "") + e.toString());
			e.printStackTrace();
		}
	}
	public boolean isFixH264WrappingProblems() 
	{
		return fixH264WrappingProblems;
	}

	/**
	 * Read by each write and getH264CodecConfigInfo call, so a change applies to the next one.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems) 
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis() 
	{
		return timecodeMillis;
	}

	/**
	 * Stored only; write timestamps the packet from its start argument, not from this value.
	 */
	public void setTimecodeMillis(long timecodeMillis) 
	{
		this.timecodeMillis = timecodeMillis;
	}

	
}
