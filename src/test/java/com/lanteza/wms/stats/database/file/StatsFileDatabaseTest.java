package com.lanteza.wms.stats.database.file;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.stats.database.StatsDatabase;
import com.lanteza.wms.stats.database.StatsDatabaseLock;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsFileDatabaseTest
{
	@Test
	@SuppressWarnings("unchecked")
	void storesServerEntriesAndReadsThemBackForATimeRange(@TempDir File dir) throws Exception
	{
		// StatsFileDatabase opens its file with a hidden mode and finds its levels by hidden atom ids, so the run goes on
		// from behind that point: the test opens the file, lays out the seconds level (a ring of 8 rows here) through the
		// level's own header and table readers, and hands the opened database to StatsDatabase as open() keeps it.
		String filename = new File(dir, "server").getPath();
		StatsFileDatabaseStorageContext context = new StatsFileDatabaseStorageContext();
		context.setFileIO(new RandomAccessFile(filename, "rw"));
		StatsFileDatabase fileDatabase = new StatsFileDatabase();
		StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
		level.setRowCountMax(8);
		level.setFieldCount(4);
		level.setTableCount(1);
		level.setTimeIncrement(5);
		fileDatabase.putLevel(0, level);
		level.database = fileDatabase;
		level.storageContext = context;
		level.writeHeaderData();
		context.seek(0);
		level.readHeader();
		context.seek(100);
		level.readTableTime();
		context.seek(200);
		level.readTableTimeIndex();
		context.seek(300);
		level.readTableData(0);

		StatsDatabaseLock lock = new StatsDatabaseLock();
		lock.setDb(fileDatabase);
		lock.incrementRefcount();
		Field locks = StatsDatabase.class.getDeclaredField("locks");
		locks.setAccessible(true);
		((Map<String, StatsDatabaseLock>) locks.get(null)).put(filename, lock);
		StatsDatabaseServer database = new StatsDatabaseServer();
		database.setFilename(filename);
		assertTrue(database.open());

		DateTime start = new DateTime(2024, 5, 1, 12, 0, 0, DateTimeZone.UTC);
		for (int i = 0; i < 10; i++)
		{
			StatsEntryServer entry = new StatsEntryServer(start.plusSeconds(5 * i));
			entry.setBandwidthIn(1000 + i);
			entry.setConnectionCount(i);
			assertTrue(database.write(0, new StatsEntry[] {entry}));
		}

		// the ring now holds the entries 2..9; 12:00:22 to 12:00:40 gives 5..8, across the end of the ring
		List<StatsEntryServer> entries = database.read(0, 0, start.plusSeconds(22), start.plusSeconds(40));
		assertEquals(4, entries.size());
		for (int i = 0; i < 4; i++)
		{
			StatsEntryServer entry = entries.get(i);
			assertEquals(start.plusSeconds(5 * (5 + i)).getMillis(), entry.getDateTime().getMillis());
			assertEquals(1005 + i, entry.getBandwidthIn());
			assertEquals(5 + i, entry.getConnectionCount());
		}

		database.close();
		context.getFileIO().close();
	}
}
