/*
 * Reads the primary manifest's fields into a DvrManifestHolder, using the same field parser as the
 * container manifests. Three cases are kept apart: no store gives null, a store whose primary
 * manifest is not a regular file gives an empty holder, and a read failure gives null after it is
 * logged.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Reads the primary manifest of a versioned DVR stream (its fields by name) from its file system.
 */
public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;
	protected IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
	}

	/**
	 * @return the fields of the primary manifest, none when the store has no primary manifest;
	 *         null when there is no store at all or its primary manifest can't be read
	 */
	public DvrManifestHolder retrieveManifest()
	{
		if (fileSystem == null || !fileSystem.doesFileSystemExist())
			return null;

		DvrManifestHolder holder = new DvrManifestHolder();
		File file = new File(fileSystem.getAbsolutePath(DvrManifestUtils.PRIMARY_MANIFEST_NAME));
		// A store without a primary manifest file still counts as found, so DvrManifestReader goes
		// on to load its containers.
		if (!file.isFile())
			return holder;

		try
		{
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// Every field found becomes a property; where an attribute and an element share a
			// name, the element's value is the one parseFields returns.
			for (Map.Entry<String, String> field : DvrManifestUtils.parseFields(text).entrySet())
				holder.setProperty(field.getKey(), field.getValue());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPrimaryManifestParser.retrieveManifest[" + fileSystem.getBasePath() + "]: " + e.toString());
			return null;
		}
		return holder;
	}
}
