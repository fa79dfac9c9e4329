/*
 * createInstance supplies a new object; destroyInstance takes one back for disposal.
 */
package com.lanteza.util;

/**
 * Makes and disposes of the objects of a pool.
 */
public interface IGenericPoolFactory
{
	public abstract Object createInstance();

	public abstract void destroyInstance(Object objInstance);
}
