package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * State of one elementary stream PID while it is wrapped into MPEG-TS packets: the values of the next PES packet
 * and the 4 bit continuity counter of the PID.
 */
public class CupertinoTransportStreamPIDContext
{
	public int pid = 0;
	public int streamId = 0;
	public long pts = -1;
	public long dts = -1;
	public long pcr = -1;
	public boolean sendZeroLengthPES = false;
	public boolean signalSyncFrame = false;
	public int continuityCounter = 0;

	public void resetContinuity()
	{
		continuityCounter = 0;
	}
}
