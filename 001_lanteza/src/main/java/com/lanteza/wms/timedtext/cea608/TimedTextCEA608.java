package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

/**
 * A caption as a sequence of CEA-608 commands, sent from its start time.
 */
public class TimedTextCEA608 extends TimedTextEntry
{
	public CEA608Command[] ccCommands = null;

	public TimedTextCEA608(long startTime, long endTime, CEA608Command[] ccCommands)
	{
		super(startTime, endTime, null);
		this.ccCommands = ccCommands;
	}

	public CEA608Command[] getCEA608Commands()
	{
		return ccCommands;
	}
}
