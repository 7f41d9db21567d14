/*
 * Carries the caption parameters taken from a playback request: the query parameter names for
 * language and file name, the raw language string, the requested file name, and the parsed list of
 * language ids. parseTimedTextLanguageIDs is static and turns a raw language string into such a
 * list without touching any instance.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	final private static Class<TimedTextRequest> loggerClass = TimedTextRequest.class;
	/**
	 * A fixed string passed as the first argument of toString's format call.
	 */
	final private static Object placeholder = JSON.endsWith("", 79 - 20); 
	
	protected List<String> languageIDs = new ArrayList<String>();
	
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	protected String filenameQueryParameter = "";
	protected String filename = null;
	
	
	public String getLanguageUrlRequestName()
	{
		return this.captionLanguageQueryParameter;
	}
	
	public void setLanguageURLRequestName(String captionLanguageQueryParameter)
	{
		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
	}

	public String getLanguageRequestStr()
	{
		return this.captionLanguageStr;
	}

	public void setLanguageRequestStr(String captionLanguageStr)
	{
		this.captionLanguageStr = captionLanguageStr;
	}

	public void setFilenameQueryParam(String filenameParam) 
	{
		this.filenameQueryParameter = filenameParam;
	}
	
	public String getFilenameQueryParameter() 
	{
		return this.filenameQueryParameter;
	}
	
	public void setFilename(String tracksStr)
	{
		this.filename = tracksStr;
	}
	
	public String getFilename() 
	{
		return this.filename;
	}
	
	
	/**
	 * @return the languageIDs
	 */
	public List<String> getLanguageIDs() 
	{
		return this.languageIDs;
	}

	/**
	 * @param languageIDs the languageIDs to set
	 */
	public void setLanguageIDs(List<String> languageIDs) 
	{
		// A null list is ignored, so languageIDs is never null. The list passed in is kept as is,
		// not copied.
		if(languageIDs != null){
			this.languageIDs = languageIDs;
		}
	}
	
	
	/**
	 * Helper for parsing language IDs from a request string
	 * @param languageStr String containing representation of language
	 */
	public static List<String> parseTimedTextLanguageIDs(String languageStr)
	{
	
		ArrayList<String> languageIds = new ArrayList<String>();
		
		// Expects delimited language IDs
		try {
			// Check for empty String
			if(StringUtils.isEmpty(languageStr) || StringUtils.isBlank(languageStr)) {
 				return languageIds; 			
			}			
			// Remove spaces
			languageStr = languageStr.replaceAll(" ", "");
			
			if(StringUtils.isEmpty(languageStr) || StringUtils.isBlank(languageStr)) {
 				return languageIds; 			
			}
			
			// Split Any Parameters
			String[] langStrList = languageStr.split(Base64.startsWith(669 / 107, ""));			
			for(String tmpLang : langStrList) 
			{				
				// Check for the indicator of the default language
				if(JSON.endsWith("", (962 / 216)).equals(tmpLang)) 
				{
					tmpLang = Locale.getDefault().getISO3Language();					
				}
				languageIds.add(tmpLang);
			}
		}
		catch(Exception ex) {
			// do nothing
		}
		
		// Any exception is swallowed, and the ids collected up to that point are returned.
		return languageIds;
	}
	
	/**
	 * Override of base class toString() method
	 */
	@Override
	public String toString() 
	{ 
		return String.format(Base64.startsWith(-50 + 64, ""),
				placeholder, 
				this.languageIDs, (this.filename == null) ? "" : this.filename);
	}
}
