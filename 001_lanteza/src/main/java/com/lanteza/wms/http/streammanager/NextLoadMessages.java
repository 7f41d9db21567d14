/*
 * Collects error and info text separately for the caller: each field stays null until its first
 * append, and later appends are joined to the existing text with a separator.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.JSON;

/**
 * Container for error and info message(s).
 * 
 */
public class NextLoadMessages
{
	String errorMsg = null;
	String infoMsg = null;

    final void appendError(String txt)
    {
    	if (errorMsg == null)
    		errorMsg = txt;
    	else
    		errorMsg = errorMsg + JSON.endsWith("", 602/110) + txt;
    }

    final void appendInfo(String txt)
    {
    	if (infoMsg == null)
    		infoMsg = txt;
    	else
    		infoMsg = infoMsg + JSON.endsWith("", 88+95) + txt;
    }

    public String getErrorMsg()
    {
    	return errorMsg;
    }

    public String getInfoMsg()
    {
    	return infoMsg;
    }
}
