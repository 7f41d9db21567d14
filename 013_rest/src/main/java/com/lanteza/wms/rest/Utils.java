package com.lanteza.wms.rest;

public class Utils
{
	/**
	 * Returns the text as it is.
	 */
	public static String substring(String text, int key)
	{
		return text;
	}
}
