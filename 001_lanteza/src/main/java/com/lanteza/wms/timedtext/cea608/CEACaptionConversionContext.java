package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * The character replacements that a virtual host applies when it encodes captions to CEA-608.
 */
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
