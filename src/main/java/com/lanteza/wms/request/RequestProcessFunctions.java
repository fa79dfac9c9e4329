/*
 * Each message is handled in its own try block, so one that throws is logged and the rest of the
 * list still runs. Commands pass through a fixed chain (connect, call results, then the
 * application's module functions). Data messages are looked up by stream id. Shared object bodies
 * are parsed event by event into SharedObjectActions calls. No state is kept between calls:
 * everything comes from the vhost, the client and the message.
 */
package com.lanteza.wms.request;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Hands the whole messages that RequestProcessData gathered to their handlers: commands to
 * connect, to the pending call results or to the application's module functions, data messages
 * to their stream, shared object messages to the shared objects.
 */
public class RequestProcessFunctions
{
	// RTMP command names
	private static final String CMD_CONNECT = "connect";
	private static final String CMD_RESULT = "_result";
	private static final String CMD_ERROR = "_error";

	// shared object event types
	private static final int SO_USE = 1;
	private static final int SO_RELEASE = 2;
	private static final int SO_REQUEST_CHANGE = 3;
	private static final int SO_SEND_MESSAGE = 6;
	private static final int SO_REQUEST_REMOVE = 10;

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iterator = functions.iterator();
		while (iterator.hasNext())
		{
			RequestFunction function = (RequestFunction)iterator.next();
			// A message still missing bytes stays in the list and is not dispatched. Only messages
			// whose level has reached their size go to a handler.
			if (function.isPartial())
				continue;

			try
			{
				switch (function.getType())
				{
					case 20:
					case 17:
						processCommand(vhost, client, function);
						break;
					case 18:
					case 15:
						processData(client, function);
						break;
					case 19:
					case 16:
						processSharedObject(client, function);
						break;
					default:
						WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: unhandled message type " + function.getType() + ": " + DebugUtils.formatBytes(function.getData()));
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A null or empty list, or a first value that is not a string, ends here with no reply.
		if (params == null || params.size() == 0 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;

		String name = params.getString(0);
		// connect is dispatched before the application instance is looked up, so it runs even
		// while the client has none.
		if (name.equals(CMD_CONNECT))
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		// Replies to calls the server made go to the client's call result table, not to the module
		// functions.
		if (name.equals(CMD_RESULT) || name.equals(CMD_ERROR))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		// Any other command needs an application instance with module functions; without one it is
		// dropped.
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		if (modFunctions == null)
			return;

		// Three tries in order: a module method of that name, then a component handler, then
		// onCall. A later one runs only when the earlier one returns false.
		if (!modFunctions.invoke(name, client, function, params))
		{
			if (!modFunctions.invokeComponent(name, client, function, params))
				modFunctions.onCall(name, client, function, params);
		}
	}

	private static void processData(Client client, RequestFunction function)
	{
		int streamId = function.getSrc();
		// Only a positive stream id is looked up; id 0 or below drops the data message.
		if (streamId <= 0)
			return;
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return;
		IMediaStream stream = streams.getStream(client, streamId);
		// An id that names no stream of this client drops the message.
		if (stream != null)
			stream.handleCallback(function);
	}

	/**
	 * Reads a big-endian unsigned 16-bit length, then that many bytes as UTF-8; bytes 00 03 61 62
	 * 63 give "abc". Too few remaining bytes throw BufferUnderflowException, which the per-message
	 * catch in processFunctions logs.
	 */
	private static String readUTF(ByteBuffer data)
	{
		int len = data.getShort() & 0xFFFF;
		byte[] bytes = new byte[len];
		data.get(bytes);
		return new String(bytes, java.nio.charset.Charset.forName("UTF-8"));
	}

	/**
	 * Shared object message: name, version, persistence flag, then events (type, length, data).
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		byte[] body = function.getData();
		ByteBuffer data = ByteBuffer.wrap(body);
		boolean amf3 = function.getType() == 16;
		// Type 16 bodies carry one leading byte, skipped here; the rest has the same layout as
		// AMF0.
		if (amf3 && data.remaining() > 0)
			data.get();

		String soName = readUTF(data);
		data.getInt(); // version
		// Only a flag of 2 marks the object persistent; every other value is treated as transient.
		boolean persistent = data.getInt() == 2;
		data.getInt(); // reserved

		// One deserialize context serves every event of the message, set to AMF3 for type 16.
		AMFDataContextDeserialize dc = AMFData.createContextDeserialize();
		if (amf3)
			dc.setObjectEncoding(3);

		// An event needs at least a 1-byte type and a 4-byte length; fewer remaining bytes end the
		// loop.
		while (data.remaining() >= 5)
		{
			int eventType = data.get() & 0xFF;
			int len = data.getInt();
			// A negative length, or one that runs past the end, stops parsing. Events before it
			// have already been applied.
			if (len < 0 || len > data.remaining())
				break;
			// end is where the next event starts. Moving to it after the switch skips whatever a
			// handler left unread and skips unknown event types whole.
			int end = data.position() + len;
			switch (eventType)
			{
				case SO_USE:
					SharedObjectActions.connect(client, soName, persistent, dc);
					break;
				case SO_RELEASE:
					SharedObjectActions.disconnect(client, soName, persistent, dc);
					break;
				case SO_REQUEST_CHANGE:
				{
					String slot = readUTF(data);
					// The value is the rest of the event after the slot name, passed on still
					// serialized. With len 12 and slot "x" (2 length bytes plus 1), 9 value bytes
					// remain.
					byte[] value = new byte[end - data.position()];
					data.get(value);
					SharedObjectActions.setValue(client, soName, persistent, slot, value, dc);
					break;
				}
				case SO_SEND_MESSAGE:
				{
					// the handler name is an AMF0 string
					String handlerName = "";
					// The marker byte is consumed whatever it is; when it is not a string the
					// handler name stays empty and the next bytes count as arguments.
					if (data.get() == AMFData.AMF0_STRING)
						handlerName = readUTF(data);
					byte[] args = new byte[end - data.position()];
					data.get(args);
					SharedObjectActions.send(client, soName, persistent, handlerName, args, dc);
					break;
				}
				case SO_REQUEST_REMOVE:
				{
					String slot = readUTF(data);
					SharedObjectActions.delete(client, soName, persistent, slot, dc);
					break;
				}
				default:
					break;
			}
			data.position(end);
		}
	}
}
