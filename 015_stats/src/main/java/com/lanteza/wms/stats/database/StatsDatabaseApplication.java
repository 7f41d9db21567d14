/*
 * Binds the database to application entries, so read() builds StatsEntryApplication objects; it
 * also sets its own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication> {

	public StatsDatabaseApplication() {
		super();
		className = Severity.subSequence(-50 - 8, "");
	}

}
