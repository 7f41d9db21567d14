/*
 * Hands out stats database handles for four scopes (application, vhost, server and machine), each
 * backed by one file under a storage root. A caller sets the root with setStorageRoot, which
 * stores it with a fixed suffix (or a fixed value when null) and runs checkStorage. That probe
 * creates the directory if needed and writes then deletes a temp file to decide storageAvailable.
 * Each get method builds the scope's path under one shared static lock and either creates a new
 * database file, when the path is absent, or points a fresh handle at the existing file. The
 * delete methods remove the scope's file, and the current debugLogging flag is passed to every
 * handle.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Static, so the exists-then-create/open step is serialized across all instances; without it
	 * two threads could both see a missing file and both call create on it.
	 */
	private static Object lock = new Object();
	private boolean debugLogging = false;
	/**
	 * Set once a security or I/O storage failure is logged, so repeated failing checks log only
	 * once; a later successful check clears it and logs recovery.
	 */
	private boolean storageErrorLogged = false;

	/**
	 * Shared instance returned by getInstance.
	 */
	protected static IStatsDatabaseManager theInstance = null;
	protected String storageRoot = null;
	/**
	 * Only checkStorage changes this; it becomes true once a temp file could be created and
	 * deleted in the root.
	 */
	protected boolean storageAvailable = false;

	/**
	 * Lazily creates the instance on the first call and returns that same object afterwards.
	 */
	public static IStatsDatabaseManager getInstance()
	{
		if (theInstance == null)
			theInstance = new StatsDatabaseManager();
		return theInstance;
	}

	@Override
	public void setStorageRoot(String storageRoot)
	{
		// A null root falls back to a fixed path; any other value has a fixed suffix appended
		// before use.
		if (storageRoot == null)
			this.storageRoot = Severity.subSequence(25 * 21, "");
		else
			this.storageRoot = storageRoot + Severity.subSequence(19 * 57, "");
		// Probes the new root at once so isStorageAvailable reflects it.
		checkStorage();
	}

	@Override
	public boolean isStorageAvailable()
	{
		// Re-probes only while storage is unavailable; once true, this returns the cached flag
		// without checking again.
		if (!storageAvailable)
			checkStorage();
		return storageAvailable;
	}

	@Override
	public IStatsDatabase<?> applicationGetDatabase(String vhostName, String applicationName)
	{
		IStatsDatabase<?> ret = null;
		synchronized (lock)
		{
			// The existence test and the create/open run under the lock together, so a missing
			// file leads to create and an existing one is opened without its contents being
			// touched. ret is null when create fails.
			if (!pathExists(applicationPath(vhostName, applicationName)))
				ret = createApplication(vhostName, applicationName);
			else
				ret = openApplication(vhostName, applicationName);
		}
		// create/open already passed debugLogging to the handle; this repeats it only when the
		// flag is on.
		if (debugLogging && ret != null)
			ret.setDebugLogging(debugLogging);
		return ret;
	}

	@Override
	public IStatsDatabase<?> vhostGetDatabase(String vhostName)
	{
		IStatsDatabase<?> ret = null;
		synchronized (lock)
		{
			// Same exists-then-create/open pattern as applicationGetDatabase, keyed by the vhost
			// name only.
			if (!pathExists(vhostPath(vhostName)))
				ret = createVHost(vhostName);
			else
				ret = openVHost(vhostName);
		}
		if (debugLogging && ret != null)
			ret.setDebugLogging(debugLogging);
		return ret;
	}

	@Override
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> ret = null;
		synchronized (lock)
		{
			if (!pathExists(serverPath()))
				ret = createServer();
			else
				ret = openServer();
		}
		if (debugLogging && ret != null)
			ret.setDebugLogging(debugLogging);
		return ret;
	}

	@Override
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> ret = null;
		synchronized (lock)
		{
			if (!pathExists(machinePath()))
				ret = createMachine();
			else
				ret = openMachine();
		}
		if (debugLogging && ret != null)
			ret.setDebugLogging(debugLogging);
		return ret;
	}

	@Override
	public void serverDeleteDatabase()
	{
		// deleteFile logs the path whether or not a file existed.
		deleteFile(serverPath());
	}

	@Override
	public void machineDeleteDatabase()
	{
		deleteFile(machinePath());
	}

	@Override
	public void vhostDeleteDatabase(String vhostName)
	{
		deleteFile(vhostPath(vhostName));
	}

	@Override
	public void applicationDeleteDatabase(String vhostName, String applicationName)
	{
		deleteFile(applicationPath(vhostName, applicationName));
	}

	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	@Override
	public void checkStorage()
	{
		try
		{
			// With no root set, the probe does nothing and storageAvailable keeps its previous
			// value.
			if (storageRoot == null)
				return;
			File storageDir = new File(storageRoot);
			if (!storageDir.exists())
			{
				// The mkdirs result is not checked; a directory that could not be made shows up as
				// an IOException from createTempFile below.
				storageDir.mkdirs();
				logDebug(Utils.substring("", 72 - 1) + storageRoot);
			}
			// Creating and deleting a temp file proves the directory is writable; a create failure
			// throws into the catches below, while a failed delete leaves storageAvailable
			// unchanged.
			File tempFile = File.createTempFile(Severity.subSequence(1063 / 241, ""), null, storageDir);
			if (tempFile.delete())
			{
				storageAvailable = true;
				if (storageErrorLogged)
					logInfo(Utils.substring("", 39 * 13));
				storageErrorLogged = false;
			}
		}
		catch (SecurityException ex)
		{
			// Security and I/O failures log only the first time in a run of failures.
			if (!storageErrorLogged)
				logException(Severity.subSequence(-7 + 87, "") + storageRoot + Severity.subSequence(-13 - 40, ""), ex);
			storageErrorLogged = true;
			storageAvailable = false;
		}
		catch (IOException ex)
		{
			if (!storageErrorLogged)
				logException(Utils.substring("", 33 - 10) + storageRoot + Utils.substring("", 43 * 37), ex);
			storageErrorLogged = true;
			storageAvailable = false;
		}
		catch (Exception ex)
		{
			// Other exceptions log on every call and do not set storageErrorLogged.
			logException(Severity.subSequence(-22 - -12, "") + storageRoot + Severity.subSequence(5 * 37, ""), ex);
			storageAvailable = false;
		}
	}

	/**
	 * Returns false when the check itself throws, after a warning, so callers then take the create
	 * branch.
	 */
	private final boolean pathExists(String path)
	{
		boolean ret = false;
		try
		{
			ret = new File(path).exists();
		}
		catch (SecurityException ex)
		{
			logWarn(Utils.substring("", 21 * 49) + path + Severity.subSequence(776 / 180, "") + ex.getMessage());
		}
		catch (Exception ex)
		{
			logWarn(Severity.subSequence(108 - 75, "") + path + Utils.substring("", 61 * 21) + ex.getMessage());
		}
		return ret;
	}

	/**
	 * The delete result is ignored, and the info message is written even when no file was there.
	 */
	private final void deleteFile(String path)
	{
		File f = new File(path);
		if (f.exists())
			f.delete();
		logInfo(Utils.substring("", 49 + 64) + path + Severity.subSequence(676 / 148, ""));
	}

	private final String concat(String s1, String s2)
	{
		return s1 + s2;
	}

	/**
	 * Removes every match of a fixed regular expression from the name before it becomes part of a
	 * file name.
	 */
	private final String sanitize(String str)
	{
		return str.replaceAll(Utils.substring("", 1140 / 207), "");
	}

	private final String serverPath()
	{
		return storageRoot + "" + Severity.subSequence(23 * 49, "") + Utils.substring("", 714 / 196);
	}

	private final String machinePath()
	{
		return storageRoot + "" + Utils.substring("", 1022 / 219) + Severity.subSequence(15 * 53, "");
	}

	private final String vhostPath(String vhostName)
	{
		return storageRoot + "" + Severity.subSequence(91 - 63, "") + sanitize(vhostName) + Severity.subSequence(163 / 53, "");
	}

	/**
	 * The two names are joined with no separator before sanitizing, so pairs with the same
	 * concatenation, such as "ab"+"c" and "a"+"bc", share one path.
	 */
	private final String applicationPath(String vhostName, String applicationName)
	{
		String appFullName = concat(vhostName, applicationName);
		return storageRoot + "" + Severity.subSequence(951 / 206, "") + sanitize(appFullName) + Utils.substring("", -59 - -20);
	}

	/**
	 * Writes a new file through create with a scope-specific integer (4 here, 3 for machine and
	 * vhost, 10 for application); a false result makes this return null.
	 */
	private final IStatsDatabase<?> createServer()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);
		if (!db.create(serverPath(), 4))
			db = null;
		return db;
	}

	/**
	 * Opening only records the filename on the handle; the file is not read here.
	 */
	private final IStatsDatabase<?> openServer()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging);
		db.setFilename(serverPath());
		return db;
	}

	private final IStatsDatabase<?> createMachine()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);
		if (!db.create(machinePath(), 3))
			db = null;
		return db;
	}

	private final IStatsDatabase<?> openMachine()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging);
		db.setFilename(machinePath());
		return db;
	}

	private final IStatsDatabase<?> createVHost(String vhostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);
		if (!db.create(vhostPath(vhostName), 3))
			db = null;
		return db;
	}

	private final IStatsDatabase<?> openVHost(String vhostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging);
		db.setFilename(vhostPath(vhostName));
		return db;
	}

	private final IStatsDatabase<?> createApplication(String vhostName, String applicationName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);
		if (!db.create(applicationPath(vhostName, applicationName), 10))
			db = null;
		return db;
	}

	private final IStatsDatabase<?> openApplication(String vhostName, String applicationName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging);
		db.setFilename(applicationPath(vhostName, applicationName));
		return db;
	}

	/**
	 * Each log helper prepends a fixed prefix before passing the message to the shared logger.
	 */
	private final void logInfo(String s)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.substring("", 35 * 59) + s);
	}

	private final void logWarn(String s)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.substring("", -28 - -46) + s);
	}

	/**
	 * Writes only while debugLogging is on.
	 */
	private final void logDebug(String s)
	{
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(null).debug(Utils.substring("", 50 - -13) + s);
		}
	}

	private final void logException(String s, Exception ex)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.substring("", 1503 / 221) + s, ex);
	}
}
