/*
 * Drives a vhost's client registry and its connection counters by hand. setUp makes sure a Server
 * exists and its client id generator is initialised. It then creates a vhost over a temporary home
 * that holds an "app" folder. tearDown shuts that vhost down by name, so each test starts fresh.
 * One test walks a client through grabbing, accept counting, removal and release, and then through
 * a rejected connection. The other checks that a counter's validator, and an application instance
 * with no licence, refuse a connection.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * Clients connecting to and leaving a vhost, and the connection counting that lies behind the
 * licence check (called directly: with no licence the counted path is refused).
 */
public class ClientConnectionTest
{
	/**
	 * The name under which VHostSingleton holds the vhost; tearDown shuts it down by the same
	 * name.
	 */
	private static final String VHOST = "clientConnectionTest";

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private VHost vhost;

	@Before
	public void setUp() throws Exception
	{
		// The Server is made only when getInstance returns null, so one made earlier in the same
		// JVM is reused.
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		// getApplication("app") in the second test relies on this folder.
		home.newFolder("app");
		vhost = (VHost)VHostSingleton.getInstance(VHOST, true);
		vhost.init(home.getRoot().getPath() + File.separator);
	}

	@After
	public void tearDown()
	{
		VHostSingleton.shutdown(VHOST);
	}

	@Test
	public void clientConnectsAndDisconnectsAndIsCountedOnce()
	{
		// With -1 and true a new client is made, as the count of 1 and the lookup by its id
		// confirm.
		Client client = (Client)vhost.getClient(-1, true);
		int id = client.getClientId();
		assertEquals(1, vhost.getClientCount());
		assertSame(client, vhost.getClient(id));
		// its queue of received requests is there from the start
		assertEquals(0, client.getRequestDataSize());
		assertNull(client.getNextRequestData());

		// what the vhost's connection listener does once the licensed counter has accepted
		ConnectionHolder holder = client.getConnectionHolder();
		ConnectionCounterSimple counter = vhost.getConnectionCounter(holder.getConnectionType());
		// Only the first grab succeeds, so the same connection cannot be counted twice.
		assertTrue(holder.grabConnection(true));
		assertFalse(holder.grabConnection(true));
		// Once accepted, both the current count and the accepted total are 1.
		counter.incrementAccept(holder, new Date(), System.currentTimeMillis());
		assertEquals(1, counter.getCurrent());
		assertEquals(1, counter.getTotalAccepted());

		vhost.removeClient(id);
		assertEquals(0, vhost.getClientCount());
		assertNull(vhost.getClient(id));
		// The first release of a connection grabbed with true gives both flags true. The second
		// flag tells decrement whether to lower the current count.
		boolean[] released = holder.releaseConnection();
		assertArrayEquals(new boolean[] { true, true }, released);
		counter.decrement(holder, released[1], new Date(), System.currentTimeMillis());
		assertEquals(0, counter.getCurrent());
		// a second disconnect of the same connection is not counted again
		assertArrayEquals(new boolean[] { false, false }, holder.releaseConnection());

		// a rejected connection never counts as current
		ConnectionHolder rejected = new ConnectionHolder(null);
		// Grabbed with false, as a refused connection is. Its release flag leaves current at 0
		// while the rejected total becomes 1.
		assertTrue(rejected.grabConnection(false));
		counter.incrementReject(rejected, 0, new Date(), System.currentTimeMillis());
		counter.decrement(rejected, rejected.releaseConnection()[1], new Date(), System.currentTimeMillis());
		assertEquals(0, counter.getCurrent());
		assertEquals(1, counter.getTotalRejected());
	}

	@Test
	public void refusingValidatorKeepsTheConnectionOut()
	{
		Client client = (Client)vhost.getClient(-1, true);
		try
		{
			// With no validator set, a new counter accepts the connection even with a null key.
			ConnectionCounter counter = new ConnectionCounter();
			assertTrue(counter.validateNewConnection(client.getConnectionHolder(), null));
			counter.setConnectionValidator(new IConnectionValidator()
			{
				public boolean validateConnection(ConnectionCounter c, ConnectionHolder holder, byte[] key)
				{
					return false;
				}
			});
			assertFalse(counter.validateNewConnection(client.getConnectionHolder(), null));

			// an application instance validates through the licence: with none, nothing passes
			IApplicationInstance appInstance = vhost.getApplication("app").getAppInstance("_definst_");
			client.init(appInstance);
			// clone gives the validation its own copy of the key, so the shared array is left as
			// it is.
			byte[] key = ModuleConnect.lc.clone();
			boolean valid;
			try
			{
				// Without a licence the counter may refuse or throw; both count as not valid, and
				// the current count must stay 0.
				valid = appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), key);
			}
			catch (RuntimeException e)
			{
				valid = false;
			}
			assertFalse(valid);
			assertEquals(0, appInstance.getConnectionCounter().getCurrent());
		}
		finally
		{
			// Removing the client in finally keeps it out of the vhost even when an assertion
			// fails; tearDown then shuts the vhost down.
			vhost.removeClient(client.getClientId());
		}
	}
}
