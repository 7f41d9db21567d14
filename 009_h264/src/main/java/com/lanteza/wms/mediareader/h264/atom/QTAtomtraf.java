/*
 * Wraps an atom as its own type, with no fields beyond QTAtom.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(QTAtom atom)
	{
		super(atom);
	}
}
