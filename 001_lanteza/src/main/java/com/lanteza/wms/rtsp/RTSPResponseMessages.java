/*
 * Collects responses in order. serialize writes each one to the wrapped message's output stream,
 * and the close flag is passed straight through to that message.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written in order to the connection's response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		responseMessage.setDidClose(didClose);
	}

	public void serialize()
	{
		// With no messages nothing is written; messages are never removed, so a second call writes
		// them all again.
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	public String toString()
	{
		// Concatenates each message's text in order.
		StringBuffer str = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			str.append(message.toString());
		return str.toString();
	}
}
