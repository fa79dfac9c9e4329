/*
 * Pulls DVR repeater items from a stream's DVR manager and writes them to an output stream as
 * chunked packets. init records the stream, its packetizer and repeater names, and settings from
 * the DVR properties. play is called over and over: on its first call it locks the repeater
 * streams if a live packetizer exists. Each call then fetches either the initial items (when the
 * packetizer id changed) or the items after nextSequence, or a heartbeat when idle. It hands them
 * to sendRepeaterItems, which serializes each item and frames it through packetOutput. close
 * releases the locks taken by the first play.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;

	private boolean verbose = false;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence number to ask the manager for on the next play; -1 until the first batch is sent,
	 * reset to -1 whenever the packetizer id changes, otherwise one past the last item sent.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch buffer that packetOutput builds each packet header in; checkWorkBuffer grows it to
	 * at least the client send chunk size and never shrinks it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Starts at -1 so the first play always sees a changed packetizer id and sends the initial
	 * items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * One-shot warning flags: each is cleared after its message is logged and set again once a
	 * playable, decryptable store is found, so a problem is reported once per occurrence rather
	 * than on every play.
	 */
	private boolean warnNoPacketizer = true;
	private boolean warnEncryption = true;
	/**
	 * Heartbeat period in milliseconds, compared with differences of System.currentTimeMillis;
	 * zero or less turns heartbeats off.
	 */
	private int heartBeatInterval = 6000;
	/**
	 * Time of the last non-empty send; -1 until something is sent, and no heartbeat is produced
	 * before then.
	 */
	private long lastSendTime = -1;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);

		this.stream = stream;

		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();

		appInstance = streamMap.getAppInstance();

		WMSProperties props = appInstance.getDvrProperties();
		// The 6000 ms field value is the default when the DVR properties do not set the interval.
		heartBeatInterval = props.getPropertyInt(FileChunk.regionMatches(29 * 27, ""), heartBeatInterval);
		verbose = props.getPropertyBoolean(Base64.substring("", 299 / 79), verbose);

		// Looks up the packetizer by the repeater name; the result decides whether play locks
		// repeater streams on its first call.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		if (verbose)
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(FileChunk.regionMatches(58 - -20, ""), FileChunk.regionMatches(54 - 17, ""), getContextStr(), packetizerName, repeaterName, hasLivePacketizer));
	}

	@Override
	public void close()
	{
		// Undoes the lock taken on the first play before the base class closes the player.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows the buffer only when it is missing or shorter than len; e.g. a 1024-byte buffer and
	 * len 4096 gives a new 4096-byte array, and old contents are not kept.
	 */
	protected void checkWorkBuffer(int len)
	{
		// Reallocate buffer if needed
		boolean realloc = false;
		if (workBuffer == null)
			realloc = true;
		else if (workBuffer.length < len)
			realloc = true;

		if (realloc)
			workBuffer = new byte[len];
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj amfData, AMFObj amfVideoKeyFrame, long[] byteRange)
	{
		// This overload writes nothing and reports zero bytes.
		return 0;
	}

	public int play(OutputStream out, AMFObj amfObj, AMFObj amfData, AMFObj amfVideoKeyFrame, long[] byteRange)
	{
		int outputLength = 0;

		// Runs once per player: logs, takes the repeater stream lock if a live packetizer was
		// found in init, then clears the flag.
		if (firstPlay)
		{
			if (verbose)
				WMSLoggerFactory.getLogger(loggerClass).info(
						String.format(Base64.substring("", 17 * 61), Base64.substring("", 255 / 66), getContextStr(), hasLivePacketizer));

			if (hasLivePacketizer)
			{
				String streamName = stream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String destServer = Base64.substring("", 69 + 37);
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, destServer);
			}
			firstPlay = false;
		}

		// Get the client buffer size. We'll use this as the max send size.
		sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();

		// Check the buffer and reallocate if needed.
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			if (packetizer == null)
			{
				if (warnNoPacketizer)
				{
					warnNoPacketizer = false;
				}
			}
			else
			{
				// Only packetizers that are DVR stream managers produce output; any other kind
				// leaves outputLength at 0.
				if (packetizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager manager = (IDvrStreamManager)packetizer;
					IDvrStreamStore store = manager.getDefaultStreamingStore();
					// A missing or unplayable store logs one warning with the application,
					// instance and stream names, and the call returns 0.
					if (store == null || !store.canPlay())
					{
						if (warnNoPacketizer)
						{
							String urlPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.regionMatches(116 + 113, ""), Base64.substring("", -31 - 52), urlPath, store));
							warnNoPacketizer = false;
						}
					}
					else
					{
						String encryptSharedSecret = manager.getEncryptionRepeaterSharedSecret();
						// Refuses to send when the store is encrypted but the manager has no
						// repeater shared secret; logs one error and returns 0.
						if (StringUtils.isEmpty(encryptSharedSecret) && store.hasEncryption())
						{
							if (warnEncryption)
							{
								String urlPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.regionMatches(102 - 70, ""), Base64.substring("", 17 * 43), urlPath,
										FileChunk.regionMatches(66 - 44, "")));
								warnEncryption = false;
							}
						}
						else
						{
							// The store is usable again, so both warnings are re-armed for the
							// next failure.
							warnNoPacketizer = true;
							warnEncryption = true;

							List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();

							int currentPacketizerId = packetizer.getLiveStreamPacketizerId();

							// A new packetizer id, including the first call where lastPacketizerId
							// is -1, restarts the feed: nextSequence is reset and a message item
							// goes ahead of the manager's initial items. The message differs by
							// whether a previous positive id existed.
							if (lastPacketizerId != currentPacketizerId)
							{
								if (verbose)
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 1083 / 184), Base64.substring("", 38 - -42),
											stream.getContextStr(), lastPacketizerId, currentPacketizerId));

								nextSequence = -1;
								String message;
								if (lastPacketizerId > 0)
									message = FileChunk.regionMatches(1012 / 188, "");
								else
									message = Base64.substring("", 476 / 99);

								repeaterItems.add(DvrRepeaterHolder.createRepeaterMessage(message));
								manager.getInitialRepeaterItems(repeaterItems);
							}
							else
								manager.getRepeaterItemsDvr(repeaterItems, nextSequence);

							lastPacketizerId = currentPacketizerId;

							// Heartbeat only when nothing is pending, heartbeats are on, something
							// was sent before, and the gap exceeds the interval. E.g. interval
							// 6000, last send at 10000, now 16500: 6500 > 6000, so if the manager
							// is active a heartbeat item is added and fetched from nextSequence.
							if (heartBeatInterval > 0 && repeaterItems.size() == 0)
							{
								// return a heartbeat message
								if (lastSendTime > 0)
								{
									if ((System.currentTimeMillis() - lastSendTime) > heartBeatInterval)
									{
										// if the manager says that the stream is "closed" don't return a heart beat
										if (manager.isActive())
										{
											manager.addRepeaterHeartBeatItem();
											manager.getRepeaterItemsDvr(repeaterItems, nextSequence);
										}
									}
								}
							}

							int repeaterItemsSize = repeaterItems.size();
							if (repeaterItemsSize > 0)
							{
								outputLength += sendRepeaterItems(repeaterItems, encryptSharedSecret, out, amfObj, amfData, amfVideoKeyFrame, byteRange);
								// Takes the next sequence from the last item in the list, e.g.
								// items 41 to 43 give 44. lastSendTime moves only when something
								// was sent, so the heartbeat timer counts from the last real or
								// heartbeat send.
								nextSequence = repeaterItems.get(repeaterItemsSize - 1).getSequence() + 1;
								lastSendTime = System.currentTimeMillis();
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure is logged and the bytes written before it are still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.regionMatches(857 / 175, "") + e.toString());
			e.printStackTrace();
		}

		return outputLength;
	}

	public boolean play(IMediaStream stream)
	{
		// Both no-output play overloads just report success.
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each item with the shared secret and frames it with packetOutput, using
	 * workBuffer and sendChunkSize set by play, so it must run after checkWorkBuffer. Items that
	 * serialize to null are skipped. An exception stops the remaining items and returns the bytes
	 * written so far. amfData is the header state passed on to packetOutput.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterItems, String encryptSharedSecret, OutputStream out, AMFObj amfObj, AMFObj amfData, AMFObj amfVideoKeyFrame,
			long[] byteRange)
	{
		int outputLength = 0;
		try
		{
			for (DvrRepeaterHolder item : repeaterItems)
			{
				DvrRepeaterHolderSerialized repeaterItemSerialized = item.serialize(encryptSharedSecret);
				if (repeaterItemSerialized == null)
					continue;
				outputLength += packetOutput(out, repeaterItemSerialized.getHeader(), repeaterItemSerialized.getHoffset(), repeaterItemSerialized.getHlen(), repeaterItemSerialized.getData(),
						repeaterItemSerialized.getDoffset(), repeaterItemSerialized.getDlen(), repeaterItemSerialized.getTimecode(), repeaterItemSerialized.getType(), amfData, workBuffer,
						sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 81 + 72) + e.toString());
		}

		return outputLength;
	}

	/**
	 * Writes one message in the layout of RTMP chunks: a header of basic header, 3-byte timestamp,
	 * 3-byte length, type and, when needed, a 4-byte little-endian stream id. The payload follows
	 * in chunks of at most chunkSize bytes, each chunk after the first led by a one-type-3 basic
	 * header. amfObj keeps the last timecode, size, type and src between calls for this chunk
	 * stream. headerBuf must hold at least 12 bytes.
	 */
	public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj amfObj, byte headerBuf[], int chunkSize)
	{
		int outputLength = 0;
		boolean fullSize = false;
		boolean writeTimecode = true;
		boolean writeAbsTimecode = false;

		try
		{
			int streamId = amfObj.getId();
			int streamSrc = 1;

			int packetSize = hlen + dlen;
			boolean newStream = amfObj.isNew();
			long localTimecode = timecode;
			IFasterByteArrayWriteReference fastOutputWriter = null;

			if (out instanceof IFasterByteArrayWriteReference)
				fastOutputWriter = (IFasterByteArrayWriteReference)out;

			// A timecode going backwards counts as a new stream, the same as an explicit new flag.
			if (newStream == false)
				newStream = localTimecode < amfObj.getAbsTimecode();

			// New streams send the absolute timecode, others the delta; e.g. previous 5000 and
			// timecode 5040 gives 40, while timecode 4900 starts a new stream and sends 4900.
			if (newStream)
				localTimecode = timecode;
			else
				localTimecode = timecode - amfObj.getAbsTimecode();

			// Stored so the next call's delta is measured from this packet.
			amfObj.setAbsTimecodeLong(timecode);

			// Copy the stream id and type
			fullSize = newStream;
			amfObj.setNew(false);

			int headerSize = 1;

			// Byte 0 holds the chunk stream id; format bits are added later, or it is replaced by
			// a longer basic header for ids of 64 and above.
			headerBuf[0] = (byte)(0xFF & streamId);

			// Check if a full header is required
			if (fullSize || amfObj.getSrc() != streamSrc)
			{
				headerBuf[8] = (byte)(0xFF & streamSrc);
				headerBuf[8 + 1] = (byte)(0xFF & streamSrc >> 8);
				headerBuf[8 + 2] = (byte)(0xFF & streamSrc >> 16);
				headerBuf[8 + 3] = (byte)(0xFF & streamSrc >> 24);
				amfObj.setSrc(streamSrc);
				headerSize += 4;
				fullSize = true;
			}

			if (fullSize == true || amfObj.getSize() != packetSize)
			{
			}

			// Length as 3 big-endian bytes, then the type, in bytes 4 to 7; e.g. packetSize 70000
			// gives 0x01, 0x11, 0x70.
			headerBuf[4] = (byte)(0xFF & packetSize >> 16);
			headerBuf[4 + 1] = (byte)(0xFF & packetSize >> 8);
			headerBuf[4 + 2] = (byte)(0xFF & packetSize);
			headerBuf[4 + 3] = (byte)type;
			amfObj.setSize(packetSize);
			amfObj.setType(type);
			headerSize += 4;

			// Write timestamp if one hasn't been written yet or if the current timecode is different than the last.
			boolean timedelta = false;

			if (writeTimecode || amfObj.getTimecode() != localTimecode || amfObj.isLastSentAbsTimecode())
			{
				long timecodeValue = localTimecode;
				// The timestamp field is 24 bits; higher bits are dropped (0x1000005 becomes 5),
				// and 0xFFFFFF is sent as 0.
				timecodeValue = timecodeValue & 0x00FFFFFF;
				if (timecodeValue == 0x00FFFFFF)
					timecodeValue = 0;

				headerBuf[1] = (byte)(0xFF & timecodeValue >> 16);
				headerBuf[1 + 1] = (byte)(0xFF & timecodeValue >> 8);
				headerBuf[1 + 2] = (byte)(0xFF & timecodeValue);
				// A new stream records 0, so the stored value is a delta base only for packets
				// that followed one.
				amfObj.setTimecode(newStream ? 0 : localTimecode);
				headerSize += 3;

				timedelta = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String str = FileChunk.regionMatches(1294 / 222, "") + headerSize;
				if (headerSize <= 4)
				{
					WMSLoggerFactory.getLogger(null).error(str);
				}
				else
				{
					WMSLoggerFactory.getLogger(null).info(str);
				}
			}

			amfObj.setLastSentAbsTimecode(newStream);

			// Send the packet headers
			if (streamId >= 64)
			{
				int fcid = streamId - 64;
				int headerOverhead = 2;
				if (fcid > 255)
					headerOverhead++;

				byte[] headerBuf2 = new byte[headerOverhead];

				// Write the calculated header to the packet
				switch (headerSize)
				{
					case 1:
						headerBuf2[0] = (byte)(-64 + (headerOverhead - 2));
						break;
					case 4:
						headerBuf2[0] = (byte)(-128 + (headerOverhead - 2));
						break;
					case 8:
						headerBuf2[0] = (byte)(64 + (headerOverhead - 2));
						break;
					case 12:
						headerBuf2[0] = (byte)(0 + (headerOverhead - 2));
						break;
					default:
						break;
				}

				headerBuf2[1] = (byte)(0xFF & fcid);
				if (headerOverhead == 3)
					headerBuf2[2] = (byte)(0xFF & fcid >> 8);

				// For the fast writer the header bytes are copied into new arrays before writing,
				// instead of passing slices of headerBuf.
				if (fastOutputWriter != null)
				{
					fastOutputWriter.write(headerBuf2, 0, headerOverhead, true);
					byte[] headerBuf3 = new byte[headerSize - 1];
					System.arraycopy(headerBuf, 1, headerBuf3, 0, headerSize - 1);
					fastOutputWriter.write(headerBuf3, 0, headerBuf3.length, true);
				}
				else
				{
					out.write(headerBuf2, 0, headerOverhead);
					out.write(headerBuf, 1, headerSize - 1);
				}

				// Byte 0 of headerBuf is replaced by the longer basic header, so it is excluded
				// from the count.
				outputLength += headerSize + headerOverhead - 1;
			}
			else
			{
				// Ids below 64 keep the single-byte basic header with the format bits ORed into
				// the top two bits, e.g. 0x40 for an 8-byte header.
				switch (headerSize)
				{
					case 1:
						headerBuf[0] |= 0xC0;
						break;
					case 4:
						headerBuf[0] |= 0x80;
						break;
					case 8:
						headerBuf[0] |= 0x40;
						break;
					default:
						break;
				}

				if (fastOutputWriter != null)
				{
					byte[] headerBuf2 = new byte[headerSize];
					System.arraycopy(headerBuf, 0, headerBuf2, 0, headerSize);
					fastOutputWriter.write(headerBuf2, 0, headerBuf2.length, true);
				}
				else
					out.write(headerBuf, 0, headerSize);
				outputLength += headerSize;
			}

			if (writeAbsTimecode)
			{
				long timecodeValue = localTimecode;
				headerBuf[0] = (byte)(0xFF & timecodeValue >> 24);
				headerBuf[1] = (byte)(0xFF & timecodeValue >> 16);
				headerBuf[2] = (byte)(0xFF & timecodeValue >> 8);
				headerBuf[3] = (byte)(0xFF & timecodeValue);

				if (fastOutputWriter != null)
				{
					byte[] headerBuf2 = new byte[4];
					System.arraycopy(headerBuf, 0, headerBuf2, 0, 4);
					fastOutputWriter.write(headerBuf2, 0, headerBuf2.length, true);
				}
				else
					out.write(headerBuf, 0, 4);
				outputLength = 4;
			}

			// Streams header bytes then data bytes; a message larger than chunkSize spans several
			// chunks.
			if (packetSize > 0)
			{
				// bytes of the header and of the data written so far
				int packetPos = 0;
				int chunkWritten = 0;

				int messageSize = hlen + dlen;

				do
				{
					// Every chunk after the first begins with a type-3 basic header (0xC0) for the
					// same chunk stream id, one to three bytes as above.
					if (packetPos + chunkWritten > 0)
					{
						if (streamId >= 64)
						{
							// adjust all fcid values to account for multiple header bytes for stream IDs
							int fcid = streamId - 64;
							int headerOverhead = 2;
							if (fcid > 255)
								headerOverhead++;

							// Write the calculated header to the packet
							headerBuf[0] = (byte)(-64 + (headerOverhead - 2));
							headerBuf[1] = (byte)(0xFF & fcid);
							if (headerOverhead == 3)
								headerBuf[2] = (byte)(0xFF & fcid >> 8);

							if (fastOutputWriter != null)
							{
								byte[] headerBuf2 = new byte[headerOverhead];
								System.arraycopy(headerBuf, 0, headerBuf2, 0, headerOverhead);
								fastOutputWriter.write(headerBuf2, 0, headerBuf2.length, true);
							}
							else
								out.write(headerBuf, 0, headerOverhead);
							outputLength += headerOverhead;
						}
						else
						{
							headerBuf[0] = (byte)((byte)0xFF & (0xC0 | streamId));

							if (fastOutputWriter != null)
							{
								byte[] headerBuf2 = new byte[1];
								System.arraycopy(headerBuf, 0, headerBuf2, 0, 1);
								fastOutputWriter.write(headerBuf2, 0, headerBuf2.length, true);
							}
							else
								out.write(headerBuf, 0, 1);
							outputLength++;
						}

						if (writeAbsTimecode)
						{
							long timecodeValue = localTimecode;
							headerBuf[0] = (byte)(0xFF & timecodeValue >> 24);
							headerBuf[1] = (byte)(0xFF & timecodeValue >> 16);
							headerBuf[2] = (byte)(0xFF & timecodeValue >> 8);
							headerBuf[3] = (byte)(0xFF & timecodeValue);

							if (fastOutputWriter != null)
							{
								byte[] headerBuf2 = new byte[4];
								System.arraycopy(headerBuf, 0, headerBuf2, 0, 4);
								fastOutputWriter.write(headerBuf2, 0, headerBuf2.length, true);
							}
							else
								out.write(headerBuf, 0, 4);
							outputLength = 4;
						}
					}

					// Each chunk takes up to chunkSize bytes, header first then data. E.g. hlen
					// 10, dlen 300, chunkSize 128: chunk one holds 10 header and 118 data bytes,
					// chunk two 128 data, chunk three 54 data.
					int remaining = chunkSize;

					if (remaining > messageSize - (packetPos + chunkWritten))
						remaining = messageSize - (packetPos + chunkWritten);

					int writeSize;

					// Write the packet header next
					if (remaining > 0 && packetPos < hlen)
					{
						int headerWriteSize = remaining;

						if (headerWriteSize > hlen - packetPos)
							headerWriteSize = hlen - packetPos;

						if (fastOutputWriter != null)
							fastOutputWriter.write(header, hoffset + packetPos, headerWriteSize, true);
						else
							out.write(header, hoffset + packetPos, headerWriteSize);

						packetPos += headerWriteSize;
						writeSize = headerWriteSize;
						outputLength += writeSize;
						remaining -= writeSize;
					}

					// Write the packet data last
					if (remaining > 0 && chunkWritten < dlen)
					{
						writeSize = remaining;

						if (writeSize > dlen - chunkWritten)
							writeSize = dlen - chunkWritten;

						if (fastOutputWriter != null)
							fastOutputWriter.write(data, doffset + chunkWritten, writeSize, true);
						else
							out.write(data, doffset + chunkWritten, writeSize);

						chunkWritten += writeSize;
						outputLength += writeSize;
						remaining -= writeSize;
					}
				}
				while (packetPos + chunkWritten < messageSize);
			}
		}
		catch (Exception e)
		{
			// A write failure is logged and the count written so far is returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 35 * 41) + e.toString());
			e.printStackTrace();
		}
		return outputLength;
	}

	/**
	 * Joins the application name, instance name and stream name with no separator, for log
	 * messages. A fixed text stands in for the first two when appInstance is not set.
	 */
	public String getContextStr()
	{
		String contextStr = "";

		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "";
		else
			contextStr = FileChunk.regionMatches(64 - 25, "");

		if (stream != null)
			contextStr += stream.getName();

		return contextStr;
	}

}
