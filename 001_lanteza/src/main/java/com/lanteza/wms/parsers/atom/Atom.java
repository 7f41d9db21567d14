package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One ISO base media box: a container holds child atoms, any other atom holds its payload
 * (the bytes after the 8-byte size/type header).
 */
public class Atom implements IAtom
{
	private String id = null;
	private byte[] data = null;
	private List<IAtom> atoms = new ArrayList<IAtom>();

	public Atom(String id, byte[] data)
	{
		this.id = id;
		this.data = data;
	}

	public String getId()
	{
		return id;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public List<IAtom> getAtoms()
	{
		return atoms;
	}

	public IAtom getAtom(String id)
	{
		return getAtom(id, null);
	}

	// first child of the given type whose payload starts with guid (uuid atoms), any payload when guid is null
	public IAtom getAtom(String id, byte[] guid)
	{
		for (IAtom atom : atoms)
		{
			if (atom.getId().equals(id) && (guid == null || BufferUtils.startsWith(atom.getData(), guid)))
				return atom;
		}
		return null;
	}

	public void addAtom(IAtom atom)
	{
		atoms.add(atom);
	}

	public void removeAtom(String id, byte[] guid)
	{
		IAtom atom = getAtom(id, guid);
		if (atom != null)
			atoms.remove(atom);
	}

	public String toString()
	{
		return "[" + id + " size:" + (data == null ? atoms.size() + " atoms" : data.length + " bytes") + "]";
	}
}
