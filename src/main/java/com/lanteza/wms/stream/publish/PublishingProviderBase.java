/*
 * Holds one protected flag, true unless a subclass changes it; the constructor does nothing.
 */
package com.lanteza.wms.stream.publish;

/**
 * What the publishing providers share: whether the source's metadata (onMetaData) is published
 * before its first packet.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public PublishingProviderBase()
	{
	}
}
