/*
 * Process-wide registry that hands out one map file object per absolute path, together with a
 * shared name delimiter. getInstance and the delimiter accessors lock the class, while getMapFile
 * locks only the map, so lookups and delimiter changes do not block each other.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The stream name map files of all the BuyDRM modules of the server, one loaded instance per file path.
 * Each file reloads itself when it changes on disk.
 */
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	/**
	 * Defaults to "="; being static, one value is shared by every caller in the process.
	 */
	private static String nameDelimeter = "=";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	private BuyDRMStreamNameMapFiles()
	{
	}

	public static synchronized BuyDRMStreamNameMapFiles getInstance()
	{
		if (instance == null)
			instance = new BuyDRMStreamNameMapFiles();
		return instance;
	}

	public static synchronized String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static synchronized void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	/**
	 * @return the loaded map file for the given path, loading it on first use
	 */
	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// A null file yields null, and no entry is made for it.
		if (file == null)
			return null;

		// Absolute paths let a relative name and an absolute name of one file share an entry.
		String path = file.getAbsolutePath();
		synchronized (mapFiles)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(path, mapFile);
			}
			return mapFile;
		}
	}
}
