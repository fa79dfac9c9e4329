/*
 * Contract for a named shared object. It keeps a list of connected clients, sets slots through
 * typed setProperty overloads, deletes slots with or without a client attached, sends per-client
 * error replies, and flushes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public boolean isPersistent();
	public void deleteSlot(String slotName);
	/**
	 * This overload takes the client behind the delete, while the one above takes none.
	 */
	public void deleteSlot(IClient client, String slotName);
	/**
	 * The overloads cover boolean, Date, double, long, int, String and AMFData; a call picks one
	 * by the static type of its argument.
	 */
	public void setProperty(String slotName, boolean data);
	public void setProperty(String slotName, Date data);
	public void setProperty(String slotName, double data);
	public void setProperty(String slotName, long data);
	public void setProperty(String slotName, int data);
	public void setProperty(String slotName, String data);
	public void setProperty(String slotName, AMFData data);
	/**
	 * The order of the last two parameters here is error message then slot name; in
	 * writeDeleteError it is slot name then error message, so check callers when swapping the two.
	 */
	public void writeSetValueError(IClient client, String soName, boolean persistent, String errorMessage, String slotName);
	public void writeDeleteError(IClient client, String soName, boolean persistent, String slotName, String errorMessage);
	public void disconnect(IClient client);
	public String getName();
	public void flush();
}
