package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An application instance created through its vhost gets modules added as its loader adds them
 * (ModuleUtils.addModuleToApp) and calls their handlers by name; where two modules hold a handler
 * of the same name, the later one is called and can hand on to the earlier one.
 */
public class ModuleTest
{
	static List<String> calls = new ArrayList<String>();

	public static class FirstModule
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("first:" + params.getString(0));
		}
	}

	public static class SecondModule
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("second:" + params.getString(0));
			appInstance.getModFunctions().invokePrevious("echo", this, client, function, params);
		}

		public void notAHandler(String text)
		{
			calls.add("notAHandler");
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static IApplicationInstance appInstance = null;
	private Server server = null;

	@After
	public void tearDown()
	{
		if (server != null)
			server.stopServer();
		appInstance = null;
		calls.clear();
	}

	/** The server started in the home folder given, with vhost1 and its application folder live (also of MediaCasterTest). */
	public static Server startServer(File home) throws Exception
	{
		new File(home, "conf").mkdirs();
		Bootstrap.setServerHome(home.getAbsolutePath());
		Server server = new Server();
		server.start();

		// the vhost looks for an application's folder at its home path followed by the application name
		String homePath = home.getAbsolutePath() + File.separator;
		new File(homePath + "live").mkdirs();
		VHostItem item = new VHostItem();
		item.setName("vhost1");
		item.setConfigDir(homePath);
		server.getVHostList().getVHostMap().put("vhost1", item);
		assertTrue(server.startVHost("vhost1"));
		return server;
	}

	@Test(timeout = 30000)
	public void anApplicationInstanceCallsItsModulesHandlersByName() throws Exception
	{
		server = startServer(tmp.newFolder("home"));
		IVHost vhost = VHostSingleton.getInstance("vhost1");
		IApplication app = vhost.getApplication("live");
		assertNotNull("the vhost finds the application folder", app);
		appInstance = app.getAppInstance("_definst_");
		assertNotNull(appInstance);
		assertSame(appInstance, app.getAppInstance("_definst_"));

		assertNotNull(ModuleUtils.addModuleToApp(appInstance, "first", FirstModule.class.getName()));
		AMFDataList params = new AMFDataList();
		params.add("hello");
		assertTrue(appInstance.getModFunctions().invoke("echo", null, null, params));
		assertEquals("[first:hello]", calls.toString());

		calls.clear();
		assertNotNull(ModuleUtils.addModuleToApp(appInstance, "second", SecondModule.class.getName()));
		assertTrue(appInstance.getModFunctions().invoke("echo", null, null, params));
		assertEquals("[second:hello, first:hello]", calls.toString());

		calls.clear();
		assertFalse("a method without the handler's parameters is no handler", appInstance.getModFunctions().invoke("notAHandler", null, null, params));
		assertFalse(appInstance.getModFunctions().invoke("missing", null, null, params));
		assertEquals(null, ModuleUtils.addModuleToApp(appInstance, "broken", "com.lanteza.NoSuchModule"));
		assertTrue(calls.isEmpty());
	}
}
