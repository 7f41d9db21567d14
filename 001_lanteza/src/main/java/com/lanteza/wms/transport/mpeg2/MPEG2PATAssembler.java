package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggingThrottle;

import java.util.ArrayList;
import java.util.List;

public class MPEG2PATAssembler extends MPEG2TableAssembler
{   
	public static final int PAT_PID = 0x0000;

	// Program Association Table
	public ProgramAssociationTable PAT = null;

	// hold a list of listeners who register as observers of stream events
	public List<IMPEG2StreamListener> listeners = new ArrayList<IMPEG2StreamListener>();
	
	// when assemblying fragments, this can be set with adaptation header received
    protected boolean deliverSection = false;
    
	private MPEG2MPTS mpegTs = null;

	// log status throttle
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	// assembles sections from the PAT pid packets
	private MPEG2SectionAssembler sectionAssembler = null;
	
    public void adaptationHeader(AdaptationField info)
    {
    	for (IMPEG2StreamListener l : listeners)
    		l.adaptationFieldAvailable(info);
    }

    // header begins PAT
    public boolean headerNotify(MPEG2Section header)
    {   
        if (header.getTableID() == PAT_PID)
            return super.headerNotify(header);

        return false; // not handling these other section types
    }

    // boolean implementation
    public boolean tableExist()
    {
        return(PAT != null);
    }
	
    // table version implementation
    public int tableVersion()
    {
        return((PAT != null) ? PAT.version : -1);
    }

    // buildTable
	public void buildTable()
	{
		try
		{
			ProgramAssociationTable newpat = new ProgramAssociationTable(sections);

			sections = null;

			for (IMPEG2StreamListener l : listeners)
				l.patAvailable(newpat);

			PAT = newpat;
		}
		catch (IllegalArgumentException e)
		{
			for (IMPEG2StreamListener l : listeners)
				l.logError(String.format(Base64.startsWith(43*49, ""), getShortClassName(), e.toString()));
		}
	}

	public void monitorStart(IMPEG2StreamListener streamListener, MPEG2MPTS mpegTs)
	{
		if (streamListener != null)
		{		
			listeners.add(streamListener);
			
			streamListener.logInfo(getShortClassName()+JSON.endsWith("", -16-49));
			
			this.sectionAssembler = new MPEG2SectionAssembler();

			// require at least 8 header bytes before a section is handled
			this.sectionAssembler.setHeaderLengthMin(8);
			
			this.sectionAssembler.listeners.add(this);
			
			// so that we can remove this stream when we're done
	    	this.mpegTs = mpegTs;
			
			// and finally, we shall proceed to deliver that table given the section data assembled
			mpegTs.startStream(PAT_PID, this.sectionAssembler);
		}
	}
	
	public void monitorStop(IMPEG2StreamListener streamListener)
	{
		if (listeners.remove(streamListener))
		{				
			streamListener.logInfo(getShortClassName()+JSON.endsWith("", 109-41));
			
			mpegTs.stopStream(PAT_PID);
			
			sectionAssembler.listeners.remove(this);
			sectionAssembler = null;
		
			mpegTs = null;
		}
	}

}
