package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;

/**
 * Null-safe collection sizes and floor look-ups in sorted maps.
 */
public class CollectionUtils
{
	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	/**
	 * The greatest key less than or equal to key, or null.
	 */
	public static <K, V> K floorKey(NavigableMap<K, V> map, K key)
	{
		return map == null ? null : map.floorKey(key);
	}

	/**
	 * The value of the greatest key less than or equal to key, or null.
	 */
	public static <K, V> V floorValue(NavigableMap<K, V> map, K key)
	{
		if (map == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
