/*
 * Common keyed access shared by AMF values that map names to AMFData entries, such as objects and
 * mixed arrays.
 */
package com.lanteza.wms.amf;

/**
 * Keyed AMF values: objects and mixed arrays.
 */
public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData value);

	public void put(String name, String value);

	public AMFData remove(String name);

	public boolean containsKey(String name);
}
