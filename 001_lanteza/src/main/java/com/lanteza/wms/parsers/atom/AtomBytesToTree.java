/*
 * parseAtoms walks the boxes of a range in order, recursing into container types so the child
 * lists mirror the nesting, and gives every other box a copy of its payload. A box with a bad size
 * ends the walk at its level, keeping the boxes parsed before it.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses ISO base media (MP4) boxes into a tree of atoms: bytesToAtoms returns a root atom whose
 * children are the top level boxes, bytesToAtom the first box of the buffer.
 */
public class AtomBytesToTree
{
	/**
	 * Box types whose payload is parsed as child boxes instead of kept as bytes.
	 */
	public static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "dinf", "edts", "mvex", "moof", "traf", "mfra", "udta", "sinf", "schi"));

	public IAtom bytesToAtoms(byte[] bytes)
	{
		Atom root = new Atom("", null);
		parseAtoms(root, bytes, 0, bytes.length);
		return root;
	}

	public IAtom bytesToAtom(byte[] bytes)
	{
		Atom root = new Atom("", null);
		parseAtoms(root, bytes, 0, bytes.length);
		return root.getAtoms().isEmpty() ? null : root.getAtoms().get(0);
	}

	private void parseAtoms(Atom parent, byte[] bytes, int pos, int end)
	{
		while (pos + 8 <= end)
		{
			long size = BufferUtils.byteArrayToLong(bytes, pos, 4);
			String id = new String(bytes, pos + 4, 4);
			int headerSize = 8;
			// Size 1 means a 64-bit size follows the type, making a 16-byte header; size 0 means
			// the box runs to the end of the range.
			if (size == 1)
			{
				size = BufferUtils.byteArrayToLong(bytes, pos + 8, 8);
				headerSize = 16;
			}
			else if (size == 0)
				size = end - pos;
			// A size below the header or past the range stops parsing; e.g. size 4 at pos 0 ends
			// the loop at once.
			if (size < headerSize || pos + size > end)
				break;
			int dataStart = pos + headerSize;
			int dataEnd = (int)(pos + size);
			Atom atom;
			if (CONTAINERS.contains(id))
			{
				atom = new Atom(id, null);
				parseAtoms(atom, bytes, dataStart, dataEnd);
			}
			else
				atom = new Atom(id, Arrays.copyOfRange(bytes, dataStart, dataEnd));
			parent.addAtom(atom);
			pos = dataEnd;
		}
	}
}
