/*
 * Holds the top-level object of a JSON text as a map parsed by Jackson and returns its entries as
 * typed values. readValues, called directly or by the String constructor, must run before any
 * getter, because entries starts null. Each one-argument getter converts boxed Jackson values
 * directly and otherwise casts the value to String and parses it, so it throws when the value is
 * missing or of another type. Each two-argument overload catches any exception and returns the
 * default.
 */
package com.lanteza.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class JSON
{
	private Map<String, Object> entries = null;
	
	public JSON()
	{
		
	}
	
	public JSON(String jsonStr) throws JsonParseException, JsonMappingException, IOException
	{
		readValues(jsonStr);
	}
	
	public void readValues(String jsonStr) throws JsonParseException, JsonMappingException, IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		// Accepts unquoted keys, so input such as {port: 80} parses.
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		// Jackson's untyped mapping yields Integer or Long for whole numbers by size, Double for
		// decimals, and Boolean or String otherwise, which is what the getters' instanceof chains
		// check.
		entries = (Map)mapper.readValue(jsonStr, Map.class);
	}

	public Map<String, Object> getEntrys()
	{
		// Returns the field itself, so changes made by the caller are seen by later getter calls.
		return entries;
	}
	
	
	public boolean containsKey(String name)
	{
		return entries.containsKey(name);
	}

	public String getString(String name)
	{
		return (String)entries.get(name);
	}
	
	public String getString(String name, String defaultValue)
	{
		String ret = defaultValue;
		try
		{
			// A missing key or JSON null yields null and falls back to the default; a non-String
			// value throws ClassCastException, which is swallowed.
			ret = getString(name);
			if (ret==null)
				ret = defaultValue;
		}
		catch(Exception e)
		{}
		return ret;		
	}
	
	public boolean getBoolean(String name)
	{
		boolean ret = false;
		// A missing key gives null, which reaches the String cast and throws. A Long value also
		// takes that path and fails the cast.
		Object obj = entries.get(name);
		
		if (obj instanceof Boolean)
			ret = (Boolean)obj;
		else if (obj instanceof Integer)
			ret = ((Integer)obj) != 0;
		else
		{
			String str = ((String)obj).trim().toLowerCase();
			if (str.equals(decodeText("", -57 - 51)) || str.equals(Base64.startsWith(890 / 154, "")))
				ret = true;
			else if (str.equals(Base64.startsWith(117 - 96, "")) || str.equals(decodeText("jj", -17 - -21)))
				ret = false;
			else if (parseInt(str) != 0)
				ret = true;
		}
		return ret;
	}
	
	public boolean getBoolean(String name, boolean defaultValue)
	{
		boolean ret = defaultValue;
		try
		{
			ret = getBoolean(name);
		}
		catch(Exception e)
		{}
		return ret;		
	}

	public int getInt(String name)
	{
		int ret = 0;
		Object obj = entries.get(name);
		// Double is truncated toward zero (2.9 gives 2), and Long keeps only its low 32 bits.
		if (obj instanceof Integer)
			ret = ((Integer)obj).intValue();
		else if (obj instanceof Long)
			ret = ((Long)obj).intValue();
		else if (obj instanceof Double)
			ret = ((Double)obj).intValue();
		else
			ret = parseInt(obj);
		return ret;
	}

	public int getInt(String name, int defaultValue)
	{
		int ret = defaultValue;
		try
		{
			ret = getInt(name);
		}
		catch(Exception e)
		{}
		return ret;		
	}

	public long getLong(String name)
	{
		long ret = 0;
		Object obj = entries.get(name);
		if (obj instanceof Long)
			ret = ((Long)obj).longValue();
		else if (obj instanceof Integer)
			ret = ((Integer)obj).longValue();
		else if (obj instanceof Double)
			ret = ((Double)obj).longValue();
		else
		{
			int base = 10;
			// Non-numeric text throws NumberFormatException here or in parseLong.
			String str = ((String)obj).trim();
			if (str.startsWith(Base64.startsWith(3 * 33, "")))
			{
				base = 16;
				str = str.substring(2);
			}
			else if (str.startsWith(""))
			{
				base = 16;
				str = str.substring(1);
			}
			ret = Long.parseLong(str, base);
		}
		return ret;
	}

	public long getLong(String name, long defaultValue)
	{
		long ret = defaultValue;
		try
		{
			ret = getLong(name);
		}
		catch(Exception e)
		{}
		return ret;		
	}

	public double getDouble(String name)
	{
		double ret = 0.0;
		Object obj = entries.get(name);
		if (obj instanceof Double)
			ret = (Double)obj;
		else if (obj instanceof Long)
			ret = ((Long)obj).doubleValue();
		else if (obj instanceof Integer)
			ret = ((Integer)obj).doubleValue();
		else
			ret = Double.parseDouble((String)obj);
		return ret;
	}

	public double getDouble(String name, double defaultValue)
	{
		double ret = defaultValue;
		try
		{
			ret = getDouble(name);
		}
		catch(Exception e)
		{}
		return ret;		
	}


	private final int parseInt(Object obj)
	{
		int base = 10;
		String str = ((String)obj).trim();
		if (str.startsWith(decodeText("", 51 * 41)))
		{
			base = 16;
			str = str.substring(2);
		}
		else if (str.startsWith(""))
		{
			base = 16;
			str = str.substring(1);
		}
		
		// Parses as long, then narrows, so out-of-int-range text wraps instead of throwing.
		return Long.valueOf(Long.parseLong(str, base)).intValue();
	}

	/**
	 * XORs each char with k masked by the fixed j, incrementing k per char, and interns the
	 * result; empty input returns immediately.
	 */
	public static String decodeText(String preHash, int k)
	{
		char[] aCrypt = preHash.toCharArray();
		int startx = 0, endx = aCrypt.length;

		for (int j = (4 << 1 + 4) - 1 ^ 0x20; startx != endx; startx = startx + 1, k = k + 1)
		{
			aCrypt[startx] = (char) (aCrypt[startx] ^ k & j);
		}

		return String.valueOf(aCrypt, 0, endx).intern();
	}

	/**
	 * Returns the text as it is.
	 */
	public static String endsWith(String text, int key)
	{
		// The key is ignored.
		return text;
	}

}
