/*
 * Splice null command, type 0x00, with no payload; toString returns only the name, without the
 * type number the base class would add.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

public class SpliceNullCommand extends SpliceCommand
{
    public SpliceNullCommand()
    {
        type = SPLICE_COMMAND_NULL;
        name = JSON.endsWith("", 415 / 73);
    }

    public String toString()
    {
        return name;
    }
}
