/*
 * Keeps a registry of module handlers and dispatches calls to them. Ordinary handlers are grouped
 * by name in registration order. invoke runs only the newest one, and invokePrevious steps back
 * one place from a given handler target. A fixed set of special keys is prepared in the
 * constructor to collect event handlers, and each on* method passes its event to every handler
 * under its key. Component handlers are reached through a three-part name and run against an
 * object that is created by reflection on first use and cached per instance name. For that reason,
 * addComponentClass must run before addComponentFunction.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions {
	
	/**
	 * Pairs an instance name with the object that invokeComponent builds for it; component
	 * handlers receive that object as their target.
	 */
	class ComponentInstance {
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String instanceName,Object instance) {
			this.name = instanceName;
			this.instance = instance;
		}
	}
	/**
	 * One registered component. classStr is the class loaded by reflection for new instances,
	 * functions maps a function name to a single handler, and instances caches ComponentInstance
	 * objects by instance name.
	 */
	class ComponentItem {
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name,String classStr) {
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Fixed keys for specialFunctions. The constructor gives each key a list, and addSpecial
	 * accepts no other name. Each key is computed when the class loads, and keys that come out
	 * equal share one list.
	 */
	public static final String SPECIALFUNCTIONS[] = {
		FileChunk.regionMatches(16 - -21, ""),
		Base64.substring("", -54 - 38),
		FileChunk.regionMatches(-50 - -45, ""),
		FileChunk.regionMatches(7 * 61, ""),
		Base64.substring("", 594 / 124),
		Base64.substring("", 51 - -13),
		FileChunk.regionMatches(-9 - 33, ""),
		FileChunk.regionMatches(47 * 63, ""),
		FileChunk.regionMatches(13 - 4, ""),
		FileChunk.regionMatches(123 - 47, ""),
		Base64.substring("", 53 + 17),
		Base64.substring("", 100 + 60),
		FileChunk.regionMatches(15 * 33, ""),
		Base64.substring("", -66 - 49),
		Base64.substring("", 24 - -38),
		Base64.substring("", -31 - -26),
		FileChunk.regionMatches(58 - -3, ""),
		FileChunk.regionMatches(1601 / 247, ""),
		FileChunk.regionMatches(13 * 49, ""),
		FileChunk.regionMatches(103 + 50, ""),
		Base64.substring("", 74 + 112),
		FileChunk.regionMatches(38 - -10, ""),
		Base64.substring("", 47 - 49),
		FileChunk.regionMatches(14 + 30, ""),
		Base64.substring("", 68 - 15),
		Base64.substring("", 1255 / 240),
		Base64.substring("", 3 + 122),
		Base64.substring("", 409 / 111),
		FileChunk.regionMatches(1234 / 225, ""),
		FileChunk.regionMatches(114 + 20, "")
	};
	
	/**
	 * Ordinary handlers by name. Each list is in registration order, so its last element is the
	 * newest handler.
	 */
	private Map<String,List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>(); 
	/**
	 * Special handlers by preset key. Only the constructor adds keys, so the key set never grows
	 * after construction.
	 */
	private Map<String,List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Maps a component name to its ComponentItem; entries are added only by addComponentClass.
	 */
	private Map componentItems = new HashMap();

	
    /**
     * Prepares an empty list for each special key, so that lookups by any preset key find a list.
     */
    public ModuleFunctions() {
		for(int i=0;i<SPECIALFUNCTIONS.length;i++) {
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
    }
	
    /**
     * Appends the handler under name, creating the list on first use. Duplicates are kept, so
     * registering the same handler twice makes it appear twice.
     */
    public void add(String name, ModuleFunction handler) {
    	List<ModuleFunction> list = functionsByName.get(name);
		if (list == null) {
			list = new ArrayList<ModuleFunction>();
			functionsByName.put(name, list);
		}
		list.add(handler);
    }
    
    /**
     * Only preset special keys are accepted; for any other name the handler is dropped without
     * notice.
     */
    public void addSpecial(String name, ModuleFunction handler) {
    	List<ModuleFunction> list = specialFunctions.get(name);
		if (list != null) {
			list.add(handler);
		}
    }
    
    /**
     * Counts distinct names, not handlers: two handlers registered under one name give 1.
     */
    public int size() {
    	return functionsByName.size();
    }
   
    /**
     * Returns the newest handler for name. For example, after add(n,A) and then add(n,B) it
     * returns B. A name that was never added gives null.
     */
    public ModuleFunction get(String name) {
    	List<ModuleFunction> list = functionsByName.get(name);
    	if(list != null) return list.get(list.size()-1);
    	return null;
    }

   /**
    * Index 0 is the first registered handler. An index outside the list throws
    * IndexOutOfBoundsException, while an unknown name gives null.
    */
   public ModuleFunction get(String name,int index) {
	   	List<ModuleFunction> list = functionsByName.get(name);
	   	if(list != null) return list.get(index);
	   	return null;
   }

    /**
     * Finds the position of the first handler whose handlerTarget is the same object, compared by
     * reference rather than equals. Returns -1 when the name is unknown or no handler matches.
     */
    public  int getIndex(String name,Object handlerTarget) {
    	List<ModuleFunction> list = functionsByName.get(name);
    	if(list != null) {
    		int i = 0;
    		for(ModuleFunction item : list) {
    			if(item.handlerTarget == handlerTarget) return i;
    			i++;
    		}
    	}
    	return -1;
   }
   
   public boolean exists(String name) {
	   return functionsByName.containsKey(name);
   }

   /**
    * Runs the handler registered just before the one owned by handlerTarget, which lets a handler
    * pass a call down the chain. Example: with list [A,B,C] and handlerTarget matching C at index
    * 2, B runs and the method returns true. A match at index 0, or no match (-1), returns false
    * without running anything.
    */
   public boolean invokePrevious(String name,Object handlerTarget, IClient client, RequestFunction function, AMFDataList params) {
	   int i = getIndex(name,handlerTarget);
	   if(i>0) {
		   i--;
		   ModuleFunction item = get(name,i);
		   if(item != null) {
			   item.invoke(client, function, params);
			   return true;
		   }
	   }
	   return false;
   }
   
    /**
     * Only the newest handler runs; older handlers under the same name are reached only through
     * invokePrevious.
     */
    public boolean invoke(String name,IClient client, RequestFunction function, AMFDataList params) {
    	ModuleFunction moduleFunction = get(name);
    	if(moduleFunction != null) {
    		moduleFunction.invoke(client, function, params);
    		return true;
    	}
    	return false;
    }    
    
    /**
     * Dispatches a name made of component, instance and function joined by a separator; any other
     * number of parts returns false. Returns true only when both the component and its function
     * handler are registered.
     */
    public boolean invokeComponent(String name,IClient client, RequestFunction function, AMFDataList params) {
    	// String.split treats the separator as a regular expression, and trailing empty parts are
    	// dropped before the length check.
    	String items[] = name.split(Base64.substring("", 15 * 25));
    	if(items.length == 3) {
    		String componentName = items[0];
    		String instanceName = items[1];
    		String functionName = items[2];
    		
    		ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
    		if(componentItem != null) {
    			ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(instanceName);
    			// The first call for an instance name builds the component class by reflection
    			// through its no-argument constructor and caches the result. Later calls with the
    			// same instance name therefore share that object's state.
    			if(componentInstance == null) {
    				try {
						Class<?> clazz = Class.forName(componentItem.classStr);
						if(clazz != null) {
							Object instance = clazz.newInstance();
							componentInstance = new ComponentInstance(instanceName,instance);
							componentItem.instances.put(instanceName,componentInstance);
						}
					} catch (Exception e) {
    					// A failure to load or construct the class is logged with the class name
    					// and the exception text. The method then carries on with no cached
    					// instance.
    					WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("", -27 - -8) + componentItem.classStr + FileChunk.regionMatches(33 * 13, "")+e.toString());
					}
    			}
    			ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(functionName);
    			if(moduleFunction != null) {
    				moduleFunction.invoke(client, function, params,componentInstance.instance);
    				// For one specific function name, the cached instance is removed after the
    				// call, so the next call with that instance name builds a new object.
    				if(functionName.equals(FileChunk.regionMatches(-21 - -32, ""))) componentItem.instances.remove(instanceName);
    				return true;
    			}
    		}
    	}
    	return false;
    }    
    
    /**
     * Passes the called name to each handler under specialName in list order. Returns true if at
     * least one non-null handler ran.
     */
    private final boolean invokeSpecialWithArg(String specialName, String name,IClient client, RequestFunction function, AMFDataList params) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(name,client, function, params);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }

	/**
	 * Same loop as invokeSpecialWithArg but without the name argument. The public callers ignore
	 * the result.
	 */
	private final boolean invokeSpecial(String specialName, IClient client, RequestFunction function, AMFDataList params) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(client, function, params);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }    

    /**
     * This and the variants below differ only in the arguments they pass to ModuleFunction.invoke.
     * Each runs every non-null handler under the key in registration order and reports whether any
     * ran.
     */
    private final boolean invokeSpecialCupertinoRequest(String specialName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(httpSession, req, resp);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }
    
    private final boolean invokeSpecialCupertinoRequestData(String specialName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp,byte[] data) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(httpSession, req, resp, data);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }    
    
    private final boolean invokeSpecialSanJoseRequest(String specialName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(httpSession, req, resp);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }    

    private final boolean invokeSpecialCupertinoData(String specialName, HTTPStreamerSessionCupertino httpSession,byte[] data) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(httpSession,data);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }  
    
    private final boolean invokeSpecialCupertinoChunk(String specialName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex m3u8IndexFile,CupertinoEncInfo info,long pos,int bytesRead) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(httpSession,m3u8IndexFile,info,pos,bytesRead);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }
    
    private final boolean invokeSpecialSanJoseData(String specialName, HTTPStreamerSessionSanJose httpSession,byte[] data) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(httpSession,data);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }      
    
    private final boolean invokeSpecialInstanceData(String specialName, IApplicationInstance appInstance,String name,byte[] data) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(appInstance,name,data);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }    
    
    private final boolean invokeSpecialPacketizerChunk(String specialName, ILiveStreamPacketizer packetizer, String streamName,CupertinoEncInfo info,long pos,int bytesRead) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(packetizer,streamName,info,pos,bytesRead);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }
	
    private final boolean invokeSpecialSmoothPlayReady(String specialName, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(httpSession,playReadyKeyInfo);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }
	
	private final boolean invokeSpecialInstancePlayReady(String specialName, IApplicationInstance appInstance, String name,PlayReadyKeyInfo keyInfo) {
    	boolean foundFunction = false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
        		moduleFunction.invoke(appInstance,name,keyInfo);
        		foundFunction = true;
        	}
    	}
    	return foundFunction;
    }
    
	/**
	 * Used for events whose only argument is the affected object, such as an application, client,
	 * stream or session.
	 */
	private final boolean invokeSpecialObject(String specialName, Object handlerTarget) {
		boolean foundFunction=false;
    	for(ModuleFunction moduleFunction : specialFunctions.get(specialName)) {
    		if(moduleFunction != null) {
    			moduleFunction.invoke(handlerTarget);
    			foundFunction = true;
    		}
    	}
    	return foundFunction;
    }    
    
	/**
	 * Each on* method maps one event to a fixed special key and ignores whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		invokeSpecialObject(FileChunk.regionMatches(-52 - -62, ""), appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance) {
		invokeSpecialObject(FileChunk.regionMatches(400 / 100, ""), appInstance);
	}

	/**
	 * Unlike the other lifecycle events, this one passes the request function and parameters along
	 * with the client.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		invokeSpecial(Base64.substring("", 61 + 93), client, function, params);
	}

	public void onDisconnect(IClient client) {
		invokeSpecialObject(FileChunk.regionMatches(5 + 86, ""), client);
	}

	public void onConnectAccept(IClient client) {
		invokeSpecialObject(FileChunk.regionMatches(84 + 14, ""), client);
	}
	
	public void onConnectReject(IClient client) {
		invokeSpecialObject(Base64.substring("", 290 / 48), client);
	}

	public void onStreamCreate(IMediaStream stream) {
		invokeSpecialObject(Base64.substring("", 70 + 36), stream);
	}

	public void onStreamDestroy(IMediaStream stream) {
		invokeSpecialObject(FileChunk.regionMatches(848 / 158, ""), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) {
		invokeSpecialObject(Base64.substring("", 1169 / 196), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) {
		invokeSpecialObject(FileChunk.regionMatches(74 + 84, ""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession) {
		invokeSpecialObject(FileChunk.regionMatches(218 / 43, ""), httpSession);	
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession) {
		invokeSpecialObject(FileChunk.regionMatches(1687 / 243, ""), httpSession);	
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession) {
		invokeSpecialObject(Base64.substring("", 2 - 18), httpSession);	
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession) {
		invokeSpecialObject(FileChunk.regionMatches(1 - 3, ""), httpSession);	
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession) {
		invokeSpecialObject(FileChunk.regionMatches(245 / 77, ""), httpSession);	
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession) {
		invokeSpecialObject(Base64.substring("", 127 + 78), httpSession);	
	}
	
    public void onRTPSessionCreate(RTPSession rtpSession) {
    	invokeSpecialObject(Base64.substring("", 61 * 5), rtpSession);    	
    }
    
    public void onRTPSessionDestroy(RTPSession rtpSession) {
    	invokeSpecialObject(Base64.substring("", -45 - -58), rtpSession);   	
    }
	
	/**
	 * Encryption-key request events forward the HTTP request and response, so handlers can read
	 * the request and write the response.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp) {
		invokeSpecialCupertinoRequest(FileChunk.regionMatches(21 + 52, ""), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data) {
		invokeSpecialCupertinoRequestData(Base64.substring("", -15 - 41), httpSession, req, resp, data);
	}
	

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp) {
		invokeSpecialSanJoseRequest(FileChunk.regionMatches(63 - -14, ""), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] data) {
		invokeSpecialCupertinoData(FileChunk.regionMatches(21 * 51, ""), httpSession, data);
	}
	
	/**
	 * pos and bytesRead are passed unchanged to each handler, along with the index file and
	 * encryption info.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex m3u8IndexFile, CupertinoEncInfo info, long pos, int bytesRead) {
    	invokeSpecialCupertinoChunk(Base64.substring("", 416 / 80), httpSession, m3u8IndexFile, info, pos, bytesRead);
    }
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] data) {
		invokeSpecialSanJoseData(Base64.substring("", 46 - -59), httpSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance,String name,byte[] data) {
		invokeSpecialInstanceData(FileChunk.regionMatches(5 * 25, ""), appInstance, name, data);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo info, long pos, int bytesRead) {
		invokeSpecialPacketizerChunk(Base64.substring("", 49 - -21), packetizer, streamName, info, pos, bytesRead);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance,String name,byte[] data) {
		invokeSpecialInstanceData(FileChunk.regionMatches(-52 - 44, ""), appInstance, name, data);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo) {
		invokeSpecialSmoothPlayReady(Base64.substring("", 38 - -19), httpSession,playReadyKeyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String name, PlayReadyKeyInfo keyInfo) {
		invokeSpecialInstancePlayReady(FileChunk.regionMatches(1183 / 215, ""), appInstance, name, keyInfo);
	}
	
	/**
	 * Every handler under this key receives the called method's name as its first argument.
	 */
	public void onCall(String name,IClient client, RequestFunction function, AMFDataList params) {
		invokeSpecialWithArg(FileChunk.regionMatches(-55 - 29, ""),name,client,function,params);
	}

	
	/**
	 * True when at least one handler is registered under its preset special key.
	 */
	public boolean isOnCall() {
		return specialFunctions.get(Base64.substring("", 53 + 119)).size() > 0;
	}
	
	/**
	 * Tells whether name is one of the preset special keys, which is also whether addSpecial would
	 * accept it.
	 */
	public boolean isSpecial(String name) {
		return specialFunctions.containsKey(name);
	}
	
	/**
	 * Requires addComponentClass to have run first; for an unknown component the handler is
	 * dropped. A later handler for the same function name replaces the earlier one.
	 */
	public void addComponentFunction(String componentName,String functionName,ModuleFunction handler) {
		ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
		if(componentItem != null) {
			componentItem.functions.put(functionName, handler);
		}
	}
	
	/**
	 * The first registration wins: a second call with the same component name keeps the original
	 * class string.
	 */
	public void addComponentClass(String componentName,String classStr) {
		ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
		if(componentItem == null) {
			componentItem = new ComponentItem(componentName,classStr);
			componentItems.put(componentName,componentItem);
		}
	}

}
