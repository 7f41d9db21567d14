/*
 * Vhost-scope stats database typed to StatsEntryVHost; its constructor only sets className to a
 * fixed string.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{
	public StatsDatabaseVHost()
	{
		className = Severity.subSequence(124 + 36, "VImpp");
	}
}
