/*
 * Keeps the VHostSessionHolder given at construction for subclasses.
 */
package com.lanteza.wms.vhost;

public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
