/*
 * Splits an incoming HTTP-style audio byte stream into its response header, interleaved metadata
 * blocks and audio, and turns the audio into MP3 or AAC frames for an IShoutCastFrameReceiver.
 * addData is the entry point. Under lock, it first collects the header up to a blank-line
 * terminator. When an interval is set, it then alternates between metaInterval audio bytes and a
 * length-prefixed metadata block. Audio goes to processMp3 or processAac, which share one growable
 * buffer, locate the first frame after SYNCBLOCKSIZE bytes, emit whole frames and compact what is
 * left. Failed decoding schedules ForceReset on the host's handler thread pool, and warnings are
 * throttled through sendWarningReport.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound on the frame size of a decoded MP3 header; larger values make processMp3 treat
	 * the header as lost sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Number of buffered audio bytes required before the first-chunk frame search runs, both at
	 * start and after every resync.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	

	/**
	 * True while audio bytes are being passed through; false means the next bytes belong to the
	 * HTTP header or to a metadata block. readHeaderBytes and readMetadata set it once their block
	 * is complete, and addData clears it after each metaInterval of audio.
	 */
	private boolean blockReady = false;

	/**
	 * Header bytes received so far without a terminator, prepended to the next chunk by
	 * readHeaderBytes.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBlock = null;

	/**
	 * Audio bytes not yet consumed, shared by the MP3 and AAC paths; it grows to fit and is never
	 * shrunk. Bytes from readOffset up to bufferedBytes are unread, and both process methods move
	 * them to the front and zero readOffset before returning.
	 */
	private byte[] buffer = null;
	private long bufferedBytes = 0;
	private long readOffset = 0;

	private MP3HeaderData headerData = new MP3HeaderData();

	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;

	/**
	 * Four-byte sliding window holding the candidate MP3 header.
	 */
	private byte[] syncBuffer = new byte[4];
	/**
	 * Guards all parsing state; addData and reset both take it, so a reset waits for a chunk in
	 * progress.
	 */
	private Object lock = new Object();
	private boolean needsFirstChunk = true;

	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Audio bytes between metadata blocks, taken from the headers; 0 means no metadata is
	 * interleaved. metaCount counts audio bytes since the last block.
	 */
	private int metaInterval = 0;
	private int metaCount = 0;
	private boolean readingHttpHeader = true;

	private int soundFormat = SOUNDFORMAT_MP3;
	/**
	 * Makes processAac send onCodecConfigAAC once, before the first frame after construction or
	 * reset.
	 */
	private boolean codecConfigPending = true;

	/**
	 * Time of the last allowed warning, -1 before any; errorCount counts bad frames on both paths
	 * and nothing shown clears it.
	 */
	private long lastWarningTime = -1;
	private int errorCount = 0;

	/**
	 * Size of the metadata block being read, -1 until its length byte has arrived.
	 */
	private int metadataLength = -1;
	private byte[] metadataBuffer = null;
	private int metadataOffset = 0;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Allows at most one report per five seconds, shared by every warning site. The first call
	 * returns true, later ones only when more than 5000 ms have passed. For example calls at 1000,
	 * 4000 and 6001 give true, false, true, and only the true calls move lastWarningTime.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean sendReport = false;
		if (lastWarningTime == -1L)
		{
			sendReport = true;
			lastWarningTime = now;
		}
		else if (now - lastWarningTime > 5000L)
		{
			sendReport = true;
			lastWarningTime = now;
		}
		
		return sendReport;
	}

	/**
	 * Drops buffered audio and a partial header, returns to MP3 and re-arms the codec config.
	 * readingHttpHeader, metaInterval, metaCount, needsFirstChunk, errorCount and metadata
	 * progress are left as they are.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockReady = false;
			headerBlock = null;
			pendingHeader = null;
			buffer = null;
			bufferedBytes = 0;
			readOffset = 0;
			soundFormat = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			headerData = new MP3HeaderData();
		}
	}

	/**
	 * Loops until all length bytes are taken, because one chunk may hold the end of the header,
	 * several audio runs and metadata blocks. Each pass first finishes a pending header or
	 * metadata block, then feeds audio. An exception is logged and the rest of the chunk is
	 * dropped.
	 */
	public void addData(byte[] data, int offset, int length)
	{
		boolean hasError = false;

		synchronized (lock)
		{
			try
			{
				int i = 0;
				do
				{
					if (!blockReady)
					{
						if (readingHttpHeader)
						{
							i += readHeaderBytes(data, offset + i, length - i);
							if (blockReady)
							{
								// handleHeaders sets metaInterval and soundFormat, so it must run
								// before any audio of this chunk is routed. resetHeaderBlock
								// zeroes metaCount so the first interval starts right after the
								// header.
								handleHeaders(headerBlock);
								readingHttpHeader = false;
								resetHeaderBlock();
							}
						}
						else
						{
							i += readMetadata(data, offset + i, length - i);
							if (blockReady)
							{
								parseMetadata(headerBlock);
								resetMetadata();
							}
						}
					}

					if (i < length)
					{

						// Audio is capped at the bytes left before the next metadata block. For
						// example with metaInterval 8192, metaCount 8000 and 500 bytes left, 192
						// go to the decoder and metaCount reaches 8192. blockReady is then
						// cleared, and the next pass reads metadata from the remaining 308 bytes.
						if (metaInterval > 0)
						{
							int mp3Length = length - i;
							if (mp3Length >= (metaInterval - metaCount))
								mp3Length = metaInterval - metaCount;

							// process audio data up to the next metadata block
							if (mp3Length > 0)
							{
								switch (soundFormat)
								{
								case SOUNDFORMAT_MP3:
									if (!processMp3(data, offset + i, mp3Length))
										hasError = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAac(data, offset + i, mp3Length))
										hasError = true;
									break;
								}
								i += mp3Length;
								metaCount += mp3Length;
							}

							if (metaCount == metaInterval)
							{
								blockReady = false;
								metaCount = 0;
							}
						}
						else
						{
							int mp3Length = length - i;
							switch (soundFormat)
							{
							case SOUNDFORMAT_MP3:
								if (!processMp3(data, offset + i, mp3Length))
									hasError = true;
								break;
							case SOUNDFORMAT_AAC:
								if (!processAac(data, offset + i, mp3Length))
									hasError = true;
								break;
							}
							i += mp3Length;
						}
					}
				}
				while (i != length);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.regionMatches(-7 - -13, "") + e.toString());
				e.printStackTrace();
			}
		}

		// The log line is throttled, but every failing chunk schedules a ForceReset, which runs on
		// the handler pool after the lock is released.
		if (hasError)
		{
			long now = System.currentTimeMillis();
			if (sendWarningReport(now))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.substring("", 29 - 41) + receiver.getStream().getName() + FileChunk.regionMatches(-23 - -47, ""));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

	private final void resetMetadata()
	{
		metadataLength = -1;
		metadataBuffer = null;
		metadataOffset = 0;		
	}
	
	/**
	 * The first byte is a length in units of 16, so 0x02 means a 32-byte block and 0x00 an empty
	 * one that completes at once. Later calls append until the block is full and return how many
	 * bytes were used, including the length byte.
	 */
	private final int readMetadata(byte[] data, int offset, int length)
	{
		int i = 0;
		if (metadataLength == -1)
		{
			metadataLength = (data[offset] & 0xff);
			metadataLength = metadataLength << 4;
			metadataBuffer = new byte[metadataLength];
			metadataOffset = 0;
			i++;
			offset++;
			length--;
		}

		int lenToAppend = length;
		
		if (lenToAppend > (metadataLength - metadataOffset))
			lenToAppend = (metadataLength - metadataOffset);

		if (lenToAppend > 0)
		{
			System.arraycopy(data, offset, metadataBuffer, metadataOffset, lenToAppend);
			metadataOffset += lenToAppend;
			i += lenToAppend;
		}
		
		if (metadataOffset == metadataLength)
			blockReady = true;

		return i;		
	}

	/**
	 * Reads metadataBuffer rather than its argument and returns early for an empty block.
	 * onMetaData is called only when at least one pair was collected, and decoding errors are
	 * logged, not thrown.
	 */
	private final void parseMetadata(byte[] data)
	{
		if (metadataBuffer == null || metadataBuffer.length <= 0)
			return;
		
		try
		{
			Map<String, String> metaHeaders = new HashMap<String, String>();
			String[] headerLines = new String(metadataBuffer, receiver.getCharacterEncoding()).split(Base64.substring("", 308 / 49));
			for (int i = 0; i < headerLines.length; i++)
			{
				String line = headerLines[i].trim();

				if (line.length() <= 0)
					continue;

				int pos = line.indexOf("");
				if (pos <= 0)
					continue;

				String key = line.substring(0, pos);
				String val = line.substring(pos + 1);
				// remove enclosing '
				if (val.length() >= 2 && val.charAt(0) == '\'' && val.charAt(val.length() - 1) == '\'')
					val = val.substring(1, val.length() - 1);
				metaHeaders.put(key, val);
			}

			if (metaHeaders.size() > 0 && frameReceiver != null)
				frameReceiver.onMetaData(metaHeaders);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.substring("", 29 * 51) + e.toString());
		}

	}

	private final void resetHeaderBlock()
	{
		headerBlock = null;
		metaCount = 0;
	}

	/**
	 * Searches the pending bytes plus this chunk for a terminator written as CRLFCRLF, four LFs or
	 * four CRs. When found, it returns the bytes of this chunk used up to and including the
	 * terminator; otherwise it returns the whole chunk and keeps it in pendingHeader. For example,
	 * with 10 pending and 20 new bytes and a terminator at 25, 25 + 4 - 10 = 19 bytes are used.
	 * Without a terminator, i ends at 26 after the decrement, and 26 + 4 - 10 = 20.
	 */
	private final int readHeaderBytes(byte[] data, int offset, int length)
	{
		int lastLength = 0;

		byte[] mergedData = null;
		if (pendingHeader != null)
		{
			lastLength = pendingHeader.length;
			mergedData = new byte[pendingHeader.length + length];
			System.arraycopy(pendingHeader, 0, mergedData, 0, pendingHeader.length);
			System.arraycopy(data, offset, mergedData, pendingHeader.length, length);
			pendingHeader = null;
		}
		else
		{
			mergedData = new byte[length];
			System.arraycopy(data, offset, mergedData, 0, length);
		}

		int i = 0;
		for (i = 0; i <= mergedData.length - 4; i++)
		{
			if ((mergedData[i] == '\r' && mergedData[i + 1] == '\n'
					&& mergedData[i + 2] == '\r' && mergedData[i + 3] == '\n')
					|| (mergedData[i] == '\n' && mergedData[i + 1] == '\n'
							&& mergedData[i + 2] == '\n' && mergedData[i + 3] == '\n')
					|| (mergedData[i] == '\r' && mergedData[i + 1] == '\r'
							&& mergedData[i + 2] == '\r' && mergedData[i + 3] == '\r'))
			{
				blockReady = true;
				break;
			}
		}

		if (!blockReady)
		{
			pendingHeader = mergedData;
			i--;
		}
		else
		{
			pendingHeader = null;
			// headerBlock excludes the terminator itself.
			headerBlock = new byte[i];
			System.arraycopy(mergedData, 0, headerBlock, 0, i);
		}

		return i + 4 - lastLength;
	}

	/**
	 * soundFormat becomes AAC only when the content type starts with a given prefix, otherwise
	 * MP3. metaInterval stays 0 when its header is absent or not a number. The status values then
	 * choose between a redirect through receiver.doRedirect, forwarding the headers to
	 * onHeaderData, or a warning.
	 */
	private final void handleHeaders(byte[] headerBlock)
	{
		Map<String, String> headers = parseHeaders(headerBlock);
		String responseType = headers.get(FileChunk.regionMatches(608 / 112, ""));
		String streamType = headers.get(Base64.substring("", 4 - -38));
		
		// parseHeaders returns this.headers itself, so this reads the same map just filled.
		String contentType = this.headers.get(Base64.substring("", 25 * 29));
		soundFormat = SOUNDFORMAT_MP3;
		if (contentType != null)
		{
			if (contentType.toLowerCase().startsWith(Base64.substring("", 265 / 42)))
				soundFormat = SOUNDFORMAT_AAC;
		}
		
		metaInterval = 0;
		Object obj = headers.get(FileChunk.regionMatches(1 + 122, ""));
		if (obj != null)
		{
			try
			{
				metaInterval = Integer.parseInt((String) obj);
			}
			catch (Exception e)
			{
			}
		}

		if (responseType == null || streamType == null)
		{
			// no usable status line, nothing to handle
		}
		else if (responseType.toLowerCase().startsWith(Base64.substring("", 125 + 95)))
		{
			if (streamType.equals(Base64.substring("", 476 / 158)))
			{
				String redirectTo = (String) headers.get(Base64.substring("", 89 - 83));
				if (redirectTo != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.regionMatches(68 + 84, "") + receiver.getStream().getName() + FileChunk.regionMatches(22 + 78, "") + redirectTo);
					receiver.doRedirect(redirectTo);
				}
			}
			else if (streamType.equals(Base64.substring("", 899 / 188)))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.regionMatches(-46 - 31, "") + receiver.getStream().getName() + Base64.substring("", -22 - -32));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.regionMatches(29 * 61, "") + receiver.getStream().getName() + FileChunk.regionMatches(82 + 97, "") + streamType);
			}
		}
		else
		{
			// streamType is non-null here, since the first test excluded nulls.
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.regionMatches(437 / 101, "") + receiver.getStream().getName() + FileChunk.regionMatches(787 / 126, "") + headers.get(FileChunk.regionMatches(116 - 83, "")));
			if (streamType.startsWith(""))
			{
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
		}
	}

	/**
	 * Refills the shared headers map, so the previous call's entries are lost. Line endings become
	 * newlines and blank lines are skipped. The first line is stored whole and as its three
	 * space-separated parts; one with fewer parts throws, is logged and keeps the puts already
	 * made. Other lines are kept only when they split into exactly two parts, with the name
	 * lowercased.
	 */
	private final Map<String, String> parseHeaders(byte[] headerBlock)
	{
		headers.clear();

		String[] headerLines = null;
		try
		{
			headerLines = new String(headerBlock, receiver.getCharacterEncoding()).replace(Base64.substring("", 115 - 82), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.regionMatches(45 * 57, "") + e.toString());
		}

		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() != 0)
				{
					if (i == 0)
					{
						try
						{
							String[] firstLine = headerLines[i].split(" ");
							headers.put(Base64.substring("", 13 * 55), headerLines[i]);
							headers.put(FileChunk.regionMatches(1421 / 242, ""), firstLine[0]);
							headers.put(FileChunk.regionMatches(64 + 10, ""), firstLine[1]);
							headers.put(FileChunk.regionMatches(72 - 12, ""), firstLine[2]);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.substring("", -7 - -17) + e.toString());
						}
					}
					else
					{
						try
						{
							String[] nvpair = headerLines[i].split(FileChunk.regionMatches(196 / 41, ""));
							if (nvpair.length != 2)
							{
								nvpair = headerLines[i].split("");
							}
							if (nvpair.length == 2)
							{
								headers.put(nvpair[0].toLowerCase(), nvpair[1]);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.substring("", -60 - -22) + e.toString());
						}
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Advances readOffset past the copied bytes; callers check getAvailable first.
	 */
	private final void copyFromBuffer(byte[] buf, int offset, int length)
	{
		System.arraycopy(this.buffer, (int) readOffset, buf, offset, length);
		readOffset += (long)length;
	}

	private final long getReadOffset()
	{
		return readOffset;
	}

	private final void setReadOffset(long value)
	{
		this.readOffset = value;
	}

	private final long getAvailable() {
		return bufferedBytes - readOffset;
	}

	/**
	 * Sends one MP3 frame whose payload starts at readOffset. Mode 3 gives one channel and modes 0
	 * to 2 give two. The config byte starts at 0x22, adds channelCount - 1, then ORs in rate bits:
	 * 0x0C above 22050 Hz, 0x08 above 11025, 0x04 above 8000. For example 44100 Hz stereo gives
	 * 0x23 | 0x0C = 0x2F. soundPrefix holds the 32-bit header big-endian.
	 */
	private final void emitMp3Frame(MP3HeaderData data, int header, int packetSize)
	{
		int sampleRate = MP3BufferedDecoder.frequency(data);
		int spf = MP3BufferedDecoder.samples_per_frame(data);
		int channelCount = 0;

		switch (data.h_mode)
		{
		case 0:
			channelCount = 2;
			break;
		case 1:
			channelCount = 2;					
			break;
		case 2:
			channelCount = 2;
			break;
		case 3:
			channelCount = 1;
			break;
		}

		byte[] soundPrefix = new byte[4];
		byte[] aacConfig = new byte[1];
	
		aacConfig[0] = (byte)(0xff & 0x22);
		aacConfig[0] += (channelCount - 1);
		if (sampleRate > 22050)
			aacConfig[0] |= 0x0C;
		else if (sampleRate > 11025)
			aacConfig[0] |= 0x08;
		else if (sampleRate > 8000)
			aacConfig[0] |= 0x04;

		soundPrefix[3] = (byte)(0xff & header);
		soundPrefix[2] = (byte)(0xff & (header>>8));
		soundPrefix[1] = (byte)(0xff & (header>>16));
		soundPrefix[0] = (byte)(0xff & (header>>24));
		
		byte[] soundData = new byte[packetSize];
		copyFromBuffer(soundData, 0, packetSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(sampleRate, spf, channelCount, soundPrefix, aacConfig, soundData);
	}

	/**
	 * Appends to the buffer and waits for SYNCBLOCKSIZE bytes before locating the first frame. A
	 * frame is tried only with at least 7 bytes available and emitted only when its full size is
	 * buffered; otherwise the bytes stay for the next call. Frames are passed as positions in
	 * buffer, whose contents are moved at the end of this call.
	 */
	private final boolean processAac(byte[] data,int offset, int length)
	{
		boolean status = true;

		try
		{
			if (buffer == null)
				buffer = new byte[length];

			int reqLength = (int) (bufferedBytes + length);
			if (buffer.length < reqLength)
			{
				byte[] newBuffer = new byte[reqLength];
				System.arraycopy(buffer, 0, newBuffer, 0, (int) bufferedBytes);
				buffer = newBuffer;
			}

			System.arraycopy(data, offset, buffer, (int) bufferedBytes, length);
			bufferedBytes += length;

			if (needsFirstChunk)
			{
				if (bufferedBytes < SYNCBLOCKSIZE)
				{
					return status;
				}

				setReadOffset(AACUtils.decodeFirstChunkAACP(buffer, 0, bufferedBytes));
				needsFirstChunk = false;
			}

			int lastIndex = 0;
			while (true)
			{
				long available = getAvailable();
				if (available < 7)
				{
					break;
				}

				AACFrame frame = AACUtils.decodeFrame(buffer, getReadOffset());

				// A failed decode makes the next call search for the first frame again. It returns
				// false, which makes addData schedule ForceReset, only once errorCount exceeds
				// five.
				if (frame == null)
				{
					needsFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						long now = System.currentTimeMillis();
						if (sendWarningReport(now))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.regionMatches(-6 + 18, "") + receiver.getStream().getName() + Base64.substring("", 36 - -7));

						status = false;
					}
					else
					{
						long now = System.currentTimeMillis();
						if (sendWarningReport(now))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.substring("", 30 - 22) + receiver.getStream().getName() + Base64.substring("", 3 + 39));
					}
					break;
				}

				if (available < frame.getSize())
				{
					break;
				}
				
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, buffer, getReadOffset());
					
					codecConfigPending = false;
				}
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, buffer, getReadOffset());

				setReadOffset(getReadOffset() + frame.getSize());
				lastIndex++;
			}

			// onTrim is sent only after at least one frame in this call.
			if (lastIndex > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// Moves unread bytes to the front so readOffset can restart at zero; the buffer keeps
			// its size.
			System.arraycopy(buffer, (int) readOffset, buffer, 0, (int) (bufferedBytes - readOffset));
			bufferedBytes -= readOffset;

			readOffset = 0;
		}
		catch (Exception e)
		{
			long now = System.currentTimeMillis();
			if (sendWarningReport(now))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.regionMatches(27 * 27, "") + offset + Base64.substring("", -12 - -28) + length + FileChunk.regionMatches(70 + 67, "") + e.toString());
			e.printStackTrace();
		}

		return status;
	}
	
	/**
	 * Uses the same buffering as processAac, but finds frames by sliding a 4-byte window one byte
	 * at a time until syncHeader accepts it. The first-chunk search gets the metadata interval
	 * from the headers, or -1 when missing or not a number, and a negative result is clamped to
	 * offset 0.
	 */
	private final boolean processMp3(byte[] data, int offset, int length)
	{
		int frameSize, spf;

		boolean status = true;
		
		try
		{
			if (buffer == null)
				buffer = new byte[length];

			int reqLength = (int) (bufferedBytes + length);
			if (buffer.length < reqLength)
			{
				byte[] newBuffer = new byte[reqLength];
				System.arraycopy(buffer, 0, newBuffer, 0, (int) bufferedBytes);
				buffer = newBuffer;
			}

			System.arraycopy(data, offset, buffer, (int) bufferedBytes, length);
			bufferedBytes += length;

			if (needsFirstChunk)
			{
				if (bufferedBytes < SYNCBLOCKSIZE)
				{
					return status;
				}

				int metaint = -1;
				String metaintStr = headers.get(Base64.substring("", 462 / 118));
				if (metaintStr != null)
				{
					try
					{
						metaint = Integer.parseInt(metaintStr);
					}
					catch(Exception e)
					{
						metaint = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.substring("", -12 - -35) + metaintStr);
					}
				}
				
				int offsetff = MP3Utils.decodeFirstChunkMP3(buffer, 0, bufferedBytes, metaint);
				if (offsetff < 0)
					offsetff = 0;

				setReadOffset(offsetff);
				needsFirstChunk = false;
			}

			long available = getAvailable();
			if (available >= 4)
			{
				int lastIndex = 0;

				// prime the header base
				copyFromBuffer(syncBuffer, 0, 4);
				available -= 4;

				int header = 0;
				while (true)
				{
					header = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, headerData);

					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, headerData);

						frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
						spf = MP3BufferedDecoder.samples_per_frame(headerData);
						int bitrate = headerData.bitrate_instant();

						// An implausible size, bitrate or samples count is treated as lost sync,
						// as in processAac.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || spf <= 0)
						{
							needsFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								long now = System.currentTimeMillis();
								if (sendWarningReport(now))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.regionMatches(6 - 5, "") + receiver.getStream().getName() + Base64.substring("", -5 - -59));
								
								status = false;
								break;
							}
							else
							{
								long now = System.currentTimeMillis();
								if (sendWarningReport(now))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.regionMatches(121 + 36, "") + receiver.getStream().getName() + FileChunk.regionMatches(1203 / 239, ""));
							}
							break;
						}

						// beyond the copied header + data following
						if (frameSize + 4 > available)
						{
							// we need that 4 back
							setReadOffset(getReadOffset() - 4);
							break;
						}

						// Reached only when the frame plus the next 4 bytes are buffered. For
						// example with 1000 bytes after the window and frameSize 413, 417 fits.
						// After emitting, available is 1000 - 416 = 584, and the shift below reads
						// one more byte to leave 583.
						emitMp3Frame(headerData, header, frameSize);

						lastIndex++;

						// Together with the shift below, this leaves the window holding the 4
						// bytes right after the frame.
						copyFromBuffer(syncBuffer, 1, 3);
						available -= 3 + frameSize;
					}
					else
					{
						long now = System.currentTimeMillis();
						if (sendWarningReport(now))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.substring("", 21 * 7) + receiver.getStream().getName() + FileChunk.regionMatches(-56 - -28, ""));
					}

					if (available == 0)
						break;

					// Slides the window one byte, both after a frame and while searching for sync.
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];

					copyFromBuffer(syncBuffer, 3, 1);
					--available;
				}

				if (lastIndex > 0 && frameReceiver != null)
					frameReceiver.onTrim();
			}
			// Keeps a rewound header and any partial frame for the next call.
			System.arraycopy(buffer, (int) readOffset, buffer, 0, (int) (bufferedBytes - readOffset));
			bufferedBytes -= readOffset;

			readOffset = 0;
		}
		catch (Exception e)
		{
			long now = System.currentTimeMillis();
			if (sendWarningReport(now))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.regionMatches(57 - 20, "") + offset + FileChunk.regionMatches(352 / 114, "") + length + Base64.substring("", 29 + 103) + e.toString());
			e.printStackTrace();
		}
		
		return status;
	}

	/**
	 * Runs receiver.forceReset on the pool thread, outside the decoder's lock, ignoring any
	 * exception.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception e)
			{
			}
		}
	}
}
