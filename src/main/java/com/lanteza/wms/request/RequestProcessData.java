/*
 * Parses a byte stream of chunked messages for one client, rebuilding whole messages from
 * interleaved chunks and routing each finished one by its type. Bytes left from the previous call
 * are joined to the new buffer first. Per-channel reassembly state lives in the client's request
 * objects, and so does the receive chunk size. Audio, video and data messages go to the matching
 * media stream. Control messages adjust client settings or queue replies. Function-type messages
 * become RequestFunction entries in the caller's list, and those still incomplete are handed back
 * to the client.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Holds only static helpers; all parse state between calls is kept on the Client, so calls for one
 * client must be made in byte-arrival order.
 */
public class RequestProcessData
{
	/**
	 * Window, in timecode units, on either side of a 24-bit timestamp wrap; an absolute header at
	 * most this far before the wrap is treated as late rather than as a jump back.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	/**
	 * One slice of bytes to parse: parsing runs from index up to myDataLen, which is an end
	 * position rather than a length when the slice shares the caller's array.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Logs first, then quietly returns if either argument is null; otherwise closes the session,
	 * swallowing close errors, and drops the client from the vhost by id.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.regionMatches(4, ""));

		if (vhost == null || client == null)
			return;

		IoSession ioSession = client.getIoSession();
		if (ioSession != null)
		{
			try
			{
				ioSession.close();
			}
			catch (Exception e)
			{
				// ignore this error
			}
		}
		vhost.removeClient(client.getClientId());
	}

	/**
	 * Parses myLen bytes starting at myOff, appending finished or in-progress RequestFunctions to
	 * functions; the buffer is always released on exit, so the caller must not touch it afterward.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer myBuffer, int myOff, int myLen, List functions)
	{
		boolean isErrorLogged = false;

		try
		{
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			// Leftover state is cleared before parsing so that only what this call fails to
			// consume is saved again at the end.
			client.clearLeftOverData();
			myBuffer.position(0);
			byte[] myData = myBuffer.array();
			ContentChunk[] ccs = null;
			if (leftOverData != null)
			{
				// When the saved message lacks leftOverMissing bytes and this buffer holds them,
				// the first slice is completed with exactly those bytes and the rest is parsed in
				// place. Example: 5 leftover bytes, 3 missing, myOff 0, myLen 10 gives an 8-byte
				// first slice and a second slice from 3 to 10.
				if (leftOverMissing > 0 && leftOverMissing <= myLen)
				{
					// A second slice is needed only when bytes remain after the missing ones; when
					// missing equals myLen the whole buffer goes into the first slice.
					ccs = new ContentChunk[leftOverMissing < myLen ? 2 : 1];
					ccs[0] = new ContentChunk();
					ccs[0].myDataLen = leftOverData.length + leftOverMissing;
					ccs[0].myData = new byte[ccs[0]
							.myDataLen];
					System.arraycopy(leftOverData, 0, ccs[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, myOff, ccs[0].myData, leftOverData.length, leftOverMissing);
					if (ccs.length > 1)
					{
						ccs[1] = new ContentChunk();
						ccs[1].myDataLen = (myOff + myLen);
						ccs[1].myData = myData;
						ccs[1].index = (myOff + leftOverMissing);
					}
				}
				else
				{
					// If the missing count is unknown (zero) or larger than this buffer,
					// everything is merged and parsed from the start; any still-incomplete tail is
					// saved again.
					ccs = new ContentChunk[1];
					ccs[0] = new ContentChunk();
					ccs[0].myDataLen = leftOverData.length + myLen;
					ccs[0].myData = new byte[ccs[0]
							.myDataLen];
					System.arraycopy(leftOverData, 0, ccs[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, myOff, ccs[0].myData, leftOverData.length, myLen);
				}
			}
			else
			{
				// With no leftover, the caller's array is parsed directly, without copying, from
				// myOff to myOff + myLen.
				ccs = new ContentChunk[1];
				ccs[0] = new ContentChunk();
				ccs[0].myDataLen = (myOff + myLen);
				ccs[0].myData = myData;
				ccs[0].index = myOff;
			}
			// Functions left partial by the previous call are restored both to the pending map, so
			// new chunks append to them, and to the output list, so they keep their place.
			Map pendingFunctions = new HashMap();
			Map tmpPendingFunctions = client.getPartialFunctions();
			Iterator it = tmpPendingFunctions.keySet().iterator();
			while (it.hasNext())
			{
				Integer objectNumber = (Integer)it.next();
				pendingFunctions.put(objectNumber, tmpPendingFunctions.get(objectNumber));
				functions.add(tmpPendingFunctions.get(objectNumber));
			}
			client.clearPartialFunctions();
			List reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			// Local copy that a set-chunk-size message updates mid-call so that later chunks in
			// the same buffer use the new size at once.
			int receiveChunkSize = client.getReceiveChunkSize();

			IMediaStream stream = null;
			// Caches the last resolved stream id so consecutive media messages on one stream skip
			// the lookup.
			int lastStream = -1;

			AMFObj obj = null;
			int lastNumber = -1;
			int lastHeaderSize = -1;
			int lastType = 0;

			for (int k = 0; k < ccs.length; k++)
			{
				int index = ccs[k].index;
				byte[] data = ccs[k].myData;
				int myDataLen = ccs[k].myDataLen;
				int missing;
				// Each pass consumes one chunk. Any break out of this loop first rewinds index to
				// the chunk start, so that chunk is saved as leftover.
				do
				{
					missing = 0;
					int startIndex = index;
					int headerSize = 1;
					// The top two bits of the first byte select the header length: 12 for a full
					// header, 8 without the stream id, 4 with the timecode only, and 1 to reuse
					// everything.
					switch (data[index] & 0xC0)
					{
						case 0x00:
							headerSize = 12;
							break;
						case 0x40:
							headerSize = 8;
							break;
						case 0x80:
							headerSize = 4;
							break;
						case 0xC0:
							headerSize = 1;
							break;
						default:
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.substring("", 70);

							String dataString = "";
							if (startIndex >= 0 && startIndex >= 0)
							{
								int dumpLen = 128;
								if (dumpLen > myDataLen - startIndex)
									dumpLen = myDataLen - startIndex;
								if (dumpLen > 0)
									dataString = BufferUtils.encodeHexString(data, startIndex, dumpLen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
									Base64.substring("", 675) + client.getClientId() + "" + flashVer
											+ Base64.substring("", 5) + (data[index] & 0xC0) + Base64.substring("", -43) + dataString);

							if (!isErrorLogged)
								isErrorLogged = true;
							disconnectClient(vhost, client);
							break;
					}
					// extra bytes of an extended object id
					int idSize = 0;
					// The low six bits give the channel number; values 0 and 1 mean one or two
					// extra id bytes follow, and the id is 64 plus their value.
					int number = data[index] & 0x3F;
					if (number <= 1)
					{
						index++;
						idSize += number + 1;
						if (index + idSize > myDataLen)
						{
							index = startIndex;
							break;
						}
						// index sits just past the basic byte; after reading, it is left on the
						// last id byte so the shared increment below steps past it.
						number = 64 + BufferUtils.byteArrayToInt(data, index, idSize, true);
						index += (idSize - 1);
					}
					// Channel state persists in reqAMFObjs across calls, and the list is padded
					// with nulls so the channel number can be used as an index.
					if (lastNumber != number)
					{
						if (number < reqAMFObjs.size())
						{
							obj = (AMFObj)reqAMFObjs.get(number);
						}
						else
						{
							obj = null;
						}
						if (obj == null)
						{
							obj = new AMFObj(number, client.getObjectEncoding());
							while (reqAMFObjs.size() <= number)
								reqAMFObjs.add(null);
							reqAMFObjs.set(number, obj);
						}
						lastNumber = number;
					}
					// A header cut off by the end of the data is not parsed partly; the chunk is
					// deferred whole until more bytes arrive.
					if (index + headerSize + idSize > myDataLen)
					{
						index = startIndex;
						break;
					}
					index++;
					long timecode = -1;
					// Only headers of 4 or more bytes carry a 3-byte timecode; the all-ones value
					// 16777215 flags a 4-byte extended timecode after the header.
					if (headerSize >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(data, index, 3, false);
						obj.setLongTimecode(timecode == 16777215);
						index += 3;
					}
					if (headerSize >= 8)
					{
						obj.setSize(BufferUtils.byteArrayToInt(data, index, 3, false));
						index += 3;
						obj.setType(data[index] & 0xFF);
						index++;
					}
					if (headerSize == 12)
					{
						obj.setSrc(BufferUtils.byteArrayToInt(data, index, 4, true));
						index += 4;
					}
					// The extended flag stays on the channel until its message completes, so
					// 1-byte-header continuation chunks also read the 4-byte extension.
					if (obj.isLongTimecode())
					{
						if (index + 4 > myDataLen)
						{
							index = startIndex;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(data, index, 4, false);
						index += 4;
					}
					int nSrc = obj.getSrc();
					int type = obj.getType();
					int chunkSize = receiveChunkSize;
					// A header of 4 or more bytes starts a new message on the channel, so any
					// bytes buffered from an unfinished one are dropped.
					if (headerSize >= 4)
						obj.clearByteContainer();
					int chunkMissing = obj.getSize() - obj.getByteContainerLevel();
					// A negative remainder means the announced size is smaller than the bytes
					// already held; the client is disconnected and the chunk is treated as empty.
					if (chunkMissing < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = Base64.substring("", 33);

						String dataString = "";
						if (startIndex >= 0 && startIndex >= 0)
						{
							int dumpLen = 128;
							if (dumpLen > myDataLen - startIndex)
								dumpLen = myDataLen - startIndex;
							if (dumpLen > 0)
								dataString = BufferUtils.encodeHexString(data, startIndex, dumpLen);
						}

						WMSLoggerFactory.getLogger(RequestProcessData.class).error(
								Base64.substring("", 43) + client.getClientId() + "" + flashVer
										+ Base64.substring("", 5) + headerSize + "" + obj.getByteContainerLevel() + ""
										+ dataString);

						if (!isErrorLogged)
							isErrorLogged = true;
						disconnectClient(vhost, client);
						chunkMissing = 0;
					}
					// A chunk never carries more than the chunk size nor more than the message
					// still needs. Example: size 300 and chunk size 128 give chunks of 128, 128
					// and 44.
					if (chunkSize > chunkMissing)
						chunkSize = chunkMissing;
					// missing records how many payload bytes are absent, so the next call can
					// complete this chunk from its own buffer alone.
					if (index + chunkSize > myDataLen)
					{
						missing = chunkSize - (myDataLen - index);
						index = startIndex;
						break;
					}
					// A timecode of -1 means a 1-byte header, which reuses the channel's stored
					// delta; 4- and 8-byte headers replace that delta.
					if (timecode == -1)
					{
						timecode = obj.getTimecode();
					}
					else if (headerSize < 12 && !obj.isLongTimecode())
					{
						obj.setTimecode(timecode);
					}
					// The absolute timecode is set only on a message's first chunk; continuation
					// chunks keep it unchanged.
					if (obj.isByteContainerEmpty())
					{
						long absTimecode = obj.getAbsTimecode();
						String dataString = "";
						if (obj.isLongTimecode())
						{
							obj.setAbsTimecodeLong(timecode);
							dataString = Base64.substring("", 3);
						}
						else if (headerSize == 12)
						{
							// Splits the current absolute time into the part above 24 bits and the
							// low 24 bits, to see whether a recent wrap has just happened.
							long tcAbs0 = obj.getAbsTimecode();
							long tcAbs = tcAbs0 & ~0xFFFFFFL;
							long tcAbsLow = tcAbs0 & 0x00000000FFFFFF;
							// 16776966 is 16777216 minus TIMEROLLOVERSLOP. Example: absolute
							// 16777316 (high 16777216, low 100) with incoming 16777000 stays at
							// 16777000 instead of leaping forward by nearly a full wrap.
							if (tcAbs > 0 &&
							// late timecode from just before the last 24-bit rollover
									tcAbsLow <= TIMEROLLOVERSLOP && timecode >= 16776966)
							{
								long newTimecode = tcAbs - 16777216 + timecode;
								obj.setAbsTimecodeLong(newTimecode);
								dataString = FileChunk.regionMatches(44, "");
								WMSLoggerFactory
										.getLogger(RequestProcessData.class)
										.warn(FileChunk.regionMatches(459, "")
												+ tcAbs
												+ FileChunk.regionMatches(134, "")
												+ tcAbsLow
												+ Base64.substring("", 62)
												+ timecode
												+ Base64.substring("", 94)
												+ newTimecode);
							}
							else
							{
								obj.setAbsTimecodeShort(timecode);
								if (absTimecode == 0)
									obj.setTimecode(timecode);
								dataString = FileChunk.regionMatches(615, "");
							}
						}
						else
						{
							// 4- and 8-byte headers and continuation headers carry a delta that is
							// added to the previous absolute time.
							obj.incAbsTimecode(timecode);
							dataString = Base64.substring("", 210);
						}
					}
					List<AMFObjChunk> objectChunks = null;
					// The per-client chunk counter stamps each channel with when it last received
					// data, for the stall check below.
					long offset = client.incAndGetLastReqChunkCounter();
					AMFObjChunk objectChunk1 = null;
					obj.addChunk(data, index, chunkSize);
					obj.incByteContainerLevel(chunkSize);
					obj.setChunkCounter(offset);
					// When the container becomes full the message is complete; its chunk list is
					// taken before the container is reset, and the extended-timecode flag is
					// cleared for the next message.
					boolean isTag = obj.isByteContainerFull();
					if (isTag)
					{
						objectChunks = obj.getChunks();
						if (objectChunks.size() > 0)
							objectChunk1 = (AMFObjChunk)objectChunks.get(0);
						obj.clearByteContainer();
						obj.setLongTimecode(false);
					}
					// On every 100th chunk, totals the bytes buffered in channels above 63 that
					// did not receive this chunk, and disconnects the client when they exceed its
					// positive pending-read limit.
					if (offset % 100 == 0)
					{
						long totalMissing = 0;
						long totalMissingNS = 0;
						long oldestMissing = 0;
						for (int i = 0; i < reqAMFObjs.size(); i++)
						{
							AMFObj obj1 = (AMFObj)reqAMFObjs.get(i);
							if (obj1 == null)
								continue;
							long bt = obj1.getByteContainerLevel();
							if (bt <= 0)
								continue;
							totalMissing += bt;
							if (obj1.getChunkCounter() != offset)
							{
								if (obj1.getId() <= 63)
									continue;
								long missingAge = offset - obj1.getChunkCounter();
								if (missingAge > oldestMissing)
									oldestMissing = missingAge;
								totalMissingNS += bt;
							}
						}
						long maxBytes = client.getMaximumPendingReadBytes();
						if (maxBytes > 0 && totalMissingNS > maxBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.regionMatches(141, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
									Base64.substring("", 855) + client.getClientId() + "" + flashVer
											+ Base64.substring("", 369) + type + Base64.substring("", 6) + obj.getSize() + Base64.substring("", 7)
											+ totalMissingNS + "" + maxBytes);
							disconnectClient(vhost, client);
						}
					}
					if (isTag)
					{
						// Types 8, 9, 18 and 15 on a nonzero stream id are handed to the media
						// stream; 18 and 15 are also handled as functions below.
						if ((type == 8 || type == 9 || type == 18 || type == 15) && nSrc > 0)
						{
							if (nSrc != lastStream)
							{
								stream = streams.getStream(client, nSrc);
							}
							if (stream != null)
							{
								IClient nsClient = stream.getClient();
								// A stream owned by another client is ignored, and the cache is
								// reset so the next message looks it up again.
								if (nsClient != null && nsClient.getClientId() != client.getClientId())
								{
									stream = null;
								}
							}
							if (stream != null)
							{
								lastStream = nSrc;
								int tagSize = obj.getSize();
								if (type == 8)
								{
									stream.setAudioSize(tagSize);
									stream.setAudioTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									Iterator<AMFObjChunk> chunkIterator = objectChunks.iterator();
									while (chunkIterator.hasNext())
									{
										AMFObjChunk chunk = chunkIterator.next();
										stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									}

								}
								else if (type == 9)
								{
									stream.setVideoSize(tagSize);
									stream.setVideoTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									Iterator<AMFObjChunk> chunkIterator = objectChunks.iterator();
									while (chunkIterator.hasNext())
									{
										AMFObjChunk chunk = chunkIterator.next();
										stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									}

								}
								else if (type == 18 || type == 15)
								{
									stream.setDataType(type);
									stream.setDataSize(tagSize);
									stream.setDataTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
									Iterator<AMFObjChunk> chunkIterator = objectChunks.iterator();
									while (chunkIterator.hasNext())
									{
										AMFObjChunk chunk = chunkIterator.next();
										stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									}
								}
								// Byte count estimate: payload plus header plus one extra header
								// byte per further chunk. Example: size 300, header 12, chunk size
								// 128 gives 300 + 12 + 2 = 314.
								int inBytes = tagSize + headerSize + (tagSize / receiveChunkSize);
								client.incrementMediaInBytes(inBytes);
								stream.incrementMediaInBytes(inBytes);
							}
							else
							{
								lastStream = -1;
							}
						}
						if (type != 8 && type != 9)
						{
							if (type == 1)
							{
								// The new chunk size is read from the first payload chunk; values
								// of zero or below keep the current size, and the result is stored
								// on the client for later calls.
								if (objectChunk1 != null)
								{
									int newChunkSize = BufferUtils.byteArrayToInt(objectChunk1.buffer, objectChunk1.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (type == 3)
							{
								int value = 0;
								if (objectChunk1 != null)
									value = BufferUtils.byteArrayToInt(objectChunk1.buffer, objectChunk1.offset);

							}
							else if (type == 4)
							{
								int eventType = 0;
								if (objectChunk1 != null)
									eventType = BufferUtils.byteArrayToInt(objectChunk1.buffer, objectChunk1.offset, 2);
								// The first two payload bytes hold an event type: 3 carries a
								// stream id and buffer length, 6 gets a reply queued, and 7
								// reports a ping result for the id read.
								if (eventType == 3)
								{
									int streamId = 0;
									int bufferLength = 0;
									if (objectChunk1 != null)
									{
										streamId = BufferUtils.byteArrayToInt(objectChunk1.buffer, objectChunk1.offset + 2, 4);
										bufferLength = BufferUtils.byteArrayToInt(objectChunk1.buffer, objectChunk1.offset + 6, 4);
									}
									// Stream id 0 sets the client-wide buffer time; any other id
									// becomes a synthetic type-20 function addressed to that
									// stream.
									if (streamId == 0)
									{
										client.setBufferTime(bufferLength);
									}
									else
									{
										AMFDataList list = new AMFDataList();
										list.add(new AMFDataItem(FileChunk.regionMatches(108, "")));
										list.add(new AMFDataItem(0.0));
										list.add(new AMFDataItem());
										list.add(new AMFDataItem((double)bufferLength));
										byte[] amfData = list.serialize();
										RequestFunction function = new RequestFunction();
										function.setSize(amfData.length);
										function.setSrc(streamId);
										function.setType(20);
										function.setTimecode(obj.getAbsTimecode());
										function.setWmsNumber(number);
										function.addData(amfData, 0, amfData.length);
										functions.add(function);
									}
								}
								else if (eventType == 6)
								{
									int streamId = 0;
									if (objectChunk1 != null)
										streamId = BufferUtils.byteArrayToInt(objectChunk1.buffer, objectChunk1.offset + 2, 4);
									// The reply carries no payload bytes.
									byte[] userdata =
									{};
									ResponseFunction pingResp = new ResponseFunction(client);
									pingResp.addBytes(userdata);
									client.getRespFunctions().add(pingResp);
								}
								else if (eventType == 7)
								{
									int streamId = 0;
									if (objectChunk1 != null)
										streamId = BufferUtils.byteArrayToInt(objectChunk1.buffer, objectChunk1.offset + 2, 4);
									client.handlePingResult(streamId, true);
								}
							}
							else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
							{
								// Functions are keyed by channel number, so one message can build
								// up over several calls through the partial-function handoff.
								Integer objNumber =
										new Integer(number);
								RequestFunction function = (RequestFunction)pendingFunctions.get(objNumber);
								// A function message with no positive size is logged and the
								// client is disconnected; parsing of the buffer still carries on.
								if (obj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = FileChunk.regionMatches(105, "");

									String dataString = "";
									int dumpLen = 0;
									if (startIndex >= 0 && objectChunk1 != null)
										dataString = BufferUtils.encodeHexString(objectChunk1.buffer, objectChunk1.offset, objectChunk1.len);

									WMSLoggerFactory.getLogger(RequestProcessData.class).error(
											FileChunk.regionMatches(441, "") + client.getClientId() + ""
													+ flashVer + Base64.substring("", 3) + type
													+ FileChunk.regionMatches(6, "") + obj.getSize() + "" + dataString);

									if (!isErrorLogged)
										isErrorLogged = true;
									disconnectClient(vhost, client);
								}
								boolean newFunction = function == null;
								if (newFunction)
								{
									newFunction = true;
								}
								if (newFunction)
								{
									function = new RequestFunction();
									function.setSize(obj.getSize());
									function.setSrc(obj.getSrc());
									function.setType(type);
									function.setTimecode(obj.getAbsTimecode());
									function.setWmsNumber(number);
									function.setHeaderSize(headerSize);

									pendingFunctions.put(objNumber, function);
									// Only functions with a positive size are put into the output
									// list; all new ones still go into the pending map.
									if (obj.getSize() > 0)
										functions.add(function);
								}
								if (function != null)
								{
									Iterator<AMFObjChunk> chunkIterator = objectChunks.iterator();
									while (chunkIterator.hasNext())
									{
										AMFObjChunk chunk = chunkIterator.next();
										function.addData(chunk.buffer, chunk.offset, chunk.len);
									}
									// Once the message is complete, its channel no longer holds a
									// pending function, so the next message there starts a fresh
									// one.
									if (isTag)
									{
										pendingFunctions.remove(objNumber);
									}
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(
											Base64.substring("", 217));
									if (!isErrorLogged)
										isErrorLogged = true;
								}
							}
						}
					}
					// Steps past this chunk's payload to the next chunk's basic header.
					index += chunkSize;
				}
				while (index < myDataLen);
				// Only a rewind leaves bytes unread; they are copied to the client with the
				// missing count for the next call.
				if (index < myDataLen)
				{
					client.setLeftOverData(data, index, myDataLen - index, missing);
				}
			}

			// Still-partial functions are moved out of the output list and stored on the client,
			// which restores them at the start of the next call.
			Iterator iterator = functions.iterator();
			while (iterator.hasNext())
			{
				RequestFunction function = (RequestFunction)iterator.next();
				if (function.isPartial())
				{
					client.addPartialFunction(new Integer(function.getWmsNumber()), function);
					iterator.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.regionMatches(329, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every exit, including after an exception is logged, so the buffer is
			// released exactly once here.
			myBuffer.release();
		}
	}
}
