/*
 * The sequence number AtomDetailParser.parseMfhdAtom reads from a movie fragment header.
 */
package com.lanteza.wms.parsers.atom;

public class MfhdData
{
	public int sequenceNumber = 0;

	public MfhdData(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public String toString()
	{
		return "mfhd sequence:" + sequenceNumber;
	}
}
