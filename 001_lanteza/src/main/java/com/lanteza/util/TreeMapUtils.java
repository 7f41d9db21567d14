/*
 * Helpers over NavigableMap: subMapCopy copies a key range into a new TreeMap, and ceilingKey
 * returns the smallest key at or above the given one, or null.
 */
package com.lanteza.util;

import java.util.NavigableMap;
import java.util.TreeMap;

public class TreeMapUtils
{
	public static <K, V> TreeMap<K, V> subMapCopy(NavigableMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}

	public static <K, V> K ceilingKey(NavigableMap<K, V> map, K key)
	{
		return map.ceilingKey(key);
	}
}
