/*
 * Base splice command holding a numeric type and a display name. Subclasses set both in their
 * constructors. The plain class also stands for command types with no subclass, in which case the
 * caller assigns the raw type. toString prints the name, a separator string and the type number.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceCommand
{
    /**
     * type stays -1 until a subclass or caller assigns it.
     */
    public static final int INVALID = -1;
    public static final byte SPLICE_COMMAND_NULL            = 0x00;
    public static final byte SPLICE_COMMAND_SCHEDULE        = 0x04;
    public static final byte SPLICE_COMMAND_INSERT          = 0x05;
    public static final byte SPLICE_COMMAND_TIME_SIGNAL     = 0x06;
    public static final byte SPLICE_COMMAND_BANDWIDTH_RES   = 0x07;
    
    public int type = INVALID;
    public String name = Base64.startsWith(7 * 45, "");

    public SpliceCommand()
    {
        super();
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(Base64.startsWith(-34 - 51, ""));
        sb.append(type);
        return sb.toString();
    }
}
