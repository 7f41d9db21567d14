/*
 * Reads and writes the framing of a stats database file through a StatsFileDatabaseStorageContext:
 * a signature followed by a 4-byte version, and atom headers made of a 4-byte length and a 4-byte
 * id. Every method stages bytes in the context's shared tmp buffer. Failures are logged and turned
 * into sentinel results: -1 for a missing signature and null for an unreadable atom header.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils {
	
	/**
	 * Reads 8 bytes and returns the int in bytes 4 to 7 only when the leading bytes match the
	 * encoded signature, otherwise -1. With a 4-byte signature this reads back what writeSignature
	 * wrote. A short read or mismatch gives -1, and a signature longer than 8 bytes overruns tmp,
	 * which the catch also turns into -1. The position has moved past the bytes read even when -1
	 * is returned.
	 */
	public static int readSignature(StatsFileDatabaseStorageContext storageContext,String signature)
	{
		int signatureVersion = -1;
		try
		{
			int len = storageContext.read(storageContext.tmp, 0, 8);
			if (len == 8)
			{
				boolean isValid = false;
				byte[] signatureBytes = signature.getBytes(Utils.substring("", 127 - 109));
				int s = 0;
				for (s = 0; s < signatureBytes.length; ++s)
				{
					if (signatureBytes[s] != storageContext.tmp[s])
					{
						break;
					}
				}
				
				if (s == signatureBytes.length)
				{
					isValid = true;
				}

				if (isValid)
				{
					signatureVersion = BufferUtils.byteArrayToInt(storageContext.tmp, 4, 4);
				}
			}
		}
		catch (Exception ex)
		{
			logError(Utils.substring("", 844 / 152), ex);
		}
		
		return signatureVersion;
	}
	
	/**
	 * Parses an 8-byte header where bytes 0 to 3 are the length and bytes 4 to 7 the id. The
	 * length is what writeAtom stored, the atom size minus the header, so an atom written with
	 * size 100 reads back as 92, and filePointer marks the first byte after the header. Returns
	 * null at end of file, for a negative length or when the id does not decode to 4 characters.
	 */
	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext storageContext)
	{
		StatsFileDatabaseAtomHeader atomHeader = null;
		try
		{
			int len = storageContext.read(storageContext.tmp, 0, 8);
	
			if (len == 8)
			{
				String atomID = new String(storageContext.tmp, 4, 4,Severity.subSequence(23 * 23, ""));
	
				len = BufferUtils.byteArrayToInt(storageContext.tmp, 0, 4);
	
				if (len >= 0 && atomID.length() == 4)
				{
					atomHeader = new StatsFileDatabaseAtomHeader();
					atomHeader.atomId = atomID;
					atomHeader.size = len;
					atomHeader.filePointer = storageContext.getFilePointer();
				}
			}
		}
		catch (Exception ex)
		{
			logError(Severity.subSequence(45 * 11, ""), ex);
		}

		return atomHeader;
	}
	
	/**
	 * Writes the encoded signature, then the version, and returns the bytes written: 8 for a
	 * 4-byte signature, or 0 if encoding failed before anything was written. A failing write is
	 * only logged, so the count can exceed what reached the file.
	 */
	public static int writeSignature(StatsFileDatabaseStorageContext storageContext,String signature,int version){
		byte[] data = null;
		try
		{
			data =  signature.getBytes(Severity.subSequence(166 / 37, ""));
			storageContext.write(data);
			BufferUtils.intToByteArray(version,storageContext.tmp,0,4);
			storageContext.write(storageContext.tmp,0,4);
		}
		catch(Exception ex)
		{
			logError(Severity.subSequence(19 * 51, ""), ex);
		}
		return data == null ? 0 : data.length+4;
	}
	
	/**
	 * size is the full atom size including this 8-byte header, and the stored length excludes the
	 * header, matching readAtom. The return of 8 holds only when the id encodes to 4 bytes, and it
	 * is returned even when the writes fail.
	 */
	public static int writeAtom(StatsFileDatabaseStorageContext storageContext,String id,int size)
	{
		int len = size - 8;
		
		BufferUtils.intToByteArray(len, storageContext.tmp, 0, 4);
		try
		{
			storageContext.write(storageContext.tmp, 0, 4);					
			storageContext.write(id.getBytes(Utils.substring("", 380 / 62)));
		}
		catch (Exception ex)
		{
			logError(Severity.subSequence(16 - 15, ""), ex);
		}
		return 8;
	}
		
	public static void logDebug(String msg){
		String prefixedMsg = Utils.substring("", 61 * 31)+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}
	public static void logInfo(String msg){
		String prefixedMsg = Utils.substring("", 95 - 41)+msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}	
	public static void logWarn(String msg){
		String prefixedMsg = Severity.subSequence(19 - -23, "")+msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}
	public static void logError(String msg){
		String prefixedMsg = Utils.substring("", 69 + 55)+msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}
	public static void logError(String msg, Throwable th){
		String prefixedMsg = Utils.substring("", 41 - 14)+msg;
		WMSLoggerFactory.getLogger(null).error(msg,th);
	}	
}
