/*
 * Process-wide registry that maps absolute file paths to AuthenticationPasswordFile objects,
 * behind a singleton that is created lazily under a lock.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One AuthenticationPasswordFile per password file path, shared by every authentication method
 * that names it
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;
	private static Object lock = new Object();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new AuthenticationPasswordFiles();
		}
		return instance;
	}

	/**
	 * This method locks the registry, so two threads asking for the same new path create only one
	 * object.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keying on the absolute path lets a relative name and an absolute name of one file share
		// an entry: from /srv, conf/pw and /srv/conf/pw match.
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(path);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(path, passwordFile);
		}
		return passwordFile;
	}
}
