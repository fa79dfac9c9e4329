/*
 * Carries one packetizer step as a value object and converts it to a byte array and back with
 * DataOutput and DataInput streams. Every record starts with a fixed header: version byte, step
 * kind, track type, sequence, fragment id, start time and end time. Packet, header, key-info and
 * message steps then append their own payload, while other kinds have none. serialize and
 * deserialize must stay field-for-field in step, because the reader has no tags to resync on.
 * Either side logs the exception and returns null on any failure.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// One step of a live packetizer, handed from a repeater origin to its edges:
// repeater type 1: start fragment, 2: media packet, 3: fragment header, 4: end fragment, 5: clear, 6: PlayReady key info, 100: message
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_PACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_KEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * -1 until a repeater list stamps the next sequence number on this holder.
	 */
	private long sequence = -1;
	/**
	 * Written as one byte and read back unsigned, so values must fit 0 to 255; the same holds for
	 * repeaterType.
	 */
	private int type = IVHost.CONTENTTYPE_VIDEO;
	private int repeaterType = 0;
	private long fragmentId = -1;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public SmoothStreamingRepeaterHolder()
	{
	}

	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			// The fixed header takes 35 bytes: three single bytes, then four 8-byte longs.
			// writeByte keeps only the low 8 bits of each int.
			out.writeByte(1); // version
			out.writeByte(repeaterType);
			out.writeByte(type);
			out.writeLong(sequence);
			out.writeLong(fragmentId);
			out.writeLong(startTime);
			out.writeLong(endTime);

			switch (repeaterType)
			{
				case REPEATER_PACKET:
					// A packet step with no mediaPacket throws here, so serialize returns null for
					// the whole record.
					out.writeByte(mediaPacket.getType());
					out.writeLong(mediaPacket.getTimecode());
					out.writeLong(mediaPacket.getCTTS());
					out.writeByte(mediaPacket.getFrameType());
					// The payload is flattened to one length-prefixed array, and the reader
					// rebuilds it as a single fragment.
					writeBytes(out, mediaPacket.getFragmentList().toByteArray());
					break;
				case REPEATER_HEADER:
					RTPPacketFragment headerData = fragmentHeader.getHeaderData();
					// This uses the same length-prefixed form as writeBytes, so readBytes reads it
					// back. A zero length comes back as a fragment header with no data set.
					out.writeInt(headerData.getLen());
					out.write(headerData.getBuffer(), headerData.getOffset(), headerData.getLen());
					// Only the media info for the holder's own track type is sent, and a missing
					// one is written as length 0.
					if (type == IVHost.CONTENTTYPE_AUDIO)
						writeBytes(out, mediaInfoAudio == null ? null : mediaInfoAudio.serialize());
					else
						writeBytes(out, mediaInfoVideo == null ? null : mediaInfoVideo.serialize());
					break;
				case REPEATER_KEYINFO:
					writeBytes(out, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
					break;
				case REPEATER_MSG:
					// writeUTF uses a 2-byte length, so a message over 65535 encoded bytes throws
					// and the record is lost. A null message is sent as empty and comes back as an
					// empty string, not null.
					out.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
				default:
					break;
			}
			out.flush();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("serialize: " + e.toString());
		}
		return null;
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws Exception
	{
		// A null array and an empty array both write length 0, which readBytes turns back into
		// null.
		if (data == null)
			out.writeInt(0);
		else
		{
			out.writeInt(data.length);
			out.write(data);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws Exception
	{
		int len = in.readInt();
		// A zero or negative length returns null and consumes no further bytes.
		if (len <= 0)
			return null;
		byte[] data = new byte[len];
		in.readFully(data);
		return data;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int length)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();

			// The version byte is skipped without any check.
			in.readByte(); // version
			holder.repeaterType = in.readUnsignedByte();
			holder.type = in.readUnsignedByte();
			holder.sequence = in.readLong();
			holder.fragmentId = in.readLong();
			holder.startTime = in.readLong();
			holder.endTime = in.readLong();

			switch (holder.repeaterType)
			{
				case REPEATER_PACKET:
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(in.readUnsignedByte());
					mediaPacket.setTimecode(in.readLong());
					mediaPacket.setCTTS(in.readLong());
					mediaPacket.setFrameType(in.readUnsignedByte());
					byte[] data = readBytes(in);
					// A zero-length payload leaves the packet with its default empty fragment
					// list.
					if (data != null)
						mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, data.length));
					holder.mediaPacket = mediaPacket;
					break;
				case REPEATER_HEADER:
					byte[] headerData = readBytes(in);
					// A header step always gets a fragment header object, even when no header
					// bytes arrived.
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					if (headerData != null)
						holder.fragmentHeader.setHeaderData(new RTPPacketFragment(headerData, 0, headerData.length));
					byte[] mediaInfo = readBytes(in);
					if (mediaInfo != null)
					{
						if (holder.type == IVHost.CONTENTTYPE_AUDIO)
							holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(mediaInfo, 0, mediaInfo.length);
						else
							holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(mediaInfo, 0, mediaInfo.length);
					}
					break;
				case REPEATER_KEYINFO:
					byte[] keyInfo = readBytes(in);
					if (keyInfo != null)
					{
						// Key info that decodes to any other encryption type is dropped, leaving
						// playReadyKeyInfo null.
						IDvrEncryptionInfo encryptionInfo = DvrEncryptionInfoFactory.deserialize(keyInfo);
						if (encryptionInfo instanceof PlayReadyKeyInfo)
							holder.playReadyKeyInfo = (PlayReadyKeyInfo)encryptionInfo;
					}
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = in.readUTF();
					break;
				default:
					break;
			}
			// Unknown kinds return the header fields alone, and any bytes after a payload are
			// ignored.
			return holder;
		}
		catch (Exception e)
		{
			// A truncated buffer throws EOFException, which ends up here and yields null.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("deserialize: " + e.toString());
		}
		return null;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	/**
	 * Neither playReadyKeyInfo nor repeaterMessage has a setter in this class, so only deserialize
	 * fills them.
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
