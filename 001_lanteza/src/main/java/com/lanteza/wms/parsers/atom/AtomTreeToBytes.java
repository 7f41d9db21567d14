package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;

/**
 * Writes a tree of atoms back to MP4 boxes: the root atom of AtomBytesToTree.bytesToAtoms (no type)
 * is written as its children alone.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (atom.getId() == null || atom.getId().length() == 0)
		{
			for (IAtom child : atom.getAtoms())
				write(out, child);
		}
		else
			write(out, atom);
		return out.toByteArray();
	}

	private void write(ByteArrayOutputStream out, IAtom atom)
	{
		byte[] payload = atom.getData();
		if (payload == null)
		{
			ByteArrayOutputStream children = new ByteArrayOutputStream();
			for (IAtom child : atom.getAtoms())
				write(children, child);
			payload = children.toByteArray();
		}
		byte[] header = new byte[8];
		BufferUtils.intToByteArray(payload.length + 8, header, 0, 4);
		System.arraycopy(atom.getId().getBytes(), 0, header, 4, 4);
		out.write(header, 0, 8);
		out.write(payload, 0, payload.length);
	}
}
