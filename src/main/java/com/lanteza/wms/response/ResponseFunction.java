/*
 * A message is filled in by a create method or by addBody and addBytes, then written by write.
 * write emits any raw bytes first, then serializes the AMF body or takes the prepared bodyBytes,
 * and chunks the result through writeMessage. The per-chunk-stream AMFObj is shared across
 * messages. writeMessage reads the last header recorded there to choose the new header type, then
 * records the new one. Messages on one chunk stream must therefore be written in wire order, under
 * the lock write takes on that object.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One message the server sends over RTMP: a command or data message built from AMF values, a
 * shared object message, a prepared body, or raw bytes that already hold their chunk headers.
 * It writes itself in chunks, compressing the header against the chunk stream's last one.
 */
public class ResponseFunction
{
	public static final int TYPE_COMMAND_AMF0 = 20;
	public static final int TYPE_COMMAND_AMF3 = 17;
	public static final int TYPE_DATA_AMF0 = 18;
	public static final int TYPE_DATA_AMF3 = 15;
	public static final int TYPE_SHAREDOBJECT_AMF0 = 19;
	public static final int TYPE_SHAREDOBJECT_AMF3 = 16;

	// ends a queue's output: the messages after it wait for the next write
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	/**
	 * Picks the client's response chunk stream object in getAMFObj.
	 */
	private int retAMFNumber = 3;
	private int type = TYPE_COMMAND_AMF0;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	/**
	 * -1 means unset; getEncoding then falls back to the client.
	 */
	private int objectEncoding = -1;

	/**
	 * When body is set it is serialized on each write and bodyBytes is not used.
	 */
	private AMFDataList body = null;
	private byte[] bodyBytes = null;
	/**
	 * Written ahead of the message, unchanged; a message may consist of raw bytes alone.
	 */
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream == null ? null : stream.getClient();
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public IClient getClient()
	{
		return client;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	/**
	 * Command: name, transaction id and a null command object; addBody appends the arguments.
	 */
	public void createDefaultMessage(String name, double id)
	{
		type = TYPE_COMMAND_AMF0;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(id));
		body.add(new AMFDataItem());
	}

	/**
	 * Data message that starts with a handler name.
	 */
	public void createPlayStatusMessage(String name)
	{
		type = TYPE_DATA_AMF0;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	/**
	 * Data message whose body is already serialized.
	 */
	public void createBroadcastMessage(ByteBuffer dataBuffer)
	{
		type = TYPE_DATA_AMF0;
		// duplicate() leaves the caller's buffer position unchanged while its remaining bytes are
		// copied into bodyBytes.
		ByteBuffer data = dataBuffer.duplicate();
		bodyBytes = new byte[data.remaining()];
		data.get(bodyBytes);
	}

	/**
	 * Shared object message whose body is already serialized.
	 */
	public void createSOMessage(byte[] soBytes, int objectEncoding)
	{
		// AMF3 adds one leading byte: the new array's first byte stays 0 and soBytes follow, so 40
		// bytes become 41. AMF0 keeps soBytes itself, without a copy.
		if (objectEncoding == 3)
		{
			type = TYPE_SHAREDOBJECT_AMF3;
			bodyBytes = new byte[soBytes.length + 1];
			System.arraycopy(soBytes, 0, bodyBytes, 1, soBytes.length);
		}
		else
		{
			type = TYPE_SHAREDOBJECT_AMF0;
			bodyBytes = soBytes;
		}
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	/**
	 * Replaces the value at index of the message (index 2 of a command is its command object).
	 */
	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Pads with empty items up to index. setBody(4, x) on a three-value command adds items at
		// 3 and 4, then replaces the one at 4.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public AMFDataList getBody()
	{
		return body;
	}

	/**
	 * Raw bytes, written as they are (they carry their own chunk headers).
	 */
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		// Even a null array creates the stream, so write then takes the raw branch.
		if (bytes != null)
			rawBytes.write(bytes, 0, bytes.length);
	}

	/**
	 * Order of precedence: forceAMF0, then an explicit objectEncoding, then the client's encoding,
	 * else AMF0.
	 */
	private int getEncoding()
	{
		if (forceAMF0)
			return 0;
		if (objectEncoding >= 0)
			return objectEncoding;
		if (client != null)
			return client.getObjectEncoding();
		return 0;
	}

	private AMFObj getAMFObj()
	{
		// The client's object for retAMFNumber carries the chunk stream's last header, so
		// compression continues from the previous message on it. Without a client, a new AMFObj is
		// made and kept in amfObj for later writes.
		if (amfObj == null && client != null)
			amfObj = client.getResponseAMFObj(retAMFNumber);
		if (amfObj == null)
			amfObj = new AMFObj(retAMFNumber);
		return amfObj;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message; absTimecode forces a full header that carries the timecode as it is.
	 * Returns the count of bytes written.
	 */
	public int write(OutputStream out, boolean absTimecode, int chunkSize)
	{
		int len = 0;
		try
		{
			// Raw bytes bypass writeMessage, so they leave the chunk stream's recorded header
			// unchanged.
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				out.write(raw);
				len += raw.length;
			}

			int msgType = type;
			byte[] data = bodyBytes;
			if (body != null)
			{
				int encoding = getEncoding();
				AMFDataContextSerialize context = AMFData.createContextSerialize(0);
				context.setTargetEncoding(encoding);
				byte[] hdr = null;
				// Only the AMF0 command and data types switch to their AMF3 types and get the
				// leading zero byte. Shared object types keep their type.
				if (encoding == 3)
				{
					// AMF3 commands and data messages start with a zero byte
					if (msgType == TYPE_COMMAND_AMF0)
						msgType = TYPE_COMMAND_AMF3;
					else if (msgType == TYPE_DATA_AMF0)
						msgType = TYPE_DATA_AMF3;
					if (msgType == TYPE_COMMAND_AMF3 || msgType == TYPE_DATA_AMF3)
						hdr = new byte[] { 0 };
				}
				data = body.serialize(context, hdr);
			}

			// With neither body nor bodyBytes, only the raw bytes are written.
			if (data != null)
			{
				AMFObj obj = getAMFObj();
				// Header choice and the state update in writeMessage must not interleave with
				// another writer on the same chunk stream.
				synchronized (obj)
				{
					len += writeMessage(out, obj, msgType, src, timecode, absTimecode, data, 0, data.length, chunkSize);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged, not rethrown; len then counts only bytes added before the
			// failure.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return len;
	}

	/**
	 * Writes one RTMP message as chunks on the chunk stream of obj: the first chunk gets the smallest
	 * header that the stream's last message allows (type 0 to 2), the others a type 3 header.
	 */
	public static int writeMessage(OutputStream out, AMFObj obj, int type, int src, long timecode, boolean absTimecode, byte[] data, int offset, int size, int chunkSize) throws java.io.IOException
	{
		// Keeps the chunk loop below advancing on every pass.
		if (chunkSize <= 0)
			chunkSize = 128;

		// Measured from the absolute timecode of the stream's last message, which
		// setAbsTimecodeLong records below.
		long delta = timecode - obj.getAbsTimecode();
		int fmt;
		// Example: the last message here had src 1, size 50, type 20 at 1000. At 1040 with the
		// same src, size and type it gets type 2 with delta 40, and with size 60 it gets type 1
		// with delta 40. With src 2, or at 990 (delta -10), it gets type 0 carrying the timecode
		// itself.
		if (absTimecode || obj.isNew() || obj.getSrc() != src || delta < 0)
			fmt = 0;
		else if (obj.getSize() != size || obj.getType() != type)
			fmt = 1;
		else
			fmt = 2;

		// a message never starts with a type 3 header: readers differ on the delta it repeats
		long headerTimecode = fmt == 0 ? timecode : delta;
		// From 0xFFFFFF up, the 3-byte field holds 0xFFFFFF and the real value follows the header
		// in 4 bytes.
		boolean extended = headerTimecode >= 0xFFFFFF;

		ByteArrayOutputStream header = new ByteArrayOutputStream(18);
		writeBasicHeader(header, fmt, obj.getId());
		{
			long ts = extended ? 0xFFFFFF : headerTimecode;
			header.write((int)(ts >> 16) & 0xFF);
			header.write((int)(ts >> 8) & 0xFF);
			header.write((int)ts & 0xFF);
		}
		if (fmt <= 1)
		{
			// Types 0 and 1 carry the 3-byte big-endian message length and the type byte.
			header.write((size >> 16) & 0xFF);
			header.write((size >> 8) & 0xFF);
			header.write(size & 0xFF);
			header.write(type & 0xFF);
		}
		if (fmt == 0)
		{
			// message stream id is little endian
			header.write(src & 0xFF);
			header.write((src >> 8) & 0xFF);
			header.write((src >> 16) & 0xFF);
			header.write((src >> 24) & 0xFF);
		}
		if (extended)
			writeInt32(header, headerTimecode);

		// Records this header for the next message on the chunk stream. The stored relative
		// timecode is the delta after types 1 and 2, and 0 after type 0.
		obj.setNew(false);
		obj.setSrc(src);
		obj.setSize(size);
		obj.setType(type);
		obj.setTimecode(fmt == 0 ? 0 : headerTimecode);
		obj.setLongTimecode(extended);
		obj.setAbsTimecodeLong(timecode);

		byte[] headerBytes = header.toByteArray();
		out.write(headerBytes);
		int len = headerBytes.length;

		// Continuation chunks use a type 3 header; with an extended timestamp they repeat the
		// 4-byte value too.
		ByteArrayOutputStream contHeader = new ByteArrayOutputStream(8);
		writeBasicHeader(contHeader, 3, obj.getId());
		if (extended)
			writeInt32(contHeader, headerTimecode);
		byte[] contHeaderBytes = contHeader.toByteArray();

		// Example: size 300 with chunkSize 128 writes 128, 128 and 44 bytes with two continuation
		// headers between them. Size 0 writes the header and no data.
		int pos = 0;
		while (true)
		{
			int count = Math.min(chunkSize, size - pos);
			out.write(data, offset + pos, count);
			len += count;
			pos += count;
			if (pos >= size)
				break;
			out.write(contHeaderBytes);
			len += contHeaderBytes.length;
		}
		return len;
	}

	/**
	 * Ids below 64 fit in one byte with the fmt bits. Ids 64 to 319 add a byte holding id minus
	 * 64. Larger ids add two bytes of id minus 64, low byte first. Id 3 with fmt 1 gives 0x43; id
	 * 100 with fmt 0 gives 0x00 0x24.
	 */
	private static void writeBasicHeader(ByteArrayOutputStream out, int fmt, int csid)
	{
		if (csid < 64)
			out.write((fmt << 6) | csid);
		else if (csid < 320)
		{
			out.write(fmt << 6);
			out.write(csid - 64);
		}
		else
		{
			out.write((fmt << 6) | 1);
			out.write((csid - 64) & 0xFF);
			out.write(((csid - 64) >> 8) & 0xFF);
		}
	}

	/**
	 * Big-endian, low 32 bits of value only.
	 */
	private static void writeInt32(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 24) & 0xFF);
		out.write((int)(value >> 16) & 0xFF);
		out.write((int)(value >> 8) & 0xFF);
		out.write((int)value & 0xFF);
	}
}
