/*
 * Turns a Java value into AMF by testing its type in a fixed order, recursing into maps,
 * collections and arrays, so nested structures become nested AMF objects and arrays.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Turns the Java values that modules pass to calls and broadcasts into AMF values.
 */
public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		if (params == null)
			return new AMFData[0];
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	public static AMFData convertParam(Object param)
	{
		if (param == null)
			return new AMFDataItem();
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		// Integer, Short and Byte go in as int and Long as long; any other Number, such as Double
		// or Float, becomes a double.
		if (param instanceof Integer || param instanceof Short || param instanceof Byte)
			return new AMFDataItem(((Number)param).intValue());
		if (param instanceof Long)
			return new AMFDataItem(((Long)param).longValue());
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		// Tested before the general array case, so a byte[] becomes one byte array value and not
		// an array of numbers.
		if (param instanceof byte[])
			return new AMFDataByteArray((byte[])param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			for (Object entry : ((Map<?, ?>)param).entrySet())
			{
				Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>)entry;
				// Keys become strings through String.valueOf, so a null key is stored as "null".
				obj.put(String.valueOf(mapEntry.getKey()), convertParam(mapEntry.getValue()));
			}
			return obj;
		}
		if (param instanceof Collection || param.getClass().isArray())
		{
			AMFDataArray array = new AMFDataArray();
			if (param instanceof Collection)
			{
				for (Object item : (Collection<?>)param)
					array.add(convertParam(item));
			}
			else
			{
				for (int i = 0; i < Array.getLength(param); i++)
					array.add(convertParam(Array.get(param, i)));
			}
			return array;
		}
		// Any other type is sent as its toString text.
		return new AMFDataItem(param.toString());
	}
}
