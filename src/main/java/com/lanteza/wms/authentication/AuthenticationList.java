/*
 * Every access locks the list, so registrations and lookups made through AuthenticationFactory can
 * run on different threads.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * A vhost's authentication methods by name
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return this.items.containsKey(name);
	}

	public synchronized AuthenticationItem get(String name)
	{
		return this.items.get(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		// A second put under the same name replaces the earlier item.
		this.items.put(name, item);
	}
}
