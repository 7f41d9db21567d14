package com.lanteza.wms.protocol.wowz;

/**
 * What the receiver of a WOWZ message must do: ACTION_NONE, or ACTION_DISCONNECT with the reason in description.
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_NONE = 0;
	public static final int ACTION_DISCONNECT = 2;

	public int action = ACTION_NONE;
	public String description = null;

	public WOWZProtocolMsgResponse()
	{
	}

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
