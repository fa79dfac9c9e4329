/*
 * Contract for a registry of shared objects keyed by name, with listener registration, a storage
 * directory setting, a load call and client removal.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public ISharedObject get(String name);
	public void put(String name, ISharedObject so);
	public void removeClient(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public String getStorageDir();
	public void setStorageDir(String baseDir);
	public void load();
}
