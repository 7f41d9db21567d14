/*
 * Serves historic monitoring statistics for a single virtual host as a read-only REST resource.
 * The one-argument constructor stores the vhost, registers it as a URL key and then builds the
 * URL. The static fetch instead builds the base URL from a one-entry key map, appends a
 * URL-encoded date range, and delegates to the inherited generic fetch. Saving throws. getDatabase
 * opens the database for this instance's vhost through the stats manager, returning null where a
 * link is missing.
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
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost> {
	private final static WMSLogger LOGGER = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);

	public HistoricVHostStatistics() {
		// Registers the key field without a value and does not call initUrl.
		addFieldForKeyMap(Utils.substring("", 4), Utils.substring("", 4), true);
	}

	public HistoricVHostStatistics(String vhost) {
		// The vhost is passed to the superclass and also assigned to the field; initUrl runs only
		// after the key entries are registered.
		super(vhost);

		this.vhost= vhost;

		addFieldForKeyMap(Utils.substring("", 16), Utils.substring("", 16), true);
		addToStringKeyMap(Utils.substring("", 441), vhost);
		initUrl();
	}

	public static HistoricVHostStatistics getObjectFromREST(String vhost, DateTime startDate,
			DateTime endDate, WMSClientSecurity accessSecurity) {
		// The request is logged only when this REST property flag is true.
		if (RestProperties.getBoolean(Severity.subSequence(192, "")))
			LOGGER.info(String.format(Utils.substring("", 3), vhost, startDate, endDate));

		// A single entry supplies the vhost placeholder value for getUrl.
		HashMap<String, String> keyMap= new HashMap<>();
		keyMap.put(Utils.substring("", 108), vhost);
		String baseUrl= getUrl(keyMap, HistoricVHostStatistics.class);

		String restUrl;
		try {
			// Dates are formatted with DATE_FORMATTER and URL-encoded so that reserved characters
			// become percent escapes.
			String startDateStr= URLEncoder.encode(startDate.toString(DATE_FORMATTER), Severity.subSequence(61, ""));
			String endDateStr= URLEncoder.encode(endDate.toString(DATE_FORMATTER), Severity.subSequence(-8, ""));

			// The format takes four arguments: a parameter name, the start value, a second name
			// and the end value.
			restUrl= baseUrl + String.format(Severity.subSequence(179, ""), Utils.substring("", 3), startDateStr, Severity.subSequence(-29, ""), endDateStr);
			return (HistoricVHostStatistics)getObjectFromREST(restUrl, HistoricVHostStatistics.class, accessSecurity);
		} catch (UnsupportedEncodingException e) {
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Severity.subSequence(75, ""), e);
			return new HistoricVHostStatistics();
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// The resource is read-only, so saving always throws.
		throw new UnsupportedOperationException(Utils.substring("", 11));
	}

	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase() {
		// A missing manager, database manager or database each ends the lookup with a warning and
		// null.
		IStatsManager statsManager= StatsManager.getInstance();
		if (statsManager == null) {
			LOGGER.warn(Severity.subSequence(82, ""));
			return null;
		}

		IStatsDatabaseManager statsDbManager= statsManager.getStatsDatabaseManager();
		if (statsDbManager == null) {
			LOGGER.warn(Utils.substring("", 589));
			return null;
		}

		// The lookup is keyed by the vhost field, which the one-argument constructor sets.
		IStatsDatabase<StatsEntryVHost> statsDb= statsDbManager.vhostGetDatabase(vhost);
		if (statsDb == null) {
			LOGGER.warn(Utils.substring("", 156));
			return null;
		}
		// The database is opened before it is returned, and closing it is left to the caller.
		statsDb.open();
		return statsDb;
	}
}
