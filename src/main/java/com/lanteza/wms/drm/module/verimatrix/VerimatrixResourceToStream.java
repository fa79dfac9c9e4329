/*
 * Adds a stream name, a position count, a rotation interval and chunk counts to the resource
 * fields. The inherited getPositionId, equals and hashCode read the superclass's long id, not the
 * int id declared here.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The resource a stream maps to and how its keys rotate. Its own id is the stream's index in the map;
 * the resource id is the one of VerimatrixResource. Values below zero take the module's defaults.
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public int id = -1;
	public long positionCount = -1;
	public int rotateInterval = -1;
	public int liveChunks = 0;
	public int vodChunks = 0;

	public VerimatrixResourceToStream()
	{
	}
}
