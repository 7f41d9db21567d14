/*
 * Wraps one RandomAccessFile for the stats file database, reading and writing fixed-width
 * integers, raw rows and zero padding at the current file position while counting bytes and calls
 * in each direction. The file is attached with setFileIO. Until then read and write return or do
 * nothing, while the other methods hit a null and log it. Most methods catch their exceptions, log
 * them through logError and return 0 or the requested length, so callers do not see I/O failures.
 * The public 8-byte tmp buffer is shared scratch space used here and by StatsFileDatabaseUtils, so
 * concurrent use of one context would mix values.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class StatsFileDatabaseStorageContext {
	
	/**
	 * Source of zero bytes for writePadding. Nothing in this class writes to it, so it stays all
	 * zeros, and its 5120-byte length caps how much one write call covers.
	 */
	private static byte[] paddingBytes = new byte[5120];
	
	/**
	 * Scratch buffer for up to 8 bytes. writeInt, writeLong, writeField, readLong(int) and the
	 * utility methods overwrite it, so its contents hold only until the next such call.
	 */
	public byte[] tmp = new byte[8];
	
	private RandomAccessFile fileIO = null;
	
	/**
	 * Running totals since construction, where sizes are byte counts and counts are numbers of
	 * calls. They are never reset here and, as ints, wrap past Integer.MAX_VALUE.
	 */
	private int readSize = 0;
	private int readCount = 0;	
	private int writeSize = 0;
	private int writeCount = 0;

	public StatsFileDatabaseStorageContext() {
	}

	/**
	 * Returns 0 both when no file is attached and when the position lookup fails, so 0 does not
	 * prove the file is at its start.
	 */
	public long getFilePointer() {
		try{
			if(fileIO == null)
				return 0L;
			return fileIO.getFilePointer();
		}
		catch(Exception ex)
		{
			logError(Utils.substring("", -31 - 43), ex);
		}
		return 0L;
	}

	public void seek(long position) {
		try{
			fileIO.seek(position);
		}
		catch(Exception ex)
		{
			logError(Severity.subSequence(57 * 59, ""), ex);
		}
	}

	/**
	 * RandomAccessFile.readInt reads 4 big-endian bytes. On end of file or error this logs, leaves
	 * the counters unchanged and returns 0.
	 */
	public int readInt() {
		int v = 0;
		try{
			v = fileIO.readInt();
			readSize += 4;
			readCount++;
		}
		catch(Exception ex)
		{
			logError(Severity.subSequence(25 + 125, ""), ex);
		}
		return v;
	}

	/**
	 * Reads numberOfBytes, at most 8 (the size of tmp), into tmp and decodes them with
	 * BufferUtils, so it pairs with writeField using the same length. More than 8 makes the read
	 * throw and the catch returns 0; the byte count from read is replaced by the decoded value.
	 */
	public long readLong(int numberOfBytes){
		long v = 0;
		try{
			v = fileIO.read(tmp,0,numberOfBytes);
			v = BufferUtils.byteArrayToLong(tmp,0,numberOfBytes);
			readSize += numberOfBytes;
			readCount++;
		}
		catch(Exception ex)
		{
			logError(Utils.substring("", 11 - -62), ex);
		}
		return v;
	}
	
	public long readLong(){
		long v = 0;
		try{
			v = fileIO.readLong();
			readSize += 8;
			readCount++;
		}
		catch(Exception ex)
		{
			logError(Severity.subSequence(1 + 55, ""), ex);
		}
		return v;
	}
	
	/**
	 * Moves by seeking instead of reading, so no counters change. The return is the measured
	 * distance: at position 100 with numBytes 16 it is 16. A seek to a negative position throws
	 * and yields 0, while seeking past the end is allowed and does not grow the file.
	 */
	public int skip(int numBytes){
		int v = 0;
		try{
			long fp1 = getFilePointer();
			fileIO.seek(fp1+numBytes);
			long fp2 = getFilePointer();
			v = (int)(fp2-fp1);			
		}
		catch(Exception ex)
		{
			logError(Utils.substring("", 39 + 24), ex);
		}		
		return v;
	}

	/**
	 * readSize grows by data.length, not by length or by the count read returns.
	 */
	public void readRow(byte[] data,int offset,int length) {
		try{
			fileIO.read(data,offset,length);
			readSize += data.length;		
			readCount++;
		}
		catch(Exception ex)
		{
			logError(Utils.substring("", 47 - -22), ex);
		}
	}
	
	/**
	 * Returns data.length even when the write fails; only a successful write adds to the counters.
	 */
	public int writeRow(byte[] data) {
		try{
			fileIO.write(data,0,data.length);
			writeSize += data.length;
			writeCount++;
		}
		catch(Exception ex)
		{
			logError(Utils.substring("", 27 - 46), ex);
		}
		return data.length;
	}
	
	/**
	 * Encodes value into length bytes of tmp and writes them, so readLong(int) with the same
	 * length reads it back. Returns length whether or not the write succeeded.
	 */
	public int writeField(long value,int length){
		BufferUtils.longToByteArray(value, tmp, 0, length);
		try{
			fileIO.write(tmp,0,length);
			writeSize += length;
			writeCount++;
		}
		catch(Exception ex)
		{
			logError(Severity.subSequence(-66 - -51, ""), ex);
		}
		return length;
	}
	
	/**
	 * Encodes with BufferUtils rather than RandomAccessFile.writeInt, and returns 4 even on
	 * failure.
	 */
	public int writeInt(int i) {
		BufferUtils.intToByteArray(i, tmp, 0, 4);
		try{		
			fileIO.write(tmp,0,4);
			writeSize += 4;
			writeCount++;
		}
		catch(Exception ex)
		{
			logError(Utils.substring("", 96 - 23), ex);
		}
		return 4;
	}

	public int writeLong(long i) {
		BufferUtils.longToByteArray(i, tmp, 0, 8);
		try{		
			fileIO.write(tmp,0,8);
			writeSize += 8;
			writeCount++;
		}
		catch(Exception ex)
		{
			logError(Utils.substring("", 12 - 38), ex);
		}
		return 8;
	}	

	/**
	 * Writes numberOfBytes zeros in chunks of at most 5120, so 12000 becomes writes of 5120, 5120
	 * and 1760 and adds 3 to writeCount. The loop body runs once before the test, so 0 still makes
	 * one empty write and counts it, and a negative value makes write throw, which is logged.
	 */
	public int writePadding(int numberOfBytes)
	{
		int origNumberOfBytes = numberOfBytes;
		try{		
			do
			{
				int n = numberOfBytes;
				if (n > paddingBytes.length)
					n = paddingBytes.length;				
				fileIO.write(paddingBytes, 0, n);
				writeSize += n;
				writeCount++;
				numberOfBytes -= n;
			}
			while(numberOfBytes > 0);
			
		}
		catch(Exception ex)
		{
			logError(Severity.subSequence(63 * 51, ""), ex);
		}
		
		return origNumberOfBytes;
	}

	
	/**
	 * Unlike the methods above, read and write pass IOException to the caller and do nothing when
	 * no file is attached.
	 */
	public int read(byte[] data) throws IOException {
		return read(data,0,data.length);
	}
	/**
	 * Returns what RandomAccessFile.read returns, which is -1 at end of file or possibly fewer
	 * than length, yet readSize always grows by length. Without a file it returns 0, which a
	 * caller comparing against the requested length sees as a short read.
	 */
	public int read(byte[] data,int offset,int length) throws IOException {
		if (fileIO != null) {
			int v_ret = fileIO.read(data, offset, length);
			readCount++;
			readSize += length;
			return v_ret;
		}
		return 0;
	}
	public void write(byte[] data) throws IOException {
		write(data,0,data.length);
	}
	public void write(byte[] data,int offset,int length) throws IOException {
		if (fileIO != null) {
			fileIO.write(data,offset,length);
			writeSize += length;
			writeCount++;			
		}
	}
	
	public RandomAccessFile getFileIO() {
		return fileIO;
	}

	/**
	 * Only stores the reference: the context neither opens nor closes the file, and the counters
	 * are not reset.
	 */
	public void setFileIO(RandomAccessFile fileIO) {
		this.fileIO = fileIO;
	}

	public int getReadSize() {
		return readSize;
	}

	public int getReadCount() {
		return readCount;
	}

	public int getWriteSize() {
		return writeSize;
	}

	public int getWriteCount() {
		return writeCount;
	}
	
	/**
	 * Each log helper passes msg unchanged to the logger from WMSLoggerFactory.getLogger(null);
	 * logDebug logs at info level.
	 */
	public static void logDebug(String msg){
		String prefixedMsg = Utils.substring("", 74 - 5)+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	public static void logInfo(String msg){
		String prefixedMsg = Utils.substring("", 83 + 112)+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}	
	public static void logWarn(String msg){
		String prefixedMsg = Utils.substring("", 2 + 65)+msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	public static void logError(String msg){
		String prefixedMsg = Utils.substring("", 130 / 31)+msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	public static void logError(String msg, Throwable th){
		String prefixedMsg = Severity.subSequence(43 * 27, "")+msg;
		WMSLoggerFactory.getLogger(null).error(msg,th);
	}
}
