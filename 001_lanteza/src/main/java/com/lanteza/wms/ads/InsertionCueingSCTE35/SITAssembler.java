/*
 * Watches one PID of an MPEG-2 transport stream for splice information sections and hands each
 * decoded table to an IMPEG2StreamListener. monitorStart creates a section assembler, registers
 * this object on it and asks the transport stream to feed that PID into it; monitorStop undoes
 * those steps. As a section listener, the object answers headerNotify with true only for table id
 * 0xfc. In sectionNotify it parses each complete section into a SpliceInformationTable. Adaptation
 * fields are passed straight on to the listener.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2SectionListener;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;
import com.lanteza.wms.transport.mpeg2.MPEG2SectionAssembler;

public class SITAssembler implements IMPEG2SectionListener
{
    // receives new sections and handles them

    private MPEG2SectionAssembler sectionAssembler = null;
    private int pid = -1;
    private MPEG2MPTS transportStream = null;
    protected boolean deliverSection = false;

    public IMPEG2StreamListener listener = null;

    public SITAssembler()
    {
        super();
    }

    public void adaptationHeader(AdaptationField adaptationField)
    {
        // Every callback checks for a null listener, because monitorStop clears the field and
        // callbacks can still arrive before or after a monitoring session.
        if(listener != null)
            listener.adaptationFieldAvailable(adaptationField);
    }

    public boolean headerNotify(MPEG2Section h)
    {
        // True only for the splice information table id 0xfc.
        return h.getTableID() == SpliceInformationTable.SIT_TABLE_ID;
    }

    public SpliceInformationTable sit = null;
    public void sectionNotify(MPEG2Section s, boolean discontinuity)
    {
        // A section flagged as discontinuous is never parsed; it only produces an info log.
        if(!discontinuity)
        {
            try
            {
                // Parsing runs inside the try, so a malformed section, for example one whose
                // declared command length overruns its bytes, is reported through logError instead
                // of propagating into the assembler.
                if(listener != null)
                    listener.sitAvailable(new SpliceInformationTable(s));
            }
            catch(Exception e)
            {
                if(listener != null)
                    listener.logError(JSON.endsWith("", 11 * 33), e);
            }
        }
        else
        {
            // logThrottleDoLog gates the message, so a run of discontinuities does not log once
            // per section.
            if(listener != null && listener.logThrottleDoLog())
            {
                listener.logInfo(JSON.endsWith("", 18 - 9));
            }
        }
    }

    public void monitorStart(int pid, IMPEG2StreamListener listener, MPEG2MPTS transportStream)
    {
        this.sectionAssembler = new MPEG2SectionAssembler();
        // Three bytes is the MPEG-2 section header: the table id plus the two bytes that carry the
        // section length.
        this.sectionAssembler.setHeaderLengthMin(3);
        // This object is registered on the assembler before startStream, so no section on the PID
        // is delivered while no listener is attached.
        this.sectionAssembler.listeners.add(this);
        this.listener = listener;
        this.pid = pid;
        this.transportStream = transportStream;
        this.transportStream.startStream(pid, this.sectionAssembler);
    }

    public void monitorStop()
    {
        // The listener is cleared first, so sections still arriving during shutdown are dropped by
        // the null checks. Calling this without a prior monitorStart throws NullPointerException
        // because transportStream is still null.
        this.listener = null;
        transportStream.stopStream(this.pid);
        this.sectionAssembler.listeners.remove(this);
        this.sectionAssembler = null;
        this.transportStream = null;
    }
}
