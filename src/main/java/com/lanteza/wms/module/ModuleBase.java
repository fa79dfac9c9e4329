/*
 * Static helpers that modules extend to read typed arguments from an AMF request list, reach the
 * client's application instance, application and virtual host, queue replies to the client, and
 * pass a call on to an earlier handler. Request arguments start at index 3, with the method name
 * at index 0. Callback lists keep the callback id at index 1 and count their arguments from there.
 * Reply methods build a ResponseFunction and append it to the client's response queue rather than
 * sending it at once, and readers fall back to a default when the index is past the end of the
 * list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Index of the method name in a request list; invokePrevious reads it to choose the handler
	 * chain. Indexes 1 and 2 get no name here, so the first argument sits at 3.
	 */
	public static final int PARAMMETHODNAME = 0;

	public static final int PARAM1 = 3;

	public static final int PARAM2 = 4;

	public static final int PARAM3 = 5;

	public static final int PARAM4 = 6;

	public static final int PARAM5 = 7;

	public static final int PARAM6 = 8;

	public static final int PARAM7 = 9;

	public static final int PARAM8 = 10;

	public static final int PARAM9 = 11;

	public static final int PARAM10 = 12;

	/**
	 * In callback lists index 1 also holds the callback id read by isSendResult and sendResult, so
	 * CALLBACK_PARAM1 names that same slot.
	 */
	public static final int CALLBACK_PARAM1 = 1;

	public static final int CALLBACK_PARAM2 = 2;

	public static final int CALLBACK_PARAM3 = 3;

	public static final int CALLBACK_PARAM4 = 4;

	public static final int CALLBACK_PARAM5 = 5;

	public static final int CALLBACK_PARAM6 = 6;

	public static final int CALLBACK_PARAM7 = 7;

	public static final int CALLBACK_PARAM8 = 8;

	public static final int CALLBACK_PARAM9 = 9;

	public static final int CALLBACK_PARAM10 = 10;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	/**
	 * The append and reset variants use 0 to 3, while the other codes start at 10 and leave 11
	 * unused.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	/**
	 * Counts the entries after the three leading slots; e.g. a list of size 5 gives 2 (PARAM1 and
	 * PARAM2), and a list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size() - 3;
	}

	/**
	 * Counts the entries after slot 0; e.g. a callback list of size 4 gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size() - 1;
	}

	/**
	 * Returns TYPE_NULL both when the index is past the end and when the stored entry is null, so
	 * callers cannot tell those two cases apart.
	 */
	protected static int getParamType(AMFDataList params, int param)
	{
		int paramType = AMFData.TYPE_NULL;
		if (params.size() > param)
		{
			AMFData paramData = params.get(param);
			if (paramData != null)
				paramType = paramData.getType();
		}
		return paramType;
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	protected static AMFData getParam(AMFDataList params, int param)
	{
		AMFData result = null;
		if (params.size() > param)
		{
			result = params.get(param);
		}
		return result;
	}

	/**
	 * Casts without a type check, so the caller must know the entry is a mixed array; any other
	 * AMF type throws ClassCastException.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int param)
	{
		AMFDataMixedArray result = null;
		if (params.size() > param)
		{
			result = (AMFDataMixedArray)params.get(param);
		}
		return result;
	}

	/**
	 * Same rule as getParamMixedArray: the entry must already be an AMF object.
	 */
	protected static AMFDataObj getParamObj(AMFDataList params, int param)
	{
		AMFDataObj result = null;
		if (params.size() > param)
		{
			result = (AMFDataObj)params.get(param);
		}
		return result;
	}

	protected static String getParamString(AMFDataList params, int param)
	{
		return getParamString(params, param, null);
	}

	/**
	 * An AMF null yields null even when a default is given, while any other non-string type keeps
	 * the default. Like the other typed readers, getType is called on the entry directly, so the
	 * entry must not be a Java null.
	 */
	protected static String getParamString(AMFDataList params, int param, String defaultValue)
	{
		String result = defaultValue;
		if (params.size() > param)
		{
			AMFData data = params.get(param);
			if (data.getType() == AMFData.TYPE_STRING)
				result = (String)data.getValue();
			else if (data.getType() == AMFData.TYPE_NULL)
				result = null;
		}
		return result;
	}

	/**
	 * Returns null unless the entry is an AMF date; there is no overload with a default.
	 */
	protected static Date getParamDate(AMFDataList params, int param)
	{
		Date result = null;
		if (params.size() > param)
		{
			AMFData data = params.get(param);
			if (data.getType() == AMFData.TYPE_DATE)
				result = (Date)data.getValue();
		}
		return result;
	}

	protected static int getParamInt(AMFDataList params, int param)
	{
		return getParamInt(params, param, 0);
	}

	/**
	 * AMF numbers arrive as Double, so intValue truncates toward zero; e.g. 2.9 becomes 2 and -2.9
	 * becomes -2. Entries of any other type keep the default.
	 */
	protected static int getParamInt(AMFDataList params, int param, int defaultValue)
	{
		int result = defaultValue;
		if (params.size() > param)
		{
			AMFData data = params.get(param);
			if (data.getType() == AMFData.TYPE_NUMBER)
				result = ((Double)data.getValue()).intValue();
		}
		return result;
	}

	protected static double getParamDouble(AMFDataList params, int param)
	{
		return getParamDouble(params, param, 0);
	}

	/**
	 * Reads the number as is, with no rounding; entries that are not numbers keep the default.
	 */
	protected static double getParamDouble(AMFDataList params, int param, double defaultValue)
	{
		double result = defaultValue;
		if (params.size() > param)
		{
			AMFData data = params.get(param);
			if (data.getType() == AMFData.TYPE_NUMBER)
				result = ((Double)data.getValue()).doubleValue();
		}
		return result;
	}

	protected static long getParamLong(AMFDataList params, int param)
	{
		return getParamLong(params, param, 0L);
	}

	/**
	 * longValue truncates like intValue; e.g. 3.7 becomes 3.
	 */
	protected static long getParamLong(AMFDataList params, int param, long defaultValue)
	{
		long result = defaultValue;
		if (params.size() > param)
		{
			AMFData data = params.get(param);
			if (data.getType() == AMFData.TYPE_NUMBER)
				result = (long)((Double)data.getValue()).longValue();
		}
		return result;
	}

	protected static boolean getParamBoolean(AMFDataList params, int param)
	{
		return getParamBoolean(params, param, false);
	}

	/**
	 * Accepts an AMF boolean, or a string compared case-insensitively with two fixed strings. A
	 * string that matches neither yields false rather than the default.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int param, boolean defaultValue)
	{
		boolean result = defaultValue;
		if (params.size() > param)
		{
			AMFData data = params.get(param);
			if (data.getType() == AMFData.TYPE_BOOLEAN)
				result = ((Boolean)data.getValue()).booleanValue();
			else if (data.getType() == AMFData.TYPE_STRING)
			{
				String rString = (String)data.getValue();
				result = (rString.compareToIgnoreCase(Base64.substring("", 63 + 23)) == 0) || (rString.compareToIgnoreCase(FileChunk.regionMatches(14 + 82, "")) == 0);
			}
		}
		return result;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	/**
	 * Each accessor follows the chain with no null checks, so the client must have an application
	 * instance and, for these two, an application.
	 */
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	/**
	 * The callback id is an AMF number at index 1; a value above zero means the caller is waiting
	 * for a reply, and zero or less means none.
	 */
	protected static boolean isSendResult(AMFDataList callbackParams)
	{
		return ((Double)callbackParams.get(1).getValue()).doubleValue() > 0;
	}

	/**
	 * Queues a reply holding the string only when the callback id is positive, and returns whether
	 * one was queued. The overloads below take the same steps with a different body.
	 */
	protected static boolean sendResult(IClient client, AMFDataList callbackParams, String result)
	{
		double callbackId = ((Double)callbackParams.get(1).getValue()).doubleValue();
		if (callbackId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.regionMatches(51 - -9, ""), callbackId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList callbackParams, boolean result)
	{
		double callbackId = ((Double)callbackParams.get(1).getValue()).doubleValue();
		if (callbackId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.substring("", 51 * 7), callbackId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}

	/**
	 * Widens the int so it goes out as an AMF number; e.g. 7 is sent as 7.0.
	 */
	protected static boolean sendResult(IClient client, AMFDataList callbackParams, int result)
	{
		return sendResult(client, callbackParams, (double)result);
	}

	protected static boolean sendResult(IClient client, AMFDataList callbackParams, double result)
	{
		double callbackId = ((Double)callbackParams.get(1).getValue()).doubleValue();
		if (callbackId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.regionMatches(64 - 8, ""), callbackId);
			respFunc.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}

	/**
	 * Adds the given AMF value as the body as is, instead of wrapping it in a new AMFDataItem.
	 */
	protected static boolean sendResult(IClient client, AMFDataList callbackParams, AMFData result)
	{
		double callbackId = ((Double)callbackParams.get(1).getValue()).doubleValue();
		if (callbackId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.substring("", 45 - 40), callbackId);
			respFunc.addBody(result);
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		// Passing null asks the factory for its default logger.
		return WMSLoggerFactory.getLogger(null);
	}

	/**
	 * The stream id comes from the request's source field. A value of 0 or less means the request
	 * is not tied to a stream, so null is returned.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction request)
	{
		int streamid = request.getSrc();
		if (streamid > 0)
		{
			return getAppInstance(client).getStreams().getStream(client, streamid);
		}
		return null;
	}

	/**
	 * Hands the call to the application instance's module function chain, keyed by the method name
	 * at index 0, so an earlier handler for that method can also run. It does nothing when the
	 * client, its application instance or the chain is null.
	 */
	protected static void invokePrevious(Object module, IClient client, RequestFunction request, AMFDataList params)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				if (modFuncs != null)
				{
					modFuncs.invokePrevious((String)params.getString(PARAMMETHODNAME), module, client, request, params);
				}
			}
		}
	}

	/**
	 * Instance form that passes this module as the caller.
	 */
	protected void invokePrevious(IClient client, RequestFunction request, AMFDataList params)
	{
		invokePrevious(this, client, request, params);
	}

	/**
	 * Builds a status object with a constant first field, the given code and description, and the
	 * client id as a number, and queues it with callback id 0 so no reply is expected. Errors
	 * while building are logged, not rethrown.
	 */
	protected static void sendClientOnStatusError(IClient client, String code, String descr) 
	{
		try
		{
	        ResponseFunction respFunc = null;
	        respFunc = new ResponseFunction(client);
	        respFunc.createDefaultMessage(Base64.substring("", 57 + 125), 0);
	        
	        AMFDataObj amfObj = null;
	        amfObj = new AMFDataObj();
	        amfObj.put(Base64.substring("", 65 + 25), new AMFDataItem(Base64.substring("", 1201 / 197)));
	        amfObj.put(Base64.substring("", 29 * 21), new AMFDataItem(code));
	        amfObj.put(Base64.substring("", 60 + 66), new AMFDataItem(descr));
	        amfObj.put(Base64.substring("", 15 - -3), new AMFDataItem((double)client.getClientId()));
	        respFunc.addBody(amfObj);
	        client.getRespFunctions().add(respFunc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(Base64.substring("", 15 + 76) + e.toString());
		}
	}
	
	/**
	 * Builds the same status object as the client version, but on the stream's own response object
	 * and tagged with the stream's source id. The stream's client is read inside the try, so a
	 * failure there is caught and logged.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String descr) 
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();

		try
		{
	    	ResponseFunction respFunc = null;
	        respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
	        respFunc.createDefaultMessage(Base64.substring("", 37 * 7), 0);
	        respFunc.setSrc(stream.getSrc());
	
	        AMFDataObj amfObj = null;
	        amfObj = new AMFDataObj();
	        amfObj.put(Base64.substring("", -28 - 30), new AMFDataItem(Base64.substring("", 11 * 17)));
	        amfObj.put(Base64.substring("", 201 / 39), new AMFDataItem(code));
	        amfObj.put(Base64.substring("", 61 * 7), new AMFDataItem(descr));
	        amfObj.put(FileChunk.regionMatches(25 * 51, ""), new AMFDataItem((double)client.getClientId()));
	        respFunc.addBody(amfObj);
	        client.getRespFunctions().add(respFunc);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(FileChunk.regionMatches(36 - 7, "") + e.toString());
		}
	}
}
