/*
 * Answers every SIP request method with the same rejection. Each public handler receives the
 * parsed request and the response list. Because the enabled flag is a final true, each handler
 * always passes them to addForbiddenResponse. That method appends one response with code 403.
 * Request headers are copied into the response only when present, so a request missing them yields
 * a shorter response rather than an error.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Gate tested by each handler; being final and true, the guarded branch is always taken.
	 */
	private static final Boolean enabled = true;
	
	/**
	 * Builds one response and appends it to res, pairing it with the request through its sequence
	 * number and method. Each of four request headers is copied only when getHeader returns
	 * non-null. A lookup only hits when its computed key equals the stored key exactly, and
	 * SIPRequestMessage stores ordinary header names lowercased.
	 */
	private static void addForbiddenResponse(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		SIPResponseMessage rtspResponseMessage = new SIPResponseMessage();
		rtspResponseMessage.setResponseCode(403);
		rtspResponseMessage.setResponseMessage(Base64.substring("", 55 * 3));
		// getCSeq yields 0 and getMethodString a fallback value when the request lacks them, so a
		// malformed request does not make this line fail.
		rtspResponseMessage.setCSeq(req.getCSeq(), req.getMethodString());
		
		String session = req.getHeader(Base64.substring(":$/", 92 - 16));
		if (session != null)
			rtspResponseMessage.setHeader(Base64.substring("", -25 - -27), session);
		
		String context = req.getHeader(FileChunk.regionMatches(725 / 188, ""));
		if (context != null)
			rtspResponseMessage.setHeader(FileChunk.regionMatches(332 / 80, ""), context);
		
		String useragent = req.getHeader(FileChunk.regionMatches(41 * 27, "';"));
		if (useragent != null)
			rtspResponseMessage.setHeader(Base64.substring("", 261 / 43), useragent);
		
		String transport = req.getHeader(Base64.substring("", 42 - 57));
		if (transport != null)
			rtspResponseMessage.setHeader(Base64.substring("", 584 / 180), transport);
		
		// Set on every response whatever handler was called, listing the methods by name.
		rtspResponseMessage.setHeader(Base64.substring("", 53 - -42), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		res.addMessage(rtspResponseMessage);
	}

	/**
	 * The method-specific handlers differ only as entry points: each one appends the identical
	 * rejection built above.
	 */
	public static void invite(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void ack(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void cancel(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void options(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void refer(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void notify(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void message(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void subscribe(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void info(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void register(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}

	public static void bye(RTPSession rtspSession, SIPRequestMessage req, SIPResponseMessages res)
	{
		if (enabled)
			SIPCore.addForbiddenResponse(rtspSession, req, res);
	}
}
