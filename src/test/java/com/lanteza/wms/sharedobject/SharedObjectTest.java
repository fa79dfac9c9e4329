/*
 * Checks shared objects from the client side: several clients are made on the chatapp instance of
 * a fresh vhost, changes go through SharedObjectActions, and events() decodes the bytes each
 * client would be sent into {type, slot name, value} triples. events() must be called after each
 * action to drain that client's output. lastLength carries each client's last message length from
 * one call to the next, since a later header may leave it out. Two smaller tests cover a slot's
 * stored form read back from Base64 and a persistent object taking a client before it has a
 * parent.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Shared objects as clients use them through SharedObjectActions (what RequestProcessFunctions
 * calls for shared object messages) and the updates each client is sent.
 */
public class SharedObjectTest
{
	/**
	 * Also the name that tearDown shuts down, so each test starts on a fresh vhost.
	 */
	private static final String VHOST = "sharedObjectTest";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private VHost vhost;
	private IApplicationInstance appInstance;
	/**
	 * Every client made by connect, so tearDown can remove each one from the vhost.
	 */
	private List<Client> clients = new ArrayList<Client>();
	/**
	 * Length of the last message seen per client, needed when the first chunk of a later output
	 * uses a type 2 header with no length field.
	 */
	private Map<Client, Integer> lastLength = new HashMap<Client, Integer>();

	@Before
	public void setUp() throws Exception
	{
		// The server is a singleton, so one made by an earlier test is reused.
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		// The application folder must exist under the home path that init is given below, for
		// getApplication("chatapp") to find the application.
		home.newFolder("chatapp");
		vhost = (VHost)VHostSingleton.getInstance(VHOST, true);
		vhost.init(home.getRoot().getPath() + File.separator);
		appInstance = vhost.getApplication("chatapp").getAppInstance("_definst_");
	}

	@After
	public void tearDown()
	{
		for (Client client : clients)
			vhost.removeClient(client.getClientId());
		VHostSingleton.shutdown(VHOST);
	}

	private Client connect()
	{
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		// Recorded for tearDown.
		clients.add(client);
		return client;
	}

	/** Shared object events sent to a client: {type, slot name, value} for each event. */
	private List<Object[]> events(Client client) throws Exception
	{
		// Pending shared object updates are gathered first, so the output written next includes
		// them.
		client.getSharedObjectUpdates();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A cap of 1 << 20 = 1048576 bytes, far above what these tests send, so one call empties
		// the client's output.
		client.getRespFunctions().output(out, 1 << 20);
		byte[] b = out.toByteArray();
		List<Object[]> events = new ArrayList<Object[]>();
		int i = 0;
		// a type 2 header repeats the length of the chunk stream's last message
		Integer len = lastLength.get(client);
		while (i < b.length)
		{
			// one chunk a message: header types 0 to 2 on a chunk stream below 64
			int fmt = (b[i] & 0xFF) >> 6;
			// Skips the one-byte basic header and the three-byte timestamp, e.g. a first byte of
			// 0x43 gives fmt 1.
			i += 4;
			if (fmt <= 1)
			{
				// Big-endian 24-bit length, e.g. bytes 00 01 2C give 300.
				len = ((b[i] & 0xFF) << 16) | ((b[i + 1] & 0xFF) << 8) | (b[i + 2] & 0xFF);
				// 19 is the RTMP message type for an AMF0 shared object message.
				assertEquals(19, b[i + 3]);
				i += 4;
				lastLength.put(client, len);
			}
			if (fmt == 0)
				i += 4;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b, i, len));
			i += len;
			// Skips the object name and the three ints after it to reach the events.
			in.readUTF();
			in.readInt();
			in.readInt();
			in.readInt();
			while (in.available() > 0)
			{
				// Each event is a type byte, a four-byte payload length and the payload.
				int type = in.readByte();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				Object[] event = new Object[] { type, null, null };
				// Types 4 (change) and 5 (success) start with the slot name; a value follows only
				// if bytes remain, so a success event keeps null there.
				if (type == 4 || type == 5)
				{
					DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
					event[1] = p.readUTF();
					if (p.available() > 0)
					{
						byte[] rest = new byte[p.available()];
						p.readFully(rest);
						event[2] = AMFData.deserializeInnerObject(ByteBuffer.wrap(rest), AMFData.createContextDeserialize());
					}
				}
				events.add(event);
			}
		}
		return events;
	}

	/**
	 * Returns the first event of the given type, or null if there is none.
	 */
	private static Object[] find(List<Object[]> events, int type)
	{
		for (Object[] event : events)
			if (((Integer)event[0]).intValue() == type)
				return event;
		return null;
	}

	@Test
	public void slotSetByOneClientIsSeenByAnotherAndRefusedWithoutWriteAccess() throws Exception
	{
		Client writer = connect();
		Client reader = connect();
		SharedObjectActions.connect(writer, "chat", false);
		SharedObjectActions.connect(reader, "chat", false);
		events(writer);
		events(reader);

		// The value goes in as serialized AMF bytes, the form a client message would carry.
		SharedObjectActions.setValue(writer, "chat", false, "msg", new AMFDataItem("hello").serialize());

		Object[] change = find(events(reader), 4);
		assertEquals("msg", change[1]);
		assertEquals("hello", change[2].toString());
		Object[] success = find(events(writer), 5);
		assertEquals("msg", success[1]);
		assertEquals(null, success[2]);

		// a client whose write access leaves this object out is refused the change
		Client locked = connect();
		// Write access of "x" does not cover "chat", so the change below must leave the slot and
		// the version untouched.
		locked.setSharedObjectWriteAccess("x");
		SharedObjectActions.connect(locked, "chat", false);
		events(locked);
		SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("chat");
		int version = so.getVersion();
		SharedObjectActions.setValue(locked, "chat", false, "msg", new AMFDataItem("changed").serialize());
		assertEquals("hello", so.getProperty("msg").toString());
		assertEquals(version, so.getVersion());
		// The refused change sends nothing to the other client, while the locked client still gets
		// a reply.
		assertEquals(0, events(reader).size());
		assertTrue(events(locked).size() > 0);
	}

	@Test
	public void slotWrittenForStorageReadsBack() throws Exception
	{
		AMFDataObj value = new AMFDataObj();
		value.put("user", "bob");
		AMFDataArray list = new AMFDataArray();
		list.add(3);
		value.put("list", list);
		StringWriter text = new StringWriter();
		// Flushes with an empty prefix; the Base64 value is the last line written.
		new SharedObjectSlot("slot1", value).flush(new PrintWriter(text, true), "");
		String[] lines = text.toString().split("\r?\n");
		// the stored value is the last line, read back as SharedObjectSlot.load reads it
		byte[] stored = Base64.decode(lines[lines.length - 1].trim());
		AMFDataObj back = (AMFDataObj)AMFData.deserializeInnerObject(ByteBuffer.wrap(stored), AMFData.createContextDeserialize());
		assertEquals("bob", back.getString("user"));
		assertEquals(3, back.getArray("list").getInt(0));
	}

	@Test
	public void persistentSharedObjectTakesAClientBeforeItHasAParent()
	{
		// Persistent, with the temp folder as its storage path, and never attached to an
		// application instance.
		SharedObject so = new SharedObject("scores", true, home.getRoot().getPath());
		Client client = connect();
		so.addClient(client);
		assertEquals(1, so.getClients().size());
	}
}
