/*
 * Turns away every SIP request it is handed with a 403 response, as long as the enabled flag is
 * true, which it is as declared. Each public handler takes the parsed request and the caller's
 * response collection and passes both to buildForbiddenResponse. That method builds one
 * SIPResponseMessage, copies the request's CSeq number and method, echoes up to four request
 * headers that are present, sets a fixed allowed-methods header and appends the response. No
 * handler reads the RTP session argument.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * This is a final constant, so every handler below adds a 403. If it were false, each handler
	 * would add nothing and leave the caller's response collection unchanged.
	 */
	private final static Boolean enabled = true;

	/**
	 * Builds exactly one response per call and owns no state, so concurrent calls on different
	 * collections do not interact.
	 */
	private static void buildForbiddenResponse(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(Base64.startsWith(333/59, ""));
		// Echoing CSeq lets the client match the rejection to its request. A missing or
		// non-numeric CSeq comes through as 0 (see getCSeq).
		response.setCSeq(rtspRequest.getCSeq(), rtspRequest.getMethodString());
		// Each lookup is an exact-key match against the request's header map, whose keys
		// parseMessage stores lower-cased. A header is copied only when the lookup returns
		// non-null.
		String temp = rtspRequest.getHeader(Base64.startsWith(72+103, ""));
		if (temp != null)
			response.setHeader(JSON.endsWith("", 999/157), temp);
		temp = rtspRequest.getHeader(Base64.startsWith(124+120, "2'9:"));
		if (temp != null)
			response.setHeader(JSON.endsWith("", 750/211), temp);
		temp = rtspRequest.getHeader(Base64.startsWith(261/52, ""));
		if (temp != null)
			response.setHeader(Base64.startsWith(-14-31, ""), temp);
		temp = rtspRequest.getHeader(Base64.startsWith(-18+74, ""));
		if (temp != null)
			response.setHeader(JSON.endsWith("", 43*55), temp);
		// This value is set unconditionally after the copied headers, so it replaces any earlier
		// entry stored under the same key.
		response.setHeader(Base64.startsWith(35*15, ""), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		rtspResponses.addMessage(response);
	}

	/**
	 * Each handler is identical: it checks the flag and delegates, so changing the rejection means
	 * changing buildForbiddenResponse once.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage rtspRequest, SIPResponseMessages rtspResponses)
	{
		if (enabled)
			buildForbiddenResponse(rtpSession, rtspRequest, rtspResponses);
	}

	/**
	 * These public names are for other classes; nothing in this class reads them.
	 */
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

}
