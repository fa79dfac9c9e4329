/*
 * Holders are made either by the typed constructors or by deserialize; each type fills only its
 * own fields and leaves the rest at their defaults. The one-argument constructor makes a reset,
 * the eight-argument one a chunk start, the one with a timecode a chunk end, and the one with a TS
 * holder a TS data event. Audio-only and codec info types come from deserialize or from
 * setRepeaterType and the codec setters, and messages only from deserialize.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/**
 * One event of a live packetizer that a repeater edge replays: a chunk start (1, audio-only 11), end (2, 12),
 * TS data (3, 13), a stream reset (4), new video (5) or audio (6) codec info, or a message (100).
 *
 * Serialized form: a 2-byte length of the header that follows, then the header: version byte, type byte,
 * timecode (long), sequence (long), chunk id (int) and the type's fields; TS data follows the header.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * Audio-only types are the matching start, end and TS values plus 10.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	public final static int REPEATER_AUDIO_START = 11;
	public final static int REPEATER_AUDIO_END = 12;
	public final static int REPEATER_AUDIO_TS = 13;
	public final static int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;

	/**
	 * Empty string rather than null by default; encRepeaterBytes stays null unless a start holder
	 * brings some or deserialize reads a positive length.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	public CupertinoRepeaterHolder()
	{
	}

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The timecode is taken from the TS holder, so holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Reads one record of length bytes at offset in raw; returns null on fewer than 4 bytes or,
	 * after logging, on any read error, dropping a partly read holder.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] raw, int offset, int length)
	{
		CupertinoRepeaterHolder npt = new CupertinoRepeaterHolder();

		try
		{
			// Four bytes cover just the header length, version and type; missing fixed fields
			// later raise an EOF that becomes null.
			if (length < 4)
				return null;

			// The header must fit in what follows the 2-byte length; e.g. length 30 allows hlen up
			// to 28.
			int hlen = BufferUtils.byteArrayToInt(raw, offset, 2);
			if (hlen > length - 2)
				throw new EOFException();

			// The stream sees only the header, so header reads can never run into the payload;
			// rlen is where the payload starts, counted from offset.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw, offset + 2, hlen));
			int rlen = 2 + hlen;

			dis.readByte(); // version
			// Masked so the type reads as 0 to 255; a signed byte would turn values above 127
			// negative.
			npt.repeaterType = dis.readByte() & 0xff;
			npt.timecode = dis.readLong();
			npt.sequence = dis.readLong();
			npt.chunkId = dis.readInt();

			switch(npt.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
					npt.streamMode = dis.readInt();
					npt.videoCodec = dis.readInt();
					npt.audioCodec = dis.readInt();
					npt.encUrl = dis.readUTF();
					// Read as a signed short, so a zero or negative length leaves encRepeaterBytes
					// null.
					int encRepLen = dis.readShort();
					if (encRepLen > 0)
					{
						npt.encRepeaterBytes = new byte[encRepLen];
						dis.readFully(npt.encRepeaterBytes);
					}
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
					int type = dis.readByte();
					long timecode90 = dis.readLong();
					int codec = dis.readByte();
					boolean key = dis.readByte() != 0;
					// The payload is the rest of the record: e.g. length 100 with hlen 40 gives
					// rlen 42, so the holder gets raw from offset + 42 for 58 bytes, stamped with
					// the header's timecode.
					npt.holder = new CupertinoTSHolder(type, codec, raw, offset + rlen, length - rlen, npt.timecode, timecode90);
					npt.holder.setKey(key);
					npt.holder.setDataLen(length - rlen);
					break;
				case REPEATER_SETCODECINFOVIDEO:
					npt.codecInfoVideo = new MediaCodecInfoVideo();
					int infoVideoSize = dis.readInt();
					// A size larger than the rest of the header is rejected before any array is
					// allocated; zero leaves an empty codec info object, not null.
					if (infoVideoSize > dis.available())
						throw new EOFException();
					if (infoVideoSize > 0)
					{
						byte[] infoVideoBytes = new byte[infoVideoSize];
						dis.readFully(infoVideoBytes);
						npt.codecInfoVideo.deserialize(infoVideoBytes, 0, infoVideoSize);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					npt.codecInfoAudio = new MediaCodecInfoAudio();
					int infoAudioSize = dis.readInt();
					if (infoAudioSize > dis.available())
						throw new EOFException();
					if (infoAudioSize > 0)
					{
						byte[] infoAudioBytes = new byte[infoAudioSize];
						dis.readFully(infoAudioBytes);
						npt.codecInfoAudio.deserialize(infoAudioBytes, 0, infoAudioSize);
					}
					break;
				case REPEATER_MSG:
					npt.repeaterMessage = dis.readUTF();
					break;
				// Reset, end, audio end and unknown types carry nothing past the common fields.
				default:
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			npt = null;
		}

		return npt;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public long getSequence()
	{
		return sequence;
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

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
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
