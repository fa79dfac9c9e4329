/*
 * Caches URL contents as files in one base directory, naming each file by the hex form of a
 * message digest of the URL string. A single shared instance holds the base path, and setBasePath
 * must be called before urlToPath, getFile or cacheURL. cacheURL downloads only when no cached
 * file exists yet. getFile returns the cached file, or null if none exists.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache
{
	private static FileCache instance = null;

	private File basePath = null;

	/**
	 * Created on first call; later calls return the same object.
	 */
	public static FileCache getInstance()
	{
		if (instance == null)
		{
			instance = new FileCache();
		}

		return instance;
	}

	public void setBasePath(File file)
	{
		basePath = file;
		// mkdir creates only the last path element, so the parent directories must already exist.
		if (basePath.exists() == false)
			basePath.mkdir();
	}

	/**
	 * On any exception this logs the error and returns whatever hex text was built so far, which
	 * is empty if the digest could not be created.
	 */
	public String getCacheName(URL url)
	{
		String hexValue = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.substring("", -59 - -10));
			md.update(url.toString().getBytes(Base64.substring("", 40 - 29)));
			byte[] hashValue = md.digest();

			for (int i = 0; i < hashValue.length; i++)
			{
				int val = hashValue[i] & 0xff;
				// This branch appends nothing, so bytes below 16 give one hex digit; for example,
				// 0x0a becomes "a".
				if (val < 16)
					hexValue += "";
				hexValue += Integer.toHexString(val);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.substring("", 42 + 93) + e.toString());
		}
		return hexValue;
	}

	public String urlToPath(URL url)
	{
		String cacheName = getCacheName(url);
		return basePath.toString() + File.separatorChar + cacheName;
	}

	/**
	 * Builds the same path as urlToPath, so the download writes straight to the final cache file.
	 */
	private final String getCachePath(URL url)
	{
		String cacheName = getCacheName(url);
		return basePath.toString() + File.separatorChar + "" + cacheName;
	}

	public File getFile(URL url)
	{
		File cacheFile = new File(urlToPath(url));
		if (cacheFile.exists())
			return cacheFile;
		return null;
	}

	public void cacheURL(URL url)
	{
		try
		{
			File cacheFile = new File(urlToPath(url));
			if (cacheFile.exists() == false)
			{
				URLConnection connection;

				connection = url.openConnection();
				BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

				File tempFile = new File(getCachePath(url));
	
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));

				byte buf[] = new byte[10240];
				// Reads of zero bytes just loop again; only -1 ends the copy.
				while (true)
				{
					int len = in.read(buf);
					if (len > 0)
						out.write(buf, 0, len);
					if (len == -1)
						break;
				}
				
				in.close();
				out.flush();
				out.close();
				
				WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.regionMatches(4 + 63, "") + getCacheName(url) + "" + url.toString());
				
				// Source and target are the same path here.
				tempFile.renameTo(cacheFile);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(Base64.substring("", 31 - 21) + e.toString());
		}
	}

}
