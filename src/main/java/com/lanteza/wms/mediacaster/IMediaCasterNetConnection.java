/*
 * A media caster that also exposes the NetConnection it works over.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

public interface IMediaCasterNetConnection extends IMediaCaster
{
	public NetConnection getNetConnection();
}
