/*
 * Parses one splice event from a ByteBuffer, in either the insert form or the schedule form, as
 * chosen by isInsertCommand. The constructor reads in wire order: event id and cancel flag, then,
 * unless cancelled, the flag byte, an optional program splice time, optional per-component times
 * keyed by component tag, an optional break duration, and finally the program id and avail counts.
 * The inner classes BreakDuration and ComponentSpliceTime read their sub-fields from the same
 * buffer, advancing its position for the code that follows.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceEvent
{
    public class BreakDuration
    {
        boolean autoReturn = false;
        long duration = 0;

        public BreakDuration(ByteBuffer buffer)
        {
            super();
            byte b = buffer.get();
            // The top bit is autoReturn, and bit 0 is bit 32 of a 33-bit duration whose low 32
            // bits come from the next int, read unsigned. For example, 0x81 followed by 0xFFFFFFFF
            // gives autoReturn true and duration 0x1FFFFFFFF.
            autoReturn = (b & 0x80) == 0x80;
            duration  = ((long) (b & 0x01) << 32);
            duration += (buffer.getInt() & 0xffffffffL);
        }
    }

    public class ComponentSpliceTime
    {
        public int componentTag = 0;
        public SpliceTime spliceTime = null;

        public ComponentSpliceTime(ByteBuffer buffer, boolean isInsertCommand)
        {
            super();
            componentTag = buffer.get();
            // The insert form reads a SpliceTime from the buffer itself, while the schedule form
            // reads a 4-byte value first and builds the time from it.
            if (isInsertCommand == true)
            {
                spliceTime = new SpliceTime(buffer);
            }
            else
            {
                spliceTime = new SpliceTime(buffer.getInt() & 0xffffffff);
            }
        }    
    }

    public int eventID = 0;
    public boolean cancel = false;
    public boolean outOfNetwork = false;
    public boolean programSplice = false;
    public boolean durationFlag = false;
    public boolean spliceImmediate = false;
    public SpliceTime spliceTime;
    public Map<Integer, ComponentSpliceTime> componentSplices = new HashMap<Integer, ComponentSpliceTime>();
    public BreakDuration breakDuration = null;
    public int programID = -1;
    public int availNum = 0;
    public int availsExpected = 0;

    public SpliceEvent(ByteBuffer buffer, boolean isInsertCommand)
    {
        super();
        eventID = buffer.getInt();
        // When the cancel bit is set, nothing more is read and every other field keeps its
        // default, so the buffer advances by only 5 bytes.
        cancel =  (buffer.get() & 0x80) == 0x80;
        if(!cancel)
        {
            byte b = buffer.get();
            outOfNetwork = (b & 0x80) == 0x80;
            programSplice = (b & 0x40) == 0x40;
            durationFlag = (b & 0x20) == 0x20;
            if(isInsertCommand)
            {
                // spliceImmediate exists only in the insert form; when it is set, no time is read
                // even for a program splice.
                spliceImmediate = (b & 0x10) == 0x10;
                if (programSplice == true && spliceImmediate == false)
                {
                    spliceTime = new SpliceTime(buffer);
                }
            }
            else
            {
                if (programSplice)
                {
                    spliceTime = new SpliceTime(buffer.getInt() & 0xffffffff);
                }
            }

            // Per-component times appear only when the event is not a program splice; a count of 0
            // reads none.
            if (programSplice == false)
            {
                byte componentCount = buffer.get();
                for(int i=0;i<componentCount;i++)
                {
                    ComponentSpliceTime cst = new ComponentSpliceTime(buffer, isInsertCommand);
                    // Entries are keyed by component tag, so a repeated tag replaces the earlier
                    // entry.
                    componentSplices.put(cst.componentTag, cst);
                }
            }

            if (durationFlag)
            {
                breakDuration = new BreakDuration(buffer);
            }

            // These three fields are read for every non-cancelled event after all optional parts,
            // so each optional part must consume exactly its own bytes.
            programID = buffer.getShort();
            availNum = buffer.get();
            availsExpected = buffer.get();
        }
    }
}
