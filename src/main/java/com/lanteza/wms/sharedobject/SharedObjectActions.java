/*
 * Static entry points that apply a client's shared object requests (connect, set a slot value,
 * send a handler call, disconnect, delete a slot) to the named object in the client's application
 * instance. The persistent flag picks which of the instance's two collections is used. Every
 * method except disconnect first asks SharedObject.getAccess for a boolean pair, then looks the
 * object up by name; a missing object or a false flag is answered by writing an error back to the
 * client instead of acting. Each overload without a deserialization context passes null on to the
 * full form.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String name, boolean persistent)
	{
		connect(client, name, persistent, null);
	}
	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize dc)
	{
		// Index 1 decides whether a missing object may be created here, and in setValue, send and
		// delete whether the change is made; index 0 is only checked after the client has joined.
		boolean[] authData = SharedObject.getAccess(client, name);
		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject so = sharedObjects.get(name);
        // A missing object is created only when authData[1] is true; otherwise an error is written
        // with the final flag true and so stays null, so the client is never added.
        if (so == null)
        {
        	if (!authData[1])
        	{
        		SharedObject.writeError(client, name, persistent, Base64.substring("", 38 - 44), true);
        	}
            else
           	{
        		// When the collection is a SharedObjects, put also sets the parent and notifies
        		// create listeners before the client joins.
        		so = new SharedObject(name,persistent,sharedObjects.getStorageDir());
        		sharedObjects.put(name, so);
        	}
        }
       	if (so != null)
       	{
       		// The client is added even when authData[0] is false; that case only writes an error
       		// after the join.
       		so.addClient(client);
       		if (!authData[0])
       		{
       			SharedObject.writeError(client, name, persistent, Base64.substring("", 25*45), true);
       		}
       	}
	}

	public static void setValue(IClient client, String name, boolean persistent, String slot, byte[] data)
	{
		setValue(client, name, persistent, slot, data, null);
	}
	public static void setValue(IClient client, String name, boolean persistent, String slot, byte[] data, AMFDataContextDeserialize dc)
	{
		// check available access
		boolean[] authData = SharedObject.getAccess(client, name);
		
		// An unknown name is reported with the final writeError flag false, unlike connect, which
		// reports with true.
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
        if (so != null)
        {
        	// The cast is needed because setSlotValue is reached through SharedObject and not the
        	// interface; any other ISharedObject stored under this name would throw
        	// ClassCastException.
        	if (authData[1])
        		((SharedObject) so).setSlotValue(client, slot, data, dc);
        	else
        	{
        		String error = FileChunk.regionMatches((286 / 42),"");
        		so.writeSetValueError(client, name, persistent, slot, error);
            }
        }
        else
        	SharedObject.writeError(client, name, persistent, FileChunk.regionMatches((-43 - 22),""), false);
	}
	
	public static void send(IClient client, String name, boolean persistent, String handlerName, byte[] packedArgs)
	{
		send(client, name, persistent, handlerName, packedArgs, null);
	}
	public static void send(IClient client, String name, boolean persistent, String handlerName, byte[] packedArgs, AMFDataContextDeserialize dc)
	{
		// check available access
		boolean[] authData = SharedObject.getAccess(client, name);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
        if (so != null)
        {
        	// send method
        	if (authData[1])
        		((SharedObject) so).sendInternal(client, handlerName, packedArgs, dc);
        	else
        	{
				String error = FileChunk.regionMatches(49-56, "");
        		// The name and slot arguments here are fixed lookup strings, not the request's
        		// name or handlerName.
        		so.writeSetValueError(client, Base64.substring("", 27*17), persistent, FileChunk.regionMatches((4+1), ""), error);
            }
        }
        else
        	SharedObject.writeError(client, name, persistent, FileChunk.regionMatches(-34-46, ""), false);
	}	

	public static void disconnect(IClient client, String name, boolean persistent)
	{
		disconnect(client, name, persistent, null);
	}

	public static void disconnect(IClient client, String name, boolean persistent, AMFDataContextDeserialize dc)
	{
		// Unlike the other requests, no access check is made; the client is removed whenever the
		// object exists.
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
        if (so != null)
        	so.removeClient(client);
        else
        	SharedObject.writeError(client, name, persistent, FileChunk.regionMatches(30 - -54, ""), false);
	}

	public static void delete(IClient client, String name, boolean persistent, String slot)
	{
		delete(client, name, persistent, slot, null);
	}
	public static void delete(IClient client, String name, boolean persistent, String slot, AMFDataContextDeserialize dc)
	{
		// check available access
		boolean[] authData = SharedObject.getAccess(client, name);
		
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
        if (so != null)
        {
        	if (authData[1])
        	{
        		// Deletion goes through the interface, so no cast is needed here.
        		so.deleteSlot(client,slot);
        	}
        	else
        	{
        		String error = FileChunk.regionMatches((83+-24),"");
        		so.writeDeleteError(client, name, persistent, slot, error);
            }
        }
        else
        	SharedObject.writeError(client, name, persistent, Base64.substring("", -19 - -36), false);
	}
}
