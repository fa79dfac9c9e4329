/*
 * Buffers RTMP output per stream while more than one response stream is active, then replays the
 * buffered bytes to the parent output one message per stream in turn. startResponseStreams decides
 * whether interleaving is on and sizes the stream table. Each startStreamPlay adds a StreamInfo
 * with its own buffer and makes that buffer the write target, so writes land in the most recently
 * added stream's buffer. stopResponseStreams flushes by parsing the chunk headers in every buffer
 * to find message boundaries, then turns interleaving off; while it is off, every write goes
 * straight to the parent class.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	/**
	 * True only between a startResponseStreams call that saw more than one response stream and the
	 * next stopResponseStreams call.
	 */
	private boolean interleaving = false;
	/**
	 * Buffer of the stream added last; it stays null until addStream runs, so startStreamPlay must
	 * come before any write while interleaving.
	 */
	private ByteBuffer buffer = null;
	/**
	 * Sized to the response stream count; flushStreams walks its full length, so each slot must be
	 * filled by a startStreamPlay before the flush.
	 */
	StreamInfo[] streamInfos;
	int streamInfoCount = 0;

	/**
	 * Splits len bytes at sendChunkSize boundaries measured from dtsPos and inserts chunkPadByte
	 * at each boundary past zero. With chunk size 128, dtsPos 100 and len 200, it writes 28 bytes,
	 * a pad byte, 128 bytes, a pad byte and 44 bytes, and returns 202. With len 0 the loop still
	 * runs once and can emit a pad byte.
	 */
	public int write(byte[] buf, int offset, int len, int dtsPos, byte chunkPadByte, int sendChunkSize)
	{
		if (interleaving)
		{
			int originalLen = 0;
			int bufPos = 0;
			do
			{
				int chunkPadBytes = sendChunkSize - (dtsPos % sendChunkSize);
				if (chunkPadBytes == sendChunkSize && dtsPos > 0)
				{
					write(new byte[] { chunkPadByte }, 0, 1);
					// The pad byte goes into the stream buffer, but the parent's count and currPos
					// are advanced as well.
					count++;
					currPos++;
					originalLen++;
				}

				int readLen = chunkPadBytes > len ? len : chunkPadBytes;
				write(buf, offset + bufPos, readLen);

				bufPos += readLen;
				dtsPos += readLen;
				len -= readLen;
				originalLen += readLen;
			}
			while (len != 0);
			return originalLen;
		}

		return super.write(buf, offset, len, dtsPos, chunkPadByte, sendChunkSize);
	}

	/**
	 * While interleaving, bytes go into the current stream's buffer instead of the parent output.
	 */
	public void write(byte[] buf, int offset, int len)
	{
		if (interleaving)
		{
			buffer.put(buf, offset, len);
		}
		else
			super.write(buf, offset, len);
	}

	public void write(int b)
	{
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void startResponseStreams(IClient client, ResponseStreams responseStreams)
	{
		// With only one response stream, no reordering is needed and writes pass straight through.
		interleaving = responseStreams.size() > 1;
		if (interleaving)
		{
			int n = responseStreams.size();
			streamInfos = new StreamInfo[n];
			streamInfoCount = 0;
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(FileChunk.regionMatches(13 * 23, "") + n);
		}
	}

	public void stopResponseStreams(IClient arg0, ResponseStreams arg1)
	{
		// The buffered data is flushed while the flag is still set, before it is cleared.
		if (interleaving)
			flushStreams();
		interleaving = false;
	}

	public void startStreamPlay(IMediaStream stream)
	{
		if (interleaving)
			addStream(stream);
	}

	public void stopStreamPlay(IMediaStream stream)
	{
		if (interleaving)
			removeStream(stream);
	}

	// Writes the buffered RTMP packets of all streams to the output, one packet per stream in turn
	private final void flushStreams()
	{
		int n = streamInfos.length;

		// Flipping makes the written range, from 0 to limit, readable; readPos then indexes the
		// buffer's backing array directly.
		for (int i = 0; i < n; i++)
		{
			StreamInfo si = streamInfos[i];
			si.buffer.flip();
			si.readPos = 0;
			si.limit = si.buffer.limit();
			si.data = si.buffer.array();
		}

		int dataToSend = 0;
		// Each pass writes at most one whole message from each stream that still has bytes, and
		// passes repeat until none is left with data after its write.
		do
		{
			dataToSend = 0;
			for (int i = 0; i < n; i++)
			{
				StreamInfo si = streamInfos[i];
				byte[] data = si.data;
				int readPos = si.readPos;

				if (readPos != si.limit)
				{
					int pos = 0;
					int headerSize = 0;
					// The top two bits select the header format and the low six bits hold the
					// channel id.
					int firstByte = 0x000000ff & data[readPos];

					switch (firstByte & 0xC0)
					{
						case 0x00:
							headerSize = 12; // RTMP_LARGE_HEADER_SIZE
							break;
						case 0x40:
							headerSize = 8; // RTMP_MEDIUM_HEADER_SIZE
							break;
						case 0x80:
							headerSize = 4; // RTMP_SMALL_HEADER_SIZE
							break;
						case 0xC0:
							headerSize = 1; // RTMP_MINIMUM_HEADER_SIZE
							break;
					}

					readPos++;

					int bufferChannelId = firstByte & 0x3f;
					pos++;

					// Ids 0 and 1 mean one or two more id bytes follow and the id becomes 64 plus
					// their value; with first byte 0x41 the header is 8 bytes and pos ends at 3.
					if (bufferChannelId <= 1)
					{
						int len = bufferChannelId + 1;
						bufferChannelId = 64 + BufferUtils.byteArrayToInt(data, readPos, len, true);
						readPos += len;
						pos += len;
					}

					// Per-channel state keeps the last size and timecode, because shorter headers
					// omit them and reuse the previous values.
					AMFObj amfObj = (AMFObj) si.objects.get(new Integer(bufferChannelId));
					if (amfObj == null)
					{
						amfObj = new AMFObj(bufferChannelId);
						si.objects.put(new Integer(bufferChannelId), amfObj);
					}

					int bufferSize = amfObj.getSize();
					int theTimecode = -1;

					if (headerSize >= 4)
					{
						theTimecode = (int) BufferUtils.byteArrayToInt(data, readPos, 3, false);

						// The value 0xffffff marks an extended 4-byte timecode that follows the
						// rest of the header.
						if (theTimecode != 0x00ffffff)
							amfObj.setTimecode(theTimecode);
						readPos += 3;
					}

					if (headerSize >= 8)
					{
						bufferSize = (int) BufferUtils.byteArrayToInt(data, readPos, 3, false);
						readPos += 3;
						amfObj.setSize(bufferSize);

						int streamType = 0x000000ff & ((int) data[readPos]);
						amfObj.setType(streamType);
						readPos++;
					}

					if (headerSize == 12)
					{
						int streamSource = (int) BufferUtils.byteArrayToInt(data, readPos, 4, true);
						amfObj.setSrc(streamSource);

						readPos += 4;
					}

					int pos2 = 0;
					// The extended field lengthens the first header, and pos2 counts it again for
					// each continuation chunk.
					if (theTimecode == 0x00ffffff)
					{
						theTimecode = (int) BufferUtils.byteArrayToInt(data, readPos, 4, false);
						readPos += 4;
						amfObj.setTimecode(theTimecode);
						headerSize += 4;
						pos2 += 4;
					}

					// Counts continuation chunks: size 300 with chunk size 128 gives 2, and size
					// 256 gives 256/128 = 2, less 1 for the exact fit, so 1.
					int numChunks = bufferSize / si.chunkSize;
					if (bufferSize > 0 && (bufferSize % si.chunkSize) == 0)
						numChunks--;

					// headerSize already includes one basic-header byte, so pos - 1 adds only the
					// extra id bytes. Each continuation chunk adds pos plus pos2 bytes. A 12-byte
					// header with pos 1, size 300 and chunk size 128 gives 12 + 0 + 2 + 0 + 300 =
					// 314. The write starts at si.readPos, so the header itself is included.
					int dataToWrite = headerSize + pos - 1 + (numChunks * pos) + (numChunks * pos2) + bufferSize;
					super.write(data, si.readPos, dataToWrite);
					si.readPos += dataToWrite;

					if (si.readPos < si.limit)
						dataToSend++;
				}
			}
		}
		while (dataToSend != 0);
	}

	/**
	 * Copies the client's current audio, video and data channel state, so compressed headers in
	 * the buffer decode against what the client last sent. Each stream gets a 65536-byte heap
	 * buffer that grows on demand; a heap buffer is needed because the flush reads array().
	 */
	private final void addStream(IMediaStream stream)
	{
		Client client = (Client) stream.getClient();
		AMFObj audioObj = client.getRespAMFAudioObj(stream);
		AMFObj videoObj = client.getRespAMFVideoObj(stream);
		AMFObj dataObj = client.getRespAMFDataObj(stream);
		buffer = ByteBuffer.allocate(256 * 256, false);
		buffer.setAutoExpand(true);
		// The table holds only as many entries as startResponseStreams counted, so startStreamPlay
		// calls must not exceed that count.
		streamInfos[streamInfoCount++] = new StreamInfo(buffer, audioObj, videoObj, dataObj, client);
	}

	private final void removeStream(IMediaStream stream)
	{

	}

	/**
	 * Holds per-stream replay state: the byte buffer, channel objects keyed by id, and the array,
	 * read position and limit set at flush time.
	 */
	class StreamInfo
	{
		ByteBuffer buffer = null;
		AMFObj audioObj;
		AMFObj videoObj;
		AMFObj dataObj;
		Map objects = new HashMap();
		byte[] data;
		int readPos;
		int limit;
		int chunkSize = 128;

		/**
		 * Fresh AMFObj copies let parsing during the flush change sizes and timecodes without
		 * touching the client's own objects.
		 */
		public StreamInfo(ByteBuffer buffer, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, Client client)
		{
			this.buffer = buffer;

			this.audioObj = new AMFObj(audioObj.getId());
			this.audioObj.setSize(audioObj.getSize());
			this.audioObj.setTimecode(audioObj.getTimecode());
			objects.put(new Integer(audioObj.getId()), this.audioObj);

			this.videoObj = new AMFObj(videoObj.getId());
			this.videoObj.setSize(videoObj.getSize());
			this.videoObj.setTimecode(videoObj.getTimecode());
			objects.put(new Integer(videoObj.getId()), this.videoObj);

			this.dataObj = new AMFObj(dataObj.getId());
			this.dataObj.setSize(dataObj.getSize());
			this.dataObj.setTimecode(dataObj.getTimecode());
			objects.put(new Integer(dataObj.getId()), this.dataObj);

			// This must equal the chunk size the data was written with, or the message lengths
			// computed in flushStreams come out wrong.
			this.chunkSize = client.getSendChunkSize();
		}
	}

}
