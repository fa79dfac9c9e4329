/*
 * Helpers for the module system. One splits an "ext:name" stream name. The others reflect over a
 * module class to register its public methods with an instance's ModuleFunctions, either bound to
 * one new instance or as component functions without an instance. Both registration paths use
 * isHandlerMethod's exact (IClient, RequestFunction, AMFDataList) signature test.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;

public class ModuleUtils
{
	/**
	 * Splits a stream name of the form "ext:name" into its name and extension. A name without an
	 * extension prefix (or a URL such as "rtmp://...") keeps defaultExt as its extension.
	 *
	 * @return { name, extension }
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		String[] ret = new String[] { streamName, defaultExt };
		// A null name gives { null, defaultExt }.
		if (streamName == null)
			return ret;

		int idx = streamName.indexOf(':');
		// No colon, or a colon at index 0 as in ":abc", leaves the name whole.
		if (idx <= 0)
			return ret;

		String prefix = streamName.substring(0, idx);
		String rest = streamName.substring(idx + 1);
		if (rest.startsWith("//"))
			return ret;

		// Prefix characters may only be letters, digits, - and _, so "my file:x" stays whole. Only
		// the first colon splits, so "mp4:a:b" gives { "a:b", "mp4" }.
		for (int i = 0; i < prefix.length(); i++)
		{
			char c = prefix.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_')
				return ret;
		}

		// "mp4:sample.mp4" gives { "sample.mp4", "mp4" }.
		ret[0] = rest;
		ret[1] = prefix.trim();
		return ret;
	}

	private static boolean isHandlerMethod(Method method)
	{
		Class<?>[] types = method.getParameterTypes();
		// Types must match exactly, so a subclass of a parameter type does not count. The return
		// type is not checked.
		return types.length == 3 && types[0] == IClient.class && types[1] == RequestFunction.class && types[2] == AMFDataList.class;
	}

	/**
	 * Creates the module class and registers its public methods, static ones too, with the
	 * application instance's module functions: the handlers (IClient, RequestFunction, AMFDataList)
	 * under their method name, the event methods under their special name.
	 *
	 * @return the module instance, or null where the class cannot be loaded
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String modName, String modClassName)
	{
		Object instance = null;
		try
		{
			Class<?> modClass = Class.forName(modClassName.trim());
			// Needs a public no-argument constructor. The single instance is shared by every
			// method registered below, static ones included.
			instance = modClass.newInstance();

			ModuleFunctions modFunctions = appInstance.getModFunctions();
			for (Method method : modClass.getMethods())
			{
				// getMethods includes inherited public methods; the ones declared by Object are
				// skipped.
				if (method.getDeclaringClass() == Object.class)
					continue;

				String name = method.getName();
				// Special names are tested first, so a special method that also has the handler
				// signature is registered only as special.
				if (modFunctions.isSpecial(name))
					modFunctions.addSpecial(name, new ModuleFunction(modClass, method, name, instance));
				else if (isHandlerMethod(method))
					modFunctions.add(name, new ModuleFunction(modClass, method, name, instance));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.addModuleToApp[" + modName + "]: " + e.toString());
			// Any failure, from loading to registering, is logged and gives null. Methods
			// registered before the failure stay registered.
			instance = null;
		}
		return instance;
	}

	/**
	 * Registers a component module: its handlers are called as "component.instance.function",
	 * each named instance of the class being created on its first call.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String modComponent, String modName, String modClassName)
	{
		try
		{
			Class<?> modClass = Class.forName(modClassName.trim());

			ModuleFunctions modFunctions = appInstance.getModFunctions();
			// The class name is recorded before its functions, and each function here is built
			// with no instance.
			modFunctions.addComponentClass(modComponent, modClass.getName());
			for (Method method : modClass.getMethods())
			{
				// Only handler-signature methods are registered; special names are not looked at
				// on this path.
				if (method.getDeclaringClass() == Object.class || !isHandlerMethod(method))
					continue;

				modFunctions.addComponentFunction(modComponent, method.getName(), new ModuleFunction(modClass, method, method.getName(), null));
			}
		}
		catch (Exception e)
		{
			// A failure is only logged; whatever was registered before it remains.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.addComponentModuleToApp[" + modName + "]: " + e.toString());
		}
	}
}
