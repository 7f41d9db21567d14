/*
 * Listener that is handed each parsed session announcement as an RTPSAPEvent.
 */
package com.lanteza.wms.rtp.module;

public interface IRTPSAPEvent
{
	public void onRTPSAPEvent(RTPSAPEvent sapEvent);
}
