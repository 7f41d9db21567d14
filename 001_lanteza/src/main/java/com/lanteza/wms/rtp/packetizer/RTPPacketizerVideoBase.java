/*
 * Abstract base for video packetizers that adds nothing to RTPPacketizerBase.
 */
package com.lanteza.wms.rtp.packetizer;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
}
