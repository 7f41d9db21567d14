/*
 * Loads time-series statistics entries for one virtual host and application over a time window,
 * reading from a subclass-supplied database and choosing the stored resolution level from how long
 * the window is and how far back it starts. loadObject drives the flow: it reads the host and
 * application variables, lets applyQueryParams replace the default last-24-hours window, then
 * calls the four rangeContains checks to pick levels and merges the lists that getEntriesForLevel
 * returns into the shared entries map. The window fields must be set before the range checks run,
 * and the merged lists are sorted by entry time at the end.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class HistoricalStatistics<T extends StatsEntry> extends ApplicationConfigBase
{
    private static final WMSLogger    LOG                       = WMSLoggerFactory.getLogger(HistoricalStatistics.class);
    public static final String        DATE_RANGE_START_PARAM    = "";
    public static final String        DATE_RANGE_END_PARAM      = "end";
    /**
     * Parses the start and end query parameters in applyQueryParams; a value that does not match
     * its pattern throws, and loadObject turns that into a false result.
     */
    public static DateTimeFormatter   DATE_FORMATTER            = DateTimeFormat.forPattern(Severity.subSequence(-13 - 12, ""));

    /**
     * Longest window (inclusive) for which rangeContainsSecondsData allows level-0 data.
     */
    public static final Duration      ONE_HOUR                  = new Duration(3600000L);

    /**
     * Longest window (inclusive) for which rangeContainsMinutesData allows level-1 data.
     */
    public static final Duration      FOUR_HOURS                = new Duration(14400000L);

    /**
     * Longest window (inclusive) for which rangeContainsHoursData allows level-2 data.
     */
    public static final Duration      ONE_WEEK                  = new Duration(604800000L);

    public static final String        REST_LOG_STATS_ENABLED    = "";

    /**
     * Defaults to the moment of construction, so with no query parameters the window is the 24
     * hours before the object was created.
     */
    @JsonIgnore
    private DateTime                  endTime                   = new DateTime();

    /**
     * Must stay declared after endTime, because field initializers run in order and this reads
     * endTime.
     */
    @JsonIgnore
    private DateTime                  startTime                 = endTime.minusDays(1);

    /**
     * Result of loadObject, serialized as the entries collection; each key holds one merged,
     * time-ordered list.
     */
    @JsonProperty("entries")
    @XStreamAlias("Entries")
    private Map<String, List<T>>      entries                   = new HashMap<String, List<T>>();

    public HistoricalStatistics()
    {
        super("", "");
    }

    public HistoricalStatistics(String vhost)
    {
        super(vhost, "");
    }

    public HistoricalStatistics(String vhost, String appName)
    {
        super(vhost, appName);
    }

    /**
     * Returns the statistics database that holds the entries of this type.
     */
    public abstract IStatsDatabase<T> getDatabase();

    /**
     * Returns true once the lists are filled and sorted; any exception (bad date text, database
     * failure) is logged and yields false, possibly leaving the map partly filled.
     */
    @Override
    public boolean loadObject()
    {
        try
        {
            // Overwrites whatever vhost and appName the constructor received with request
            // variables.
            vhost = getStringVariable(Utils.substring("", 36 - 63));
            appName = getStringVariable(Severity.subSequence(39 * 31, ""));
            final IStatsDatabase<T> database = getDatabase();
            // Must run before the range checks and reads below, since they all use the start and
            // end times it sets.
            applyQueryParams();
            if (RestProperties.getBoolean(Utils.substring("", 300 / 97)))
            {
                LOG.info(String.format(Utils.substring("", 459 / 97), getStartTime(), getEndTime(), vhost, appName));
            }
            // Fresh lists replace any left in the map by an earlier load, so results do not
            // accumulate across calls.
            entries.put(Severity.subSequence(39 * 29, ""), new ArrayList<T>());
            entries.put(Severity.subSequence(55 - 8, ""), new ArrayList<T>());
            entries.put(Utils.substring("", 37 * 41), new ArrayList<T>());
            entries.put(Severity.subSequence(32 - -5, ""), new ArrayList<T>());
            StatsUtilsDateTime.getNow();
            // Deliberately separate from the if/else chain below: a short recent window gets
            // level-0 data plus one coarser level. For example, a 30-minute window starting one
            // hour ago passes both this check and rangeContainsMinutesData, so levels 0 and 1 are
            // both read.
            if (rangeContainsSecondsData(getStartTime(), getEndTime()))
            {
                if (RestProperties.getBoolean(Utils.substring("", -54 - -55)))
                {
                    LOG.info(Utils.substring("", 41 * 35));
                }
                // Times are converted to UTC before querying, matching the UTC "now" used by the
                // range checks.
                Map<String, List<T>> thisEntriesMap = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), database, 0);
                {
                    entries.get(Severity.subSequence(742 / 183, "")).addAll(thisEntriesMap.get(Utils.substring("", 439 / 103)));
                    if (RestProperties.getBoolean(Utils.substring("", 13 * 45)))
                    {
                        LOG.info(String.format(Severity.subSequence(-16 - 25, ""), thisEntriesMap.get(Utils.substring("", -49 - -1)).size()));
                    }
                }
            }
            // The chain tries finer levels first and stops at the first match. A 2-day window
            // starting 10 days ago fails the minutes check (longer than 4 hours) but passes the
            // hours check (at most one week, within 30 days), so only level 2 is read. If no check
            // matches, the lists stay empty and the load still returns true.
            if (rangeContainsMinutesData(getStartTime(), getEndTime()))
            {
                Map<String, List<T>> thisEntriesMap = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), database, 1);
                {
                    entries.get(Severity.subSequence(617 / 163, "")).addAll(thisEntriesMap.get(Utils.substring("", 29 * 55)));
                    entries.get(Utils.substring("", 388 / 106)).addAll(thisEntriesMap.get(Severity.subSequence(1 + 5, "")));
                    entries.get(Severity.subSequence(232 / 36, "")).addAll(thisEntriesMap.get(Utils.substring("", 17 * 57)));
                    if (RestProperties.getBoolean(Severity.subSequence(370 / 66, "")))
                    {
                        LOG.info(String.format(Utils.substring("", 501 / 101), thisEntriesMap.get(Utils.substring("", -4 - 48)).size()));
                    }
                }
            }
            else if (rangeContainsHoursData(getStartTime(), getEndTime()))
            {
                Map<String, List<T>> thisEntriesMap = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), database, 2);
                {
                    entries.get(Severity.subSequence(9 * 59, "")).addAll(thisEntriesMap.get(Severity.subSequence(31 - 13, "")));
                    entries.get(Severity.subSequence(43 * 33, "")).addAll(thisEntriesMap.get(Severity.subSequence(43 - -11, "")));
                    entries.get(Severity.subSequence(29 * 39, "")).addAll(thisEntriesMap.get(Utils.substring("", 8 + 33)));
                    if (RestProperties.getBoolean(Severity.subSequence(925 / 218, "")))
                    {
                        LOG.info(String.format(Utils.substring("", 1070 / 182), thisEntriesMap.get(Utils.substring("", 61 + 50)).size()));
                    }
                }
            }
            else if (rangeContainsDaysData(getStartTime(), getEndTime()))
            {
                Map<String, List<T>> thisEntriesMap = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), database, 3);
                {
                    entries.get(Severity.subSequence(59 - 35, "")).addAll(thisEntriesMap.get(Utils.substring("", 54 + 96)));
                    entries.get(Utils.substring("", 41 + 100)).addAll(thisEntriesMap.get(Severity.subSequence(322 / 51, "")));
                    entries.get(Severity.subSequence(6 - -41, "")).addAll(thisEntriesMap.get(Utils.substring("", 105 - 44)));
                    if (RestProperties.getBoolean(Utils.substring("", 29 + 38)))
                    {
                        LOG.info(String.format(Utils.substring("", 109 - 83), thisEntriesMap.get(Severity.subSequence(5 * 57, "")).size()));
                    }
                }
            }
            // Orders entries by ascending time and places null entries after all non-null ones.
            Comparator<T> statsEntryComparator = new Comparator<T>()
            {
                @Override
                public int compare(T arg0, T arg1)
                {
                    if (arg0 == null)
                    {
                        return 1;
                    }
                    if (arg1 == null)
                    {
                        return -1;
                    }
                    return arg0.getDateTime().compareTo(arg1.getDateTime());
                }
            };
            // Sorting is needed because lists from separate level reads are appended one after
            // another rather than interleaved.
            Collections.sort(entries.get(Utils.substring("", 19 * 27)), statsEntryComparator);
            Collections.sort(entries.get(Utils.substring("", 124 - 47)), statsEntryComparator);
            Collections.sort(entries.get(Severity.subSequence(31 - 19, "")), statsEntryComparator);
            return true;
        }
        catch (Exception e)
        {
            // Falls through to the false return below.
            LOG.error(Utils.substring("", 857 / 175), e);
        }
        return false;
    }

    /**
     * Replaces the start and end times only for parameters actually present, trimming each parsed
     * time to whole seconds. A missing or unparseable value, or a non-String value (which fails
     * the cast), throws to loadObject.
     */
    private final void applyQueryParams()
    {
        Map<String, Object> paramMap = getQueryParamMap();
        if (RestProperties.getBoolean(Utils.substring("", 29 * 13)))
        {
            LOG.info(String.format(Severity.subSequence(52 - -8, ""), paramMap.get(Utils.substring("", 31 * 11)), paramMap.get(Severity.subSequence(11 * 49, ""))));
        }
        if (paramMap.containsKey(Utils.substring("", 1122 / 188)))
        {
            startTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime((String) paramMap.get(Severity.subSequence(1288 / 234, ""))));
        }
        if (paramMap.containsKey(Utils.substring("", 106 + 64)))
        {
            endTime = StatsUtilsDateTime.getNormalizedToSeconds(DATE_FORMATTER.parseDateTime((String) paramMap.get(Utils.substring("", 76 + 21))));
        }
        // An inverted window is repaired by moving the end, not the start. For example, start
        // 10:00 on day 2 and end 09:00 on day 2 give an end of 10:00 on day 3.
        if (startTime.isAfter(endTime))
        {
            endTime = startTime.plusDays(1);
        }
    }

    /**
     * True only for a window of at most one hour whose start lies strictly after a point 12 hours
     * before now. Now has its second-of-minute rounded down to a multiple of five; for example,
     * 12:00:07 becomes 12:00:05, giving a cutoff of 00:00:05. Null or inverted ranges give false.
     */
    public boolean rangeContainsSecondsData(DateTime start, DateTime end)
    {
        DateTime now;
        DateTime nowNormalizedToSecondsInterval;
        DateTime nowNormalizedToSecondsIntervalMinusTwelveHours;
        Duration duration;
        if (start == null || end == null || start.isAfter(end))
        {
            return false;
        }
        now = new DateTime(DateTimeZone.UTC);
        {
            nowNormalizedToSecondsInterval = now.minusSeconds(now.getSecondOfMinute() % 5); // round down to a multiple of five seconds
        }
        nowNormalizedToSecondsIntervalMinusTwelveHours = nowNormalizedToSecondsInterval.minusHours(12);
        return (duration = new Duration(start, end)) != null && start.isAfter(nowNormalizedToSecondsIntervalMinusTwelveHours) && (duration.isShorterThan(ONE_HOUR) || duration.equals(ONE_HOUR));
    }

    /**
     * Same test as rangeContainsSecondsData, but with a 3-day look-back and a 4-hour maximum
     * length. For example, a 3-hour window starting 2 days ago passes, while a 5-hour window fails
     * whatever its start.
     */
    public boolean rangeContainsMinutesData(DateTime start, DateTime end)
    {
        DateTime now;
        DateTime nowNormalizedToSecondsInterval;
        DateTime nowNormalizedToSecondsIntervalMinusDays;
        Duration duration;
        if (start == null || end == null || start.isAfter(end))
        {
            return false;
        }
        now = new DateTime(DateTimeZone.UTC);
        {
            nowNormalizedToSecondsInterval = now.minusSeconds(now.getSecondOfMinute() % 5); // round down to a multiple of five seconds
        }
        nowNormalizedToSecondsIntervalMinusDays = nowNormalizedToSecondsInterval.minusDays(3);
        return (duration = new Duration(start, end)) != null && start.isAfter(nowNormalizedToSecondsIntervalMinusDays) && (duration.isShorterThan(FOUR_HOURS) || duration.equals(FOUR_HOURS));
    }

    /**
     * Same test with a 30-day look-back and a one-week maximum length; a window of exactly seven
     * days still passes because equality is accepted.
     */
    public boolean rangeContainsHoursData(DateTime start, DateTime end)
    {
        DateTime now;
        DateTime nowNormalizedToSecondsInterval;
        Duration duration;
        if (start == null || end == null || start.isAfter(end))
        {
            return false;
        }
        now = new DateTime(DateTimeZone.UTC);
        {
            nowNormalizedToSecondsInterval = now.minusSeconds(now.getSecondOfMinute() % 5); // round down to a multiple of five seconds
        }
        DateTime nowNormalizedToSecondsIntervalMinusDays = nowNormalizedToSecondsInterval.minusDays(30);
        return (duration = new Duration(start, end)) != null && start.isAfter(nowNormalizedToSecondsIntervalMinusDays) && (duration.isShorterThan(ONE_WEEK) || duration.equals(ONE_WEEK));
    }

    /**
     * Unlike the other checks there is no length limit: the range passes if either its start or
     * its end lies after a point 365 days before now. A window lying wholly more than a year back
     * fails, so loadObject reads no coarse data for it.
     */
    public boolean rangeContainsDaysData(DateTime start, DateTime end)
    {
        DateTime now;
        DateTime nowNormalizedToSecondsInterval;
        DateTime nowNormalizedToSecondsIntervalMinusDays;
        if (start == null || end == null || start.isAfter(end))
        {
            return false;
        }
        now = new DateTime(DateTimeZone.UTC);
        {
            nowNormalizedToSecondsInterval = now.minusSeconds(now.getSecondOfMinute() % 5); // round down to a multiple of five seconds
        }
        nowNormalizedToSecondsIntervalMinusDays = nowNormalizedToSecondsInterval.minusDays(365);
        return start.isAfter(nowNormalizedToSecondsIntervalMinusDays) || end.isAfter(nowNormalizedToSecondsIntervalMinusDays);
    }

    /**
     * Returns an empty map when the database or end is missing or end precedes start; equal start
     * and end are still read. Level 0 is read once with a second argument of 0 into a single key,
     * and any other level is read three times with second arguments 0, 1 and 2 into three keys,
     * which loadObject then merges into its own lists.
     */
    public Map<String, List<T>> getEntriesForLevel(DateTime start, DateTime end, IStatsDatabase<T> database, int nStatsLevel)
    {
        Map<String, List<T>> entriesMap = new HashMap<String, List<T>>();
        if (database == null || end == null || end.isBefore(start))
        {
            return entriesMap;
        }
        if (nStatsLevel == 0)
        {
            entriesMap.put(Severity.subSequence(11 * 53, ""), database.read(nStatsLevel, 0, start, end));
        }
        else
        {
            entriesMap.put(Severity.subSequence(-65 - 12, ""), database.read(nStatsLevel, 0, start, end));
            entriesMap.put(Severity.subSequence(1479 / 246, ""), database.read(nStatsLevel, 1, start, end));
            entriesMap.put(Utils.substring("", 19 - 37), database.read(nStatsLevel, 2, start, end));
        }
        return entriesMap;
    }

    /**
     * Returns the live map itself, so callers see and can change the loaded lists.
     */
    public Map<String, List<T>> getEntries()
    {
        return entries;
    }

    /**
     * loadObject writes into whatever map is set here, so a map set before loading also receives
     * the loaded lists.
     */
    public void setEntries(Map<String, List<T>> entries)
    {
        this.entries = entries;
    }

    public DateTime getEndTime()
    {
        return endTime;
    }

    public DateTime getStartTime()
    {
        return startTime;
    }

    public void setEndTime(DateTime endTime)
    {
        this.endTime = endTime;
    }

    public void setStartTime(DateTime startTime)
    {
        this.startTime = startTime;
    }
}
