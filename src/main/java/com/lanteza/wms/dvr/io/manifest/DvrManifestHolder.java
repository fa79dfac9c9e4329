/*
 * Holds the primary manifest's fields as properties; it adds no members of its own, and
 * DvrPrimaryManifestParser fills it with each name and value it reads.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The fields of a store's primary manifest (its recording flags and chunk group duration), by name.
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	public DvrManifestHolder()
	{
	}
}
