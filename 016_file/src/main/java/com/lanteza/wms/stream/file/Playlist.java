/*
 * Ordered playlist nodes; each method locks on the playlist itself.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

// the streams a file play stream plays one after the other
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized PlaylistNode get(int index)
	{
		// An index outside the list gives null, not an exception.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}

	public synchronized void remove(String name)
	{
		// Counts down so that removing a match shifts only nodes already checked; every node of
		// that name is removed.
		for (int i = nodes.size() - 1; i >= 0; i--)
		{
			if (nodes.get(i).getName().equals(name))
				nodes.remove(i);
		}
	}
}
