/*
 * Rebuilds a stream's manifest from its file system. It reads the primary manifest first, then
 * parses the container manifest of the root and of each listed container line by line into a fresh
 * in-memory manifest. The results are kept only when the primary manifest could be read, and the
 * two getters then return them.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the manifests of a versioned DVR stream back from its file system: the primary manifest and the
 * entries of the manifest in each container (the store's root included), one entry a line.
 */
public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected DvrInternalManifest manifest = null;
	protected DvrManifestHolder mainManifestInfo = null;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	/**
	 * @return true when the store's file system holds a store whose manifests could be read
	 */
	public boolean loadManifestFromFileSystem()
	{
		if (fileSystem == null)
			return false;

		DvrManifestHolder holder = new DvrPrimaryManifestParser(appInstance, fileSystem).retrieveManifest();
		// Without a readable primary manifest nothing is loaded, and the results of any earlier
		// load stay in place.
		if (holder == null)
			return false;

		DvrInternalManifest loaded = new DvrInternalManifest();

		List<String> containers = new ArrayList<String>();
		// The root is read first, under an empty container name, and the listed containers follow.
		containers.add("");
		String[] found = fileSystem.listContainers();
		if (found != null)
		{
			for (String container : found)
				containers.add(container);
		}

		for (String container : containers)
		{
			String manifestName = DvrManifestUtils.createContainerManifestName(container);
			// Container "g1" gives "g1/g1.manifest"; the root's manifest sits at the top level
			// with no container prefix.
			String path = container.length() == 0 ? manifestName : container + IDvrFileSystem.separator + manifestName;
			// A container without a manifest is skipped without any log entry.
			if (!fileSystem.exists(path))
				continue;

			try
			{
				loaded.addToManifest(readEntries(container, new File(fileSystem.getAbsolutePath(path))));
			}
			catch (Exception e)
			{
				// A manifest that fails to read is logged and skipped, the other containers still
				// load, and the method still returns true.
				WMSLoggerFactory.getLogger(logClass).error("DvrManifestReader.loadManifestFromFileSystem[" + fileSystem.getBasePath() + "]: " + path + ": " + e.toString());
			}
		}

		// Both fields are set only here at the end, so an earlier return leaves the previous
		// results untouched.
		this.mainManifestInfo = holder;
		this.manifest = loaded;
		return true;
	}

	private List<DvrManifestEntry> readEntries(String container, File file) throws IOException
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				DvrManifestEntry entry = DvrManifestUtils.parseManifestEntry(container, line);
				// A line that holds no entry comes back null and is dropped.
				if (entry != null)
					entries.add(entry);
			}
		}
		finally
		{
			// The finally block closes the reader even when parsing fails.
			reader.close();
		}
		return entries;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestInfo;
	}
}
