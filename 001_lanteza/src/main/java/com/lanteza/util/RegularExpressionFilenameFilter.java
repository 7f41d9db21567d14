package com.lanteza.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters out all files that don't match a set regular expression.
 */
public class RegularExpressionFilenameFilter implements FilenameFilter
{
	private String pattern;
	
	/**
	 * Constructor which defines the regular expression for filter
	 * the file directory.
	 * @param pattern The regular expression for file name matching.
	 */
	public RegularExpressionFilenameFilter(String pattern)
	{
		this.pattern = pattern;
	}
	
	/**
	 * Returns true if the file name matched the regular expression.
	 * @param dir The directory.
	 * @param name The filename.
	 * @return True if the file name matches the regular expression.
	 */
	@Override
	public boolean accept(File dir, String name)
	{
		if (name.matches(pattern))
		{
			return true;
		}
	
		return false;
	}
}
