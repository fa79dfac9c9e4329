/*
 * Carries control and data messages for the repeater path (chunk start and end, TS data, reset,
 * video and audio codec info, metadata, text messages) and turns them into and out of a binary
 * frame. Each constructor fixes repeaterType for one kind. serialize writes a 2-byte length, then
 * version, type, timecode, sequence and chunkId, then type-specific fields; for TS and metadata
 * the payload is handed back separately rather than copied into the header. deserialize reads the
 * same layout and takes every byte after the header as that payload, so a sender must place the
 * payload right after the header.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * serialize writes these values as one byte each, so each fits in a single byte.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	public final static int REPEATER_METADATA = 7;
	public final static int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public SanJoseRepeaterHolder()
	{
	}

	/**
	 * Builds a chunk-start message carrying stream mode, both codecs, the encryption URL and extra
	 * encryption bytes.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeatInfoBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeatInfoBytes;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * Builds a chunk-end message with only sequence, chunk id and timecode.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Builds a TS message; holder must be non-null because its timecode is read here.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * Builds a reset message that carries only the sequence number.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Unknown types keep the default string set before the switch.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String str = FileChunk.regionMatches(-60 - -55, "");
		
		switch(repeaterType)
		{
			case REPEATER_START :
				str = FileChunk.regionMatches(57 - 26, "");
				break;
			case REPEATER_END :
				str = FileChunk.regionMatches(-15 + 90, "");
				break;
			case REPEATER_TS :
				str = Base64.substring("", 50 - -17);
				break;
			case REPEATER_RESET :
				str = Base64.substring("", 118 - 100);
				break;
			case REPEATER_SETCODECINFOVIDEO :
				str = FileChunk.regionMatches(7 * 61, "");
				break;
			case REPEATER_SETCODECINFOAUDIO :
				str = Base64.substring("", 15 * 61);
				break;
			case REPEATER_METADATA :
				str = FileChunk.regionMatches(107 - 50, "");
				break;
			case REPEATER_MSG :
				str = Base64.substring("", 769 / 173);
				break;
			default :
				break;
		}
		return str;
	}
	
	/**
	 * Returns an empty holder (type 0) when length is under 4 or the stated header length exceeds
	 * the input, and null when any read throws, for example an EOFException from a header shorter
	 * than its 22 fixed bytes.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] raw, int offset, int length)
	{
		SanJoseRepeaterHolder npt = new SanJoseRepeaterHolder();
		
		try
		{
			if(length >= 4)
			{
				int ofs = 0;
	
				int hlen = BufferUtils.byteArrayToInt(raw, offset + ofs, 2);
				ofs += 2;
				// hlen is compared with the bytes left after the 2-byte prefix.
				if (hlen > length - ofs)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(27 * 33, "") + hlen + "" + length); //$NON-NLS-1$
				}
				else
				{
					ByteArrayInputStream dbaos = new ByteArrayInputStream(raw, offset + ofs, hlen);
					DataInputStream dis = new DataInputStream(dbaos);
					
					// rlen is the payload's start relative to offset: the 2-byte prefix plus the
					// header.
					int rlen = ofs + hlen;
					
					// The version byte is read only to move past it; its value is ignored.
					dis.readByte(); // version
					npt.repeaterType = dis.readByte();
					npt.timecode = dis.readLong();
					npt.sequence = dis.readLong();
					npt.chunkId = dis.readInt();
					
					switch(npt.repeaterType)
					{
						case SanJoseRepeaterHolder.REPEATER_START :
							npt.streamMode = dis.readInt();
							npt.videoCodec = dis.readInt();
							npt.audioCodec = dis.readInt();
							npt.encUrl = dis.readUTF();
							int encRepLen = dis.readShort();
							if(encRepLen > 0)
							{
								npt.encRepeaterBytes = new byte[encRepLen];
								dis.read(npt.encRepeaterBytes);
							}
							break;
						case SanJoseRepeaterHolder.REPEATER_TS :
						case SanJoseRepeaterHolder.REPEATER_METADATA :
							int type = dis.readByte();
							int duration = dis.readInt();
							int codec = dis.readByte();
							boolean key = dis.readByte() != 0;
							// The payload runs from the header's end to the end of the input and
							// gets the header's timecode.
							npt.holder = new SanJoseTSHolder(type, codec, raw, offset+rlen, (length-rlen), npt.timecode);
							npt.holder.setKey(key);
							npt.holder.setDuration(duration);
							break;
						case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO :
							npt.codecInfoVideo = new MediaCodecInfoVideo();
							int infoVideoSize = dis.readInt();
							// A size beyond the header bytes left raises EOFException, so the
							// whole message comes back null.
							if(infoVideoSize > dis.available())
								throw new EOFException();
							// A size of 0, as serialize writes for a null codec info, still yields
							// a new empty codec info object rather than null.
							if(infoVideoSize > 0)
							{
								byte[] infoVideoBytes = new byte[infoVideoSize];
								dis.read(infoVideoBytes);
								npt.codecInfoVideo.deserialize(infoVideoBytes, 0, infoVideoSize);
							}
							break;
						case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO :
							npt.codecInfoAudio = new MediaCodecInfoAudio();
							int infoAudioSize = dis.readInt();
							if(infoAudioSize > dis.available())
								throw new EOFException();
							if(infoAudioSize > 0)
							{
								byte[] infoAudioBytes = new byte[infoAudioSize];
								dis.read(infoAudioBytes);
								npt.codecInfoAudio.deserialize(infoAudioBytes, 0, infoAudioSize);
							}
							break;
						case SanJoseRepeaterHolder.REPEATER_MSG :
							npt.repeaterMessage = dis.readUTF();
							break;
						case SanJoseRepeaterHolder.REPEATER_END :
						case SanJoseRepeaterHolder.REPEATER_RESET :
						// End, reset and unknown types carry nothing beyond the common fields.
						default :
					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 92+83) + e.toString());
			npt = null;
		}
		
		return npt;
	}
	
	/**
	 * Only type and text are set; sequence, chunkId and timecode stay 0.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder npt = new SanJoseRepeaterHolder();
		npt.setRepeaterType(SanJoseRepeaterHolder.REPEATER_MSG);
		npt.setRepeaterMessage(msg);
		return npt;
	}
	

	/**
	 * On any exception the error is logged and the result keeps only timecode and type, with no
	 * header set.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized ndto = new SanJoseRepeaterHolderSerialized();
		ndto.timecode = this.timecode;
		ndto.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream dbaos = new ByteArrayOutputStream();
			DataOutputStream offsetd = new DataOutputStream(dbaos);
			// Placeholder for the length, patched once the full header size is known.
			offsetd.writeShort(0);
			int version = 1;
			offsetd.writeByte(version);
			offsetd.writeByte(repeaterType);
			offsetd.writeLong(this.timecode);
			offsetd.writeLong(this.sequence);
			offsetd.writeInt(this.chunkId);
			
			// chunk-related entries are sent with serialized type 9
			switch(repeaterType)
			{
				case SanJoseRepeaterHolder.REPEATER_START :
					ndto.type = 9;
					offsetd.writeInt(this.streamMode);
					offsetd.writeInt(this.videoCodec);
					offsetd.writeInt(this.audioCodec);
					offsetd.writeUTF(this.encUrl);
					if(this.encRepeaterBytes != null)
					{
						offsetd.writeShort(this.encRepeaterBytes.length);
						offsetd.write(this.encRepeaterBytes);
					}
					else
					{
						offsetd.writeShort(0);
					}
					break;
				case SanJoseRepeaterHolder.REPEATER_END :
					ndto.type = 9;
					break;
				case SanJoseRepeaterHolder.REPEATER_TS :
				case SanJoseRepeaterHolder.REPEATER_METADATA :
					ndto.type = 9;
					// Needs a non-null holder; with none, the NullPointerException is caught and
					// no header is produced.
					offsetd.writeByte(holder.getType());
					offsetd.writeInt(holder.getDuration());
					offsetd.writeByte(holder.getCodec());
					offsetd.writeByte(holder.isKey() ? 1 : 0);
					// Payload bytes are only referenced by block, offset and length, so they
					// travel after the header instead of inside it.
					ndto.data = holder.getBlock();
					ndto.doffset = holder.getOffset();
					ndto.dlen = holder.getLen();
					break;
				case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO :
					ndto.type = 9;
					if(this.codecInfoVideo != null)
					{
						// The codec info is written as an int size followed by that many bytes.
						int serializeSize = this.codecInfoVideo.getSerializeSize();
						offsetd.writeInt(serializeSize);
						byte[] buf = new byte[serializeSize];
						this.codecInfoVideo.serialize(buf, 0);
						offsetd.write(buf);
					}
					else
					{
						offsetd.writeInt(0);
					}
					break;
				case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO :
					ndto.type = 9;
					if(this.codecInfoAudio != null)
					{
						int serializeSize = this.codecInfoAudio.getSerializeSize();
						offsetd.writeInt(serializeSize);
						byte[] buf = new byte[serializeSize];
						this.codecInfoAudio.serialize(buf, 0);
						offsetd.write(buf);
					}
					else
					{
						offsetd.writeInt(0);
					}
					break;
				case SanJoseRepeaterHolder.REPEATER_MSG :
					offsetd.writeUTF(repeaterMessage);
					break;
				case SanJoseRepeaterHolder.REPEATER_RESET :
				default :
					break;
			}
			
			byte[] header = dbaos.toByteArray();
			int len = header.length;
			// The prefix counts the bytes after itself; a chunk-end message is 24 bytes in all, so
			// the field reads 22.
			BufferUtils.intToByteArray(len-2, header, 0, 2);
			
			ndto.header = header;
			ndto.hoffset = 0;
			ndto.hlen = len;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 51*33) + e.toString());
		}
	
		return ndto;
		
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterInfoBytes)
	{
		this.encRepeaterBytes = encRepeaterInfoBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
