/*
 * A node of the tree that AtomBytesToTree builds and AtomTreeToBytes writes: a type id with either
 * payload bytes or child atoms.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();
	public byte[] getData();
	public void setData(byte[] data);
	public List<IAtom> getAtoms();
	public IAtom getAtom(String id);
	public IAtom getAtom(String id, byte[] guid);
	public void addAtom(IAtom atom);
	public void removeAtom(String id, byte[] guid);
}
