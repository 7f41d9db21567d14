package com.lanteza.wms.transcoder.model;

import java.util.Arrays;

/**
 * A known coder parameter (from the tables of TranscoderNativeParameterInfo): its group and
 * description besides the setting; turns a template's text value into a value for the native
 * codec library.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String groupName = null;
	public String description = null;

	public String getGroupName()
	{
		return groupName;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public String getDescription()
	{
		return description;
	}

	public String dataTypeToString()
	{
		switch (dataType)
		{
			case DATATYPE_INTEGER:
				return "integer";
			case DATATYPE_DOUBLE:
				return "double";
			case DATATYPE_STRING:
				return "string";
			case DATATYPE_INTEGERARRAY:
				return "integer[" + dataArrLength + "]";
		}
		return "unknown";
	}

	public String valueToString()
	{
		switch (dataType)
		{
			case DATATYPE_INTEGER:
				return Long.toString(longValue);
			case DATATYPE_DOUBLE:
				return Double.toString(doubleValue);
			case DATATYPE_STRING:
				return stringValue;
			case DATATYPE_INTEGERARRAY:
				return Arrays.toString(longArrayValue);
		}
		return null;
	}

	/**
	 * @return the value for the native library, with data type 0 where the text doesn't parse
	 * (integer arrays are comma separated)
	 */
	public TranscoderNativeParameterValue toParamValue(String value)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.variableName = variableName;
		paramValue.nativeType = nativeType;
		paramValue.dataArrLength = dataArrLength;
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		try
		{
			String str = value == null ? "" : value.trim();
			switch (dataType)
			{
				case DATATYPE_INTEGER:
					paramValue.longValue = Long.parseLong(str);
					break;
				case DATATYPE_DOUBLE:
					paramValue.doubleValue = Double.parseDouble(str);
					break;
				case DATATYPE_STRING:
					paramValue.stringValue = value;
					break;
				case DATATYPE_INTEGERARRAY:
					String[] parts = str.split(",");
					paramValue.longArrayValue = new long[Math.max(dataArrLength, parts.length)];
					for (int i = 0; i < parts.length; i++)
						paramValue.longArrayValue[i] = Long.parseLong(parts[i].trim());
					break;
				default:
					paramValue.dataType = DATATYPE_NONE;
					break;
			}
		}
		catch (Exception e)
		{
			paramValue.dataType = DATATYPE_NONE;
		}
		return paramValue;
	}
}
