/*
 * Tags every channel with its store's context string, once at construction and again after each
 * initialize, so channels present after a reinitialize also log under it. With no store, nothing
 * is tagged.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

/**
 * The manifest of a repeater store: held in memory only, filled with the entries the origin sends.
 * Its channels log under the store's context.
 */
public class DvrRepeaterManifest extends DvrInternalManifest
{
	private IDvrStreamStore store = null;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super();
		this.store = store;
		applyContextStr();
	}

	@Override
	public void initialize()
	{
		super.initialize();
		applyContextStr();
	}

	private void applyContextStr()
	{
		if (store == null)
			return;
		synchronized (this)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(store.getContextStr());
		}
	}
}
