/*
 * Serves machine-wide historic monitoring statistics as a read-only REST resource that takes no
 * vhost or application keys. The static fetch uses the class's configured URL directly, appends a
 * URL-encoded start and end date, and hands the request to the inherited generic fetch; if
 * encoding fails it returns an empty instance. Saving always throws. getDatabase opens the machine
 * database through the stats manager, or returns null if any link in that chain is missing.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSConfig(restLocation= "/v1/machine/monitoring/historic", restVerbs= "GET", xmlFilename= "Application.xml")
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine> {
	private final static WMSLogger LOGGER= WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

	/**
	 * There are no key fields to register, so construction does nothing.
	 */
	public HistoricMachineStatistics() {}

	public static HistoricMachineStatistics getObjectFromREST(DateTime startDate, DateTime endDate, WMSClientSecurity accessSecurity) {
		// The request is logged only when this REST property flag is true.
		if (RestProperties.getBoolean(Utils.substring("", 1175)))
			LOGGER.info(String.format(Severity.subSequence(403, ""), startDate, endDate));

		// Uses the getUrl overload without a key map, since no vhost or application is part of
		// this resource.
		String baseUrl= getUrl(HistoricMachineStatistics.class);

		String restUrl;
		try {
			// Each date is formatted with DATE_FORMATTER, then URL-encoded so that reserved
			// characters become percent escapes.
			String startDateStr= URLEncoder.encode(startDate.toString(DATE_FORMATTER), Utils.substring("", -25));
			String endDateStr= URLEncoder.encode(endDate.toString(DATE_FORMATTER), Severity.subSequence(649, ""));

			// Four arguments fill the format: a name, the start value, a second name and the end
			// value.
			restUrl= baseUrl + String.format(Utils.substring("", 60), Severity.subSequence(35, ""), startDateStr, Severity.subSequence(891, ""), endDateStr);
			return (HistoricMachineStatistics)getObjectFromREST(restUrl, HistoricMachineStatistics.class, accessSecurity);
		} catch (UnsupportedEncodingException e) {
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.subSequence(465, ""), e);
			return new HistoricMachineStatistics();
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The resource is read-only, so saving always throws.
		throw new UnsupportedOperationException(Severity.subSequence(47, ""));
	}

	@Override
	public IStatsDatabase<StatsEntryMachine> getDatabase() {
		// A missing manager, database manager or database each logs a warning and returns null.
		IStatsManager statsManager= StatsManager.getInstance();
		if (statsManager == null) {
			LOGGER.warn(Utils.substring("", -33));
			return null;
		}

		IStatsDatabaseManager statsDbManager= statsManager.getStatsDatabaseManager();
		if (statsDbManager == null) {
			LOGGER.warn(Utils.substring("", 69));
			return null;
		}

		IStatsDatabase<StatsEntryMachine> statsDb= statsDbManager.machineGetDatabase();
		if (statsDb == null) {
			LOGGER.warn(Utils.substring("", 40));
			return null;
		}
		// The database is opened here before it is returned; closing it is left to whoever
		// receives it.
		statsDb.open();
		return statsDb;
	}
}
