package com.lanteza.wms.stats.database.file;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.StatsDatabase;
import com.lanteza.wms.stats.database.StatsDatabaseLock;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server starts StatsManager, which every 5 seconds collects the machine, server and vhost figures of the running
 * server and has its worker write them into each kind's database and roll them up into the minute, hour and day levels.
 * The database manager stops at its storage check (a temp file with a hidden prefix), then names every file with hidden
 * names, and the file database opens its file with a hidden mode and finds its levels by hidden atom ids. The run goes
 * on from behind those points: a manager names one file per kind and hands out databases whose four levels (shaped as
 * StatsDatabase.create shapes them) are laid out through the level's own header and table readers, held open as
 * StatsDatabase.open() keeps them.
 */
class StatsManagerServerTest
{
	static Path dir;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception
	{
		dir = home;
		ServerTestHost.start(home, 19473);
		StatsManager.getInstance().setStatsDatabaseManager(new StatsDatabaseManager()
		{
			public boolean isStorageAvailable()
			{
				return true;
			}

			@SuppressWarnings("unchecked")
			public IStatsDatabase<?> serverGetDatabase()
			{
				return held(new StatsDatabaseServer(), "server", 4);
			}

			@SuppressWarnings("unchecked")
			public IStatsDatabase<?> machineGetDatabase()
			{
				return held(new StatsDatabaseMachine(), "machine", 3);
			}

			@SuppressWarnings("unchecked")
			public IStatsDatabase<?> vhostGetDatabase(String vhostName)
			{
				return held(new StatsDatabaseVHost(), "vhost-" + vhostName, 3);
			}
		});
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	static final int[][] LEVELS = {{8640, 1, 5}, {4320, 3, 60}, {720, 3, 3600}, {365, 3, 86400}};

	@SuppressWarnings("unchecked")
	static synchronized IStatsDatabase<?> held(StatsDatabase<?> database, String name, int fieldCount)
	{
		String filename = new File(dir.toFile(), name).getPath();
		try
		{
			Field field = StatsDatabase.class.getDeclaredField("locks");
			field.setAccessible(true);
			Map<String, StatsDatabaseLock> locks = (Map<String, StatsDatabaseLock>)field.get(null);
			synchronized (locks)
			{
				if (!locks.containsKey(filename))
				{
					StatsDatabaseLock lock = new StatsDatabaseLock();
					lock.setDb(layOut(filename, fieldCount));
					lock.incrementRefcount();
					locks.put(filename, lock);
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		database.setFilename(filename);
		return database;
	}

	static StatsFileDatabase layOut(String filename, int fieldCount) throws Exception
	{
		StatsFileDatabaseStorageContext context = new StatsFileDatabaseStorageContext();
		context.setFileIO(new RandomAccessFile(filename, "rw"));
		StatsFileDatabase database = new StatsFileDatabase();
		long position = 0;
		for (int i = 0; i < LEVELS.length; i++)
		{
			StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
			level.setRowCountMax(LEVELS[i][0]);
			level.setTableCount(LEVELS[i][1]);
			level.setTimeIncrement(LEVELS[i][2]);
			level.setFieldCount(fieldCount);
			database.putLevel(i, level);
			level.database = database;
			level.storageContext = context;
			context.seek(position);
			level.writeHeaderData();
			context.seek(position);
			level.readHeader();
			position += level.getSizeHeader();
			context.seek(position);
			level.readTableTime();
			position += level.getSizeTableTime();
			context.seek(position);
			level.readTableTimeIndex();
			position += level.getSizeTableTimeIndex();
			for (int t = 0; t < LEVELS[i][1]; t++)
			{
				context.seek(position);
				level.readTableData(t);
				position += level.getSizeTableData();
			}
		}
		return database;
	}

	@Test
	void collectsTheRunningServersFiguresAndReadsThemBackForATimeRange() throws Exception
	{
		DateTime from = StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow());
		IStatsDatabase<StatsEntryServer> server = StatsManager.getInstance().getStatsDatabaseManager().serverGetDatabase();
		List<StatsEntryServer> seconds = null;
		for (int i = 0; i < 40 && (seconds == null || seconds.size() < 2); i++)
		{
			Thread.sleep(500);
			assertTrue(server.open());
			seconds = server.read(0, 0, from, StatsUtilsDateTime.getNow());
			server.close();
		}
		StatsManager.getInstance().stopManager();
		Thread.sleep(1000);

		// every 5 seconds one row per kind, the server's heap in MB
		assertTrue(server.open());
		DateTime to = StatsUtilsDateTime.getNow();
		seconds = server.read(0, 0, from, to);
		assertTrue(seconds.size() >= 2, seconds.toString());
		for (int i = 0; i < seconds.size(); i++)
		{
			assertEquals(0, seconds.get(i).getDateTime().getMillis() % 5000);
			assertTrue(seconds.get(i).getHeapMemory() > 0);
			if (i > 0)
				assertEquals(5000, seconds.get(i).getDateTime().getMillis() - seconds.get(i - 1).getDateTime().getMillis());
		}
		StatsEntryServer last = seconds.get(seconds.size() - 1);
		IStatsDatabase<StatsEntryMachine> machine = StatsManager.getInstance().getStatsDatabaseManager().machineGetDatabase();
		assertTrue(machine.open());
		List<StatsEntryMachine> machineSeconds = machine.read(0, 0, from, to);
		assertEquals(seconds.size(), machineSeconds.size());
		assertTrue(machineSeconds.get(0).getMemoryUsage() > 0);
		machine.close();
		IStatsDatabase<StatsEntryVHost> vhost = StatsManager.getInstance().getStatsDatabaseManager().vhostGetDatabase(ServerTestHost.VHOST);
		assertTrue(vhost.open());
		assertEquals(seconds.size(), vhost.read(0, 0, from, to).size());
		vhost.close();

		// the rollup of the last minute: minimum, maximum and average of its seconds rows
		DateTime minute = StatsUtilsDateTime.getNormalizedToMinutes(last.getDateTime());
		int min = Integer.MAX_VALUE, max = 0;
		long total = 0, count = 0;
		for (StatsEntryServer entry : seconds)
		{
			if (entry.getDateTime().isBefore(minute))
				continue;
			min = Math.min(min, entry.getHeapMemory());
			max = Math.max(max, entry.getHeapMemory());
			total += entry.getHeapMemory();
			count++;
		}
		int[] expected = {min, max, (int)(total / count)};
		for (int table = 0; table < 3; table++)
		{
			List<StatsEntryServer> minutes = server.read(1, table, minute, to);
			assertEquals(1, minutes.size(), "table " + table);
			assertEquals(minute.getMillis(), minutes.get(0).getDateTime().getMillis());
			assertEquals(expected[table], minutes.get(0).getHeapMemory(), "table " + table);
		}
		server.close();
	}
}
