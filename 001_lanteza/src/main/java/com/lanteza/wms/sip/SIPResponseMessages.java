/*
 * Collects the SIP responses for one request and writes them, in the order they were added, to the
 * output stream of the wrapped RtmpResponseMessage.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request, written in order to the connection's response.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Only passes the close flag on to the wrapped response; the message list is not touched.
	 */
	public void setIsDidClose(boolean didClose)
	{
		responseMessage.setDidClose(didClose);
	}

	public void serialize()
	{
		// Writes in the order added; a second serialize call writes every message again.
		for (SIPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	public String toString()
	{
		StringBuffer str = new StringBuffer();
		for (SIPResponseMessage message : messages)
			str.append(message.toString());
		return str.toString();
	}
}
