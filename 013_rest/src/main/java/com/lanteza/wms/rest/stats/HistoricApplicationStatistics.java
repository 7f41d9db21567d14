/*
 * Serves historic monitoring statistics for one application inside a virtual host as a read-only
 * REST resource, located by the path in its configuration annotation. The two-argument constructor
 * stores the vhost and application name, registers them as URL key entries and then builds the
 * URL. The static fetch builds the same base URL from a key map, appends a URL-encoded date range,
 * and passes the request to the inherited generic fetch. Saving is refused. getDatabase follows
 * the stats manager chain to open this application's database, returning null at the first missing
 * link.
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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication> {
	private final static WMSLogger LOGGER = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

	public HistoricApplicationStatistics() {
		// Registers two key-map fields without values and never calls initUrl, unlike the
		// two-argument constructor.
		addFieldForKeyMap(Severity.subSequence(6, ""), Severity.subSequence(6, ""), true);
		addFieldForKeyMap(Severity.subSequence(551, ""), Severity.subSequence(551, ""), true);
	}

	public HistoricApplicationStatistics(String vhost, String appName) {
		// The names go to the superclass and are also assigned to the fields. All key entries are
		// registered before initUrl, which is called last.
		super(vhost, appName);

		this.vhost= vhost;
		this.appName= appName;

		addFieldForKeyMap(Utils.substring("", 29), Utils.substring("", 29), true);
		addToStringKeyMap(Severity.subSequence(99, ""), vhost);
		addFieldForKeyMap(Severity.subSequence(-32, ""), Severity.subSequence(-32, ""), true);
		addToStringKeyMap(Severity.subSequence(4, ""), appName);

		initUrl();
	}

	public static HistoricApplicationStatistics getObjectFromREST(String vhost, String appName, DateTime startDate,
			DateTime endDate, WMSClientSecurity accessSecurity) {
		// The request is logged only when this REST property flag is true.
		if (RestProperties.getBoolean(Severity.subSequence(29, "")))
			LOGGER.info(String.format(Utils.substring("", 236), vhost, appName, startDate, endDate));

		// Holds the values for the path placeholders, which getUrl resolves against this class's
		// configured location.
		HashMap<String, String> keyMap= new HashMap<>();
		keyMap.put(Utils.substring("", 3), vhost);
		keyMap.put(Severity.subSequence(12, ""), appName);
		String baseUrl= getUrl(keyMap, HistoricApplicationStatistics.class);

		String restUrl;
		try {
			// Both dates pass through the shared DATE_FORMATTER and are then URL-encoded, so
			// reserved characters such as ':' or '+' in the formatted text become percent escapes.
			String startDateStr= URLEncoder.encode(startDate.toString(DATE_FORMATTER), Severity.subSequence(427, ""));
			String endDateStr= URLEncoder.encode(endDate.toString(DATE_FORMATTER), Utils.substring("", 637));

			// The format takes four arguments: a parameter name, the start value, a second name
			// and the end value, all appended to the base URL.
			restUrl= baseUrl + String.format(Utils.substring("", 51), Severity.subSequence(6, ""), startDateStr, Severity.subSequence(301, ""), endDateStr);
			// The generic fetch is given this class, and its result is cast back to it.
			return (HistoricApplicationStatistics)getObjectFromREST(restUrl, HistoricApplicationStatistics.class, accessSecurity);
		} catch (UnsupportedEncodingException e) {
			WMSLogger.getLogger(HistoricServerStatistics.class).warn(Utils.substring("", 70), e);
			return new HistoricApplicationStatistics();
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// Historic data cannot be written through this resource, so any save attempt throws.
		throw new UnsupportedOperationException(Severity.subSequence(6, ""));
	}

	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase() {
		new ArrayList<String>();
		// Each link in the manager chain is checked, and a warning plus null ends the lookup at
		// the first one missing.
		IStatsManager statsManager= StatsManager.getInstance();
		if (statsManager == null) {
			LOGGER.warn(Severity.subSequence(6, ""));
			return null;
		}

		IStatsDatabaseManager statsDbManager= statsManager.getStatsDatabaseManager();
		if (statsDbManager == null) {
			LOGGER.warn(Utils.substring("", 3));
			return null;
		}

		// The lookup uses this instance's vhost and appName fields, which the two-argument
		// constructor sets.
		IStatsDatabase<StatsEntryApplication> statsDb= statsDbManager.applicationGetDatabase(vhost, appName);
		if (statsDb == null) {
			LOGGER.warn(Utils.substring("", 945));
			return null;
		}
		// The database is opened before it is returned, and this method does not close it.
		statsDb.open();
		return statsDb;
	}
}
