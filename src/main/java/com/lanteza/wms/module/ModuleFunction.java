/*
 * Wraps a reflected handler method so it can be called with one of several fixed argument lists,
 * one per overloaded invoke. Each overload passes its arguments straight to Method.invoke. The
 * receiver is the stored handlerTarget, except in the overload that takes the receiver as its last
 * parameter. Any Exception from the call is caught and unwrapped to its cause. It is then logged
 * at error level with the function name and the top stack frame, and printed to standard error.
 * Nothing is rethrown and the handler's return value is discarded.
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	@SuppressWarnings("rawtypes")
	Class					handlerClass	= null;

	/**
	 * Every invoke overload calls this reflected handler. The overload used must supply arguments
	 * that match its parameter list in count, order and type; otherwise Method.invoke throws
	 * IllegalArgumentException, which ends up only in the log.
	 */
	Method					handlerMethod	= null;

	/**
	 * Read only when building error log lines, to name the handler that failed.
	 */
	String					functionName	= null;

	/**
	 * Receiver for the reflective call in all overloads but invoke(IClient, RequestFunction,
	 * AMFDataList, Object). Method.invoke ignores the receiver when the method is static.
	 */
	Object					handlerTarget	= null;

	/** 
	* Constructor for the ModuleFunction class
	*
	*/
	public ModuleFunction(@SuppressWarnings("rawtypes") Class handlerClass, Method handlerMethod, String functionName, Object handlerTarget)
	{
		// The constructor only stores its arguments. It does not check that handlerTarget fits
		// handlerMethod, so a mismatch shows up only on the first invoke, as a logged exception.
		this.handlerClass = handlerClass;
		this.handlerMethod = handlerMethod;
		this.functionName = functionName;
		this.handlerTarget = handlerTarget;
	}

	/**
	 * Forwards four arguments, the action string first and then the client, function and AMF list,
	 * to the stored target.
	 */
	public void invoke(String streamAction, IClient inClient, RequestFunction function, AMFDataList parm2)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, streamAction, inClient, function, parm2);
		}
		catch (Exception e)
		{
			// Method.invoke wraps an exception thrown inside the handler in
			// InvocationTargetException, so the cause is the handler's own exception. Exceptions
			// raised by reflection itself usually have no cause and are reported as they are.
			Throwable t = e.getCause() != null ? e.getCause() : e;
			// Fallback location text from the helper call, used only when the throwable carries no
			// stack frames.
			String logInfo = FileChunk.regionMatches(49 - 23, "ouwsqhn");
			StackTraceElement[] es = t.getStackTrace();
			// A stack trace can be empty, for example when the JVM omits it, and this guard keeps
			// es[0] from being read in that case.
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			// Joins helper-produced text fragments with the function name, t.toString() and the
			// location. One line then tells which handler failed, with what, and where.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("|xawr\u007f3", 80 + 69) + this.functionName + FileChunk.regionMatches(12 - 2, "#1,") + t.toString() + FileChunk.regionMatches(33 * 51, ")4") + logInfo);
			// The full trace also goes to standard error, and the exception is then swallowed, so
			// the caller carries on as if the handler had returned normally.
			t.printStackTrace();
		}
	}

	/**
	 * Invokes the handler on the given target instead of the stored one.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object appInstance)
	{
		try
		{
			// The argument order differs from the parameter order. appInstance is the last
			// parameter here but the first argument to Method.invoke, and only client, function
			// and params reach the handler.
			handlerMethod.invoke(appInstance, client, function, params);
		}
		catch (Exception e)
		{
			// Unwraps and logs the same way as the other overloads; only the fallback location
			// text comes from a different helper call.
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring(";!;?=$:", 46 - -32);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("d`y\u007fzw;", 41 - 28) + this.functionName + FileChunk.regionMatches(33 - -24, "0 ;") + t.toString() + FileChunk.regionMatches(621 / 122, "?&") + logInfo);
			t.printStackTrace();
		}

	}

	/**
	 * Passes the Cupertino session, request and response to the handler unchanged.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, httpSessionCupertino, req, resp);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = FileChunk.regionMatches(9 * 37, "8 $>>%=");
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.regionMatches(626 / 159, "jjsilm!") + this.functionName + Base64.substring("<,7", 43 * 31) + t.toString() + Base64.substring("ql", 59 * 49) + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * Adds the segment bytes as a fourth argument. The array reference itself reaches the handler,
	 * so any change the handler makes to its contents is seen by the caller.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPRequest req, IHTTPResponse resp, byte segmentData[])
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, httpSessionCupertino, req, resp, segmentData);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring("sicge|b", 1586 / 228);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("6.7-(!m", 20 + 75) + this.functionName + Base64.substring("2&=", 55 * 29) + t.toString() + FileChunk.regionMatches(169 / 49, "9$") + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * The static session type picks this overload at compile time. A handler declared for a
	 * Cupertino session would get an IllegalArgumentException here, which is only logged.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSessionSanJose, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, httpSessionSanJose, req, resp);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring("$<8::!9", 9 * 41);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("9?$<?0~", 59 - -53) + this.functionName + FileChunk.regionMatches(859 / 134, "/=(") + t.toString() + FileChunk.regionMatches(46 - 52, "`{") + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * A null keyRequestParams is forwarded as a null argument, not taken as the varargs array,
	 * because it follows another argument.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSessionCupertino, byte keyRequestParams[])
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, httpSessionCupertino, keyRequestParams);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring("phlff}e", 291 / 50);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("jjsilm!", 663 / 206) + this.functionName + FileChunk.regionMatches(119 + 93, "}ov") + t.toString() + Base64.substring("wn", 4 - 23) + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * startPos and playlistType are autoboxed to Long and Integer for Method.invoke, which unboxes
	 * them again when the handler declares long and int parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long startPos, int playlistType)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, httpSessionCupertino, cupertinoIndex, encInfo, startPos, playlistType);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = FileChunk.regionMatches(53 * 21, ",4022)1");
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("lhqgbo#", 921 / 156) + this.functionName + Base64.substring("ykr", -16 - 32) + t.toString() + FileChunk.regionMatches(791 / 161, ">%") + logInfo);
			t.printStackTrace();
		}

	}

	/**
	 * Key-request form for San Jose sessions, with the same argument handling as the Cupertino
	 * byte-array overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSessionSanJose, byte keyRequestParams[])
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, httpSessionSanJose, keyRequestParams);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring("phlff}e", 382 / 72);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.regionMatches(45 * 7, "rrkqt%i") + this.functionName + FileChunk.regionMatches(36 - 21, "&*1") + t.toString() + FileChunk.regionMatches(-9 - -35, " ;") + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * Passes the application instance, the key string and the byte array side by side; nothing
	 * here checks that the two key forms agree.
	 */
	public void invoke(IApplicationInstance appInstance, String key, byte[] byteKey)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, appInstance, key, byteKey);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring("cyswulr", 121 - 99);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("zzcy|}1", 119 - 100) + this.functionName + Base64.substring(",<'", 1472 / 250) + t.toString() + FileChunk.regionMatches(-56 - 27, "7.") + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * Identifies the stream by name string instead of an index object. startPos and playlistType
	 * are boxed the same way as in the Cupertino index overload.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long startPos, int playlistType)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, liveStreamPacketizer, streamName, encInfo, startPos, playlistType);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = FileChunk.regionMatches(58 - 52, "sicge|b");
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("lhqgbo#", 246 / 49) + this.functionName + FileChunk.regionMatches(428 / 68, "/=(") + t.toString() + FileChunk.regionMatches(31 * 23, "sj") + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * The handler receives the same PlayReadyKeyInfo reference the caller holds, not a copy made
	 * here.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, session, keyInfo);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring("nrvppwo", 5 - -22);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.regionMatches(45 + 66, "&>'=81}") + this.functionName + FileChunk.regionMatches(-10 - 26, "ug~") + t.toString() + Base64.substring("<'", 908 / 131) + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * Like the session PlayReady overload, but the key info comes with an application instance and
	 * a key ID string.
	 */
	public void invoke(IApplicationInstance appInstance, String strKeyID, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, appInstance, strKeyID, keyInfo);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring(";!;?=$:", -23 - 27);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.regionMatches(48 - 36, "ecx`{t:") + this.functionName + Base64.substring(";)4", 35 + 15) + t.toString() + FileChunk.regionMatches(33 * 47, "50") + logInfo);
			t.printStackTrace();
		}

	}

	/**
	 * Same as the first overload minus the leading action string. Calling the wrong one of these
	 * two for a handler gives an argument count mismatch that is only logged.
	 */
	public void invoke(IClient inClient, RequestFunction function, AMFDataList parm2)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, inClient, function, parm2);
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = Base64.substring("1+-)'>$", -39 - 21);
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.regionMatches(21 * 35, "6.7-(!m") + this.functionName + FileChunk.regionMatches(66 - 50, "9+2") + t.toString() + Base64.substring("cz", 36 - -53) + logInfo);
			t.printStackTrace();
		}
	}

	/**
	 * The parameter named target is the handler's single argument, while the receiver is still
	 * handlerTarget.
	 */
	public void invoke(Object target)
	{
		try
		{
			handlerMethod.invoke(this.handlerTarget, target);
		}
		catch (Exception e)
		{
			// With no stack frames, the location part of the log line is this helper-produced
			// text.
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String logInfo = FileChunk.regionMatches(5 * 37, "ltprriq");
			StackTraceElement[] es = t.getStackTrace();
			if (es != null && es.length > 0)
			{
				logInfo = es[0].getClassName() + "." + es[0].getMethodName() + "(" + es[0].getFileName() + ":" + es[0].getLineNumber() + ")";
			}
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.substring("mkphcl\"", 443 / 94) + this.functionName + Base64.substring("-?&", 151 / 32) + t.toString() + Base64.substring("?&", 1248 / 235) + logInfo);
			t.printStackTrace();
		}

	}

}
