/*
 * Gives an atom its own type; QTAtom's constructor does all the work.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(QTAtom atom)
	{
		super(atom);
	}
}
