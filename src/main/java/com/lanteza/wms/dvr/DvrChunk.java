/*
 * Value object for one stored DVR chunk, with a self-contained binary form used to pass it to a
 * repeater. serialize writes a version byte, four longs and two ints, then four length-prefixed
 * blobs in a fixed order: encryption, video codec, audio codec and fragment bytes. deserialize
 * must read them back in exactly that order. A zero length stands for an absent blob in both
 * directions. Failures are logged rather than thrown, which can leave a partial result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * A stored DVR chunk: the fragment bytes as written (see DvrChunkCreator) and the header values read
 * from them (times, duration, bitrate, encryption and codec info).
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	/**
	 * Written as the first byte. deserialize reads past it without comparing, so both sides must
	 * change together if the layout changes.
	 */
	private static final byte SERIALIZE_VERSION = 1;

	private byte[] bytes = null;
	/**
	 * Start times on the three time lines of IDvrConstants.DvrTimeScale. Nothing here derives one
	 * from another.
	 */
	private long dvrStart = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int duration = 0;
	private int bitrate = 0;
	private DvrEncryptionInfoHolder encrypts = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;

	public DvrChunk()
	{
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public int getSize()
	{
		// Counts only the fragment bytes, and is 0 when none are set.
		return bytes == null ? 0 : bytes.length;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public DvrEncryptionInfoHolder getEncrypts()
	{
		return encrypts;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	/**
	 * Makes this chunk a copy of the given one, with its own copy of the fragment bytes.
	 */
	public void deepCopy(DvrChunk chunk)
	{
		// Only the fragment bytes are cloned. The encryption and codec info objects stay shared
		// with the source chunk.
		this.bytes = (chunk.bytes == null) ? null : chunk.bytes.clone();
		this.dvrStart = chunk.dvrStart;
		this.utcStart = chunk.utcStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.duration = chunk.duration;
		this.bitrate = chunk.bitrate;
		this.encrypts = chunk.encrypts;
		this.mediaInfoVideo = chunk.mediaInfoVideo;
		this.mediaInfoAudio = chunk.mediaInfoAudio;
	}

	/**
	 * Serializes the chunk for a repeater; without the fragment bytes when metaOnly is set.
	 */
	public byte[] serialize(boolean metaOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bos);
		try
		{
			dout.writeByte(SERIALIZE_VERSION);
			dout.writeLong(dvrStart);
			dout.writeLong(utcStart);
			dout.writeLong(packetStart);
			dout.writeLong(packetStart90);
			dout.writeInt(duration);
			dout.writeInt(bitrate);

			// A holder that reports isEmpty() is written with length 0, so it comes back null
			// rather than as an empty holder.
			writeBytes(dout, (encrypts == null || encrypts.isEmpty()) ? null : encrypts.serialize());
			writeBytes(dout, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
			writeBytes(dout, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
			// With metaOnly the receiver gets timing and codec data, but getSize() is 0.
			writeBytes(dout, metaOnly ? null : bytes);
		}
		catch (Exception e)
		{
			// After a failure, the bytes written so far are still returned below.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.serialize: " + e.toString());
		}
		return bos.toByteArray();
	}

	private static void writeBytes(DataOutputStream dout, byte[] data) throws java.io.IOException
	{
		if (data == null)
		{
			// An empty array is also written as length 0, so it reads back as null.
			dout.writeInt(0);
			return;
		}
		dout.writeInt(data.length);
		dout.write(data);
	}

	private static byte[] readBytes(ByteBuffer bb)
	{
		int len = bb.getInt();
		// A length of zero or below yields null and reads no further bytes.
		if (len <= 0)
			return null;
		byte[] data = new byte[len];
		bb.get(data, 0, len);
		return data;
	}

	public void deserialize(byte[] data)
	{
		try
		{
			// Each read advances the buffer position, so the field order here must mirror
			// serialize exactly.
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.get(); // version
			dvrStart = bb.getLong();
			utcStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();
			duration = bb.getInt();
			bitrate = bb.getInt();

			byte[] encBytes = readBytes(bb);
			// Each optional field is reset before it is read, so an absent blob clears any value
			// the chunk held.
			encrypts = null;
			if (encBytes != null)
			{
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encBytes);
			}

			byte[] videoBytes = readBytes(bb);
			mediaInfoVideo = null;
			if (videoBytes != null)
			{
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
			}

			byte[] audioBytes = readBytes(bb);
			mediaInfoAudio = null;
			if (audioBytes != null)
			{
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
			}

			bytes = readBytes(bb);
		}
		catch (Exception e)
		{
			// On a short or malformed buffer, fields already read keep their new values and fields
			// not yet reached keep their old ones.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.deserialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return "DvrChunk[dvrStart:" + dvrStart + " utcStart:" + utcStart + " packetStart:" + packetStart + " duration:" + duration + " bitrate:" + bitrate + " size:" + getSize() + "]";
	}
}
