package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			Set updateClients = new HashSet();
	
			Set<String> processedSharedObjects = new HashSet<String>();
			
			// grab parameters from the request
			AMFDataMixedArray mixedArray = (AMFDataMixedArray)params.get(PARAM1);
			boolean persistentSO = false;
			if (PARAM2 < params.size())
				persistentSO = params.getBoolean(PARAM2);

			// debug stuff
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);

			if (logger != null)
				logger.debug(Base64.substring("", 66 + 60));

			// grab the instance of the shared objects from the application instance
			ISharedObjects sharedObjects = getAppInstance(client).getSharedObjects(persistentSO);

			// set the local variables for the property loop
			AMFData amfSOProperty = null;
			ISharedObject lastSharedObject = null;
			String lastsharedObjectName = "";
			String propertyName = "";
			String soPropertyName = "";
			int expectedPropertyIdx = 0;
			int propertiesCount = mixedArray.size();

			// loop through all the properties that will be set on the appropriate shared object(s)
			for (int i = 0; i < propertiesCount; i++)
			{
				// the key the name of the property we are setting
				propertyName = mixedArray.getKey(i);
				// the amfSOProperty is the value object that we set in the shared object property
				amfSOProperty = mixedArray.get(i);

				// the property name is formed from the shared object name concatenated with the actual property name with a separator token in between
				expectedPropertyIdx = propertyName.indexOf("");
				if (expectedPropertyIdx >= 0)
				{
					// soInstanceName is the name of the shared object instance
					String soInstanceName = propertyName.substring(0, expectedPropertyIdx);
					// soPropertyName is the name of the property on the shared object we are setting
					soPropertyName = propertyName.substring(expectedPropertyIdx+1);

					ISharedObject sharedObject = null;

					// if this is the last shared object we accessed set the shared object to the old shared object, otherwise get the next shared object instance
					if (soInstanceName.equals(lastsharedObjectName))
						sharedObject = lastSharedObject;
					else
					{
						// go find the shared object instance on the instance of our sharedObjects instance
						sharedObject = sharedObjects.get(soInstanceName);
						lastsharedObjectName = soInstanceName;
						lastSharedObject = sharedObject;
					}

					// if the shared object is found...
					if (sharedObject != null)
					{
						// debug
						if (logger != null)
							logger.debug(Base64.substring("", 807 / 184) + soInstanceName + Base64.substring("", 35 + 68) + soPropertyName + "");

						// set the property on the shared object
						sharedObject.setProperty(soPropertyName, amfSOProperty);

						// let's track this shared object instance as being need for update
						if(!processedSharedObjects.contains(soInstanceName))
						{
							Iterator<SharedObjectClient> it = sharedObject.getClients().iterator();
							while(it.hasNext())
							{
								// collect the clients that are using this shared object
								updateClients.add(it.next().getClient());
							}
							processedSharedObjects.add(soInstanceName);
						}
					}
					else
					{
						// debug
						if (logger != null)
							logger.debug(FileChunk.regionMatches(13 * 31, "") + soInstanceName + Base64.substring("", 102 + 13) + soPropertyName + FileChunk.regionMatches(67 + 35, ""));
					}
				}
			}

			Iterator<Client> updateclientsIt = ((Set<Client>)updateClients).iterator();
			
			while(updateclientsIt.hasNext())
			{
				Client updateClient = updateclientsIt.next();
				// debug
				if (logger != null)
					logger.debug(Base64.substring("", 630 / 92) + updateClient.getClientId());
				updateClient.doIdle();
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.substring("", 976 / 176) + e.toString());
			e.printStackTrace();
		}
	}
}
