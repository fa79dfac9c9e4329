/*
 * Three callbacks, one per stage of a manager's life, each given the manager concerned; none
 * returns a value.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * Listener of an application instance's DVR stream managers: created, initialised and destroyed.
 */
public interface IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);

	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);

	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
