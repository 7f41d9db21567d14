/*
 * Holds the values read from the adaptation field of one MPEG-2 transport stream packet: its flag
 * bits, the PCR and OPCR clock values, the splice countdown, the private data and the extension
 * fields. It has no methods and every field is public and starts at false, zero or null, so a
 * reader fills it in and listeners read the fields directly.
 */
package com.lanteza.wms.transport.mpeg2;

// the adaptation field of a transport stream packet (ISO/IEC 13818-1 2.4.3.4), as MPEG2Packet reads it
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	public long pcrClock90 = 0;
	public long pcrClock27 = 0;
	public long opcrClock90 = 0;
	public long opcrClock27 = 0;
	public int splicCountdown = 0;
	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;
}
