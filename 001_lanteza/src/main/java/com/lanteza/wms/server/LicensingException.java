package com.lanteza.wms.server;

/**
 * Thrown where the server's licence does not cover a feature that is asked for.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
