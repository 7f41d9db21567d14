package com.lanteza.wms.transcoder.model;

/**
 * A coder parameter as the native codec library takes and gives it: which setting (name,
 * native type, index) and its value by data type (1 integer, 2 floating point, 3 text,
 * 4 integer array of dataArrLength; 0 = no valid value).
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_INTEGER = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_INTEGERARRAY = 4;

	public String variableName = null;
	public String nativeType = null;
	public int dataType = DATATYPE_NONE;
	public int dataArrLength = 0;
	public int settingIndex = 0;

	public long longValue = 0;
	public double doubleValue = 0;
	public String stringValue = null;
	public long[] longArrayValue = null;
}
