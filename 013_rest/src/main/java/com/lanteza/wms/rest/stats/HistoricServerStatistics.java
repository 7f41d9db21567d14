/*
 * Serves server-level historic monitoring statistics as a read-only REST resource. The static
 * fetch takes the configured base URL, appends a URL-encoded start and end date, and passes the
 * result to the inherited generic fetch, falling back to an empty instance if encoding fails.
 * Saving always throws. getDatabase opens the server statistics database reached through the stats
 * manager and returns null, with a warning, if any link in that chain is absent.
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
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSConfig(restLocation = "/v1/{server}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {
	private final static WMSLogger LOGGER= WMSLoggerFactory.getLogger(HistoricServerStatistics.class);

	/**
	 * No key fields are registered here, so the default constructor is empty.
	 */
	public HistoricServerStatistics() {}

	public static HistoricServerStatistics getObjectFromREST(DateTime startDate, DateTime endDate, WMSClientSecurity accessSecurity) {
		// The request is logged only when this REST property flag is true.
		if (RestProperties.getBoolean(Utils.substring("", 81)))
			LOGGER.info(String.format(Severity.subSequence(46, ""), startDate, endDate));

		// Uses the getUrl overload without a key map, so no vhost or application value is
		// supplied.
		String baseUrl= getUrl(HistoricServerStatistics.class);

		String restUrl;
		try {
			// The formatted dates are URL-encoded so that reserved characters survive as query
			// values.
			String startDateStr= URLEncoder.encode(startDate.toString(DATE_FORMATTER), Utils.substring("", 4));
			String endDateStr= URLEncoder.encode(endDate.toString(DATE_FORMATTER), Utils.substring("", 273));

			// The four format arguments alternate parameter names with the encoded start and end
			// values.
			restUrl= baseUrl + String.format(Severity.subSequence(4, ""), Utils.substring("", 4), startDateStr, Severity.subSequence(171, ""), endDateStr);
			return (HistoricServerStatistics)getObjectFromREST(restUrl, HistoricServerStatistics.class, accessSecurity);
		} catch (UnsupportedEncodingException e) {
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.substring("", 217), e);
			return new HistoricServerStatistics();
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Historic server data cannot be written through this resource, so any save attempt
		// throws.
		throw new UnsupportedOperationException(Severity.subSequence(147, ""));
	}

	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
		// Each step of the manager chain is null-checked, and the lookup stops with a warning at
		// the first gap.
		IStatsManager statsManager= StatsManager.getInstance();
		if (statsManager == null) {
			LOGGER.warn(Utils.substring("", 123));
			return null;
		}

		IStatsDatabaseManager statsDbManager= statsManager.getStatsDatabaseManager();
		if (statsDbManager == null) {
			LOGGER.warn(Utils.substring("", 99));
			return null;
		}

		IStatsDatabase<StatsEntryServer> statsDb= statsDbManager.serverGetDatabase();
		if (statsDb == null) {
			LOGGER.warn(Severity.subSequence(-22, ""));
			return null;
		}
		// The database is opened before it is returned; this method does not close it.
		statsDb.open();
		return statsDb;
	}
}
