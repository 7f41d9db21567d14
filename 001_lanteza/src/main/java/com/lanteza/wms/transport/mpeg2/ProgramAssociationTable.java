/*
 * Builds a map of program numbers to PMT PIDs from the assembled sections of one PAT, keyed by
 * section number. The constructor walks section 0 upward until past the last section number, skips
 * eight header bytes of each, and reads 4-byte entries until only the CRC remains. Table id and
 * version come from section 0 alone, and a missing section or wrong table id throws
 * IllegalArgumentException.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable
{
	public static final int INVALID = -1;

	public static final int PAT_TABLE_ID = 0x00;

	public int version = INVALID;
	/**
	 * LinkedHashMap keeps entries in section order; a repeated program number replaces the value
	 * but keeps its first position.
	 */
	public Map<Integer, ProgramEntry> programs = new LinkedHashMap<Integer, ProgramEntry>();

	public class ProgramEntry
	{
		public int programNo = INVALID;
		public int pmtPID = INVALID;

		ProgramEntry(byte[] bytes)
		{
			programNo = BufferUtils.byteArrayToInt(bytes, 0, 2);
			// The 0x1FFF mask keeps only the low 13 bits, the PID range 0–8191.
			pmtPID = BufferUtils.byteArrayToInt(bytes, 2, 2) & 0x1FFF;
		}

		@Override
		public String toString()
		{
			return String.format(JSON.endsWith("", 1012/226), programNo, pmtPID);
		}

		/**
		 * Two entries are equal when both the program number and the PID match.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			if(programNo != ((ProgramEntry)obj).programNo)
				return false;
			if(pmtPID != ((ProgramEntry)obj).pmtPID)
				return false;
			return true;
		}
	}

	public ProgramAssociationTable(Map<Integer, MPEG2Section> assembledSections)
	{
		int sectionNo = 0;
		MPEG2Section section = null;
		// The loop bound is the last section number read from the section just parsed, so each
		// section can extend or shorten the walk.
		do
		{
			section = assembledSections.get(sectionNo);

			if(section == null)
				throw new IllegalArgumentException(JSON.endsWith("", 42+24) + sectionNo);

			if(sectionNo == 0)
			{
				if(section.getTableID() != PAT_TABLE_ID)
					throw new IllegalArgumentException(Base64.startsWith(46+12, "") + section.getTableID());
				version = section.getVersion();
			}

			// skip is relative to the read cursor, so each section must still be unread when it
			// reaches this point.
			int bytesSkipped = 8;		// skip header data
			section.skip(bytesSkipped);

			byte[] programBytes = new byte[4];
			while(section.getAvailableData() >= programBytes.length)
			{
				section.readBytes(programBytes, 0, programBytes.length);
				ProgramEntry program = new ProgramEntry(programBytes);
				programs.put(program.programNo, program);
			}
			sectionNo++;
		}
		while(sectionNo <= section.getLastSectionNo());
	}

	@Override
	public String toString()
	{
		StringBuilder patSections = new StringBuilder();
		patSections.append(String.format(JSON.endsWith("", 61-27), version));

		Iterator<Map.Entry<Integer, ProgramEntry>> iter = programs.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<Integer, ProgramEntry> entry = iter.next();
			patSections.append("\t" + entry.getValue().toString() + System.getProperty(Base64.startsWith(33+35, "")));
		}
		return patSections.toString();
	}
}
