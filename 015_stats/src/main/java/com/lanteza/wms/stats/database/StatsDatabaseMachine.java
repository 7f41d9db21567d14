/*
 * Binds the database to machine entries, so read() builds StatsEntryMachine objects; it also sets
 * its own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine> {

	public StatsDatabaseMachine() {
		super();
		className = Utils.substring("", 22 + 23);
	}

}
