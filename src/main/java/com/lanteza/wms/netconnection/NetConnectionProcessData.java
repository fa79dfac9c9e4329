/*
 * Reassembles chunked messages from a connection's incoming bytes, putting bytes left over from
 * the previous call in front of the new ones and saving any incomplete tail back on the
 * connection. Each loop pass reads a 1-, 4-, 8- or 12-byte header chosen by the top two bits of
 * the first byte. It then appends at most one receive-chunk-size of payload to the per-channel
 * AMFObj kept in the connection's request object list, and acts once that object holds its
 * declared size. Complete audio, video and data messages go to the media stream for their source
 * id, and chunk-size and user-control messages update connection state or queue replies.
 * Invoke-type messages become RequestFunctions handed to
 * NetConnectionProcessFunctions.processFunctions. Partial functions are taken from the connection
 * at the start and stored back at the end, and the buffer is released on every path.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Only the last length bytes before the buffer's limit are parsed. After a normal return, list
	 * holds no function whose isPartial() is true.
	 */
	static public void processNextRequest(INetConnection connection, ByteBuffer buffer, int offset, int length, List list)
	{
		// Guards connection.close() so it runs at most once per call, even when several errors are
		// hit.
		boolean errored = false;
		
		try
		{

			byte data[] = null;
			int dataStart = 0;
			int pos = 0;
			int limit = 0;
			
			int nextLength = length;
			
			// Leftovers are cleared at once so they are never replayed twice. When present, they
			// are copied ahead of the new bytes into one array, e.g. 5 leftover plus 100 new bytes
			// gives limit 105 with parsing from 0.
			byte[] leftOverData = connection.getLeftOverData();
			connection.clearLeftOverData();
			
			if (leftOverData != null)
			{
				limit = leftOverData.length + nextLength;
				data = new byte[limit];
				System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
				buffer.position(buffer.limit()-nextLength);
				buffer.get(data, leftOverData.length, nextLength);
			}
			else
			{
				limit = nextLength;
				
				// The backing array is used in place when available. With limit 300 and length
				// 100, dataStart is 200 and limit stays 300; if array() throws, data stays null
				// and the bytes are copied instead.
				try
				{
					data=buffer.array();
					dataStart = buffer.limit()-nextLength;
					limit = dataStart+nextLength;
				}
				catch (Exception e)
				{
				}
				
				if (data == null)
				{
					data = new byte[nextLength];
					buffer.position(buffer.limit()-nextLength);
					buffer.get(data);
				}

			}
			
			pos = dataStart;
						
			// map is keyed by channel number. Partial functions from earlier calls move into map
			// and list and are cleared from the connection, so this call owns them until the end.
			Map map = new HashMap();
			Map pfMap = connection.getPartialFunctions();
			
			Set<Integer> pfSet = pfMap.keySet();
			Iterator<Integer> pfi = pfSet.iterator();
			while (pfi.hasNext())
			{
				Integer key = pfi.next();
				Object value = pfMap.get(key);
				map.put(key, value);
				list.add(pfMap.get(key));
			}
			connection.clearPartialFunctions();

			// Indexed by channel number and kept on the connection, so compressed headers can
			// reuse the size, type, source and timecode stored by earlier chunks and earlier
			// calls.
			List reqAMFObjs = connection.getReqAMFObjs();
			
			IMediaStream prevStream = null;
			MediaStreamMap streams = connection.getStreams();

			int receiveChunkSize = connection.getReceiveChunkSize();
			
			// prevSrc and prevStream cache the last stream lookup, so consecutive media messages
			// from one source skip the lookup.
			int prevSrc = -1;

			AMFObj amfObj = null;
			int prevWmsNumber = -1;
			int type = -1;

			while (true)
			{
				// Every exit for lack of bytes rewinds pos here, so the whole chunk, header
				// included, is kept as leftover and parsed again on the next call.
				int restartPos = pos;
				
				int headerSize = 1;
				
				// header size from the top two bits of the first byte
				switch (data[pos] & 0xC0)
				{
					case 0x00: headerSize = 12; break;
					case 0x40: headerSize = 8; break;
					case 0x80: headerSize = 4; break;
					case 0xC0: headerSize = 1; break;
					default: 
					{
						int hex = (data[pos] & 0xFF);
						
						String message = Base64.substring("Wws8q\u007fzxxl%", 693)+Integer.toHexString(hex)+Base64.substring("#kc`tm}0", 617/157)+pos;
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(message);

						if (!errored)
						{
							connection.close();
							errored = true;
						}
						break;
					}
				}

				int amfObjNumOffset = 0;
				// this check needs to be up front since a conditional pos increment follows
				int objNum = (data[pos] & 0x3F) ;
				if (objNum <= 1)
				{
					pos += 1;
					amfObjNumOffset = objNum + 1;
					
					if (pos+amfObjNumOffset > limit)
					{
						pos = restartPos;
						break;
					}
					
					objNum = 64 + BufferUtils.byteArrayToInt(data, pos, amfObjNumOffset, true);
					pos += (amfObjNumOffset - 1);
				}
				
				// Save the last used amfObj to avoid getting it in list
				if (prevWmsNumber != objNum)
				{
					amfObj = (objNum < reqAMFObjs.size()) ? (AMFObj)reqAMFObjs.get(objNum) : null;
					if (amfObj == null)
					{
						amfObj = new AMFObj(objNum, connection.getObjectEncoding());
						while (reqAMFObjs.size() <= objNum)
							reqAMFObjs.add(null);
						reqAMFObjs.set(objNum, amfObj);
					} 
					prevWmsNumber = objNum;
				}

				
				if (pos+headerSize+amfObjNumOffset > limit)
				{
					pos = restartPos;
					break;
				}

				pos++; // skip the byte we already checked
				
				long timecode = -1;

				// timecode
				if (headerSize >= 4)
				{
					timecode = BufferUtils.byteArrayToInt(data, pos, 3, false);
					amfObj.setLongTimecode(timecode==0xFFFFFF);
					pos += 3;
				}
				
				// size and type
				if (headerSize >= 8)
				{
					int size = BufferUtils.byteArrayToInt(data, pos, 3, false);
					pos += 3;
					
					amfObj.setSize(size);					
					amfObj.setType(data[pos]&0xFF);
					pos += 1;
				}
				
				if (headerSize == 12)
				{
					// Read with the same flag as the extended channel bytes, unlike the timecode
					// and size fields.
					amfObj.setSrc(BufferUtils.byteArrayToInt(data, pos, 4, true));
					pos += 4;					
				}
				
				// extended 4 byte timecode
				if (amfObj.isLongTimecode())
				{
					if (pos+4 > limit)
					{
						pos = restartPos;
						break;
					}
					timecode = BufferUtils.byteArrayToLong(data, pos, 4, false);
					amfObj.setTimecode(timecode);
					pos += 4;
				}				
				
				int src = amfObj.getSrc();
				type = amfObj.getType();
				
				int packetLen = receiveChunkSize;

				// A header of 4 bytes or more starts a new message, so a partly filled container
				// is discarded.
				if (headerSize >= 4)
				{
					amfObj.clearByteContainer();
				}
				
				// The payload of one chunk is the smaller of the chunk size and the bytes still
				// missing. With size 300, chunk size 128 and 256 bytes held, diff is 44 and
				// packetLen is 44.
				int diff = amfObj.getSize() - amfObj.getByteContainerLevel();
				
				// the container already holds more than the message size
				if (diff < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.regionMatches(536/80, "Dfl)hgcne/cxhv.5")+diff);
					if (!errored)
					{
						connection.close();
						errored = true;
						break;
					}
					diff = 0;
				}
				
				if (packetLen > diff)
					 packetLen = diff;
				
				// not enough data for this chunk yet, wait for more
				if (pos + packetLen > limit)
				{
					pos = restartPos;
					break;
				}
	
				// A 1-byte header carries no timecode and reuses the stored one. For 4- and 8-byte
				// headers the value is stored and later added as a delta, so a 1-byte header
				// repeats the previous delta.
				if (timecode == -1)
				{
					timecode = amfObj.getTimecode();
				}
				else if (headerSize < 12 && !amfObj.isLongTimecode())
				{
					amfObj.setTimecode(timecode);
				}
				
				// adjust timecode
				if (amfObj.isByteContainerEmpty())
				{
					long ctc = amfObj.getAbsTimecode();

					String ctcMsg = "";
					
					if (amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(timecode);						
						ctcMsg = Base64.substring("`b`h",48-36);
					}
					else if (headerSize == 12)
					{							
						long currentTimecode = amfObj.getAbsTimecode();
						long currentTimecodeTopBytes = (currentTimecode&0xFFFFFFFFFF000000L);
						long currentTimecodeBottomBytes = (currentTimecode&0x0000000000FFFFFFL);

						// Treats a large value arriving just after a 24-bit wrap as belonging
						// before the wrap. For current 0x1000010 and timecode 16777000, maxtc =
						// 0x1000000 - 0xFFFFFF - 1 + 16777000 = 16777000, not 0x1000000 +
						// 16777000.
						if (currentTimecodeTopBytes > 0 && currentTimecodeBottomBytes <= 250 && timecode >= 16776966L)
						{
							// step back one 24-bit wrap and add timecode
							long maxtc = currentTimecodeTopBytes - 0xFFFFFF-1 + timecode;
							amfObj.setAbsTimecodeLong(maxtc);
							ctcMsg = FileChunk.regionMatches(49*55, "pm`xo");
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.substring("M%07&71\u00165'*/8?\t/;1kr'=8347=?{><=443# /\u007ff(>/&q",19*37)+currentTimecodeTopBytes+Base64.substring("!qkkwr=",1665)+currentTimecodeBottomBytes+Base64.substring("w6<-a",247)+timecode+Base64.substring("e'#\"s",1221)+maxtc);
						}
						else
						{
							// If no absolute timecode was set yet, the value is also kept as the
							// per-chunk timecode that later 1-byte headers reuse.
							amfObj.setAbsTimecodeShort(timecode);
							if (ctc == 0)
								amfObj.setTimecode(timecode);							
							
							ctcMsg = Base64.substring("t`fx\u007f",3591);
						}						
					}
					else
					{
						amfObj.incAbsTimecode(timecode);
						ctcMsg = FileChunk.regionMatches(59-43, "y\u007fq");

					}
				}
								
				List<AMFObjChunk> amfObjChunkList = null;
				AMFObjChunk amfObjChunk = null;

				// When full, the chunk list is taken and its first chunk kept for reading control
				// fields. The container is cleared and the extended flag reset so the next
				// message's header decides it.
				amfObj.addChunk(data, pos, packetLen);
				amfObj.incByteContainerLevel(packetLen);
				boolean amfObjFull = amfObj.isByteContainerFull();

				if (amfObjFull)
				{
					amfObjChunkList = amfObj.getChunks();
					if (amfObjChunkList.size() > 0)
						amfObjChunk = amfObjChunkList.get(0);
					amfObj.clearByteContainer();
					
					amfObj.setLongTimecode(false);
				}
				
				// handle audio / video
				if (amfObjFull)
				{
					// audio, video, or data
					if ((type == 0x08 || type == 0x09 || type == 0x12 || type == 0x0F) && src > 0)
					{
						IMediaStream stream = prevStream;
						
						if (src != prevSrc)
						{
							NetConnection rtmpConnection = (NetConnection) connection;

							IMediaStream targetStream = rtmpConnection.getTargetStream();
							if (targetStream != null)
								stream = targetStream;
							else
								stream = streams.getStream(connection, src);
						}
						
						// add data to stream from chunks
						if (stream != null)
						{
							prevStream = stream;
							prevSrc = src;
							
							// Each media kind gets its size and absolute timecode before its
							// packet starts. Every chunk is then appended and counted in media-in
							// bytes.
							int size = amfObj.getSize();
							if (type == 0x08)
							{
								// audio
								stream.setAudioSize(size);
								stream.setAudioTC(amfObj.getAbsTimecode());
								stream.startAudioPacket();
								for(AMFObjChunk chunk : amfObjChunkList) 
								{
									stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)connection).incrementMediaInBytes(chunk.len);
								}
							}
							else if (type == 0x09)
							{
								// video
								stream.setVideoSize(size);
								stream.setVideoTC(amfObj.getAbsTimecode());
								stream.startVideoPacket();
								for(AMFObjChunk chunk : amfObjChunkList) 
								{
									stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)connection).incrementMediaInBytes(chunk.len);
								}
							}
							else if (type == 0x12 || type == 0x0F)
							{
								// data
								stream.setDataType(type);
								stream.setDataSize(size);
								stream.setDataTC(amfObj.getAbsTimecode());
								stream.startDataPacket();
								for(AMFObjChunk chunk : amfObjChunkList) 
								{
									stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)connection).incrementMediaInBytes(chunk.len);
								}
							}
						}
						else
						{
							// With no stream found, the next message repeats the lookup.
							prevSrc = -1;
						}
					}
					
					// audio and video were handled above
					if (type == 0x08 || type == 0x09)
					{
						// NOP
					}			
					// set chunk size
					else if (type == 0x01)
					{
						// The new size is read from the first chunk. A value of zero or less
						// closes the connection and stops parsing; otherwise it applies to the
						// rest of this buffer and is stored on the connection.
						int newChunkSize = receiveChunkSize;
						if (amfObjChunk != null)
								newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
						if (newChunkSize <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error("Invalid chunk size: "+newChunkSize);
							if (!errored)
							{
								connection.close();
								errored = true;
							}
							break;
						}
						receiveChunkSize = newChunkSize;
						connection.setReceiveChunkSize(receiveChunkSize);
						
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.regionMatches(12+126, "ynx_kluxdvW}cysJsay'>")+receiveChunkSize);
					}
					// control
					else if (type == 0x03)
					{
						int eventType=0;
						if (amfObjChunk!=null)
							eventType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
					}
					// user control
					else if (type == 0x04)
					{
						// The event type sits in the first 2 bytes, with a 4-byte stream id after
						// it. Event 0x03 also carries a 4-byte buffer length and is answered with
						// a type 0x14 function processed at once. Event 0x06 is answered with
						// event 7, and event 0x07 goes to handlePingResult.
						int pingType=0;
						if (amfObjChunk!=null)
							pingType = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);
						if (pingType == 0x03)
						{
							int streamId=0;
							int bufferLength=0;
							if (amfObjChunk!=null)
							{
								streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
								bufferLength = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+6, 4);
							}
							// send buffer time
							AMFDataList params = new AMFDataList();
							params.add(new AMFDataItem(Base64.substring("av`Wcq~|hOup{", 115-97)));
							params.add(new AMFDataItem(0.0));
							params.add(new AMFDataItem());
							params.add(new AMFDataItem((double)bufferLength));
							byte[] respData = params.serialize();
							
							RequestFunction func = new RequestFunction();
							func.setSize(respData.length);
							func.setSrc(streamId);
							func.setType(0x14);
							func.setTimecode(amfObj.getAbsTimecode());
							func.setWmsNumber(objNum);
							func.addData(respData, 0, respData.length);
							
							List processList = new ArrayList();
							processList.add(func);							
							NetConnectionProcessFunctions.processFunctions(connection, processList);
						}
						else if (pingType == 0x06)
						{
							// get streamID
							int streamId=0;
							if (amfObjChunk!=null)
							{
								streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
							}
							// reply with event type 7
							byte[] respData = new byte[] {0x02,0x00,0x00,0x00,0x00,0x00,0x06,0x04,0x00,0x00,0x00,0x00,0x00,0x07,(byte)((streamId>>24)&0xFF),(byte)((streamId>>16)&0xFF),(byte)((streamId>>8)&0xFF),(byte)((streamId)&0xFF)};
							ResponseFunction func = new ResponseFunction(connection);
							func.addBytes(respData);
							connection.getRespFunctions().add(func);
						}
						else if (pingType == 0x07)
						{
							int streamId=0;
							if (amfObjChunk!=null)
							{
								streamId = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset+2, 4);
							}
							connection.handlePingResult(streamId,true);
						}
					}
					// func invoke
					else if (type == 0x14 || type == 0x11 || type == 0x12 || type == 0x0F || type == 0x13 || type == 0x10)
					{
						// Data types 0x12 and 0x0F reach this branch as well as the media branch
						// above.
						RequestFunction func = (RequestFunction)map.get(new Integer(objNum));
						boolean newFunc = func == null;							

						if (amfObj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.regionMatches(853/199, "^`th(zcqii.ie\u007fqg}zx70w\u007fo_rpqebvjkk/=(}s{i7")+type+Base64.substring("g; 0.v",11*21)+amfObj.getSize());

							if (!errored)
							{
								connection.close();
								errored = true;
								break;
							}
						}
						
						// the whole message is in the chunk list, so always build a fresh function
						if (!newFunc)
							newFunc = true;
						
						// The whole message is in the chunk list here. The function is filled from
						// every chunk, processed at once, then removed from list and map so it is
						// not carried over as partial.
						if (newFunc)
						{
							func = new RequestFunction();
							func.setSize(amfObj.getSize());
							func.setSrc(amfObj.getSrc());
							func.setType(type);							
							func.setTimecode(amfObj.getAbsTimecode());
							func.setWmsNumber(objNum);
							map.put(new Integer(objNum), func);
							if (amfObj.getSize() > 0)
								list.add(func);							
						}
						
						if (func != null)
						{
							for(AMFObjChunk chunk : amfObjChunkList)
							{
								func.addData(chunk.buffer, chunk.offset, chunk.len);
							}
							
							if (amfObjFull)
							{
								List processList = new ArrayList();
								processList.add(func);
								NetConnectionProcessFunctions.processFunctions(connection, processList);
								list.remove(func);
								map.remove(new Integer(objNum));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.regionMatches(1484/223, "@rfj~bcc.bybazzr"));
						}
					}
				}
				// Loops while unread bytes remain; the break at the end leaves pos equal to limit.
				pos += packetLen;
				
				if (pos < limit)
					continue;
				break;
			}
						
			// The unread tail is kept for the next call, e.g. limit 105 and pos 90 saves 15 bytes.
			if (pos < limit)
			{
				connection.setLeftOverData(data, pos, limit-pos);
			}
			
			// Functions still partial go back to the connection under their channel number and
			// leave list.
			Iterator i = list.iterator();
			while (i.hasNext())
			{
				RequestFunction func = (RequestFunction)i.next();
				if (func.isPartial())
				{
					connection.addPartialFunction(new Integer(func.getWmsNumber()), func);
					i.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and not rethrown, so the caller never sees them.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.regionMatches(17*45, "-,0cdqpJ`~sZl{~i~z50t`a{g,7")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Released on every path, errors included, so callers must not read the buffer after
			// this call.
			buffer.release();
		}
	}
}
