package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

// The answer of a write or an action: whether it succeeded and a message.
@XStreamAlias("WMSResponse")
@JsonIgnoreProperties(ignoreUnknown = true)
public class WMSResponse
{
	public boolean success = false;
	public String message = null;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
}
