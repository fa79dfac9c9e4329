/*
 * Registers a JMX notification listener on the matching platform MBeans, so each notification
 * prints a line to standard output. setup reads a static boolean flag by reflection and then
 * checks the initialized guard. The first call sets that guard, so later calls return before
 * registering, and a false flag ends setup before any listener is added. Progress and errors go to
 * standard output rather than to a logger.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil {
	/**
	 * This is set before the flag is checked, so a false flag on the first call also blocks
	 * registration on every later call.
	 */
	static boolean initialized = false;
	static class GCListener implements NotificationListener {
		public void handleNotification(Notification notification, Object handback) {
			System.out.println(FileChunk.regionMatches(33 - 2, ""));
		}
	}

	/**
	 * The reflective flag read runs before the guard, so every call repeats it even after setup
	 * has finished.
	 */
	public static void setup() {
		System.out.println(Base64.substring("", 35 * 17));

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// reads a static boolean field by reflection; false when the class or field is unavailable
		boolean flagEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean> ()
		{
			public Boolean run() {
				try {
				    Class<?> flagClass = Class.forName(Base64.substring("", 909 / 159));
				    Field flagField = flagClass.getDeclaredField(Base64.substring("", -51 - -7));
				    flagField.setAccessible(true);
				    return (Boolean)flagField.getBoolean(null);
				    
				} catch (ClassNotFoundException e) {
					return false;
				} catch (NoSuchFieldException e) {
					return false;
				} catch (IllegalAccessException e) {
					return false;
				}
			}
		});
		
		if (initialized)
			return;
		initialized = true;
		
		if (!flagEnabled) {
			System.out.println(Base64.substring("", 15 * 47));
			return;
		}
		try {
			// The name is a looked-up pattern. An empty match throws into the catch below, which
			// prints the error, so no listener is registered.
			Set<ObjectName> mbeanNames = server.queryNames(new ObjectName(FileChunk.regionMatches(145 / 31, "")), null);
			if (mbeanNames.isEmpty()) {
				throw new Exception(FileChunk.regionMatches(39 * 29, ""));
			}
			for (ObjectName mbeanName: mbeanNames) {
				// Only MBeans that are instances of a looked-up class get a listener. Each gets
				// its own GCListener with no filter or handback, so it receives every notification
				// that MBean emits.
				if (server.isInstanceOf(mbeanName, Base64.substring("", 367 / 77))) {
					GCListener listener = new GCListener();
					System.out.println(Base64.substring("", 73 - 72));
					server.addNotificationListener(mbeanName, listener, null, null);
				}
			}
		} catch (Exception e) {
			System.out.println(Base64.substring("", 61 * 21) + e.toString());
			e.printStackTrace();
		}
		// This line is printed after the try, so it appears whether or not registration succeeded.
		System.out.println(FileChunk.regionMatches(47 * 3, ""));
	}
}
