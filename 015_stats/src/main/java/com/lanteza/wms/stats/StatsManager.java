/*
 * Gathers statistics on a fixed schedule for the machine, the server, every virtual host and every
 * application folder, and stores them through a replaceable database manager. A single daemon
 * scheduler thread runs the manager itself on even 5-second boundaries. Each run builds one entry
 * per source, all sharing one timestamp, and appends them to a shared list. The first append while
 * no worker is pending hands a StatsManagerWorker to the server's handler thread pool. That worker
 * drains the list, writes each entry at level 0 of the matching database, then calls rollup to
 * fold minute, hour and day data into the higher levels. startManager must be called before any
 * run, since it supplies the server, thread pool, scheduler and database manager.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.stats.CurrentMachineStatistics;
import com.lanteza.wms.rest.stats.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * This is the main StatsManager class. It handles the organization and
 * execution of all stats collection events. Use getInstance() to access the
 * StatsManager class from within your Java code.
 */
public class StatsManager implements IStatsManager, Runnable {
    /**
     * Set only when startManager actually schedules a task, and cleared by stopManager; run checks
     * it first and isEnabled reports it.
     */
    private boolean running = false;
    private IServer server = null;
    private IStatsDatabaseManager databaseManager = null;
    private ScheduledExecutorService scheduler = null;
    /**
     * Holds the latest one-shot schedule; each run replaces it, so stopManager cancels whichever
     * run comes next.
     */
    private ScheduledFuture<?> scheduledTask = null;
    private static IStatsManager instance = null;
    private boolean debugLogging = false;
    /**
     * Taken from the server's handler pool in startManager; enqueueEntry submits workers to it, so
     * entries cannot be queued before startManager has run.
     */
    private ThreadPool threadPool = null;
    /**
     * Pending entries shared between the collecting thread and the worker; the list is also the
     * lock that guards itself and the workerPending check.
     */
    private List<StatsEntry> entries = new ArrayList<StatsEntry>();
    /**
     * True from the moment a worker is submitted until that worker finishes draining, so a burst
     * of entries leads to a single submission.
     */
    private boolean workerPending = false;

    /**
     * Returns a singleton instance of the StatsManager class to be used
     * throughout the application for the collection and rollup of stats.
     */
    public static IStatsManager getInstance() {
        // Logs at debug level on every call, not only when the instance is created.
        WMSLoggerFactory.getLogger(null).debug(Severity.subSequence(183, ""));
        // Creation is lazy: the first call constructs the instance and every later call returns
        // that same object.
        if (instance == null) {
            instance = new StatsManager();
        }
        return instance;
    }

    /**
     * Starts the StatsManager. If the manager is already running, the
     * scheduled task is not rescheduled.
     */

    @Override
    public void startManager(IServer server) {
        // The monitoring config is reloaded on each call, so calling startManager again on a
        // running manager refreshes the debug flags without rescheduling.
        MonitoringConfig config = new MonitoringConfig();
        config.loadObject();
        if (!running) {
            this.server = server;
            // A manager installed earlier through setStatsDatabaseManager is kept; the default is
            // created only when none is set.
            if (databaseManager == null)
                databaseManager = new StatsDatabaseManager();
            threadPool = server.getHandlerThreadPool();
            // Built once and reused, so the same scheduler serves later startManager calls after a
            // stop.
            if (scheduler == null)
                scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {

                    @Override
                    public Thread newThread(Runnable r) {
                        ThreadFactory defaultFactory = Executors.defaultThreadFactory();
                        Thread thread = defaultFactory.newThread(r);
                        // Daemon threads keep the single scheduler thread from holding the JVM
                        // open at shutdown.
                        thread.setDaemon(true);
                        thread.setName(Severity.subSequence(96, ""));
                        return thread;
                    }
                });
            // When monitoring is disabled nothing is scheduled and running stays false, so a later
            // call can still schedule once the config is enabled.
            if (config.isEnabled()) {
                // The first run is delayed to the next 5-second boundary instead of starting at
                // once.
                scheduledTask = scheduler.schedule(this, getMillisUntilNextRun(), TimeUnit.MILLISECONDS);
                running = true;
            }
        }
        // Runs whether or not the manager was already running, so both debug switches always
        // follow the freshly loaded config.
        databaseManager.setDebugLogging(config.isStatsDatabaseManagerDebugEnabled());
        setDebugLogging(config.isStatsManagerDebugEnabled());
        logInfo(Utils.substring("", 589) + config.isEnabled());
    }

    /**
     * Stops the scheduler if it is running, otherwise does nothing.
     */
    @Override
    public void stopManager() {
        // Clearing running before cancelling means a run that starts after this point logs an
        // error and returns without scheduling another.
        if (running) {
            running = false;
            if (scheduledTask != null) {
                // Passing true lets the scheduler interrupt a run that is already executing.
                scheduledTask.cancel(true);
                scheduledTask = null;
            }
            logInfo(Utils.substring("", 93));
        }
    }

    /**
     * Sets the StatsDatabaseManager instance to be used by the StatsManager.
     * This step is not normally necessary, but in cases where a custom or
     * alternate database should be used, this method allows you to change that
     * option.
     */
    @Override
    public void setStatsDatabaseManager(IStatsDatabaseManager database) {
        // Later runs and workers use the manager set here, and startManager keeps it instead of
        // creating its default.
        databaseManager = database;
    }

    /**
     * Returns the StatsDatabaseManager instance being used by the StatsManager.
     */
    @Override
    public IStatsDatabaseManager getStatsDatabaseManager() {
        return databaseManager;
    }

    /**
     * This is the run method that executes in the ScheduledThreadPool to do all
     * the necessary data collection for the stats package.
     */
    @Override
    public void run() {
        // Guards against a task firing after stopManager; returning here also ends the
        // self-rescheduling chain.
        if (!running) {
            logError(Severity.subSequence(9, ""));
            return;
        }

        // Collect machine, server, vhost and application stats only when storage is available.
        if (databaseManager.isStorageAvailable()) {
            // The timestamp is computed once and passed to every collector, so machine, server,
            // vhost and application entries from one pass carry the same time.
            DateTime now = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
            collectMachineStats(now);
            collectServerStats(now);
            List<String> vhosts = VHostSingleton.getVHostNames();
            for (String vhostName : vhosts) {
                IVHost vhost = VHostSingleton.getInstance(vhostName);
                // Names whose vhost instance is null are skipped, along with their applications.
                if (vhost == null)
                    continue;
                collectVHostStats(now, vhost);
                // Iterates application folders rather than loaded applications, so an application
                // that is not loaded still gets an entry.
                List<String> appNames = vhost.getApplicationFolderNames();
                for (String str : appNames) {
                    IApplication app = null;
                    if (vhost.isApplicationLoaded(str)) {
                        app = vhost.getApplication(str);
                    } else {
                        // For a folder whose application is not loaded, a new Application is built
                        // from the name and vhost so its counters can be read.
                        app = new Application(str, vhost);
                    }
                    if (app == null)
                        continue;

                    collectApplicationStats(now, vhostName, app);
                }
            }
        }
        // Each run schedules the next itself instead of using a fixed-rate schedule, recomputing
        // the delay from the clock so runs stay on 5-second boundaries even when collection takes
        // time; this happens even when storage is unavailable.
        scheduledTask = scheduler.schedule(this, getMillisUntilNextRun(), TimeUnit.MILLISECONDS);
    }

    private final void collectMachineStats(DateTime now) {
        StatsEntryMachine statsEntry = new StatsEntryMachine();
        statsEntry.setDateTime(now);

        CurrentMachineStatistics oStats = new CurrentMachineStatistics();
        oStats.loadObject();

        statsEntry.setCPUUsage(oStats.getCpuUser());
        // Bytes are divided by 1048576 and truncated, so 3,221,225,472 bytes of disk in use is
        // stored as 3072.
        statsEntry.setDiskUsage((int) (oStats.getDiskUsed() / 1048576));
        statsEntry.setMemoryUsage((int) (oStats.getMemoryUsed() / 1048576));
        enqueueEntry(statsEntry);
    }

    @SuppressWarnings("deprecation")
	private final void collectApplicationStats(DateTime now, String vhostName, IApplication app) {
        StatsEntryApplication statsEntry = new StatsEntryApplication();
        statsEntry.setVHost(vhostName);
        statsEntry.setApplicationName(app.getName());
        statsEntry.setDateTime(now);
        // The byte rate is divided by 1024 and truncated to int, so a rate of 2,500 becomes 2.
        statsEntry.setBandwidthIn((int) ((double) app.getIoPerformanceCounter().getMessagesInBytesRate() / 1024));
        statsEntry.setBandwidthOut((int) ((double) app.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024));
        // Each connection setter reads the application's counter at a fixed index from 0 to 6; the
        // index paired with each setter is what puts a count in its column.
        statsEntry.setCupertinoConnectionCount((int) app.getConnectionCounter(2).getCurrent());
        statsEntry.setRTMPConnectionCount((int) app.getConnectionCounter(0).getCurrent());
        statsEntry.setRTSPConnectionCount((int) app.getConnectionCounter(1).getCurrent());
        statsEntry.setSanJoseConnectionCount((int) app.getConnectionCounter(4).getCurrent());
        statsEntry.setSmoothConnectionCount((int) app.getConnectionCounter(3).getCurrent());
        statsEntry.setWebMConnectionCount((int) app.getConnectionCounter(5).getCurrent());
        statsEntry.setMPEGDashConnectionCount((int) app.getConnectionCounter(6).getCurrent());
        enqueueEntry(statsEntry);
    }

    private final void collectServerStats(DateTime now) {
        StatsEntryServer statsEntry = new StatsEntryServer();
        // Counts and rates come from the Server singleton, not from the server passed to
        // startManager.
        Server server = Server.getInstance();
        statsEntry.setDateTime(now);
        statsEntry.setConnectionCount((int) server.getConnectionCounter().getCurrent());
        statsEntry.setBandwidthIn((int) ((double) server.getIoPerformanceCounter().getMessagesInBytesRate() / 1024));
        statsEntry.setBandwidthOut((int) ((double) server.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024));
        // Used JVM heap from the memory MXBean, converted from bytes to whole megabytes by
        // truncating division.
        statsEntry.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1048576));
        enqueueEntry(statsEntry);
    }

    @SuppressWarnings("deprecation")
	private final void collectVHostStats(DateTime now, IVHost vhost) {
        StatsEntryVHost statsEntry = new StatsEntryVHost();
        statsEntry.setBandWidthIn((int) ((double) vhost.getIoPerformanceCounter().getMessagesInBytesRate() / 1024));
        statsEntry.setBandwidthOut((int) ((double) vhost.getIoPerformanceCounter().getMessagesOutBytesRate() / 1024));
        int totalConnections = 0;
        // Sums counters 0 through 7; the compound += narrows the running long sum back to int
        // implicitly.
        for (int i = 0; i < 8; i++) {
            totalConnections += vhost.getConnectionCounter(i).getCurrent();
        }
        statsEntry.setConnectionCount(totalConnections);
        statsEntry.setVHost(vhost.getName());
        statsEntry.setDateTime(now);
        enqueueEntry(statsEntry);
    }

    /**
     * Sets whether or not the StatsManager should do debug logging.
     */
    @Override
    public void setDebugLogging(boolean value) {
        // Affects only logDebug output; info, warn and error messages are always written.
        debugLogging = value;
    }

    /**
     * Adds a stats entry to the worker queue and returns immediately.
     */
    private final void enqueueEntry(StatsEntry entry) {
        // The pool submission happens outside the synchronized block, so the list lock is held
        // only for the append and the flag check.
        boolean queueWorker = false;
        synchronized (entries) {
            entries.add(entry);
            // Only the append that finds no pending worker submits one; later appends rely on that
            // worker, which keeps taking entries until it finds the list empty.
            if (workerPending == false) {
                logDebug(Utils.substring("", 4) + entry + Utils.substring("", -20));
                workerPending = true;
                queueWorker = true;
            } else
                logDebug(Utils.substring("", 3) + entry + Utils.substring("", 3));
        }
        if (queueWorker)
            threadPool.execute(new StatsManagerWorker());
    }

    /**
     * Returns the total amount of time that must be waited between executions
     * in order to be on an even 5 second interval.
     */
    private final long getMillisUntilNextRun() {
        // Example: when getMillis() is 1,000,012,345 the remainder mod 5000 is 2,345, so the wait
        // is 2,655 ms; on an exact boundary the remainder is 0 and a full 5,000 ms is returned.
        DateTime now = StatsUtilsDateTime.getNow();
        long interval = 5000;
        return interval - (now.getMillis() % interval);
    }

    /**
     * Rolls up the entries of the current minute, hour and day into the next
     * level, keeping the minimum, maximum and average values.
     */
    @Override
    public void rollup(IStatsDatabase<?> database) {
        // Three passes, levels 0, 1 and 2, each write three entries to the next level up. Level 0
        // reads raw entries from one table; levels 1 and 2 read the minimum, maximum and average
        // tables of the level below separately, so the result is a minimum of minimums, a maximum
        // of maximums and an average of averages.
        for (int level = 0; level < 3; level++) {
            // Indices 0, 1 and 2 of entries, fieldData and totals mean minimum, maximum and
            // average throughout this method.
            StatsEntry[] entries = new StatsEntry[3];
            int[][] fieldData = null;
            long[] totals = null;
            logDebug(Utils.substring("", 6) + StatsUtilsStrings.getLevelName(level));

            /**
             * Prepare the entries array objects for collapsing into the new
             * level.
             */
            for (int table = 0; table < 3; table++) {
                // The entry subclass follows the database type, so getFieldCount and setFieldData
                // match the fields that database stores.
                if (database instanceof StatsDatabaseServer)
                    entries[table] = new StatsEntryServer();
                else if (database instanceof StatsDatabaseMachine)
                    entries[table] = new StatsEntryMachine();
                else if (database instanceof StatsDatabaseVHost)
                    entries[table] = new StatsEntryVHost();
                else if (database instanceof StatsDatabaseApplication)
                    entries[table] = new StatsEntryApplication();
                else
                    entries[table] = new StatsEntry();
                if (table == 0) {
                    // Arrays are sized from the first entry's field count; all three entries are
                    // the same class, so that count holds for each.
                    fieldData = new int[3][entries[0].getFieldCount()];
                    totals = new long[entries[0].getFieldCount()];
                }
                // Minimum starts at Integer.MAX_VALUE so the first value read replaces it; maximum
                // starts at 0, so a stored maximum is never below 0; the average row keeps Java's
                // default 0 and only the long totals are reset.
                switch (table) {
                    case 0:
                        // Minimum
                        for (int i = 0; i < fieldData[0].length; i++)
                            fieldData[table][i] = Integer.MAX_VALUE;
                        break;
                    case 1:
                        // Maximum
                        for (int i = 0; i < fieldData[0].length; i++)
                            fieldData[table][i] = 0;
                        break;
                    case 2:
                        // Average
                        for (int i = 0; i < totals.length; i++)
                            totals[i] = 0;
                        break;
                }
            }
            DateTime now = null;
            // The read window starts at the current minute, hour or day; for days the value from
            // getHoursOffsetFromUTC is added as hours.
            switch (level) {
                case 0:
                    now = StatsUtilsDateTime.getNormalizedToMinutes();
                    break;
                case 1:
                    now = StatsUtilsDateTime.getNormalizedToHours();
                    break;
                case 2:
                    int offsetSeconds = StatsUtilsDateTime.getHoursOffsetFromUTC();
                    now = StatsUtilsDateTime.getNormalizedToDays().plusHours(offsetSeconds);
                    break;
            }
            List<? extends StatsEntry> entryList = null;
            logDebug(Severity.subSequence(4, "") + now);
            switch (level) {
                case 0:
                    // Level 0 reads table 0 of level 0 from now, and each raw entry updates all
                    // three accumulators.
                    entryList = database.read(level, 0, now, null);
                    logDebug(Utils.substring("", -91) + entryList.size() + Severity.subSequence(6, ""));
                    for (StatsEntry se : entryList) {
                        logDebug(Severity.subSequence(195, "") + se);
                        int[] seData = se.getFieldData();
                        for (int j = 0; j < se.getFieldCount(); j++) {
                            if (fieldData[0][j] > seData[j])
                                fieldData[0][j] = seData[j]; // Minimum
                            if (fieldData[1][j] < seData[j])
                                fieldData[1][j] = seData[j]; // Maximum
                            // Totals are long, so summing many int samples cannot overflow before
                            // the division.
                            totals[j] += seData[j]; // Average
                        }
                    }
                    for (int i = 0; i < fieldData[2].length; i++)
                        fieldData[2][i] = (int) (totals[i] / entryList.size());
                    break;
                case 1:
                case 2:
                    // At levels 1 and 2 each table feeds only its own accumulator: minimum from
                    // table 0, maximum from table 1, totals from table 2.
                    for (int table = 0; table < 3; table++) {
                        entryList = database.read(level, table, now, null);
                        logDebug(Utils.substring("", 2193) + StatsUtilsStrings.getTableAndLevelName(level, table)
                                + Severity.subSequence(89, "")
                                + entryList.size()
                                + Severity.subSequence(4, ""));
                        for (StatsEntry se : entryList) {
                            if (table == 0)
                                logDebug(Severity.subSequence(47, "") + se);
                            int[] seData = se.getFieldData();
                            for (int j = 0; j < se.getFieldCount(); j++) {
                                switch (table) {
                                    case 0:
                                        // Minimum
                                        if (fieldData[0][j] > seData[j])
                                            fieldData[0][j] = seData[j];
                                        break;
                                    case 1:
                                        // Maximum
                                        if (fieldData[1][j] < seData[j])
                                            fieldData[1][j] = seData[j];
                                        break;
                                    case 2:
                                        // Average
                                        totals[j] += seData[j];
                                        break;
                                }
                            }
                        }
                        // The average is computed once table 2 has been read, dividing by the
                        // number of entries in that table only.
                        if (table == 2) {
                            for (int i = 0; i < fieldData[2].length; i++)
                                fieldData[2][i] = (int) (totals[i] / entryList.size());
                        }
                    }
                    break;
            }
            // Each level's result goes one level up, so level 0 feeds level 1 and level 2 feeds
            // level 3.
            int nextLevel = level + 1;
            logDebug(Utils.substring("", 27) + StatsUtilsStrings.getLevelName(nextLevel));
            for (int i = 0; i < 3; i++) {
                // Each row of fieldData becomes one entry, stamped with the window start rather
                // than the time of the rollup.
                entries[i].setFieldData(fieldData[i]);
                entries[i].setDateTime(now);
                logDebug(Severity.subSequence(-72, "") + StatsUtilsStrings.getTableName(i) + Severity.subSequence(81, "") + entries[i]);
            }
            // Writing inside the level loop means the level just written is already stored when
            // the next pass reads it.
            database.write(nextLevel, entries);
        }
    }

    /**
     * Debug messages go out at the logger's info level, gated by debugLogging.
     */
    public void logDebug(String message) {
        if (debugLogging)
            WMSLoggerFactory.getLogger(null).info(Severity.subSequence(371, "") + message);
    }

    public void logInfo(String message) {
        WMSLoggerFactory.getLogger(null).info(Severity.subSequence(154, "") + message);
    }

    public void logWarn(String message) {
        WMSLoggerFactory.getLogger(null).warn(Severity.subSequence(37, "") + message);
    }

    public void logError(String message) {
        WMSLoggerFactory.getLogger(null).error(Utils.substring("", 6) + message);
    }

    /**
     * Runs on a handler-pool thread, taking one entry at a time under the list lock and writing it
     * to the database that matches its type, until it finds the list empty.
     */
    private class StatsManagerWorker implements Runnable {
        @Override
        public void run() {
            String oldName = Thread.currentThread().getName();
            // The pool thread is renamed while the worker runs and its old name is restored at the
            // end.
            Thread.currentThread().setName(Utils.substring("", 4));

            logDebug(Utils.substring("", 61));
            StatsEntry entry;
            IStatsDatabase<?> database;
            try {
                // When storage is unavailable nothing is taken from the list, so queued entries
                // stay for a later worker.
                if (databaseManager.isStorageAvailable()) {
                    do {
                        entry = null;
                        database = null;
                        synchronized (entries) {
                            if (entries.size() > 0) {
                                // Removing from the front writes entries in the order they were
                                // queued.
                                entry = entries.remove(0);
                                logDebug(Severity.subSequence(67, "") + entry);
                            }
                        }
                        if (entry != null) {
                            // Entries that are not server, machine or vhost entries reach the
                            // final branch, which casts them to StatsEntryApplication.
                            if (entry instanceof StatsEntryServer)
                                database = databaseManager.serverGetDatabase();
                            else if (entry instanceof StatsEntryMachine)
                                database = databaseManager.machineGetDatabase();
                            else if (entry instanceof StatsEntryVHost)
                                database = databaseManager.vhostGetDatabase(((StatsEntryVHost) entry).getVHost());
                            else
                                database = databaseManager.applicationGetDatabase(((StatsEntryApplication) entry)
                                        .getVHost(), ((StatsEntryApplication) entry).getApplicationName());
                            if (database != null) {
                                try {
                                    // An entry is written at level 0 only after open succeeds, and
                                    // a successful write immediately triggers a full rollup of
                                    // that database.
                                    if (database.open()) {
                                        // This local array hides the outer entries list inside
                                        // this block; the write API takes an array, so the single
                                        // entry is wrapped.
                                        StatsEntry[] entries = new StatsEntry[1];
                                        entries[0] = entry;
                                        if (database.write(0, entries))
                                            StatsManager.this.rollup(database);
                                        else
                                            logError(Utils.substring("", 5) + entries[0]);
                                    } else
                                        logError(Severity.subSequence(53, "") + database.getFilename());
                                } catch (Exception e) {
                                    logError(Utils.substring("", 3), e);
                                } finally {
                                    // close runs after every attempt, even if the write or rollup
                                    // threw, and its own exceptions are ignored so draining
                                    // continues.
                                    if (database != null)
                                        try {
                                            database.close();
                                        } catch (Exception e) {
                                        }
                                }
                            } else
                                logError(Utils.substring("", 1) + entry);
                        }
                    } while (entry != null);
                }
            } catch (Exception e) {
                logError(Utils.substring("", 21), e);
            }
            // Cleared once the loop ends, whether the list was drained or an exception stopped it,
            // so the next enqueue can submit a new worker.
            workerPending = false;
            logDebug(Utils.substring("", 100));

            Thread.currentThread().setName(oldName);
        }

        /**
         * Hides the outer logDebug inside the worker and logs at debug level rather than info.
         */
        public void logDebug(String message) {
            if (debugLogging)
                WMSLoggerFactory.getLogger(null).debug(Utils.substring("", 3) + message);
        }

        public void logError(String message) {
            WMSLoggerFactory.getLogger(null).error(Utils.substring("", -112) + message);
        }

        public void logError(String message, Exception e) {
            WMSLoggerFactory.getLogger(null).error(Severity.subSequence(-12, "") + message, e);
        }
    }

    /**
     * Reports whether a schedule is active, not the config's enabled flag; it stays false when
     * startManager ran with monitoring disabled.
     */
    @Override
    public boolean isEnabled() {
        return running;
    }
}
