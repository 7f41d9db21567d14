/*
 * Server-scope stats database typed to StatsEntryServer; its constructor only sets className to a
 * fixed string.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	public StatsDatabaseServer()
	{
		className = Severity.subSequence(35 + 13, "");
	}
}
