/*
 * Holds one language's three-letter code, its alternative three-letter codes, its two-letter code
 * and its name.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;

public class ISO639LanguageMapping
{
	public String threeLetter = null;
	public List<String> threeLetterAlternatives = null;
	public String twoLetter = null;
	public String name = null;

	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.twoLetter = twoLetter;
		this.name = name;
	}
}
