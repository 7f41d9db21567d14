package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V>
{
	HashMap<K, ArrayList<V>> listsByKey = new HashMap<K, ArrayList<V>>();

	/**
	 * Returns all the values for a given key.
	 * @param key The key to get values for.
	 * @return The list of values for the given key.
	 */
	public ArrayList<V> get(K key)
	{
		return listsByKey.get(key);
	}
	
	/**
	 * Returns if there are any values in this map.
	 * @return True if there are no values in the map.
	 */
	public boolean isEmpty()
	{
		return listsByKey.isEmpty();
	}

	/**
	 * Add a new key/value to this map.
	 * @param key The key to add.
	 * @param value The value to add.
	 * @return The new size of the number of values for the given key.
	 */
	public int put(K key, V value)
	{
		if (listsByKey.containsKey(key))
		{
			ArrayList<V> currentValues = listsByKey.get(key);
			currentValues.add(value);
			return currentValues.size();
		}
		else
		{
			ArrayList<V> newValues = new ArrayList<V>();
			newValues.add(value);
			
			listsByKey.put(key, newValues);
			
			return newValues.size();
		}
	}

	/**
	 * Add a whole new map to this map.
	 * 
	 * @param newValues The new values to add.
	 */
	public void putAll(Map<K, ArrayList<V>> newValues)
	{
		for (K key : newValues.keySet())
		{
			for (V value : newValues.get(key))
			{
				put(key, value);
			}
		}
	}
	
	/**
	 * Remove a key with all of its values.
	 * @param key The key to remove with its values.
	 * @return A list of the removed values.
	 */
	public ArrayList<V> remove(K key)
	{
		return listsByKey.remove(key);
	}
	
	/**
	 * Remove a single value from a key.
	 * @param key The key to remove the value from.
	 * @param value The value to remove from the key.
	 * @return true if a value was removed, false if not
	 */
	public boolean remove(K key, V value)
	{
		ArrayList<V> values = listsByKey.get(key);
		if(values != null)
			return values.remove(value);
		else
			return false;
	}
	
	/**
	 * Returns the number of different keys in the map.
	 * @return The number of different keys in the map.
	 */
	public int size()
	{
		return listsByKey.size();
	}
	
	/**
	 * Returns the number of values in the map for a particular key.
	 * @param key The key to get the number of values for.
	 * @return The number of values in the map for this key.
	 */
	public int keySize(K key)
	{
		if (listsByKey.containsKey(key))
		{
			ArrayList<V> values = listsByKey.get(key);
			if (values != null)
			{
				return values.size();
			}
		}
		return 0;
	}
	
	/**
	 * Returns if there is already a value for the given key.
	 * @param key The key to check if a value exists for.
	 * @return True if the value already exists.
	 */
	public boolean containsKey(K key)
	{
		return listsByKey.containsKey(key);
	}
	
	/**
	 * Removes all values from this map.
	 */
	public void clear()
	{
		listsByKey.clear();
	}

	/**
	 * Returns the list of keys in the map.
	 * 
	 * @return The list of keys in the map.
	 */
	public Set<K> keySet()
	{
		return listsByKey.keySet();
	}
}
