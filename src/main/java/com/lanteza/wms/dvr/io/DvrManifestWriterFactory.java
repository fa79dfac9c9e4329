/*
 * Creates a manifest persister from a class name by reflection and binds it to a file system and a
 * stream store through init. As in the other factories, errors are logged rather than thrown, and
 * a class that cannot be loaded, built or type-checked gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> CLASS = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String persisterClass, IDvrFileSystem dvrFileSystem, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister persister = null;
		try
		{
			// The class needs a public no-argument constructor; a missing class or a failed
			// construction goes to the catch.
			Object persisterObj = Class.forName(persisterClass).newInstance();
			// An object that is not an IDvrManifestPersister is logged and set to null, so the
			// cast gives null rather than a ClassCastException.
			if (!(persisterObj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 108 + 90) + persisterClass + Base64.substring("", 9 * 37));
				persisterObj = null;
			}
			
			persister = (IDvrManifestPersister)persisterObj;
			
			// init runs only on an instance that passed the type check.
			if (persister != null)
				persister.init(appInstance, dvrFileSystem, streamStore);
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 35 * 33) + e.toString() );
			e.printStackTrace();
		}
		
		return persister;
	}
}
