/*
 * Drives RTMP chunk reading and writing without a network: a proxy IoSession hands back one
 * RtmpSessionInfo for every getAttribute call, while setUp and tearDown register and then remove
 * one vhost and client for each test. Incoming bytes go through RtmpRequestDecoder, which must
 * yield exactly one message per read, then through RequestProcessData.processNextRequest, which
 * keeps unfinished chunks in the reading client between reads. Tests build chunk streams byte by
 * byte with header, encode queued responses and read them back with a second client, and check
 * that buffered play streams flush in stream order.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.util.FasterByteArrayOutputStreamInterleave;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * RTMP chunking: bytes read by RtmpRequestDecoder are put together into messages by
 * RequestProcessData, as RTMPRequestAdapter does after the handshake; messages written by
 * ResponseFunction and RtmpResponseEncoder read back the same way.
 */
public class RtmpChunkTest
{
	private static final String VHOST = "rtmpChunkTest";

	private IVHost vhost;
	private Client client;
	private RtmpSessionInfo sessionInfo;
	private IoSession session;
	/**
	 * Its state carries across every read of one test, and JUnit 4 builds a fresh test instance,
	 * and so a fresh decoder, for each test.
	 */
	private RtmpRequestDecoder decoder = new RtmpRequestDecoder();

	@Before
	public void setUp()
	{
		// The server is a singleton: it is built only if no earlier test made one.
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		vhost = VHostSingleton.getInstance(VHOST, true);
		client = (Client)vhost.getClient(-1, true);
		sessionInfo = new RtmpSessionInfo(false, VHOST);
		// getAttribute ignores its key; other calls return false, 0, 0L or null by their return
		// type.
		session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return sessionInfo;
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return Integer.valueOf(0);
				if (r == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
	}

	@After
	public void tearDown()
	{
		// Removing the client and the vhost keeps the name VHOST from carrying a registration into
		// the next test.
		vhost.removeClient(client.getClientId());
		VHostSingleton.remove(VHOST);
	}

	/** One network read through the decoder and the chunk reader; returns the messages completed. */
	private List<RequestFunction> read(Client reader, byte[] bytes) throws Exception
	{
		RtmpRequestMessage message = decode(decoder, session, bytes);
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		// Completed messages are appended to functions; a message still missing chunks stays with
		// reader and adds nothing.
		RequestProcessData.processNextRequest(vhost, reader, message.getBody(), message.getHeaderLength(), message.getContentLength(), functions);
		return functions;
	}

	/** One network read through the decoder: the one message it makes (also of RtmpLoopbackTest). */
	static RtmpRequestMessage decode(RtmpRequestDecoder decoder, IoSession session, byte[] bytes) throws Exception
	{
		// After put and flip the buffer reads from 0 to bytes.length.
		ByteBuffer in = ByteBuffer.allocate(bytes.length, false);
		in.put(bytes);
		in.flip();
		// OK means the decoder accepts this read as it stands.
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, in));
		final List<Object> decoded = new ArrayList<Object>();
		decoder.decode(session, in, new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				decoded.add(message);
			}

			public void flush()
			{
			}
		});
		assertEquals(1, decoded.size());
		return (RtmpRequestMessage)decoded.get(0);
	}

	/**
	 * The list holds name, transaction id 1.0, an AMFDataItem and a string of padding 'x'
	 * characters, so padding sets the serialized size.
	 */
	private static byte[] command(String name, int padding)
	{
		AMFDataList list = new AMFDataList();
		list.add(name);
		list.add(1.0);
		list.add(new AMFDataItem());
		list.add(new String(new char[padding]).replace('\0', 'x'));
		return list.serialize();
	}

	/**
	 * One-byte basic header with fmt in the top two bits and csid in the low six (csid below 64);
	 * fmt 0 adds 11 bytes with a little-endian stream id, fmt 1 adds 7, fmt 2 adds 3, fmt 3 none.
	 */
	private static void header(ByteArrayOutputStream out, int fmt, int csid, long ts, int len, int type, int sid)
	{
		out.write((fmt << 6) | csid);
		if (fmt <= 2)
		{
			out.write((int)(ts >> 16) & 0xFF);
			out.write((int)(ts >> 8) & 0xFF);
			out.write((int)ts & 0xFF);
		}
		if (fmt <= 1)
		{
			out.write((len >> 16) & 0xFF);
			out.write((len >> 8) & 0xFF);
			out.write(len & 0xFF);
			out.write(type);
		}
		if (fmt == 0)
		{
			out.write(sid & 0xFF);
			out.write((sid >> 8) & 0xFF);
			out.write((sid >> 16) & 0xFF);
			out.write((sid >> 24) & 0xFF);
		}
	}

	private static void assertFunction(RequestFunction f, long timecode, byte[] body)
	{
		// Type 20 is the AMF0 command message.
		assertEquals(20, f.getType());
		assertEquals(timecode, f.getTimecode());
		assertArrayEquals(body, f.getData());
	}

	@Test
	public void chunkedMessagesWithEveryHeaderTypeAndChunkSizeChange() throws Exception
	{
		byte[] a = command("first", 120);
		byte[] b = command("second", 20);
		byte[] c = command("third_", 20);
		// a needs three 64-byte chunks; b fits one chunk, and c equal in length lets its fmt 2
		// header reuse b's length.
		assertTrue(a.length > 128 && b.length < 64 && b.length == c.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// set chunk size 64 on the control stream
		header(out, 0, 2, 0, 4, 1, 0);
		// A type 1 message on csid 2 sets the chunk size, here 64, as a 4-byte big-endian value.
		out.write(new byte[] { 0, 0, 0, 64 });
		// a: full header, then type 3 continuation chunks of 64 bytes
		header(out, 0, 3, 1000, a.length, 20, 0);
		out.write(a, 0, 64);
		header(out, 3, 3, 0, 0, 0, 0);
		out.write(a, 64, 64);
		header(out, 3, 3, 0, 0, 0, 0);
		out.write(a, 128, a.length - 128);
		// b: new length, timestamp delta 40
		header(out, 1, 3, 40, b.length, 20, 0);
		out.write(b);
		// c: timestamp delta only; d: type 3 header repeats the delta
		header(out, 2, 3, 40, 0, 0, 0);
		out.write(c);
		// A fmt 3 header after a fmt 2 one reuses its 40 delta and c's length, so b's bytes come
		// out at 1080 + 40 = 1120.
		header(out, 3, 3, 0, 0, 0, 0);
		out.write(b);
		byte[] bytes = out.toByteArray();

		// two network reads, cut inside the second chunk of a
		int cut = 12 + 4 + 12 + 64 + 1 + 10;
		// cut is 12 + 4 for the chunk size message, 12 + 64 for a's first chunk, 1 for the fmt 3
		// header and 10 bytes into the second chunk: 103.
		byte[] part1 = new byte[cut];
		byte[] part2 = new byte[bytes.length - cut];
		System.arraycopy(bytes, 0, part1, 0, cut);
		System.arraycopy(bytes, cut, part2, 0, part2.length);
		// The chunk size message is complete in part1 but yields no function, and a is still
		// missing bytes.
		assertEquals(0, read(client, part1).size());
		List<RequestFunction> functions = read(client, part2);

		assertEquals(64, client.getReceiveChunkSize());
		assertEquals(4, functions.size());
		// Timecodes run 1000, then the fmt 1 delta 40 gives 1040 and the fmt 2 delta gives 1080.
		assertFunction(functions.get(0), 1000, a);
		assertEquals("first", functions.get(0).getMessage().getString(0));
		assertFunction(functions.get(1), 1040, b);
		assertFunction(functions.get(2), 1080, c);
		assertEquals("third_", functions.get(2).getMessage().getString(0));
		assertFunction(functions.get(3), 1120, b);
	}

	@Test
	public void messagesWrittenByTheEncoderReadBack() throws Exception
	{
		ResponseFunction first = new ResponseFunction(client);
		first.createDefaultMessage("onStatus", 0);
		// A 300-character body makes the first message longer than the 128-byte chunks it is
		// written in.
		first.addBody(new AMFDataItem(new String(new char[300]).replace('\0', 'y')));
		first.setTimecode(5000);
		ResponseFunction second = new ResponseFunction(client);
		second.createDefaultMessage("onStatus", 0);
		second.addBody(new AMFDataItem("short"));
		second.setTimecode(5040);
		client.getRespFunctions().add(first);
		client.getRespFunctions().add(second);

		// a registered vhost makes the body stream from a class it names through a hidden string:
		// a response for a name with no vhost takes the default stream
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST + "-none");
		// No chunk size message goes ahead of these chunks, so the reading client takes them at
		// its own receive chunk size.
		client.getRespFunctions().output(response.getOutputStream(), 128);
		final List<Object> encoded = new ArrayList<Object>();
		new RtmpResponseEncoder().encode(session, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				encoded.add(buf);
			}

			public void mergeAll()
			{
			}

			public org.apache.mina.common.WriteFuture flush()
			{
				return null;
			}
		});
		assertEquals(1, encoded.size());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// duplicate copies out the bytes while leaving the buffer's own position where it was.
		for (ByteBuffer b : FastMinaMessage.getExtra((ByteBuffer)encoded.get(0)).getBuffers())
		{
			byte[] chunk = new byte[b.remaining()];
			b.duplicate().get(chunk);
			wire.write(chunk);
		}
		// the HTTP tunnelling header ends with an empty line; the RTMP chunks follow it
		byte[] all = wire.toByteArray();
		// ISO-8859-1 maps each byte to one char, so the index is a byte offset; with no blank line
		// indexOf gives -1 and body 3.
		int body = new String(all, "ISO-8859-1").indexOf("\r\n\r\n") + 4;
		assertTrue(body > 4);
		byte[] chunks = new byte[all.length - body];
		System.arraycopy(all, body, chunks, 0, chunks.length);

		// A second client reads back, so the writer's chunk state plays no part.
		Client reader = (Client)vhost.getClient(-1, true);
		try
		{
			List<RequestFunction> functions = read(reader, chunks);
			assertEquals(2, functions.size());
			assertEquals(5000, functions.get(0).getTimecode());
			assertEquals(5040, functions.get(1).getTimecode());
			AMFDataList message = functions.get(0).getMessage();
			assertEquals("onStatus", message.getString(0));
			// Index 3 of the list holds the body added after the default message.
			assertEquals(300, message.getString(3).length());
			assertEquals("short", functions.get(1).getMessage().getString(3));
		}
		finally
		{
			vhost.removeClient(reader.getClientId());
		}
	}

	@Test
	public void playStreamsInterleaveGroupAfterGroup()
	{
		// Writes between startResponseStreams and stopResponseStreams are kept per stream and
		// flushed in the group's stream order.
		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();
		ResponseStreams group = new ResponseStreams();
		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		for (int i = 0; i < 2; i++)
		{
			MediaStreamDisconnected stream = new MediaStreamDisconnected();
			stream.setClient(client);
			client.addPlayStreams(stream);
			group.addStreamResponse(stream);
			streams.add(stream);
		}
		// one message per stream (large header, 4-byte body), buffered per stream and flushed in turn
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (int round = 0; round < 2; round++)
		{
			out.startResponseStreams(client, group);
			for (int i = 0; i < 2; i++)
			{
				// fmt 0 on csid 3, timestamp round, length 4, type 8 (audio), stream id 1
				// little-endian, then a body of 1, 2, 3 and the stream index.
				byte[] message = { 3, 0, 0, (byte)round, 0, 0, 4, 8, 1, 0, 0, 0, 1, 2, 3, (byte)i };
				out.startStreamPlay(streams.get(i));
				out.write(message);
				expected.write(message, 0, message.length);
			}
			out.stopResponseStreams(client, group);
		}
		// Two rounds of two streams give four 16-byte messages in order: round 0 stream 0, round 0
		// stream 1, then round 1 likewise.
		assertArrayEquals(expected.toByteArray(), out.toByteArray());
	}
}
