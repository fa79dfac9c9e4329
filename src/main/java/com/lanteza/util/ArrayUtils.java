package com.lanteza.util;

/**
 * Null-safe array length checks.
 */
public class ArrayUtils
{
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}
}
