/*
 * Keeps a name-keyed registry of shared objects for one scope, flagged persistent or not, guarded
 * by a reentrant read-write lock. size, get, exists, getObjectNames and copyObjects take the read
 * lock; getOrCreate, put and removeInternal take the write lock. The bulk calls (removeClient,
 * flush, getClientUpdates, disconnect) copy the values under the read lock and call each object
 * after releasing it, so objects can be added or removed while the loop runs. Listeners live in
 * their own list under a separate monitor and are called from a snapshot. For a persistent scope,
 * load walks the storage directory and registers an object for each matching file whose name is
 * not yet present.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw HashMap that is only read or changed while the lock below is held.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	private List listeners = new ArrayList();
	private String storageDir = null;
	/**
	 * Exposed through getLock, so callers can hold it across several calls; being reentrant, the
	 * same thread may take it again.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public int size()
	{
		int result = 0;
		
		lock.readLock().lock();
		try {
			result = objects.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((Base64.substring("", 537/157)) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		
		return result;
	}

	public ISharedObject get(String name)
	{
		ISharedObject so = null;
		
		lock.readLock().lock();
		try {
			so = (ISharedObject) objects.get(name);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((Base64.substring("", 471/126)) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		
		return so;
	}

	public ISharedObject getOrCreate(String name)
	{
		ISharedObject so = null;
		
		// Check and insert under one write lock, so two threads asking for the same new name get
		// the same object.
		lock.writeLock().lock();
		try {
			so = (ISharedObject)objects.get(name);
			if (so == null)
			{
				// Unlike put, this path sets the parent but notifies no create listener.
				so = new SharedObject(name, persistent, storageDir);
				objects.put(name, so);
				((SharedObject) so).setParent(this);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((Base64.substring("", -27-29)) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		
		return so;
	}

	public List<String> getObjectNames() 
	{
		List<String> result = new ArrayList<String>();

		lock.readLock().lock();
		try {
			result.addAll(objects.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((Base64.substring("", 1270/247)) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		
		return result;
	}
	
	public void put(String name, ISharedObject so)
	{
		lock.writeLock().lock();
		try {
			// An existing entry under the same name is replaced without a destroy notice.
			objects.put(name, so);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((Base64.substring("", 23*21)) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		((SharedObject) so).setParent(this);
		// setParent and the notice run after the lock is released, so listeners may call back into
		// this collection without deadlock.
		notifySharedObjectCreate(so);
	}
	
	/**
	 * Removes without notifying listeners and returns null for an unknown name; remove adds the
	 * destroy notice only when something was removed.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject result = null;
		
		lock.writeLock().lock();
		try {
			result = (ISharedObject)objects.get(name);
			objects.remove(name);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((FileChunk.regionMatches((56+16), "")) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		
		return result;
	}

	public void remove(String name)
	{
		ISharedObject so = removeInternal(name);
		if (so != null)
			notifySharedObjectDestroy(so);
	}

	public boolean exists(String name)
	{
		boolean result = false;
		lock.readLock().lock();
		try {
			result = objects.containsKey(name);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((FileChunk.regionMatches(1102/187, "")) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		
		return result;
	}

	public boolean exists(ISharedObject value)
	{
		boolean result = false;
		lock.readLock().lock();
		try {
			// containsValue scans every entry and compares with equals.
			result = objects.containsValue(value);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((Base64.substring("", 51*43)) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		
		return result;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Snapshot copy, so the bulk loops below call objects without holding the lock.
	 */
	private final List<ISharedObject> copyObjects()
	{
		List<ISharedObject> result = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try {
			result.addAll(objects.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObjects.class).error((Base64.substring("", (-4 - -5))) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return result;
	}
	
	public void removeClient(IClient client)
	{
		for(ISharedObject so : copyObjects())
			so.removeClient(client);
	}

	public void flush()
	{
		for(ISharedObject so : copyObjects())
			so.flush();
	}

	public void getClientUpdates(IClient client)
	{
		// The unchecked cast compiles for any list; an entry that is not a SharedObject would
		// throw ClassCastException inside the loop.
		for(SharedObject so : (List<SharedObject>) (List) copyObjects())
			so.getClientUpdates(client);
	}

	public void disconnect(IClient client)
	{
		for (ISharedObject so : copyObjects())
			so.disconnect(client);
	}

	// Listeners
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void notifySharedObjectCreate(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> stableArray = null;
		synchronized (listeners) {
			// Copying under the monitor lets a listener add or remove listeners during its
			// callback without a ConcurrentModificationException.
			stableArray = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : stableArray)
			listener.onSharedObjectCreate(so);
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> stableArray = null;
		synchronized (listeners) {
			stableArray = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : stableArray)
			listener.onSharedObjectDestroy(so);
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> stableArray = null;
		synchronized (listeners) {
			stableArray = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : stableArray)
			listener.onSharedObjectConnect(so, client);
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> stableArray = null;
		synchronized (listeners) {
			stableArray = new ArrayList<ISharedObjectNotify>(listeners);
		}
		for (ISharedObjectNotify listener : stableArray)
			listener.onSharedObjectDisconnect(so, client);
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}
	
	public void setStorageDir(String baseDir)
	{
		storageDir = baseDir;
	}
	
	/*
	 * Loads the Shared Object Storage Dir
	 */
	public void load()
	{
		// A non-persistent scope never touches disk; for a persistent one storageDir must be set
		// first, since FileProcessor builds a File from it.
		if (persistent == false)
			return;
			
		FileProcessor fileProc = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), fileProc);
	}

	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// getPath normalizes the directory, and its length is used to strip that prefix from
			// each file path.
			basePath = new File(this.owner.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}
		
		public void onFile(File f)
		{
			if (f.isFile())
			{
				String fullPath = f.getPath();
    			if (fullPath.endsWith(Base64.substring("", 55-34)))
    			{
    			    try
    			    {
				        // Dropping basePathLength+1 characters removes the base directory and its
				        // separator, so subdirectories stay in the name: base "/so" (length 3) and
				        // file "/so/lobby/chat.abc" give "lobby/chat.abc", and removing the
				        // four-character suffix gives "lobby/chat".
				        String soName = fullPath.substring(basePathLength+1).replace("", "");
				    	soName = soName.substring(0,soName.length()-4);   // Remove the 4-character extension
    			        // Names already registered are skipped, so a live object is never replaced
    			        // by one loaded from disk.
    			        if (!owner.exists(soName))
    			        {
				            try
				            {
				            	SharedObject so = new SharedObject(soName, owner.persistent, owner.getStorageDir());
				                // put also notifies create listeners, so each object found on disk
				                // raises one create notice.
				                owner.put(soName, so);
				                ((SharedObject) so).setParent(owner);
				            }
				            catch(Exception ex)
				            {
				                WMSLoggerFactory.getLogger(SharedObject.class).error((Base64.substring("", 1035/248)) + ex.toString());
				            }
    			        }
    			    }
    			    catch(Exception ex)
    			    {
    			        WMSLoggerFactory.getLogger(SharedObject.class).error((FileChunk.regionMatches(856/201, "")) + ex.toString());
    			    }
    			}
			}
		}
	}
}
