/*
 * Names one data encode and carries a lock; setLock can swap that lock so the encode shares
 * another object's lock.
 */
package com.lanteza.wms.transcoder.model;

/**
 * One data rendition of a transcoder session.
 */
public class TranscoderSessionDataEncode
{
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
