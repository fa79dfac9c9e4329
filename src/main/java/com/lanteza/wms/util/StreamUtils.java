/*
 * Provides static helpers for stored streams and stream output. Some open a media reader to report
 * a stored stream's duration in seconds, or a bitrate derived from its length. Two write one
 * message as header bytes followed by the payload in chunks. Another loads stream definitions from
 * an XML file into a StreamList. The duration and bitrate helpers each pick a reader from the
 * vhost's reader list by extension, initialise it against the storage path, read it, close it, and
 * return 0.0 on any failure. The two output methods share a header layout in the caller's buffer
 * and keep per-channel state in an AMFObj between calls, so calls for one channel must come in
 * send order.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{

	/**
	 * Returns the stored stream's duration in seconds: the reader reports milliseconds, so 90500
	 * becomes 90.5. It stays 0.0 when no reader exists for the stream's extension or when any step
	 * throws; the exception is only logged.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double streamDuration = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try
		{
			// The reader is chosen by the stream's extension from the vhost's registered readers;
			// a null result means that extension has no reader, and the method returns 0.0.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String streamFileFullPath = appInstance.getStreamStoragePath();
				// The reader must be initialised with the application's storage path and the
				// stream name before getDuration or getLength are read.
				mediaReader.init(appInstance, stream, stream.getExt(), streamFileFullPath, stream.getName());
				streamDuration = mediaReader.getDuration() / 1000.0;
				mediaReader.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 7 - -42) + appInstance + "" + streamName + Base64.substring("", 51 * 19) + ex.toString());
		}

		return streamDuration;
	}

	/**
	 * Derives the bitrate as length times eight divided by the duration in seconds. With a length
	 * of 1000000 and a duration of 8000 ms, that is 8000000 / 8.0 = 1000000.0. Returns 0.0 on zero
	 * duration, on a missing reader, or when a step throws.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double bitrate = 0.0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String streamFileFullPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), streamFileFullPath, stream.getName());
				double duration = mediaReader.getDuration() / 1000.0;
				long length = mediaReader.getLength();
				// Guards the division, so a zero duration leaves the bitrate at 0.0 instead of
				// giving Infinity or NaN in double arithmetic.
				if (duration != 0)
					bitrate = (length * 8.0) / duration;
				mediaReader.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.regionMatches(25 * 27, "") + appInstance + "" + streamName + FileChunk.regionMatches(-65 - 42, "") + ex.toString());
		}

		return bitrate;
	}

	/**
	 * Variant for a stream name with no live IMediaStream. The name is split into file name and
	 * extension, a disconnected stream object is built to satisfy the reader's init, and the
	 * duration in seconds is read as in the stream-based overload.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		double streamDuration = 0.0;

		String streamExtToCheck = Base64.substring("", 14 + 14);
		String queryString = "";
		String filename = null;

		// decodeStreamExtension gets the default extension set just above; its result holds the
		// file name at index 0 and the extension used for the reader at index 1.
		String[] fileAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExtToCheck);
		filename = fileAndExt[0];
		streamExtToCheck = fileAndExt[1];

		// A name containing this marker is flagged as encrypted and is not split at the query
		// index below.
		boolean isEncrypted = filename.indexOf(FileChunk.regionMatches(37 * 63, "")) >= 0;

		int queryIdx = filename.indexOf("");
		if (!isEncrypted && queryIdx >= 0)
		{
			queryString = filename.substring(queryIdx + 1);
			filename = filename.substring(0, queryIdx);
		}

		String mediaCacheId = null;
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtToCheck);
			if (mediaReader != null)
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				// The reader's init needs an IMediaStream. A MediaStreamDisconnected is
				// initialised on the application's stream map with id 0 and fresh properties, then
				// named with the decoded file, extension and query string; mediaCacheId stays
				// null.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(filename, mediaCacheId, streamExtToCheck, queryString, 0.0, -1.0, 1);

				String streamFileFullPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExtToCheck, streamFileFullPath, filename);

				streamDuration = mediaReader.getDuration() / 1000.0;
				mediaReader.close();
			}
		}
		catch (Exception ex)
		{
			// Logs the decoded file name rather than the raw stream name passed in.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 469 / 150) + appInstance + "" + filename + FileChunk.regionMatches(312 / 84, "") + ex.toString());
		}

		return streamDuration;
	}

	/**
	 * Same steps as the name-based getStreamLength, but it returns length times eight over the
	 * duration in seconds. It leaves 0.0 on zero duration, on a missing reader or on any
	 * exception.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		double bitrate = 0.0;

		String streamExtToCheck = Base64.substring("", 54 + 66);
		String queryString = "";
		String filename = null;

		String[] fileAndExt = ModuleUtils.decodeStreamExtension(streamName, streamExtToCheck);
		filename = fileAndExt[0];
		streamExtToCheck = fileAndExt[1];

		boolean isEncrypted = filename.indexOf(FileChunk.regionMatches(98 + 88, "")) >= 0;

		int queryIdx = filename.indexOf("");
		if (!isEncrypted && queryIdx >= 0)
		{
			queryString = filename.substring(queryIdx + 1);
			filename = filename.substring(0, queryIdx);
		}

		String mediaCacheId = null;
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtToCheck);
			if (mediaReader != null)
			{
				MediaStreamMap streamMap = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(filename, mediaCacheId, streamExtToCheck, queryString, 0.0, -1.0, 1);

				String streamFileFullPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExtToCheck, streamFileFullPath, filename);

				double duration = mediaReader.getDuration() / 1000.0;
				long length = mediaReader.getLength();
				if (duration != 0)
					bitrate = (length * 8.0) / duration;
				mediaReader.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.regionMatches(32 + 81, "") + appInstance + "" + filename + Base64.substring("", 45 * 11) + ex.toString());
		}

		return bitrate;
	}

	/**
	 * Directly output bytes. CAUTION: this method updates AMFObj's timecode, type and size.
	 * 
	 * @param b
	 *            the AMF bitstream
	 * @param bi
	 *            bitstream information - { type,size,timecode}
	 * @param newpacket
	 *            new packet
	 * @param clen
	 *            message source id
	 * @param os
	 *            outputstream
	 * @param ost
	 *            object timecode/size/type/id
	 * @param hbuf
	 *            header bytes buffer
	 * @param xbuf
	 *            max chunksize for this AMF stream
	 */
	public static int directOutput(byte[] b, int[] bi, boolean newpacket, int clen, OutputStream os, AMFObj ost, byte[] hbuf, int xbuf)
	{
		// Writes one message as a header followed by the body in chunks of at most xbuf bytes, and
		// returns the bytes written. hbuf needs at least 12 bytes: index 0 is the basic header,
		// 1-3 the timecode, 4-6 the body size, 7 the type, and 8-11 the source id, least
		// significant byte first.
		int totalbytes = 0;
		try
		{
			// j counts the header bytes to send: 1 for the basic header, plus 4 for the source id,
			// 4 for size and type, and 3 for the timecode.
			int j = 1;
			int streamid = 0;

			long streamts = 0;
			int streamtype = 0;
			int streambl = 0;

			// read stream ts
			streamts = (long) (bi[2] & 0xffffffffL);
			// read body size
			streambl = bi[1];
			// read stream type
			streamtype = (int) bi[0];

			// Only the low eight bits of the id go into hbuf[0]; ids of 64 and above get the
			// two-byte basic header below.
			streamid = ost.getId();

			// A pending new flag on the AMFObj forces a full header once and is cleared here, so
			// later messages on this object can use the shorter form.
			newpacket |= ost.isNew();
			ost.setNew(false);

			hbuf[0] = (byte) (streamid & 0xff);
			// The source id is sent for a new message or when it differs from the last source sent
			// on this object; the new source is remembered for the next comparison.
			if (newpacket || ost.getSrc() != clen)
			{
				int msgsrc = clen;
				// bytes 8-11 are the destination
				hbuf[8] = (byte) (msgsrc & 0xff);
				hbuf[9] = (byte) ((msgsrc >> 8) & 0xff);
				hbuf[10] = (byte) ((msgsrc >> 16) & 0xff);
				hbuf[11] = (byte) ((msgsrc >> 24) & 0xff);
				ost.setSrc(clen);
				j += 4;
				newpacket = true;
			}

			if (newpacket)
			{
			}
			else
			{
				if (ost.getSize() == streambl)
				{

				}
			}

			// totalsize
			hbuf[4] = (byte) ((streambl >> 16) & 0xff);
			hbuf[5] = (byte) ((streambl >> 8) & 0xff);
			hbuf[6] = (byte) (streambl & 0xff);

			// totaltype
			hbuf[7] = (byte) streamtype;

			// Size and type are always written and stored, so j is now 9 with the source id or 5
			// without.
			ost.setSize(streambl);
			ost.setType(streamtype);
			j += 4;

			long logticks = streamts & 0xffffffffL;
			boolean streamabstimecode = false;
			// the timecode is always written
			boolean writetimecode = true;

			// writetimecode is true, so this block always runs. j ends at 12 with the source id or
			// 8 without, and the format switches below are reached with those values.
			if (writetimecode || ost.getTimecode() != logticks)
			{
				// Timecodes of 0xFFFFFF and above do not fit the three-byte field, so it is filled
				// with 0xFF bytes. The full four-byte value is then sent after the header and
				// after every continuation header. For example, 20000000 takes this path, while
				// 1000 is written as 00 03 E8.
				if (logticks >= (1 << 24) - 1)
				{
					// timecode
					hbuf[1] = -1;
					hbuf[2] = -1;
					hbuf[3] = -1;
					streamabstimecode = true;
				}
				else
				{
					// timecode
					hbuf[1] = (byte) ((logticks >> 16) & 0xff);
					hbuf[2] = (byte) ((logticks >> 8) & 0xff);
					hbuf[3] = (byte) (logticks & 0xff);
				}

				ost.setTimecode(logticks);
				j += 3;

				newpacket = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String hdrsizestr = FileChunk.regionMatches(416 / 70, "") + j;

				if (j <= 4)
					WMSLoggerFactory.getLogger((Class<?>) null).error(hdrsizestr);
				else
					WMSLoggerFactory.getLogger((Class<?>) null).info(hdrsizestr);
			}

			// Ids of 64 and above use a two-byte basic header: the format bits with a zero id
			// field, then the id minus 64. For id 70 with j of 8, this writes 0x40 and 6, then
			// hbuf bytes 1 to 7: nine bytes, which is j + 1.
			if (streamid >= 64)
			{
				byte[] hbufExt = new byte[2];
				switch (j)
				{
					// new
					case 12:
						hbufExt[0] = 0;
						break;
					// delta
					case 8:
						hbufExt[0] = (byte) 0x40;
						break;
					// continue
					case 4:
						hbufExt[0] = (byte) 0x80;
						break;
					// basic header only
					case 1:
						hbufExt[0] = (byte) 0xc0;
						break;
				}
				hbufExt[1] = (byte) ((streamid - 64) & 0xff);
				os.write(hbufExt, 0, 2);
				os.write(hbuf, 1, j - 1);
				totalbytes += j + 1;
			}
			else
			{
				// The two high bits of the first byte select the header form (0x00 full, 0x40
				// without the source id); the low six bits already hold the id.
				switch (j)
				{
					// new
					case 12:
						hbuf[0] |= 0x00;
						break;
					// delta
					case 8:
						hbuf[0] |= 0x40;
						break;
					// continue
					case 4:
						hbuf[0] |= 0x80;
						break;
					// basic header only
					case 1:
						hbuf[0] |= 0xc0;
						break;
				}
				os.write(hbuf, 0, j);
				totalbytes += j;
			}

			// The extended timecode reuses hbuf bytes 0-3, so hbuf no longer holds the header
			// after this point.
			if (streamabstimecode)
			{
				// timecode
				hbuf[0] = (byte) ((logticks >> 24) & 0xff);
				hbuf[1] = (byte) ((logticks >> 16) & 0xff);
				hbuf[2] = (byte) ((logticks >> 8) & 0xff);
				hbuf[3] = (byte) (logticks & 0xff);
				os.write(hbuf, 0, 4);
				totalbytes += 4;
			}

			// chunking
			if (streambl > 0)
			{
				// Sends the body in slices of at most xbuf bytes. Every slice but the first is
				// preceded by a 0xc0 continuation header, two bytes for ids of 64 and above. A
				// 300-byte body with xbuf 128 goes out as 128, 128 and 44 bytes, with two
				// continuation headers. xbuf must be positive for the loop to advance.
				int fpp = 0;
				int c = streambl;
				int blockcount = 0;
				do
				{
					if (fpp > 0)
					{
						if (streamid >= 64)
						{
							hbuf[0] = (byte) 0xc0;
							hbuf[1] = (byte) ((streamid - 64) & 0xff);
							os.write(hbuf, 0, 2);
							totalbytes += 2;
						}
						else
						{
							hbuf[0] = (byte) (0xc0 | ((byte) (streamid & 0xff)));
							os.write(hbuf, 0, 1);
							totalbytes += 1;
						}
						if (streamabstimecode)
						{
							// timecode
							hbuf[0] = (byte) ((logticks >> 24) & 0xff);
							hbuf[1] = (byte) ((logticks >> 16) & 0xff);
							hbuf[2] = (byte) ((logticks >> 8) & 0xff);
							hbuf[3] = (byte) (logticks & 0xff);
							os.write(hbuf, 0, 4);
							totalbytes += 4;
						}
					}
					int maxpossible = xbuf;
					if (maxpossible > c - fpp)
					{
						maxpossible = c - fpp;
					}
					os.write(b, fpp, maxpossible);
					totalbytes += maxpossible;
					fpp += maxpossible;
				}
				while (fpp != c);
			}
		}
		catch (Exception e)
		{
			// Write failures are logged with a stack trace and not rethrown, so the caller only
			// sees the byte count reached so far.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 1365 / 231) + e.toString());
			e.printStackTrace();
		}

		return totalbytes;
	}

	/**
	 * Overload that uses the buffered write path whenever os implements
	 * IFasterByteArrayWriteReference.
	 */
	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfPacket, long streamTimecode, AMFObj amfObj, byte[] chunkBuffer, int chunkSize)
	{
		return packetOutput(os, stream, amfPacket, streamTimecode, amfObj, chunkBuffer, chunkSize, true);
	}

	/**
	 * Writes one AMFPacket's data as a header plus chunks of at most chunkSize bytes, and returns
	 * the byte count, tracking per-channel state in amfObj. Unlike directOutput, the timecode
	 * field holds a delta from the channel's last absolute timecode unless a full header is
	 * forced. Writes go through the buffered interface when allowed.
	 */
	public static int packetOutput(OutputStream os, IMediaStream stream, AMFPacket amfPacket, long streamAbsoluteTimecode, AMFObj amfObj, byte[] chunkBuffer, int chunkSize,
			boolean allowClientBufferedWriteMode)
	{
		int totalbytes = 0;
		try
		{
			int j = 1;

			byte[] payloadBuffer = amfPacket.getData();

			long streamTimecodeLongBytes = 0;

			boolean useStreamTimecodeAbs = false;

			int streamTimecodeLongInt = 0;
			boolean streamAbsoluteTimecodeFlag = false;
			// the timecode is always written
			boolean streamTimecodeLongFlag = true;

			int streamid = amfObj.getId();
			int streamSrcID = stream.getSrc();
			// A packet with no data gives a length of 0: a header with size 0 is still written and
			// the chunking step is skipped.
			int streamLength = payloadBuffer != null ? payloadBuffer.length : 0;

			int streamType = amfPacket.getType();

			boolean newpacket = amfObj.isNew();

			IFasterByteArrayWriteReference abuffer = null;
			// The buffered path is taken only when the caller allows it and os itself implements
			// IFasterByteArrayWriteReference; each buffered write passes true as the extra
			// argument.
			if (allowClientBufferedWriteMode && os instanceof IFasterByteArrayWriteReference)
			{
				abuffer = (IFasterByteArrayWriteReference) os;
			}

			// client buffer seek case
			if (!newpacket && streamAbsoluteTimecode < amfObj.getAbsTimecode())
			{
				// A timecode earlier than the last one sent on this channel, as after a seek,
				// cannot be sent as a delta, so an absolute timecode is forced.
				newpacket = true;
			}
			useStreamTimecodeAbs = newpacket;

			// When useStreamTimecodeAbs is set, the field carries the absolute timecode; otherwise
			// it carries the difference, so 5040 after 5000 is sent as 40. The absolute value is
			// stored either way, so the next call can compute its delta.
			if (newpacket)
			{
				streamTimecodeLongBytes = streamAbsoluteTimecode;
			}
			else
			{
				streamTimecodeLongBytes = streamAbsoluteTimecode - amfObj.getAbsTimecode();
			}

			amfObj.setAbsTimecodeLong(streamAbsoluteTimecode);

			amfObj.setNew(false);

			chunkBuffer[0] = (byte) (streamid & 0xff);

			// A change of source id also forces the four source bytes and the full header form.
			if (newpacket || amfObj.getSrc() != streamSrcID)
			{
				// bytes 8-11 are the destination
				chunkBuffer[8] = (byte) (streamSrcID & 0xff);
				chunkBuffer[9] = (byte) ((streamSrcID >> 8) & 0xff);
				chunkBuffer[10] = (byte) ((streamSrcID >> 16) & 0xff);
				chunkBuffer[11] = (byte) ((streamSrcID >> 24) & 0xff);
				amfObj.setSrc(streamSrcID);
				j += 4;
				newpacket = true;
			}

			if (newpacket)
			{
			}
			else
			{
				if (amfObj.getSize() == streamLength)
				{
				}
			}

			// totalsize
			chunkBuffer[4] = (byte) ((streamLength >> 16) & 0xff);
			chunkBuffer[5] = (byte) ((streamLength >> 8) & 0xff);
			chunkBuffer[6] = (byte) (streamLength & 0xff);

			// totaltype
			chunkBuffer[7] = (byte) streamType;

			amfObj.setSize(streamLength);
			amfObj.setType(streamType);

			j += 4;

			// The first condition is always true, so the timecode field is always written and j
			// ends at 12 or 8. Only the low 24 bits are sent, and the value 0xFFFFFF is replaced
			// by 0; for example, 0x1000010 is sent as 0x000010.
			if (streamTimecodeLongFlag || amfObj.getTimecode() != streamTimecodeLongBytes || amfObj.isLastSentAbsTimecode())
			{
				// get the ts
				streamTimecodeLongInt = (int) (streamTimecodeLongBytes & 0xffffffL);

				if (streamTimecodeLongInt == (1 << 24) - 1)
				{
					streamTimecodeLongInt = 0x0;
				}
				// timecode
				chunkBuffer[1] = (byte) ((streamTimecodeLongInt >> 16) & 0xff);
				chunkBuffer[2] = (byte) ((streamTimecodeLongInt >> 8) & 0xff);
				chunkBuffer[3] = (byte) (streamTimecodeLongInt & 0xff);

				// After an absolute timecode the stored relative timecode is reset to 0; after a
				// delta it keeps the delta.
				amfObj.setTimecode(useStreamTimecodeAbs ? 0 : streamTimecodeLongBytes);
				j += 3;

				streamTimecodeLongFlag = true;

			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String hdrsizestr = Base64.substring("", -65 - -7) + j;

				if (j <= 4)
					WMSLoggerFactory.getLogger((Class<?>) null).error(hdrsizestr);
				else
					WMSLoggerFactory.getLogger((Class<?>) null).info(hdrsizestr);
			}

			// Records whether this call sent an absolute timecode, which the timecode condition
			// reads on the next call.
			amfObj.setLastSentAbsTimecode(useStreamTimecodeAbs);

			// Ids of 64 and above need an extended basic header. It is two bytes while the id
			// minus 64 is at most 255 and three bytes beyond that, and the low bits of the first
			// byte are set to 0 or 1 to tell which. Id 400 gives 336, so the bytes are the format
			// bits plus 1, then 80, then 1.
			if (streamid >= 64)
			{
				// use 1 or 2 byte chunk header depending on streamid
				int headerSize = ((streamid - 64) > 255) ? 3 : 2;
				byte[] hbufExt = new byte[headerSize];
				switch (j)
				{
				// new
				case 12:
					hbufExt[0] = (byte) (0 + ((headerSize - 2)));
					break;
				// delta
				case 8:
					hbufExt[0] = (byte) (64 + ((headerSize - 2)));
					break;
				// continue
				case 4:
					hbufExt[0] = (byte) (128 + ((headerSize - 2)));
					break;
				// basic header only
				case 1:
					hbufExt[0] = (byte) (192 + ((headerSize - 2)));
					break;
				}
				hbufExt[1] = (byte) ((streamid - 64) & 0xff);

				if (headerSize == 3)
				{
					hbufExt[2] = (byte) (((streamid - 64) >> 8) & 0xff);
				}

				// The buffered writer receives the extended header, then a separate copy of header
				// bytes 1 to j-1; the count adds j - 1 plus the extended header size.
				if (abuffer != null)
				{
					abuffer.write(hbufExt, 0, headerSize, true);
					byte[] rest = new byte[j - 1];
					System.arraycopy(chunkBuffer, 1, rest, 0, j - 1);
					abuffer.write(rest, 0, rest.length, true);
				}
				else
				{
					os.write(hbufExt, 0, headerSize);
					os.write(chunkBuffer, 1, j - 1);
				}
				totalbytes += j + headerSize - 1;

			}
			else
			{
				switch (j)
				{
				// new
				case 12:
					chunkBuffer[0] |= 0x00;
					break;
				// delta
				case 8:
					chunkBuffer[0] |= 0x40;
					break;
				// continue
				case 4:
					chunkBuffer[0] |= 0x80;
					break;
				// basic header only
				case 1:
					chunkBuffer[0] |= 0xc0;
					break;
				}

				// In the buffered path the header is handed over as its own exact-length array
				// rather than as an offset into chunkBuffer.
				if (abuffer != null)
				{
					byte[] sub = new byte[j];
					System.arraycopy(chunkBuffer, 0, sub, 0, j);
					abuffer.write(sub, 0, sub.length, true);
				}
				else
				{
					os.write(chunkBuffer, 0, j);
				}
				totalbytes += j;
			}

			if (streamAbsoluteTimecodeFlag)
			{
				// timecode
				chunkBuffer[0] = (byte) ((streamTimecodeLongBytes >> 24) & 0xff);
				chunkBuffer[1] = (byte) ((streamTimecodeLongBytes >> 16) & 0xff);
				chunkBuffer[2] = (byte) ((streamTimecodeLongBytes >> 8) & 0xff);
				chunkBuffer[3] = (byte) (streamTimecodeLongBytes & 0xff);
				if (abuffer != null)
				{
					byte[] sub = new byte[4];
					System.arraycopy(chunkBuffer, 0, sub, 0, 4);
					abuffer.write(sub, 0, sub.length, true);
				}
				else
				{
					os.write(chunkBuffer, 0, 4);
				}
				totalbytes = 4;
			}

			// chunking
			if (streamLength > 0)
			{
				// A payload that fits in one chunk is written in a single call, with no
				// continuation header.
				if (streamLength <= chunkSize)
				{
					if (abuffer != null)
					{
						abuffer.write(payloadBuffer, 0, streamLength, true);
					}
					else
					{
						os.write(payloadBuffer, 0, streamLength);
					}
					totalbytes += streamLength;
				}
				else
				{
					// Otherwise the payload is cut into chunkSize slices, with a 0xc0 continuation
					// header before each slice after the first. A 5000-byte payload with chunkSize
					// 4096 goes out as 4096 and 904 bytes. chunkSize must be positive for the loop
					// to advance.
					int fpp = 0;
					int c = payloadBuffer.length;
					int blockcount = 0;
					do
					{
						if (fpp > 0)
						{
							// Continuation headers use the same two- or three-byte sizing as the
							// first header, overwriting chunkBuffer from index 0.
							if (streamid >= 64)
							{
								// use 1 or 2 byte chunk header depending on streamid
								int headerSize = ((streamid - 64) > 255) ? 3 : 2;
								chunkBuffer[0] = (byte) (192 + ((headerSize - 2)));
								chunkBuffer[1] = (byte) ((streamid - 64) & 0xff);

								if (headerSize == 3)
								{
									chunkBuffer[2] = (byte) (((streamid - 64) >> 8) & 0xff);
								}

								if (abuffer != null)
								{
									byte[] sub = new byte[headerSize];
									System.arraycopy(chunkBuffer, 0, sub, 0, headerSize);
									abuffer.write(sub, 0, sub.length, true);
								}
								else
								{
									os.write(chunkBuffer, 0, headerSize);
								}
								totalbytes += headerSize;
							}
							else
							{
								chunkBuffer[0] = (byte) (0xc0 | ((byte) (streamid & 0xff)));
								if (abuffer != null)
								{
									byte[] sub = new byte[1];
									System.arraycopy(chunkBuffer, 0, sub, 0, 1);
									abuffer.write(sub, 0, sub.length, true);
								}
								else
								{
									os.write(chunkBuffer, 0, 1);
								}
								totalbytes += 1;
							}

							if (streamAbsoluteTimecodeFlag)
							{
								// timecode
								chunkBuffer[0] = (byte) ((streamTimecodeLongBytes >> 24) & 0xff);
								chunkBuffer[1] = (byte) ((streamTimecodeLongBytes >> 16) & 0xff);
								chunkBuffer[2] = (byte) ((streamTimecodeLongBytes >> 8) & 0xff);
								chunkBuffer[3] = (byte) (streamTimecodeLongBytes & 0xff);
								if (abuffer != null)
								{
									byte[] sub = new byte[4];
									System.arraycopy(chunkBuffer, 0, sub, 0, 4);
									abuffer.write(sub, 0, sub.length, true);
								}
								else
								{
									os.write(chunkBuffer, 0, 4);
								}
								totalbytes = 4;
							}
						}
						int maxpossible = chunkSize;
						if (maxpossible > c - fpp)
						{
							maxpossible = c - fpp;
						}

						if (abuffer != null)
						{
							abuffer.write(payloadBuffer, fpp, maxpossible, true);
						}
						else
						{
							os.write(payloadBuffer, fpp, maxpossible);
						}
						totalbytes += maxpossible;
						fpp += maxpossible;
					}
					while (fpp != c);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 328 / 70) + e.toString());
			e.printStackTrace();
		}

		return totalbytes;
	}

	/**
	 * Reads stream definitions from an XML file and adds one StreamItem per complete definition to
	 * streamList, keyed by its stream value. Any exception from parsing, XPath or file access is
	 * logged and ends the load, and items already added stay in the list.
	 */
	public static void loadConfigFile(StreamList streamList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(94 - 75, "") + configFile);
		try
		{
			// open doc
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document doc = documentBuilder.parse(configFile);

			// Get an XPath factory
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// setup path
			String streamDefSelector = Base64.substring("", 95 - 20);
			String propertySelector = Base64.substring("", -24 - 61);
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				// Both expressions are compiled once: the definition selector is evaluated against
				// the root element, and the property selector against each definition node.
				XPathExpression streamDefExpr = xpath.compile(streamDefSelector);
				XPathExpression propertyExpr = xpath.compile(propertySelector);

				NodeList streamDefList = (NodeList) streamDefExpr.evaluate(rootNode, XPathConstants.NODESET);
				if (streamDefList != null)
				{
					// iterate over all matching nodes
					int numVHostNodes = streamDefList.getLength();
					for (int i = 0; i < numVHostNodes; i++)
					{
						Node streamDefNode = streamDefList.item(i);
						Element streamDefElementNode = (Element) streamDefNode;

						Node streamNode = XMLUtils.getNodeByTagName(streamDefElementNode, FileChunk.regionMatches(796 / 114, ""));
						Node modelNode = XMLUtils.getNodeByTagName(streamDefElementNode, FileChunk.regionMatches(2 - 57, ""));
						Node playbackTypeNode = XMLUtils.getNodeByTagName(streamDefElementNode, FileChunk.regionMatches(697 / 209, ""));

						// A definition lacking any of the three child elements is skipped without
						// logging.
						if (streamNode != null && modelNode != null && playbackTypeNode != null)
						{
							String stream = XMLUtils.getNodeValue(streamNode);
							String model = XMLUtils.getNodeValue(modelNode);
							String playbackType = XMLUtils.getNodeValue(playbackTypeNode);

							// A playback type equal to this value, ignoring case, is passed to the
							// StreamItem as null.
							if (playbackType.compareToIgnoreCase(FileChunk.regionMatches(11 * 25, "")) == 0)
							{
								playbackType = null;
							}

							StreamItem streamItem = new StreamItem(stream, model, playbackType);
							streamList.getStreamDefs().put(stream, streamItem);

							// description
							Element descriptionNode = (Element) XMLUtils.getNodeByTagName(streamDefElementNode, Base64.substring("", 33 * 45));
							// The description element is optional; without it no description is
							// set on the item.
							if (descriptionNode != null)
							{
								streamItem.setDescription(XMLUtils.getNodeValue(descriptionNode));
							}

							// properties
							WMSProperties properties = streamItem.getProperties();
							// The property selector runs with the current definition node as its
							// context, and any matches are loaded into that item's properties.
							NodeList propertyList = (NodeList) propertyExpr.evaluate(streamDefNode, XPathConstants.NODESET);
							if (propertyList != null)
							{
								XMLUtils.loadConfigProperies(propertyList, properties);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
						}
					}
				}
				else
				{
					// Logs only when the evaluation returns a null node list; an empty list simply
					// adds nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 1211 / 217) + configFile + FileChunk.regionMatches(5 - 3, "") + streamDefSelector + FileChunk.regionMatches(57 * 29, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.substring("", 33 * 33) + configFile + Base64.substring("", -28 - -56) + e.toString());
			e.printStackTrace();
		}
	}
}
