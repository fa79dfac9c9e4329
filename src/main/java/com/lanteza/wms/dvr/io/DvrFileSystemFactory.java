/*
 * Creates a DVR file system from a class name by reflection and initialises it with the store name
 * and protocol. Errors are logged rather than thrown, and a class that cannot be loaded, built or
 * type-checked gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> CLASS = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClass, String storeName, String protocol)
	{
		IDvrFileSystem fileSystem = null;
		try
		{
			// The class needs a public no-argument constructor; a missing class or a failed
			// construction goes to the catch.
			Object fileSystemObj = Class.forName( fileSystemClass ).newInstance();
			// An object that is not an IDvrFileSystem is logged and set to null, so the cast below
			// yields null instead of throwing.
			if ( !( fileSystemObj instanceof IDvrFileSystem) )
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.regionMatches(28 - -50, "") + fileSystemClass + FileChunk.regionMatches(111 - 65, ""));
				fileSystemObj = null;
			}
			
			fileSystem = (IDvrFileSystem)fileSystemObj;
			
			// init runs only on an instance that passed the type check.
			if (fileSystem != null)
				fileSystem.init(appInstance, storeName, protocol);
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 27 * 21) + e.toString() );
			e.printStackTrace();
		}
		
		return fileSystem;
	}
}
