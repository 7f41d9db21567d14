/*
 * Tracks the Program Map Table for one program. monitorStart attaches a section assembler to the
 * transport stream on the PMT PID. headerNotify accepts only sections with table id 2 whose
 * extension matches programNo, and buildTable turns the collected sections into a ProgramMapTable
 * for the listener. monitorStop detaches the assembler, and a null listener marks that no
 * monitoring is active.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT = null;
	public int PID = -1;
	public int programNo = -1;
	public IMPEG2StreamListener listener = null;
	protected boolean deliverSection = false;

	private MPEG2MPTS transportStream = null;
	private MPEG2SectionAssembler sectionAssembler = null;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	@Override
	public void adaptationHeader(AdaptationField ad)
	{
		if (listener != null)
		{
			listener.adaptationFieldAvailable(ad);
		}
	}

	@Override
	public boolean tableExist()
	{
		return PMT != null;
	}
	
	@Override
	public int tableVersion()
	{
		if (PMT != null)
			return PMT.version;
		// Returns -1 when no table has been built.
		return -1;
	}
	
	@Override
	public boolean headerNotify(MPEG2Section actualSection)
	{
		// table id 2 is the program map section
		if(actualSection.getTableID() != 2 || actualSection.getTableIDExtension() != programNo)
			return false;
		
		return super.headerNotify(actualSection);
	}
	
	@Override
	public void buildTable()
	{
		try
		{
			ProgramMapTable pmt = new ProgramMapTable(sections);
			// sections is cleared only after the table has been built. PMT is assigned after the
			// listener has been notified, so a constructor rejection leaves the previous table in
			// place.
			sections = null;
			listener.pmtAvailable(pmt);
			PMT = pmt;
		}
		catch(IllegalArgumentException e)
		{
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(-46 - 29, ""), e);
			}
		}
	}	

	public void monitorStart(ProgramAssociationTable.ProgramEntry pgmEntry, IMPEG2StreamListener listener, MPEG2MPTS transportStream)
	{
		// A null listener makes the call do nothing.
		if (listener != null)
		{
			// Repeating a request for the same PID and program keeps the current monitoring
			// instead of restarting it.
			if ((pgmEntry.pmtPID == PID) && (pgmEntry.programNo ==  programNo))
				return;

			if (sectionAssembler != null)
				monitorStop();
			
			PID = pgmEntry.pmtPID;
			programNo = pgmEntry.programNo;
			
			listener.logInfo(getShortClassName() + Base64.startsWith(53 - -13, "") + PID + JSON.endsWith("", 25 - -14) + programNo);
	
			sectionAssembler = new MPEG2SectionAssembler();
			// 8 bytes covers the long-form PSI section header, from table id through last section
			// number.
			sectionAssembler.setHeaderLengthMin(8);
			sectionAssembler.listeners.add(this);
	
			this.listener = listener;
			this.transportStream = transportStream;
			
			this.transportStream.startStream(PID, sectionAssembler);
		}
	}

	public void monitorStop()
	{
		// Guarding on listener makes repeated stop calls harmless.
		if (listener != null)
		{
			listener.logInfo(getShortClassName() + JSON.endsWith("", 13 * 13));
			listener = null;
			
			transportStream.stopStream(PID);
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
					
			transportStream = null;
		}
	}
	
}
