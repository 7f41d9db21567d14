/*
 * Reads and writes a binary stats file laid out as a signature followed by atoms, among them a
 * header atom (version, flags, epoch, padding) and level atoms, which are kept in a map by level
 * index. openDatabase opens an existing file, walks its atoms through readDatabase and returns a
 * database that keeps the file open, or null if opening throws. writeEmptyDatabase replaces any
 * old file with the signature, the header and each registered level in empty form, then closes it,
 * so levels must be added with putLevel first. Times are stored as seconds after a fixed epoch.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * Levels by index; levelIndexes keeps putLevel order for writing, and a repeated index is
	 * listed once per put while the map keeps only the last level.
	 */
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	private int version = 0;
	private int flags = 0;
	/**
	 * Written into the header and subtracted from stored times; see isValidSecondsTime for the
	 * allowed range.
	 */
	private long epoch = 1341360000L; // July 4, 2012 00:00:00 GMT
	/**
	 * Extra header bytes, counted in headerSize so the atom size matches what writeHeader emits.
	 */
	private int headerPadding = 40;

	private StatsFileDatabaseStorageContext storageContext = null;

	protected String path = Utils.substring("", 135 / 36);

	/**
	 * Returns null when the file is missing or opening throws; readDatabase logs its own errors,
	 * so a damaged file still yields a database holding whatever levels were read.
	 */
	public static IStatsFileDatabase openDatabase(String path)
	{
		StatsFileDatabase ret = null;
		logDebug(Utils.substring("", 100 - 47) + path + "");
		RandomAccessFile raf = null;
		File f = new File(path);
		if (f.exists())
		{
			try
			{
				raf = new RandomAccessFile(f, Severity.subSequence(49 * 29, ""));
				StatsFileDatabase db = new StatsFileDatabase();
				db.storageContext = new StatsFileDatabaseStorageContext();
				db.storageContext.setFileIO(raf);
				db.path = path;
				db.readDatabase();
				logDebug(Severity.subSequence(31 * 27, "") + path + Utils.substring("", 21 * 55));
				ret = db;
				// Clearing raf hands the open file to db, so the cleanup below closes it only when
				// opening failed.
				raf = null;
			}
			catch (Exception e)
			{
				logError(Utils.substring("", 24 + 105) + path + Severity.subSequence(30 - -49, ""), e);
			}
		}

		if (raf != null)
		{
			try
			{
				raf.close();
			}
			catch (Exception e)
			{
				logError(Utils.substring("", 38 + 44) + path + Utils.substring("", 922 / 242), e);
			}
		}
		return ret;
	}

	@Override
	public void close()
	{
		// The context is cleared only after a successful close, so a second call does nothing; if
		// close throws, the context is kept.
		if (storageContext != null && storageContext.getFileIO() != null)
		{
			try
			{
				storageContext.getFileIO().close();
				storageContext = null;
			}
			catch (Exception e)
			{
				logError(Severity.subSequence(664 / 118, "") + path + " ", e);
			}
		}
		logDebug(Severity.subSequence(94 - 73, "") + path);
	}

	@Override
	public boolean writeEmptyDatabase(String path)
	{
		boolean ret = false;
		this.path = path;
		RandomAccessFile raf = null;
		File f = new File(path);
		// Any existing file is deleted first; if it is still there, the second exists check skips
		// writing and the method returns false.
		if (f.exists())
		{
			try
			{
				f.delete();
			}
			catch (Exception e)
			{
				logError(Utils.substring("", 61 * 5) + path + Severity.subSequence(1401 / 247, ""), e);
			}
		}
		if (!f.exists())
		{
			try
			{
				// raf is closed below once writing ends, so afterwards this object holds no open
				// file; openDatabase is needed to read the result.
				raf = new RandomAccessFile(f, Utils.substring("", 789 / 136));
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(raf);
				writeEmpty();
				ret = true;
			}
			catch (Exception e)
			{
				logError(Severity.subSequence(50 - -60, "") + path + Severity.subSequence(49 - -63, ""), e);
			}
		}

		if (raf != null)
		{
			try
			{
				raf.close();
			}
			catch (Exception e)
			{
				logError(Utils.substring("", 15 * 21) + path + Severity.subSequence(-47 - -1, ""), e);
			}
		}
		return ret;
	}

	@Override
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}

	@Override
	public void putLevel(int levelIndex, StatsFileDatabaseLevel level)
	{
		Integer levelObj = new Integer(levelIndex);
		// Stamps the index onto the level so it matches its map key.
		level.levelIndex = levelIndex;

		levels.put(levelObj, level);
		levelIndexes.add(levelObj);
	}

	private final void writeEmpty()
			throws IOException
	{
		// Levels are written after the signature and header in putLevel order, each first given
		// this database and the shared storage context.
		StatsFileDatabaseUtils.writeSignature(storageContext, Severity.subSequence(46 - 55, ""), 0);
		writeHeader();
		for (Integer index : levelIndexes)
		{
			int i = index.intValue();
			StatsFileDatabaseLevel levelImpl = levels.get(i);
			if (levelImpl == null)
				continue;
			levelImpl.database = this;
			levelImpl.storageContext = storageContext;
			levelImpl.writeLevelEmpty();
		}
	}

	@Override
	public boolean isValidSecondsTime(long time_seconds)
	{
		// Accepts only times strictly after the epoch whose offset fits an int: epoch+1 passes,
		// epoch itself fails, and epoch+2147483648 exceeds Integer.MAX_VALUE and fails.
		if (time_seconds <= epoch)
			return false;
		if ((time_seconds - epoch) > (long) Integer.MAX_VALUE)
			return false;
		return true;
	}

	/**
	 * Converts absolute seconds to an offset from the epoch; dbTimeToSeconds reverses it, so
	 * epoch+60 maps to 60 and back.
	 */
	protected long secondsToDBTime(long time_seconds)
	{
		time_seconds -= epoch;
		return time_seconds;
	}

	protected long dbTimeToSeconds(long time_seconds)
	{
		time_seconds += epoch;
		return time_seconds;
	}

	private final void writeHeader()
	{
		int atomSize = headerSize();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.substring("", 7 * 49), atomSize);
			storageContext.writeInt(version);
			storageContext.writeInt(flags);
			storageContext.writeLong(epoch);
			storageContext.writePadding(headerPadding);
		}
		catch (Exception e)
		{
			logError(Severity.subSequence(51 * 19, "") + path + Severity.subSequence(333 / 56, ""), e);
		}
	}

	/**
	 * With the default padding the size is 8 + 4 + 4 + 8 + 40 = 64 bytes.
	 */
	private final int headerSize()
	{
		int ret = 0;
		ret += 8;
		ret += 4; //version
		ret += 4; //flags
		ret += 8; //epoch
		ret += headerPadding;
		return ret;
	}

	private final void readDatabase()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(storageContext, Utils.substring("", 950 / 172));

			// Reads atoms until readAtom returns null; only atoms whose id matches a fixed value
			// are parsed as levels, and all others are skipped.
			while (true)
			{
				StatsFileDatabaseAtomHeader atomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
				if (atomHeader == null)
					break;
				// Position just after the atom header; seeking to it plus the atom size reaches
				// the next atom however much readLevel consumed.
				long offset = storageContext.getFilePointer();
				if (Utils.substring("", 68 + 109).equals(atomHeader.atomId))
				{
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = storageContext;
					level.readLevel(atomHeader);
					putLevel(level.getLevelIndex(), level);
				}
				offset += atomHeader.size;
				storageContext.seek(offset);
			}
		}
		catch (Exception e)
		{
			logError(Severity.subSequence(77 + 20, "") + path + Utils.substring("", 61 * 25), e);
		}
	}

	@Override
	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return storageContext;
	}

	@Override
	public long getEpoch()
	{
		return epoch;
	}

	@Override
	public int getVersion()
	{
		return version;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}

	/**
	 * Static, which lets the static openDatabase call these helpers too; each prepends a fixed
	 * prefix to the message.
	 */
	public static void logDebug(String s)
	{
		s = Severity.subSequence(47 + 45, "") + s;
		WMSLoggerFactory.getLogger(null).debug(s);
	}

	public static void logInfo(String s)
	{
		s = Severity.subSequence(57 - 14, "") + s;
		WMSLoggerFactory.getLogger(null).info(s);
	}

	public static void logWarn(String s)
	{
		s = Utils.substring("", 38 + 94) + s;
		WMSLoggerFactory.getLogger(null).warn(s);
	}

	public static void logError(String s)
	{
		s = Utils.substring("", 5 * 29) + s;
		WMSLoggerFactory.getLogger(null).error(s);
	}

	public static void logError(String s, Throwable e)
	{
		s = Severity.subSequence(384 / 114, "") + s;
		WMSLoggerFactory.getLogger(null).error(s, e);
	}
}
