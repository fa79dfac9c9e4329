/*
 * Provides two lookups from an application instance and a requested name to a resolved name, one
 * used for playing and one for stream sources.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps the stream names that clients ask for to the names that are played (play alias) and the
 * names that media casters pull (stream alias).
 */
public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName);

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName);
}
