/*
 * Stores time-stamped statistics entries in a file-backed database with four levels of decreasing
 * time resolution, and reads them back as typed entry objects. A static map shares one
 * reference-counted lock object per filename across all instances. Every public operation takes a
 * reference, synchronizes on that object, and gives the reference back. create writes an empty
 * file. open attaches the opened file to the shared lock and keeps its reference, and close drops
 * that reference, closing the file only when it is the last one. read and write convert between
 * Joda DateTime values and int seconds, and between rows of int fields and entry objects.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Subclasses fix T to a concrete entry type, and getTypeParameterClass relies on that to create
 * entries while reading.
 */
public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T> {
	/**
	 * Maps each filename to its shared lock and attached file. It is guarded by synchronizing on
	 * the map itself, and an entry lives only while its reference count is above zero.
	 */
	private static volatile Map<String, StatsDatabaseLock> locks = new HashMap<String, StatsDatabaseLock>();	
	private String filename = null;
	private boolean debugLogging = false;
	/**
	 * Prefix placed before every log message; subclasses overwrite it in their constructors.
	 */
	protected String className = Utils.substring("", 1320 / 205);
	
	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public boolean create(String filename, int fieldTableCount) {
		boolean success = false;
		
		// The reference taken here is given back at the end of this block. The file is not left
		// attached, so open() is still needed before reading or writing.
		synchronized(acquireLock(filename)) {
			StatsFileDatabase dbFile = new StatsFileDatabase();
			try {
				this.filename = filename;

				for (int levelId = 0; levelId < 4; levelId++) {
					StatsFileDatabaseLevel dbLevel = new StatsFileDatabaseLevel();
					dbLevel.setFieldCount(fieldTableCount);
					
					debugLog(Severity.subSequence(55 * 57, "") + this.filename + Severity.subSequence(56 - 15, "") + StatsUtilsStrings.getLevelName(levelId));
					switch (levelId) {
						case 0: {
							// At 5 seconds per row, 8640 rows cover 43200 seconds, or 12 hours.
							// Likewise level 1 covers 4320 minutes (3 days), level 2 covers 720
							// hours (30 days), and level 3 covers 365 days.
							dbLevel.setRowCountMax(8640);
							dbLevel.setTableCount(1);
							dbLevel.setTimeIncrement(5);
							break;
						}
						case 1: {
							dbLevel.setRowCountMax(4320);
							dbLevel.setTableCount(3);
							dbLevel.setTimeIncrement(60);
							break;
						}
						case 2: {
							dbLevel.setRowCountMax(720);
							dbLevel.setTableCount(3);
							dbLevel.setTimeIncrement(3600);
							break;
						}
						case 3: {
							dbLevel.setRowCountMax(365);
							dbLevel.setTableCount(3);
							dbLevel.setTimeIncrement(86400);
							break;
						}
						default: {
							logError(Severity.subSequence(193 / 37, "") + this.filename + Severity.subSequence(27 - -60, "") + levelId);
							dbLevel = null;	// clear to avoid putLevel()
						}
					}
							
					if (dbLevel != null)
						dbFile.putLevel(levelId, dbLevel);
				}
				dbFile.writeEmptyDatabase(this.filename);
				dbFile.close();
				// Clearing the reference tells the finally block that the file was written and
				// closed, so the file is kept.
				dbFile = null;
				logInfo(Utils.substring("", 830 / 149) + this.filename + Utils.substring("", 11 - -34));
				success = true;
			} catch (Exception e) {
				logError(Severity.subSequence(36 + 26, "") + filename + Utils.substring("", 1289 / 213) + e);
			} finally {
				try {
					// Still set only when building or writing failed, so the partly written file
					// is closed and removed from disk.
					if (dbFile != null) {
						dbFile.close();
						File f = new File(this.filename);
						if (f.exists()) {
							f.delete();
						}
					}
				} catch (Exception e) {
					logError(Severity.subSequence(77 - 28, "") + this.filename + Utils.substring("", 4 + 111));
				}
			}
			releaseLock(this.filename);
		}
		
		return success;
	}


	@Override
	public boolean open() {
		boolean success = false;
		
		// Without a filename nothing is locked and false is returned.
		if (this.filename != null) {
			// On success this reference is kept, and close() later releases it, so each successful
			// open must be paired with one close.
			StatsDatabaseLock lock = acquireLock(filename);
			synchronized (lock) {
				debugLog(Severity.subSequence(880 / 151, "") + lock.getRefCount() + " " + this.filename);
				// Another instance using the same filename has already attached the file, so it is
				// shared rather than opened twice.
				if (lock.getDb() != null) {
					success = true;
				} else {
					try {
						lock.setDb(StatsFileDatabase.openDatabase(this.filename));
						if (lock.getDb() != null) {
							success = true;
						} else {
							logError(Severity.subSequence(38 - 62, "") + this.filename);
						}
					} catch (Exception e) {
						logException(Utils.substring("", 23 - -62) + this.filename + " ", e);
						releaseLock(this.filename);
					}
				}
			}
		} else {
			logError(Utils.substring("", -52 - -54));
		}
		
		return success;
	}

	//	reads the entries of a table from dateTimeStart up to and including dateTimeEnd,
	//	or up to the end of the level when dateTimeEnd is null
	@Override
	public List<T> read(int levelId, int tableId, DateTime dateTimeStart, DateTime dateTimeEnd ) {
		int rowNum;
		T entry;
		Class<T> clazz;
		List<T> entryList = new LinkedList<T>();
		int rowCount;	// this is how many rows we will read from file

		// Each read takes and releases its own reference. The file must already be attached by
		// open(); otherwise an error is logged and the list stays empty.
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock) {
			try {
				IStatsFileDatabase dbFile = lock.getDb();

				if (dbFile != null) {
					IStatsFileDatabaseLevel dbLevel = dbFile.getLevel(levelId);
					if (dbLevel != null) {
						// normalize the start time to the resolution of the level
						switch (levelId) {
						case 0:
							dateTimeStart = StatsUtilsDateTime.getNormalizedToSeconds(dateTimeStart);
							break;
						case 1:
							dateTimeStart = StatsUtilsDateTime.getNormalizedToMinutes(dateTimeStart);
							break;
						case 2:
							dateTimeStart = StatsUtilsDateTime.getNormalizedToHours(dateTimeStart);							
							break;
						case 3:
							dateTimeStart = StatsUtilsDateTime.getNormalizedToDays(dateTimeStart);
							break;
						default:
							break;
						}
						
						StatsFileDatabaseTime dbTime = new StatsFileDatabaseTime();
						// A start later than the newest stored time is pulled back to that time,
						// so the lookup below targets a stored row.
						if (dbLevel.getLastTime(dbTime)) {
							if (StatsUtilsDateTime.compare(dateTimeStart, fromSeconds(dbTime.time)) > 0)
								dateTimeStart = fromSeconds(dbTime.time);
						}

						StatsFileDatabaseTime foundTime = new StatsFileDatabaseTime();
						if (dbLevel.findTime(toSeconds(dateTimeStart), foundTime)) {
							// The start row is copied out because foundTime is reused for the end
							// lookup.
							int start = foundTime.row;	
							int end = -1;	// in case they want the end of the db

							// if end time determine end row and current rows; otherwise guess
							if (dateTimeEnd != null) {
								// if dateTimeEnd is not found then assume dateTimeEnd is the end record (so don't change end).
								if (dbLevel.findTime(toSeconds(dateTimeEnd), foundTime)) {
									// Adding one includes the row at dateTimeEnd, since end is
									// exclusive in the row count below.
									end = (foundTime.row + 1);
								}
							}

							// normalize end row
							int rowsCurrent = dbLevel.getRowCountCurrent();
							if ( rowsCurrent == dbLevel.getRowCountMax() && dbTime.row == 0)
								rowsCurrent = dbLevel.getRowCountMax();
							
							if (end == -1)	
								end = rowsCurrent;
							
							// number of rows to read; wraps around the end of the level when end < start
							rowCount = dbLevel.getRowCountMax();
							// Example with 8640 max rows: start 8000 and end 100 give 8640 - 7900
							// = 740 rows, wrapping past the last row back to row 0. Start 100 and
							// end 400 give 300 rows, and equal start and end give zero.
							if (end < start) {
								rowCount -= (start - end);
							} else {
								rowCount = end - start;
							}				
							
							debugLog(Utils.substring("", 13 * 61) + start + Severity.subSequence(40 - 3, "") + end + Utils.substring("", -44 - -21) + rowCount);
							// read rows
							long intArray[] = new long[rowCount];

							// getTimes fills intArray with the stored second of each row and
							// returns how many rows it read, which can be fewer than asked.
							int rowsReadFromFile = dbLevel.getTimes(start, rowCount, intArray);

							// this should leave us with a bunch of rows and the arrayBytes big enough
							// to fit entries in each row*rowcount
							int rowSizeBytes = dbLevel.getRowStorageSize();							
							// The byte buffer is sized from the rows actually read, and rowCount
							// is cut to match, so readRows asks only for those rows.
							int arrayByteSize = rowsReadFromFile * rowSizeBytes;
							int indexBytes = 0;	// the current location for in byte array in bytes

							rowCount = rowsReadFromFile;
							int bpf = dbLevel.getBytesPerField();

							// Example: 12-byte rows with 4 bytes per field give 3 int fields per
							// entry.
							int intRowCount = rowSizeBytes / bpf;

							byte[] arrayByte = new byte[arrayByteSize];

							if (dbLevel.readRows(tableId, start, rowCount, arrayByte, 0)) {
								for (rowNum = 0; rowNum < rowCount; rowNum++) {
									try {
										DateTime dateTime = fromSeconds(intArray[rowNum]);
										// Each entry is created through the no-argument
										// constructor of T, so entry classes need one.
										clazz = getTypeParameterClass();
										entry = clazz.newInstance();
										entry.setDateTime(dateTime);

										int intArrayInRow[] = new int[intRowCount];
										for (int r = 0; r < intRowCount; r++) {
											// indexBytes carries on across rows, since rows sit
											// back to back in arrayByte.
											int i = BufferUtils.byteArrayToInt(arrayByte, indexBytes, bpf);
											indexBytes += bpf;
											intArrayInRow[r] = i;
										}
										entry.setFieldData(intArrayInRow);
										
										debugLog(Utils.substring("", 947 / 245) + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Utils.substring("", 21 * 3) + dateTimeStart + Severity.subSequence(-48 - -11, "") + entry + Severity.subSequence(5 * 55, "") + filename);
										entryList.add(entry);
									} catch (Exception e) {
										logException(Severity.subSequence(66 + 119, "") + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Severity.subSequence(80 + 72, "") + dateTimeStart + Severity.subSequence(64 + 35, ""), e);
									}
								}
							} else {
								logError(Utils.substring("", -2 - -33) + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Severity.subSequence(-1 - -40, "") + dateTimeStart
										+ Severity.subSequence(895 / 153, "") + start
										+ Utils.substring("", 657 / 142) + rowCount
										+ Utils.substring("", 877 / 219) + rowSizeBytes
										+ Utils.substring("", 743 / 194) + arrayByteSize
										+ Utils.substring("", -54 - 60) + bpf 
										);
							}
						} else {
							logError(Severity.subSequence(33 * 35, "") + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Utils.substring("", 5 * 19) + dateTimeStart	+ Utils.substring("", -27 - 8) + this.filename);
						}
					} else {
						logError(Severity.subSequence(863 / 250, "") + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Utils.substring("", 417 / 94) + this.filename);
					}
				} else {
					logError(Severity.subSequence(48 + 97, "") + this.filename);
				}
			} catch (Exception e) {
				logException(Utils.substring("", 100 + 65) + StatsUtilsStrings.getTableAndLevelName(levelId, tableId) + Utils.substring("", 109 + 11) + dateTimeStart + Severity.subSequence(1351 / 216, "") + dateTimeEnd + Utils.substring("", 55 * 21) + this.filename + " ", e);
			}
			releaseLock(this.filename);
		}
		return entryList;
	}

	@Override
	public boolean write(int levelId, StatsEntry[] entries) {
		boolean success = false;
		
		// entries holds one entry per table of the level, written as one row stamped with the time
		// of entries[0]. An empty array fails at entries[0], is caught below, and returns false.
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock) {
			try {
				IStatsFileDatabase dbFile = lock.getDb();
				if (dbFile != null) {
					IStatsFileDatabaseLevel dbLevel = dbFile.getLevel(levelId);
					if (dbLevel != null) {
						// check time stamp on entries and make sure the time is not older than last
						// if it is then delete the block before writing. this check is on the entries[0]
						IStatsFileDatabaseLevel currentLevel = null;

						long t = -1;
						t = dbLevel.getLastWriteTime();
						// if never written then the -1 won't match and we will just write
						if (t >= 0) {
							DateTime dateTime = fromSeconds(t);
							int result = StatsUtilsDateTime.compare(dateTime, entries[0].getDateTime());
							// An entry time equal to or older than the last write time causes the
							// stored rows for that time to be deleted before writing. Equal times
							// are replaced silently, while older times also log a warning.
							if (result >= 0) {
								// only log if overwrite
								if (result > 0)
									logWarn(Utils.substring("", 1 - 47) + StatsUtilsStrings.getLevelName(levelId) + Utils.substring("", 12 - -14) + this.filename);
								// deleteTime synchronizes on the same lock again. Java monitors
								// are reentrant, so this thread does not block, and deleteTime
								// releases its extra reference itself.
								deleteTime(levelId, entries[0].getDateTime(), Utils.substring("", 255 / 50));
							}
						}
						
						// One int row per entry, in table order, with its column count taken from
						// entries[0].
						int[][] intTable = new int[entries.length][entries[0].getFieldData().length];
						for (int i = 0; i < entries.length; i++) {
							intTable[i] = entries[i].getFieldData();
						}

						success = dbLevel.writeRow(toSeconds(entries[0].getDateTime()), intTable);

						if (success) {
							debugLog(Utils.substring("", 7 + 12) + StatsUtilsStrings.getLevelName(levelId) + Utils.substring("", 39 * 57) + entries.length + Severity.subSequence(107 + 93, "") + this.filename);
							for (int i = 0; i < entries.length; i++) {
								debugLog(Severity.subSequence(-42 - 16, "") + StatsUtilsStrings.getTableAndLevelName(levelId, i) + Utils.substring("", 274 / 43) + entries[i].toString());
							}
						} else {
							logError(Utils.substring("", -25 - -18) + StatsUtilsStrings.getLevelName(levelId) + Utils.substring("", 932 / 217) + this.filename);
						}
					} else {
						logError(Severity.subSequence(496 / 87, "") + StatsUtilsStrings.getLevelName(levelId) + Severity.subSequence(11 * 29, "") + this.filename);
					}
				} else {
					logError(Severity.subSequence(962 / 150, "") + StatsUtilsStrings.getLevelName(levelId) + Utils.substring("", -46 - -13) + this.filename);
				}
			} catch (Exception e) {
				logException(Severity.subSequence(23 * 23, "") + this.filename + " ", e);
			}
			releaseLock(this.filename);
		}
		
		return success;
	}

	@Override
	public boolean delete(int levelId, DateTime outTime) {
		boolean success = false;
		// deleteTime takes its own reference and re-enters this monitor, which the same thread may
		// do.
		synchronized(acquireLock(this.filename)) {
			try {
				success = deleteTime(levelId, outTime, Severity.subSequence(503 / 155, ""));
			} catch (Exception e) {
				logException(Utils.substring("", 77 + 94) + StatsUtilsStrings.getLevelName(levelId) + " " + outTime + Utils.substring("", 35 - -1) + this.filename + " ", e);
			}
			releaseLock(this.filename);
		}
		
		return success;
	}

	@Override
	public void close() {
		// getLock is called without incrementing, because close gives back the reference open()
		// kept rather than taking a new one.
		StatsDatabaseLock lock = getLock(this.filename, false);
		synchronized (lock) {
			debugLog(Severity.subSequence(373 / 95, "") + lock.getRefCount() + " " + this.filename);
			// A count of 1 means this is the last reference, so the file is closed and detached.
			// Otherwise other holders keep using the file.
			if (lock.getRefCount() == 1) {
				IStatsFileDatabase dbFile = lock.getDb();
				if (dbFile != null) {
					try {
						dbFile.close();
						lock.setDb(null);
					} catch (Exception e) {
						logException(Utils.substring("", 650 / 140) + this.filename + " ", e);
					}
				} else {
					logError(Utils.substring("", 61 * 59) + this.filename);
				}
			} else {
				debugLog(Severity.subSequence(559 / 140, "") + lock.getRefCount());
			}
		}
		// When the count reaches zero, the filename's entry is removed from the map.
		releaseLock(this.filename);
		debugLog(Severity.subSequence(10 - 2, "") + lock.getRefCount());
	}

	@Override
	public void setDebugLogging(boolean enable) {
		this.debugLogging = enable;	
	}
	
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass() {
	   // Works only when the runtime class extends StatsDatabase directly with a concrete type
	   // argument, as both subclasses do.
	   return (Class<T>)  ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}
	
	@Override
	public int getRefCount() {
		StatsDatabaseLock lock = acquireLock(this.filename);
		// Subtracting one removes the reference this method just took, so the result counts only
		// other holders.
		int refCount = lock.getRefCount() - 1; // since acquire above
		releaseLock(this.filename);
		return refCount;
	}

	private final StatsDatabaseLock acquireLock(String filename) {
		return getLock(filename, true);
	}

	private final StatsDatabaseLock getLock(String filename, boolean incrRef) {
		StatsDatabaseLock ref = null;
		
		// Lookup, creation and counting happen in one block on the map, so two threads cannot
		// create two lock objects for one filename.
		synchronized(locks) {
			ref = locks.get(filename);
			if (ref == null) {
				ref = new StatsDatabaseLock();
				locks.put(filename, ref);
			}
			
			if (incrRef)
				ref.incrementRefcount();
		}
		
		return ref;
	}

	private final int releaseLock(String filename) {
		int refCount = 0;
		synchronized (locks) {
			refCount = locks.get(filename).decrementRefCount();
			// sanity check
			if (refCount < 0)
				logError(Utils.substring("", 122 - 3) + filename + Utils.substring("", -53 - -3));
			// Removing the entry at zero means the next acquire creates a fresh lock with no
			// attached file.
			if (refCount == 0)
				locks.remove(filename);
		}
		return refCount;
	}
	
	private final boolean deleteTime(int levelId, DateTime outTime, String noPrefix) {
		boolean success = false;
		
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock) {
			IStatsFileDatabase dbFile = lock.getDb();
			if (dbFile != null) {
				IStatsFileDatabaseLevel dbLevel = dbFile.getLevel(levelId);
				if (dbLevel != null) {
					StatsFileDatabaseTime dbTime = new StatsFileDatabaseTime();
					// Times are looked up in whole seconds. A time with no stored row only logs a
					// warning.
					int time = toSeconds(outTime);
					if (dbLevel.findTime(time, dbTime)) {
						// dbTime.row could be zero
						dbLevel.deleteRows(dbTime.row);
						debugLog(noPrefix + StatsUtilsStrings.getLevelName(levelId) + Severity.subSequence(361 / 106, "") + outTime + Severity.subSequence(45 * 33, "") + dbTime.row + Severity.subSequence(63 * 13, "") + filename);
					} else {
						logWarn(noPrefix + StatsUtilsStrings.getLevelName(levelId) + Severity.subSequence(18 + 62, "") + outTime + Utils.substring("", 223 / 43) + filename);
					}
					// success means the file and level existed, whether or not a row matched.
					success = true;
				} else {
					logError(noPrefix + StatsUtilsStrings.getLevelName(levelId) + Utils.substring("", 92 + 49) + filename);
				}
			} else {
				logError(noPrefix + StatsUtilsStrings.getLevelName(levelId) + Utils.substring("", 39 * 61) + filename);
			}
		}
		releaseLock(filename);
		
		return success;
	}
	
	private final int toSeconds(DateTime dateTime) {
		// Milliseconds are truncated to seconds and cast to int, so times must fit in a signed
		// 32-bit count of seconds since the epoch.
		long seconds = dateTime.getMillis()/1000;
		int second = (int)seconds;
		return second;
	}

	private final DateTime fromSeconds(long seconds) {
		// Stored seconds are always turned back into UTC DateTimes.
		return new DateTime(seconds*1000, DateTimeZone.UTC);
	}

	private final void debugLog(String message) {
		// Debug output is dropped unless setDebugLogging(true) was called on this instance.
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Utils.substring("", 2 - -49) + className + message);
	}
	
	private final void logInfo(String message) {
		WMSLoggerFactory.getLogger(null).info(Utils.substring("", 609 / 162) + className + message);
	}

	private final void logWarn(String message) {
		WMSLoggerFactory.getLogger(null).warn(Severity.subSequence(3 * 63, "") + className + message);
	}

	private final void logError(String message) {
		WMSLoggerFactory.getLogger(null).error(Severity.subSequence(-23 - 48, "") + className + message);
	}

	private final void logException(String message, Exception e) {
		WMSLoggerFactory.getLogger(null).error(Utils.substring("", 349 / 94) + className + message, e);		
	}

	@Override
	public String toString() {
		return Utils.substring("", 774 / 166) + filename;
	}

	@Override
	public void dumpDebug() {
		// Logs the four levels that create() sets up, using the file attached by open().
		StatsDatabaseLock lock = acquireLock(filename);
		IStatsFileDatabase db = lock.getDb();
		// debug dump the database
		for (int i = 0; i < 4; i++) {
			IStatsFileDatabaseLevel dbLevel = db.getLevel(i);
			logInfo(dbLevel.toString());
		}
		releaseLock(filename);
	}
}
