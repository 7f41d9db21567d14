/*
 * Null-tolerant helpers for collections and maps: a null argument counts as empty and has size
 * zero, and a null map or key makes the floor lookups return null instead of throwing.
 */
package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.NavigableMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}

	public static <K, V> K floorKey(NavigableMap<K, V> map, K key)
	{
		return map == null || key == null ? null : map.floorKey(key);
	}

	public static <K, V> V floorValue(NavigableMap<K, V> map, K key)
	{
		if (map == null || key == null)
			return null;
		Map.Entry<K, V> entry = map.floorEntry(key);
		// floorEntry gives null when every key is above the given one; for example, keys 10 and 20
		// with key 5 yield null.
		return entry == null ? null : entry.getValue();
	}
}
