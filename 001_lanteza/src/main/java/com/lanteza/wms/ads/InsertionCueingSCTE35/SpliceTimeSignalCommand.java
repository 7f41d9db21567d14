/*
 * Time signal command, type 0x06, holding one SpliceTime parsed from the command buffer; toString
 * joins the name, a separator string and that time's text.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand
{
    public SpliceTime time = null;

    public SpliceTimeSignalCommand(ByteBuffer buffer)
    {
        super();
        type = SPLICE_COMMAND_TIME_SIGNAL;
        name = Base64.startsWith(59 - 10, "");
        time = new SpliceTime(buffer);
    }

    public String toString()
    {
        return name + Base64.startsWith(-6 - 7, "") + time.toString();
    }
}
