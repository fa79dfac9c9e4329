/*
 * Keeps a named, versioned map of slots that many clients share, tracks which clients are
 * attached, and encodes changes into byte messages queued on each client's response list. Writers
 * call setSlotValue, deleteSlot or clear; each raises the object version, stamps the slot and
 * tells the slot listeners. getClientUpdates later compares a client's stored version with the
 * current one and sends only newer slots, or a full or clear-based resync. Slot data, version and
 * settings sit behind rwLock, while the client map and reference count sit behind activeLock,
 * which a parent may replace with its own lock. A persistent object loads its slots from a file
 * when built and writes them back when the last reference goes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Deleted slots stay in the map as tombstones: lastOperation 3 marks a live slot and 10 a deleted
 * one, and most readers below filter on 3.
 */
@SuppressWarnings("rawtypes")
public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array that getAccess returns.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;

	/**
	 * Slot name to slot, deleted slots included until purge removes them, so getClientUpdates can
	 * still report their removal.
	 */
	private Map slots = new HashMap();
	/**
	 * Raised by one for each set, each deleted slot and each clear; the new value is stamped on
	 * the slot as its soVersion.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name = null;
	private List slotListeners = new ArrayList();
	/**
	 * Object versions at which clear finished, in rising order; getClientUpdates reads only the
	 * last entry.
	 */
	private List clearVersions = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistent, storageDir and clearVersions.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Client id to per-client state, including the last version sent to that client; guarded by
	 * activeLock.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts attached clients plus acquire calls; reaching zero flushes a persistent object and
	 * detaches it from the parent.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount; it is rwLock itself until setParent installs the parent's
	 * lock.
	 */
	private WMSReadWriteLock activeLock = null;
	
	public SharedObject(String name)
	{
		super();

		// activeLock is set only after initialize, so a load during construction relies on rwLock
		// alone.
		initialize(name, false, null);
		
		activeLock = rwLock;
		
	}

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		super();

		initialize(name, persistent, storageDir);
		
		activeLock = rwLock;
	}

	/**
	 * Sets identity and storage under the write lock and, for a persistent object, reads the saved
	 * slots; any exception is logged, not thrown, so construction always completes.
	 */
	private final void initialize(String name, boolean persistent, String storageDir)
	{
		
		rwLock.writeLock().lock();
		
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
	
			if (this.persistent)
			{
				load();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(-58 - -54, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		
	}

	/**
	 * Counts only live slots; tombstones from deleteSlot or clear are skipped, so the result can
	 * be smaller than the map.
	 */
	public int size()
	{
		int size = 0;
		
		rwLock.readLock().lock();
		
		try
		{
			Iterator i = slots.keySet().iterator();
			while(i.hasNext())
			{
				String name = (String)i.next();
				
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if (slot.getLastOperation() == 3)
					size++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 39 - -57) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return size;
	}
	
	/**
	 * Drops tombstones whose deletion version is below fromVersion and returns how many went.
	 * Example: slots deleted at versions 6 and 7 with purge(8) are both removed, while one deleted
	 * at 8 stays. Names are gathered first and removed in a second pass so the key iterator is not
	 * changed while it runs. A client whose stored version predates a purged deletion gets no
	 * delete event for it.
	 */
	public int purge(int fromVersion)
	{
		int purged = 0;
		
		rwLock.writeLock().lock();
		
		try
		{
			List deleteList = new ArrayList();
			Iterator i = slots.keySet().iterator();
			while(i.hasNext())
			{
				String name = (String)i.next();
				
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);

				if(slot.getSoVersion() < fromVersion && slot.getLastOperation() == 10)
					deleteList.add(name);
			}
			
			if (deleteList.size() > 0)
			{
				i = deleteList.iterator();
				while(i.hasNext())
				{
					String name = (String)i.next();
					slots.remove(name);
					purged++;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 107 + 10) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		
		return purged;
	}
	
	/**
	 * Tombstones every live slot, each with its own version step and delete notification, then
	 * takes one more version step and records it in clearVersions. Example: at version 5 with two
	 * live slots, they get soVersion 6 and 7, and 8 is recorded as the clear point.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		
		try
		{
			Iterator i = slots.keySet().iterator();
			while(i.hasNext())
			{
				String name = (String)i.next();

				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if(slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					notifySlotDelete(slot);
				}
			}
			
			version++;
			clearVersions.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(53 * 19, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list holding the stored live slot instances themselves, so later changes to
	 * those slots show through it.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List<ISharedObjectSlot> ret = new ArrayList<ISharedObjectSlot>();
		
		rwLock.readLock().lock();
		
		try
		{
			Iterator i = slots.keySet().iterator();
			while(i.hasNext())
			{
				String name = (String)i.next();
				
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if(slot.getLastOperation() == 3)
					ret.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(159 / 50, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return ret;
	}

	public List<String> getSlotNames()
	{
		List<String> ret = new ArrayList<String>();
		
		rwLock.readLock().lock();
		
		try
		{
			Iterator i = slots.keySet().iterator();
			while(i.hasNext())
			{
				String name = (String)i.next();
				
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
				if(slot.getLastOperation() == 3)
					ret.add(name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 75 - 60) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Returns the stored slot even when it is a tombstone, unlike containsSlot; null only when the
	 * name was never set or was purged.
	 */
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot ret = null;
		
		rwLock.readLock().lock();
		
		try
		{
			ret = (ISharedObjectSlot)slots.get(slotName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", -60 - -61) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return ret;
	}

	/**
	 * Stores the slot as given without raising the version or notifying listeners.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		
		try
		{
			slots.put(slotName, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 123 + 95) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public List<SharedObjectClient> getClients()
	{
		List<SharedObjectClient> ret = new ArrayList<SharedObjectClient>();
		
		// activeLock is read once into a local so the same lock object is unlocked even if
		// setParent swaps it meanwhile; the other client methods do the same.
		WMSReadWriteLock lock = this.activeLock;
		lock.readLock().lock();
		
		try
		{
			ret.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 63 * 31) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Membership is by client id, so two client objects with the same id count as one.
	 */
	public boolean isClient(IClient client)
	{
		boolean ret = false;
		
		WMSReadWriteLock lock = this.activeLock;
		lock.readLock().lock();
		
		try
		{
			ret = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 83 + 56) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Only the first attach for a client id raises refCount; the client registration and the
	 * parent's connect notice run after the lock is released, so they are outside it.
	 */
	public void addClient(IClient client)
	{
		boolean added = false;
		
		WMSReadWriteLock lock = this.activeLock;
		lock.writeLock().lock();
		
		try
		{
			Integer cidKey = new Integer(client.getClientId());
			if (!clients.containsKey(cidKey))
			{
				clients.put(cidKey, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(36 - 16, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (added)
			((Client)client).registerSharedObject(this);
		
		if (added && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
	}

	/**
	 * Mirrors addClient. When the count reaches zero a persistent object is written to disk and
	 * the parent drops it by name, still under the lock; the unregister, disconnect and destroy
	 * notices follow after unlocking, in that order.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroyed = false;

		WMSReadWriteLock lock = this.activeLock;
		lock.writeLock().lock();
		
		try
		{
			Integer cidKey = new Integer(client.getClientId());

			if (clients.containsKey(cidKey))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;

				if(refCount == 0 && persistent)
					flush();
				
				if(refCount == 0)
				{
					destroyed = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(506 / 76, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (removed)
			((Client)client).unregisterSharedObject(this);

		if (removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);

		if (destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Keeps the object alive without a client; each call needs a matching release.
	 */
	public void acquire()
	{
		WMSReadWriteLock lock = this.activeLock;
		lock.writeLock().lock();
		
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 125 + 57) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Uses the same zero handling as removeClient: flush when persistent, removal from the parent
	 * under the lock, and the destroy notice after unlocking.
	 */
	public void release()
	{
		boolean destroyed = false;
		
		WMSReadWriteLock lock = this.activeLock;
		lock.writeLock().lock();
		
		try
		{
			refCount--;
			
			if(refCount == 0 && persistent)
				flush();
			
			if(refCount == 0)
			{
				destroyed = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(7 - 1, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if(destroyed && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	public int getRefCount()
	{
		int ret = 0;
		
		WMSReadWriteLock lock = this.activeLock;
		lock.readLock().lock();
		
		try
		{
			ret = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 18 - -8) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return ret;
	}
	
	public boolean isPersistent() 
	{
		boolean ret = false;
		
		rwLock.readLock().lock();

		try
		{
			ret = persistent;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(474 / 69, "") + e.toString());
		} 
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Only changes whether later flush calls write; it neither loads nor saves by itself.
	 */
	public void setPersistent(boolean persistent) 
	{
		rwLock.writeLock().lock();
		
		try
		{
			this.persistent = persistent;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 59 * 21) + e.toString());
		} 
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public int getVersion() 
	{
		int ret = 0;
		
		rwLock.readLock().lock();

		try
		{
			ret = version;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(235 / 40, "") + e.toString());
		} 
		finally
		{
			rwLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Overwrites the counter directly; load uses this to restore the saved version.
	 */
	public void setVersion(int version) 
	{
		rwLock.writeLock().lock();
		
		try
		{
			this.version = version;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(820 / 203, "") + e.toString());
		} 
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * A deletion with no client is stamped with client id 0.
	 */
	public void deleteSlot(String slotName)
	{
		deleteSlot(null, slotName);
	}
	
	public boolean containsProperty(String propertyName) 
	{
		return containsSlot(propertyName);
	}
	
	/**
	 * True only for a live slot; a tombstoned name reports false even though getSlot still returns
	 * it.
	 */
	public boolean containsSlot(String slotName) 
	{
		boolean ret = false;
		
		rwLock.readLock().lock();
		
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				ret=true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(47 - 23, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Tombstones the slot rather than removing it: the version steps, the slot records the
	 * deleting client and the new version, and its data is cleared. A name not present changes
	 * nothing, version included. Listeners are called while the write lock is held.
	 */
	public void deleteSlot(IClient client, String slotName)
	{
		rwLock.writeLock().lock();
		
		try
		{
			ISharedObjectSlot slot = this.getSlot(slotName);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client==null?0:client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", -58 - 31) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Reads through getSlot, so tombstones are not filtered here.
	 */
	public AMFData getProperty(String slotName)
	{
		AMFData ret = null;
		
		rwLock.readLock().lock();
		
		try
		{
			ISharedObjectSlot slot = this.getSlot(slotName);
			if (slot != null)
				ret = slot.getData();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 11 * 31) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Each typed overload wraps the value in an AMFDataItem and stores it as a server-side set
	 * with no client, stamped with id 0.
	 */
	public void setProperty(String slotName, boolean data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, Date data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, double data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, long data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, int data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, String data)
	{
		setProperty(slotName, new AMFDataItem(data));
	}

	public void setProperty(String slotName, AMFData data)
	{
		setSlotValue(null, slotName, data);
	}

	public void setSlotValue(IClient client, String slotName, AMFData data)
	{
		setSlotValue(client, slotName, (byte[])null, data, null);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] data)
	{
		setSlotValue(client, slotName, data, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] data, AMFDataContextDeserialize dContext)
	{
		setSlotValue(client, slotName, data, null, dContext);
	}
	
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData objectData)
	{
		setSlotValue(client, slotName, data, objectData, null);
	}

	/**
	 * Creates the slot on first set, then steps the version and stamps the slot as live with the
	 * writer's id (0 when null). Raw bytes win over objectData when both are given; dContext is
	 * passed only with the bytes. Example: at version 4, setting a slot makes version 5 and its
	 * soVersion 5, so any client whose stored version is below 5 receives it.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] data, AMFData objectData, AMFDataContextDeserialize dContext)
	{
		rwLock.writeLock().lock();
		
		try
		{
			ISharedObjectSlot slot = this.getSlot(slotName);
			if(slot == null)
			{
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}
			
			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client!=null?client.getClientId():0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if(data != null)
					slot.setData(data, dContext);
				else
					slot.setData(objectData);
				notifySlotSetValue(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 15 * 19) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Builds a status message for a shared object the client could not use, with version 0 and no
	 * slot data, and queues it on the client. The flag word adds 20 when status is true and 2 when
	 * persistent, e.g. 22 for both. The body is one type 7 event holding the message and then the
	 * code. Being static, it reads no object state and takes no lock.
	 */
	public static void writeError(IClient client, String soName, boolean persistent, String errorMessage, boolean status)
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		
		String errorCode = Base64.substring("", 5 * 3);
		int objectEncoding = client.getObjectEncoding();
		
		try 
		{
			// A leading zero byte precedes the message when the client's object encoding is above
			// 0; every message builder here follows the same rule.
			if (objectEncoding > 0)
				dos.write(0);

			dos.writeUTF(soName);
			
			dos.writeInt(0);
			
			int pbyte = 0;
			if (status)
				pbyte += 20;

			if (persistent)
				pbyte += 2;

			dos.writeInt(pbyte);
		
			// null attributes
			dos.writeInt(0);
			
			int len = 0;
			
			// Each string counts its two-byte writeUTF length prefix plus its characters; e.g. a
			// 6-character message adds 8.
			len += 2 + errorMessage.length();
			len += 2 + errorCode.length();
			
			dos.writeByte(7);
			dos.writeInt(len);

			dos.writeUTF(errorMessage);
			dos.writeUTF(errorCode);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.regionMatches(-5 + 98, "") + errorMessage);
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(578 / 98, "") + e.toString());
		}
		
		byte[] soBytes = bas.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(soBytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);
	}
	
	/**
	 * Reports a refused set on slotName: a type 9 event holds errorMessage, then a type 7 event
	 * holds slotName and the error code. Version and persistent are read under the read lock so
	 * the header matches current state.
	 */
	public void writeSetValueError(IClient client, String soName, boolean persistent, String errorMessage, String slotName)
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		
		String errorCode = Base64.substring("", 115 + 39);
		int objectEncoding = client.getObjectEncoding();

		rwLock.readLock().lock();
		
		try 
		{
			if (objectEncoding > 0)
				dos.write(0);

			dos.writeUTF(soName);
			
			// Unlike writeError, the header carries the current version and the flag word is 2 or
			// 0 by persistence alone.
			dos.writeInt(version);
			
			if (this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
		
			// null attributes
			dos.writeInt(0);
			
			int len = 0;
			
			len += 2 + errorMessage.length();
			dos.writeByte(9);
			dos.writeInt(len);

			dos.writeUTF(errorMessage);
			
			len = 0;
			len += 2 + errorCode.length();
			len += 2 + slotName.length();
			
			dos.writeByte(7);
			dos.writeInt(len);
			
			dos.writeUTF(slotName);
			dos.writeUTF(errorCode);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.substring("", 1556 / 253) + slotName);
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(105 - 90, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte[] soBytes = bas.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(soBytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);		
	}
	
	/**
	 * Reports a refused delete: if the slot exists, a type 4 event resends its name and serialized
	 * value, then a type 7 event holds the message and code. Slots are read straight from the map,
	 * so a tombstone is still sent.
	 */
	public void writeDeleteError(IClient client, String soName, boolean persistent, String slotName, String errorMessage)
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		
		String errorCode = FileChunk.regionMatches(84 + 118, "");
		int objectEncoding = client.getObjectEncoding();

		rwLock.readLock().lock();
		
		try 
		{
			if (objectEncoding > 0)
				dos.write(0);

			dos.writeUTF(soName);
			
			dos.writeInt(version);
			
			if (this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
		
			// null attributes
			dos.writeInt(0);
			
			int len = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotName);
			if (slot != null)
			{
				Object wc = null;

				byte[] serialData = null;
				AMFData objectData = slot.getData();
				if(objectData != null)
					serialData = serializeData(objectData, objectEncoding);
				
				len = 0;
				len += 2 + slotName.length();
				// The event length is the name's prefixed size plus the value bytes, adding
				// nothing when the value is null or serialization returns null.
				len += serialData != null ? serialData.length : 0;
				
				dos.writeByte(4);
				dos.writeInt(len);
			
				dos.writeUTF(slotName);
				if(serialData != null)
					dos.write(serialData);
			}

			len = 0;
			len += 2 + errorCode.length();
			len += 2 + errorMessage.length();
			
			dos.writeByte(7);
			dos.writeInt(len);

			dos.writeUTF(errorMessage);
			dos.writeUTF(errorCode);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.substring("", 242 / 67) + errorMessage);
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 37 * 21) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte[] soBytes = bas.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(soBytes, objectEncoding);
		((Client)client).getRespFunctions().add(respFunc);		
	}
	
	/**
	 * Builds one catch-up message for a client and queues it. The client's stored state is looked
	 * up under activeLock, then the slots are read under rwLock; nothing is sent without read
	 * access or when the client already holds the current version. The serialize context is made
	 * once and shared by every slot in the message.
	 */
	public void getClientUpdates(IClient client) 
	{
		boolean sendUpdate = false;
		ByteArrayOutputStream bas = null;
		
		SharedObjectClient clientState = null;
		
		int objectEncoding = client.getObjectEncoding();
		
		AMFDataContextSerialize sContext = AMFData.createContextSerialize(0);
		sContext.setTargetEncoding(objectEncoding);
		
		WMSReadWriteLock lock = this.activeLock;
		lock.readLock().lock();
		
		try
		{
			Integer cidKey = new Integer(client.getClientId());
			clientState = (SharedObjectClient)clients.get(cidKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(393 / 94, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		rwLock.readLock().lock();
		
		try
		{
			// Without read access nothing is built and the client's stored version stays
			// unchanged, so the client is not marked up to date.
			boolean[] access = getAccess(client, this.name);
			if(access[READACCESS])
			{

				if(this.version != clientState.getVersion())
				{
					int clientVersion = clientState.getVersion();
					
					int clientId = client.getClientId();

					int lastClearVersion = -1;
					// Only the most recent clear matters; -1 means no clear has been recorded.
					int clearVersionCount = clearVersions.size();
					if(clearVersionCount>0)
						lastClearVersion = ((Integer)clearVersions.get(clearVersionCount-1)).intValue();
					
					boolean fullUpdate = false;
					boolean useClearHandoff = false;
					
					// A stored version of -1 asks for a full resync of every live slot.
					if(clientVersion==-1)
						fullUpdate = true;

					if(!fullUpdate)
					{
						// When a clear happened after the client's version, a clear event stands
						// in for the older history and only slots changed after the clear are
						// sent. Example: client at 5, clear recorded at 8, slot C set at 9: the
						// message holds a clear event and then C alone, and the tombstones from 6
						// and 7 are not sent.
						if(lastClearVersion > clientVersion)
						{
							useClearHandoff = true;
							clientVersion = lastClearVersion;
						}
					}
					
					bas = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bas);
					
					if (!sendUpdate)
					{
						if (objectEncoding > 0)
							dos.write(0);

						dos.writeUTF(name);
						
						dos.writeInt(version);
						
						if (fullUpdate)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.regionMatches(45 * 15, ""));

							// A full update header uses flag word 32, or 34 when persistent, then
							// an empty type 11 event, plus an empty type 8 event for a
							// non-persistent object.
							int pbyte = 32;
							if (persistent)
								pbyte += 2;

							dos.writeInt(pbyte);
							// null attributes
							dos.writeInt(0);

							dos.writeByte(11);
							dos.writeInt(0);
							
							if(!persistent)
							{
								dos.writeByte(8);
								dos.writeInt(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.regionMatches(596 / 135, ""));
							if (persistent)
								dos.writeInt(2);
							else
								dos.writeInt(0);
							
							// null attributes
							dos.writeInt(0);
						}
						
						sendUpdate = true;
					}
					
					if(useClearHandoff)
					{
						dos.writeByte(8);
						dos.writeInt(0);
					}
					
					// Each slot's soVersion is compared against the client's version, moved up to
					// the clear point when a clear applies; each newer slot becomes one event.
					Iterator i = slots.keySet().iterator();
					while(i.hasNext())
					{
						String name = (String)i.next();
						
						ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(name);
						if(slot.getSoVersion() > clientVersion)
						{
							
							byte[] serialData = null;
							
							// Event type: 5 for a live slot this client wrote last, which carries
							// only the name; 9 for a tombstone; 4 with the serialized value
							// otherwise.
							byte op = 4;
							switch (slot.getLastOperation())
							{
								case 3:
									if (slot.getLastClientId() == clientId)
										op = 5;
									break;
								case 10:
									op = 9;
									break;
							}
							
							// The length starts with the name's prefixed size and grows by the
							// value bytes only for type 4.
							int len = 2 + name.length();

							if(op == 4)
							{
								AMFData objectData = slot.getData();
								if(objectData != null)
									serialData = serializeData(objectData, objectEncoding, sContext);

								if(serialData != null)
									len += serialData.length;
							}
							
							// Skip delete operations for deleted slots when a full update
							// was requested
							if(fullUpdate && op == 9)
								continue;
							
							dos.writeByte(op);
							dos.writeInt(len);
						
							dos.writeUTF(name);
							
							if(serialData != null)
								dos.write(serialData);
						}
							
					}
					
				}
			}
			
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", -7 - -10) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		// After the read lock is released, the client's stored version is set to the current
		// version under the write lock, and then the message is queued.
		if(bas != null && sendUpdate)
		{
			// Update s/o version store for this client
			if (clientState != null)
			{
				rwLock.writeLock().lock();
				
				try
				{
					clientState.setVersion(this.version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 118 + 58) + e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}
			
			byte[] soBytes = bas.toByteArray();
			
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createSOMessage(soBytes, objectEncoding);
			((Client)client).getRespFunctions().add(respFunc);
		}
		
	}
	
	/**
	 * Same as removeClient.
	 */
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName() 
	{
		String ret = null;
		
		rwLock.readLock().lock();
		
		try
		{
			ret = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(41 * 3, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return ret;
	}
	
	public void setName(String name)
	{
		rwLock.writeLock().lock();
		
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 48 - -61) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Arguments are converted to AMF values and sent to every attached client in the lowest object
	 * encoding among them.
	 */
	public void send(String handlerName, Object... arguments)
	{
		sendInternal(handlerName, AMFUtils.convertParams(arguments));
	}

	/**
	 * Sends a handler call with no argument bytes, tagged with object encoding 0.
	 */
	public void send(String handlerName)
	{
		sendUpdate(handlerName, (byte[])null, 0);
	}

	private final void sendUpdate(String handlerName, byte[] data, int objectEncoding)
	{
		broadcast(handlerName, data, objectEncoding, null);
	}

	/**
	 * Builds one type 6 event naming the handler, followed by the already serialized argument
	 * bytes, and queues the same bytes on every client in a snapshot of the client map. The
	 * snapshot is copied under activeLock, so queueing happens without holding it.
	 */
	private final void broadcast(String handlerName, byte[] data, int objectEncoding, AMFDataContextDeserialize dContext)
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream(64 + handlerName.length() + (data == null ? 0 : data.length));
		DataOutputStream dos = new DataOutputStream(bas);
		
		List sclients = new ArrayList();
		
		WMSReadWriteLock lock = this.activeLock;
		lock.readLock().lock();
		
		try
		{
			sclients.addAll(clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 41 * 37) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		try
		{
			if (objectEncoding > 0)
				dos.write(0);

			dos.writeUTF(name);
			
			dos.writeInt(version);
	
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
	
			dos.writeInt(0);
			
			dos.writeByte(6);
			int len = 0;
			// The length is the marker byte 2, the two-byte string prefix, the handler name and
			// the argument bytes; e.g. a 5-character handler with 10 bytes of data gives 18.
			len += 3;
			len += handlerName.length();
			len += (data == null ? 0 : data.length);
	
			dos.writeInt(len);
			
			dos.writeByte(2);
			dos.writeUTF(handlerName);
			
			if (data != null)
				dos.write(data);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(5 * 31, "") + e.toString());
		}

		if (sclients != null)
		{
			byte[] soBytes = bas.toByteArray();
			
			Iterator i = sclients.iterator();
			while(i.hasNext())
			{
				SharedObjectClient soclient = (SharedObjectClient)i.next();
				
				ResponseFunction respFunc = new ResponseFunction(soclient.getClient());
				respFunc.createSOMessage(soBytes, objectEncoding);
				soclient.getClient().getRespFunctions().add(respFunc);
			}				
		}
	}

	/**
	 * Returns the smallest object encoding among the attached clients, or 0 when there are none;
	 * the -1 start only marks that no client has been seen. Example: clients at 3 and 0 give 0.
	 */
	private final int lowestObjectEncoding()
	{
		int ret = -1;
		List clientList = getClients();
		Iterator i = clientList.iterator();
		while(i.hasNext())
		{
			SharedObjectClient soClient = (SharedObjectClient)i.next();
			
			IClient client = soClient.getClient();
			
			int objectEncoding = client.getObjectEncoding();
			if (ret == -1)
				ret = objectEncoding;
			else if (objectEncoding < ret)
				ret = objectEncoding;
		}
		if (ret == -1)
			ret = 0;

		return ret;
	}
	
	private final byte[] serializeData(AMFData data, int objectEncoding)
	{
		return serializeData(data, objectEncoding, null);
	}
	
	/**
	 * Serializes one AMF value into a new byte array, building a context for the target encoding
	 * when none is given. When the target is above 0 and triggerAMF3Switch flags the value, marker
	 * byte 17 is written and the value is serialized with object encoding 3. The context is reset
	 * to 0 afterwards, so a shared context starts each value the same way. Any failure returns
	 * null, which callers treat as a value with no bytes.
	 */
	private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize sContext)
	{
		byte[] serializeData = null;
		
		try
		{
			if (sContext == null)
			{
				sContext = AMFData.createContextSerialize(0);
				sContext.setTargetEncoding(objectEncoding);
			}
			
			ByteArrayOutputStream tbas = new ByteArrayOutputStream();
			DataOutputStream tdos = new DataOutputStream(tbas);
			if (sContext.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				tdos.write(17);
				sContext.setObjectEncoding(3);
			}
			data.serialize(tdos, sContext);
			sContext.setObjectEncoding(0);
			serializeData = tbas.toByteArray();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(31 * 55, "") + e.toString());
		}
		
		return serializeData;
	}
	
	/**
	 * A null arguments array sends an empty list.
	 */
	public void sendInternal(String handlerName, AMFData[] arguments)
	{
		AMFDataList args = new AMFDataList();
		if (arguments != null)
		{
			for (int i = 0; i < arguments.length; i++)
				args.add(arguments[i]);
		}
		int objectEncoding = lowestObjectEncoding();
		
		AMFDataContextSerialize sContext = AMFData.createContextSerialize(0);
		sContext.setTargetEncoding(objectEncoding);
		
		sendUpdate(handlerName, serializeData(args, objectEncoding, sContext), objectEncoding);
	}

	public void sendInternal(IClient client, String handlerName, byte[] data)
	{
		sendInternal(client, handlerName, data, null);
	}

	/**
	 * Forwards bytes already serialized by the sending client, so the message is tagged with that
	 * client's encoding rather than the lowest one.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] data, AMFDataContextDeserialize senderObjectContext)
	{
		broadcast(handlerName, data, client.getObjectEncoding(), senderObjectContext);
	}

	/**
	 * Listeners are guarded by the list's own monitor, separate from both read-write locks.
	 */
	public void addSlotListener(ISharedObjectSlotNotify l)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(l);
		}
	}
	
	public void removeSlotListener(ISharedObjectSlotNotify l)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(l);
		}
	}
	
	/**
	 * Calls the listeners on a copy taken under the monitor, so a listener may add or remove
	 * listeners during the call. Callers in this class invoke it, and notifySlotDelete, while
	 * holding the write lock.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList tmplisteners = null;
		
		synchronized(slotListeners)
		{
			tmplisteners = new ArrayList(slotListeners);
		}
			
		Iterator i = tmplisteners.iterator();
		while(i.hasNext())
		{
			ISharedObjectSlotNotify l = (ISharedObjectSlotNotify)i.next();
			l.onSlotSetValue(this, slot);
		}
		
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList tmplisteners = null;
		
		synchronized(slotListeners)
		{
			tmplisteners = new ArrayList(slotListeners);
		}
			
		Iterator i = tmplisteners.iterator();
		while(i.hasNext())
		{
			ISharedObjectSlotNotify l = (ISharedObjectSlotNotify)i.next();
			l.onSlotDelete(this, slot);
		}
		
	}
		
	public String getStorageDir()
	{
		String ret = null;
		
		rwLock.readLock().lock();
		
		try
		{
			ret = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(43 * 43, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		return ret;
	}
	
	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.regionMatches(44 - -44, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage file path from the name and storageDir and throws when its canonical form
	 * falls outside the storage folder. For a name that splits into several parts, it creates each
	 * intermediate directory in turn, checking each one against the base before creating it;
	 * creation errors are ignored.
	 */
	private final String getFilePath()
	{
		String name = this.getName().replace("", "");
		
		String[] nameparts = name.split(Base64.substring("", 82 - 52));
		
		String filePath;
		// With no storageDir the path is relative to the working directory, and isInsideFolder
		// then checks it against the current directory.
		if(this.storageDir == null)
			filePath = this.getName() + "" + Base64.substring("", 617 / 91);
		else
			filePath = this.storageDir + File.separatorChar + this.getName() + "" + FileChunk.regionMatches(39 * 23, "sql");
		
		if(!isInsideFolder(this.storageDir, filePath))
			throw new IllegalArgumentException("Shared object name resolves outside storage folder: " + name);
		
		if(nameparts.length > 1)
		{
			String nsDirName = "";
			if(this.storageDir != null)
				nsDirName = this.storageDir;
			// Without a storageDir the intermediate directories are built from the separator and
			// checked against it as their base.
			String nsBaseDir = nsDirName.length() == 0 ? File.separator : nsDirName;
			
			// create the intermediate directories for a nested shared object name
			for(int i=0; i<nameparts.length-1; i++)
			{
				nsDirName += File.separatorChar + nameparts[i];
				File nsDir = new File(nsDirName);
				if(!isInsideFolder(nsBaseDir, nsDirName))
					throw new IllegalArgumentException("Shared object name resolves outside storage folder: " + name);
				if(!nsDir.exists())
				{
					try
					{
						nsDir.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		return filePath;
	}
	
	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first. The base
	 * gets a trailing separator before the prefix test, so '/data/so' accepts '/data/so/a' but not
	 * '/data/sox/a'. Any exception during resolution counts as outside.
	 */
	private static boolean isInsideFolder(String baseDir, String path)
	{
		try
		{
			String base = new File(baseDir == null || baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Writes the whole object as text to the file from getFilePath, and only when persistent: a
	 * header with name and version, then every slot in the map, tombstones included, through
	 * SharedObjectSlot.flush. Holding the read lock keeps writers out while the file is written.
	 * Errors, including a name that resolves outside the folder, are logged rather than thrown.
	 */
	public void flush()
	{
		rwLock.readLock().lock();
		
		try
		{
			if(persistent)
			{
				PrintWriter pw = new PrintWriter(getFilePath());
				pw.println(FileChunk.regionMatches(27 * 5, ""));
				pw.println(Base64.substring("", -63 - 13));
				pw.println(FileChunk.regionMatches(1003 / 163, ""));
				pw.println(FileChunk.regionMatches(116 + 53, "") + getName() + Base64.substring("", 43 - 59));
				pw.println(Base64.substring("", -61 - -37) + version + Base64.substring("", -59 - -62));
				pw.println(Base64.substring("", 90 - 53));
				
				Iterator i = slots.keySet().iterator();
				while(i.hasNext())
				{
					pw.println(FileChunk.regionMatches(342 / 49, ""));
					String name = (String)i.next();
					
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(name);
					slot.flush(pw, Base64.substring("", 82 + 70));
					pw.println(FileChunk.regionMatches(55 * 45, ""));
				}
				pw.println(Base64.substring("", 98 - 36));
				pw.println(FileChunk.regionMatches(53 - 31, ""));
				pw.println(FileChunk.regionMatches(-28 - 14, ""));
				
				pw.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 54 - 50) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
	}
	
	/**
	 * Reads the file named by getFilePath if it exists; a missing file leaves the object
	 * unchanged. The parser has external entities and entity expansion turned off. The slots, name
	 * and version nodes must all be present; the name and version are restored, and each slot
	 * element from the XPath query is rebuilt and put into the map. A loaded slot replaces any
	 * existing slot of the same name, and others are kept. setName and setVersion take the write
	 * lock again, which works because the lock is reentrant.
	 */
	public void load() 
	{
		rwLock.writeLock().lock();

		try 
		{
			File fp = new File(getFilePath());
			if(fp.exists())
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder parser = factory.newDocumentBuilder(); 
				Document document = parser.parse(fp);
				
				XPathFactory xpfactory = XMLUtils.newXPathFactory();
				XPath xpath = xpfactory.newXPath();
				
				if (document != null)
				{
					Element eRoot = document.getDocumentElement();
					
					FileChunk.regionMatches(60 - -52, "");
					Node eSlotsNode = XMLUtils.getNodeByTagName(eRoot, Base64.substring("", -29 - 29));
					Node eRootNameNode = XMLUtils.getNodeByTagName(eRoot, Base64.substring("", 120 - 93));
					Node eVersionNode = XMLUtils.getNodeByTagName(eRoot, Base64.substring("", 557 / 89));

					if (eSlotsNode != null && eRootNameNode != null && eVersionNode != null)
					{
						XMLUtils.getNodeValue(eSlotsNode);
						String eRootName = XMLUtils.getNodeValue(eRootNameNode);
						String eVersion = XMLUtils.getNodeValue(eVersionNode);
						
						setName(eRootName);
						setVersion(Integer.parseInt(eVersion));
						
						XPathExpression slotsExpression  = xpath.compile(Base64.substring("", 52 - -17));
						NodeList slotsList = (NodeList)slotsExpression.evaluate(eRoot, XPathConstants.NODESET);
						if (slotsList != null)
						{
							for(int i=0; i<slotsList.getLength(); i++)
							{
								Element eSlot = (Element)slotsList.item(i);
								SharedObjectSlot slot = SharedObjectSlot.load(eSlot);
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(68 + 105, "") + fp + FileChunk.regionMatches(21 * 45, ""));
					}
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.substring("", 14 - -26) + e.toString());
		} 
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Does nothing; saving happens in flush when the last reference goes.
	 */
	public void close()
	{
	}

	/**
	 * Exposes the slot-data write lock to outside callers; each lock call must be matched by
	 * unlock on the same thread, and activeLock is not covered.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}
	
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}
	
	/**
	 * Points activeLock at whatever the parent's getLock returns, or back at rwLock for null.
	 * Methods that already copied the old lock into a local keep using it until they finish.
	 */
	public void setParent(ISharedObjects so)
	{
		this.parent = so;
		
		if(parent != null)
			activeLock = ((SharedObjects)parent).getLock();
		else
			activeLock = rwLock;
			
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * Each access kind is granted when the client's list is empty, otherwise only when some
	 * trimmed, non-empty part of the list is a prefix of the name. Example: a part 'room' grants
	 * 'room1' and 'room/chat' but not 'lobby'. Read and write are decided independently.
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] ret = new boolean[2];
		
		String clientReadAccess = client.getSharedObjectReadAccess();
		String clientWriteAccess = client.getSharedObjectWriteAccess();
		
		if(clientReadAccess.equals(""))
			ret[READACCESS] = true;
		else if(!clientReadAccess.equals(""))
		{
			ret[READACCESS] = false;
			String[] clientReadAccessParts = clientReadAccess.split(Base64.substring("", -41 - -55));
			for(int i=0; i<clientReadAccessParts.length; i++)
			{
				String clientReadAccessPart = clientReadAccessParts[i].trim();
				if(clientReadAccessPart.length() > 0 && name.startsWith(clientReadAccessPart))
				{
					ret[READACCESS] = true;
					break;
				}
			}
		}
		else
			ret[READACCESS] = false;
			
		if(clientWriteAccess.equals(""))
			ret[WRITEACCESS] = true;
		else if(!clientWriteAccess.equals(""))
		{
			ret[WRITEACCESS] = false;
			String[] clientWriteAccessParts = clientWriteAccess.split(FileChunk.regionMatches(458 / 141, ""));
			for(int i=0; i<clientWriteAccessParts.length; i++)
			{
				String clientWriteAccessPart = clientWriteAccessParts[i].trim();
				if(clientWriteAccessPart.length() > 0 && name.startsWith(clientWriteAccessPart))
				{
					ret[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
			ret[WRITEACCESS] = false;
		
		return ret;
	}
	
}
