package com.lanteza.wms.sip;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A SIP request gets the response SIPCore builds. A run from a socket stops earlier: the server handler's protocol
 * signatures, the request's charset (SIPRequestMessage) and the response's charset (SIPResponseMessage.serialize)
 * are hidden names, so no request is parsed or response written; the request here is read as SIPRequestMessage
 * reads it and handed to SIPCore as SIPRequestAdapter.handleMessage hands it on.
 */
class SIPCoreTest
{
	@Test
	void requestIsRefusedWithTheMethodsTheServerAllows()
	{
		byte[] request = ("OPTIONS sip:live@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:19441\r\nCSeq: 1 OPTIONS\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		SIPRequestMessage requestMessage = new SIPRequestMessage(null, request, 0, request.length);
		SIPResponseMessages responses = new SIPResponseMessages(null);

		SIPCore.options(null, requestMessage, responses);

		assertEquals(1, responses.getMessageCount());
		String response = responses.toString();
		assertTrue(response.contains(" 403 "), response);
		assertTrue(response.contains("INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY"), response);
	}
}
