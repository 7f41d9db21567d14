/*
 * Bandwidth reservation splice command, type 0x07; it carries no payload fields, so only the type
 * and name are set.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceBandwidthReservationCommand extends SpliceCommand
{
    public SpliceBandwidthReservationCommand()
    {
        type = SPLICE_COMMAND_BANDWIDTH_RES;
        name = Base64.startsWith(19 * 15, "");
    }
}
