/*
 * Wraps an atom as its own type and adds nothing to QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomedts extends QTAtom
{
	public QTAtomedts(QTAtom atom)
	{
		super(atom);
	}
}
