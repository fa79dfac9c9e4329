package org.apache.mina.transport.socket.nio;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Stand-in for the message type that the project's patched MINA build added (own code): a response body as
 * a list of buffers to write one after the other, with its total size. The patched build carried it as the
 * "extra" of a small placeholder buffer; MINA 1.0's ByteBuffer has no such field, so setExtra/getExtra keep
 * the link here, for the thread that writes the placeholder, until WriteListenerFilter takes it and writes
 * the buffers of the list in place of the placeholder.
 */
public class FastMinaMessage
{
	// placeholder (by its NIO buffer, which wrappers such as the codec's share) -> message, per writing thread
	private static final ThreadLocal<Map<java.nio.ByteBuffer, FastMinaMessage>> extras = new ThreadLocal<Map<java.nio.ByteBuffer, FastMinaMessage>>()
	{
		protected Map<java.nio.ByteBuffer, FastMinaMessage> initialValue()
		{
			return new IdentityHashMap<java.nio.ByteBuffer, FastMinaMessage>();
		}
	};

	private final List<ByteBuffer> buffers;
	private final int size;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Makes buf the placeholder of message: what is written for buf is the buffers of message. Outside a
	 * write, links left by earlier writes of this thread that never reached the filter are dropped first.
	 */
	public static void setExtra(ByteBuffer buf, FastMinaMessage message)
	{
		Map<java.nio.ByteBuffer, FastMinaMessage> map = extras.get();
		if (!WriteListenerFilter.isWriting())
			map.clear();
		map.put(buf.buf(), message);
	}

	public static FastMinaMessage getExtra(ByteBuffer buf)
	{
		return extras.get().get(buf.buf());
	}

	public static FastMinaMessage takeExtra(ByteBuffer buf)
	{
		Map<java.nio.ByteBuffer, FastMinaMessage> map = extras.get();
		return map.isEmpty() ? null : map.remove(buf.buf());
	}

	public static void clearExtras()
	{
		extras.get().clear();
	}
}
