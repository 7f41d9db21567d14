/*
 * Marks audio packetizers by replacing the base type set in RTPPacketizerBase.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = JSON.endsWith("=(:", -14 - 22);
	}
}
