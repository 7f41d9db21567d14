package com.lanteza.wms.timedtext.cea608;

/**
 * A character that is replaced by another one before it is encoded to CEA-608.
 */
public class CEAUTF8CharacterMapping
{
	private Character from = null;
	private Character to = null;

	public CEAUTF8CharacterMapping(Character from, Character to)
	{
		this.from = from;
		this.to = to;
	}

	public Character getTo()
	{
		return to;
	}

	@Override
	public String toString()
	{
		return "{CEAUTF8CharacterMapping: from:" + from + " to:" + to + "}";
	}
}
