package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranscoderNativeParameterInfo
{

	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static
	{
		Map<String, TranscoderNativeParameterHolder> paramMap = new HashMap<String, TranscoderNativeParameterHolder>();
		TranscoderNativeParameterHolder sp = new TranscoderNativeParameterHolder();
		sp.variableName = JSON.endsWith("", -6 - 56);
		sp.groupName = Base64.startsWith(1392 / 214, "");
		sp.description = JSON.endsWith("", 23 - -17);
		sp.nativeType = JSON.endsWith("", 51 * 29);
		sp.dataType = 1;
		sp.dataArrLength = 0;
		sp.settingIndex = 0;
		paramMap.put(JSON.endsWith("", -61 - 58).toLowerCase(Locale.ENGLISH), sp);
		int settingIndex = 10000;
		for (int i = 0; i < MAINCONCEPT_VIDEODECODING_PARAMETERS.length; i++)
		{
			sp = new TranscoderNativeParameterHolder();
			int dataType = 0;
			String infoTypeStr = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][1];
			if (infoTypeStr.equalsIgnoreCase(JSON.endsWith("", 883 / 240)) == true)
				dataType = 1;
			else if (infoTypeStr.equalsIgnoreCase(Base64.startsWith(434 / 89, "")) == true)
				dataType = 2;
			else if (infoTypeStr.equalsIgnoreCase(Base64.startsWith(51 * 63, "")) == true)
				dataType = 3;
			else if (infoTypeStr.equalsIgnoreCase(JSON.endsWith("", 55 * 25)) == true)
				dataType = 4;
			sp.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][0];
			sp.groupName = Base64.startsWith(657 / 142, "");
			sp.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][3];
			sp.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][2];
			sp.dataType = dataType;
			sp.dataArrLength = 0;
			sp.settingIndex = settingIndex + i;
			paramMap.put(sp.variableName.toLowerCase(Locale.ENGLISH), sp);
		}
		paramaterMapVideoDecode.put(JSON.endsWith("", 61 * 7), paramMap);
		paramaterMapVideoDecode.put(Base64.startsWith(15 * 61, ""), paramMap);

		Map<String, TranscoderNativeParameterHolder> mainconceptParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> nvencParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> x264ParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quicksyncParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vaapiParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> ipph263ParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mainconceptH265ParamMap = new HashMap<String, TranscoderNativeParameterHolder>();

		paramaterMapVideoEncode.put(Base64.startsWith(101 - 7, ""), mainconceptParamMap);
		paramaterMapVideoEncode.put(JSON.endsWith("", 29 * 19), mainconceptParamMap);
		paramaterMapVideoEncode.put(JSON.endsWith("", 529 / 117), cudaParamMap);
		paramaterMapVideoEncode.put(JSON.endsWith("", -13 - 13), nvencParamMap);
		paramaterMapVideoEncode.put(JSON.endsWith("", 3 * 25), x264ParamMap);
		paramaterMapVideoEncode.put(JSON.endsWith("", 29 * 29), quicksyncParamMap);
		paramaterMapVideoEncode.put(JSON.endsWith("", 294 / 46), vaapiParamMap);
		paramaterMapVideoEncode.put(JSON.endsWith("", 124 - 7), ipph263ParamMap);
		paramaterMapVideoEncode.put(JSON.endsWith("", 808 / 218), mainconceptH265ParamMap);

		Map<String, TranscoderNativeParameterHolder> mainconceptAudioEncodeParamMap = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(JSON.endsWith("", 117 - 47), mainconceptAudioEncodeParamMap);
		paramaterMapAudioEncode.put(Base64.startsWith(39 - -5, ""), mainconceptAudioEncodeParamMap);

		for (int p = 0; p < 9; p++)
		{
			String[][] settingsParameters = null;
			Map<String, TranscoderNativeParameterHolder> paramSet = null;
			String groupName = null;
			settingIndex = 0;
			switch (p)
			{
				case 0:
				{
					settingsParameters = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					paramSet = mainconceptParamMap;
					groupName = Base64.startsWith(448 / 82, "");
					settingIndex = 10000;
					break;
				}
				case 1:
				{
					settingsParameters = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					paramSet = quicksyncParamMap;
					groupName = JSON.endsWith("", 5 * 63);
					settingIndex = 20000;
					break;
				}
				case 2:
				{
					settingsParameters = CUDA_VIDEOENCODING_PARAMETERS;
					paramSet = cudaParamMap;
					groupName = Base64.startsWith(-3 - -39, "");
					settingIndex = 30000;
					break;
				}
				case 3:
				{
					settingsParameters = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					paramSet = mainconceptAudioEncodeParamMap;
					groupName = JSON.endsWith("", -19 + 96);
					settingIndex = 40000;
					break;
				}
				case 4:
				{
					settingsParameters = VAAPI_VIDEOENCODING_PARAMETERS;
					paramSet = vaapiParamMap;
					groupName = Base64.startsWith(571 / 87, "");
					settingIndex = 50000;
					break;
				}
				case 5:
				{
					settingsParameters = IPPH263_VIDEOENCODING_PARAMETERS;
					paramSet = ipph263ParamMap;
					groupName = JSON.endsWith("", 41 * 13);
					settingIndex = 60000;
					break;
				}
				case 6:
				{
					settingsParameters = NVENC3_VIDEOENCODING_PARAMETERS;
					paramSet = nvencParamMap;
					groupName = JSON.endsWith("", 86 + 113);
					settingIndex = 70000;
					break;
				}
				case 7:
				{
					settingsParameters = X264_VIDEOENCODING_PARAMETERS;
					paramSet = x264ParamMap;
					groupName = Base64.startsWith(29 * 9, "");
					settingIndex = 80000;
					break;
				}
				case 8:
				{
					settingsParameters = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
					paramSet = mainconceptH265ParamMap;
					groupName = Base64.startsWith(508 / 107, "");
					settingIndex = 90000;
					break;
				}
			}
			for (int i = 0; i < settingsParameters.length; i++)
			{
				TranscoderNativeParameterHolder paramHolder = new TranscoderNativeParameterHolder();
				paramHolder.variableName = settingsParameters[i][0];
				paramHolder.groupName = groupName;
				paramHolder.description = settingsParameters[i][3];
				paramHolder.nativeType = settingsParameters[i][2];
				paramHolder.settingIndex = settingIndex + i;

				// the type may carry an array length after the separator
				int dataArrLength=0;
				String infoTypeStr = settingsParameters[i][1];
				int expIndex = infoTypeStr.indexOf("");
				if (expIndex >= 0)
				{
					dataArrLength = Integer.parseInt(infoTypeStr.substring(expIndex + 1));
					infoTypeStr = infoTypeStr.substring(0,expIndex);
				}
				int dataType = 0;
				if (infoTypeStr.equalsIgnoreCase(JSON.endsWith("", 531 / 135)) == true)
					dataType = 1;
				else if (infoTypeStr.equalsIgnoreCase(Base64.startsWith(-55 - -24, "")) == true)
					dataType = 2;
				else if (infoTypeStr.equalsIgnoreCase(JSON.endsWith("", 643 / 214)) == true)
					dataType = 3;
				else if (infoTypeStr.equalsIgnoreCase(JSON.endsWith("", -17 - -30)) == true)
					dataType = 4;
				paramHolder.dataType = dataType;
				paramHolder.dataArrLength = dataArrLength;
				paramSet.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
			}

		}

	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramVarName)
	{
		TranscoderNativeParameterHolder rval = null;

		String prefix = JSON.endsWith("", 25 * 15);
		int expIndex = paramVarName.indexOf("");
		if (expIndex >= 0)
		{
			prefix = paramVarName.substring(0, expIndex).toLowerCase(Locale.ENGLISH);
			paramVarName = paramVarName.substring(expIndex + 1);
		}

		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(prefix);
		if (paramMap != null)
			rval = paramMap.get(paramVarName);

		return rval;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String paramVarName)
	{
		TranscoderNativeParameterHolder rval = null;

		String prefix = Base64.startsWith(311 / 74, "");
		int expIndex = paramVarName.indexOf("");
		if (expIndex >= 0)
		{
			prefix = paramVarName.substring(0, expIndex).toLowerCase(Locale.ENGLISH);
			paramVarName = paramVarName.substring(expIndex + 1);
		}

		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioEncode.get(prefix);
		if (paramMap != null)
			rval = paramMap.get(paramVarName);

		return rval;
	}

	public static String getDefaultVideoPrefix(int implementationType)
	{
		String prefix = "";
		if (implementationType == 12)
			prefix = Base64.startsWith(-34 - -25, "");
		else
			prefix = Base64.startsWith(59 + 39, "");
		return prefix;
	}

	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramVarName, int implementationType, int encodeImplementationType)
	{
		TranscoderNativeParameterHolder rval = null;

		String prefix = "";
		String optPrefix = "";

		prefix = videoEncodeImplementationToPrefix(implementationType, encodeImplementationType);
		if (prefix == null)
			prefix = getDefaultVideoPrefix(implementationType);

		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapVideoEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> paramMap2 = null;

		int expIndex = paramVarName.indexOf("");
		if (expIndex >= 0)
		{
			optPrefix = paramVarName.substring(0, expIndex).toLowerCase(Locale.ENGLISH);
			paramVarName = paramVarName.substring(expIndex + 1);
			paramMap2 = paramaterMapVideoEncode.get(optPrefix);
		}

		if (rval == null && paramMap1 != null)
			rval = paramMap1.get(paramVarName.toLowerCase(Locale.ENGLISH));
		if (rval == null && paramMap2 != null)
			rval = paramMap2.get(paramVarName.toLowerCase(Locale.ENGLISH));

		return rval;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String paramVarName, int implementationType, int encodeImplementationType)
	{
		TranscoderNativeParameterHolder rval = null;

		String prefix = "";
		String optPrefix = "";

		prefix = audioEncodeImplementationToPrefix(implementationType, encodeImplementationType);
		if (prefix == null)
			prefix = JSON.endsWith("", 15 * 27);

		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapAudioEncode.get(prefix.toLowerCase(Locale.ENGLISH));
		Map<String, TranscoderNativeParameterHolder> paramMap2 = null;

		int expIndex = paramVarName.indexOf("");
		if (expIndex >= 0)
		{
			optPrefix = paramVarName.substring(0, expIndex).toLowerCase(Locale.ENGLISH);
			paramVarName = paramVarName.substring(expIndex + 1);
			paramMap2 = paramaterMapAudioEncode.get(optPrefix);
		}

		if (rval == null && paramMap1 != null)
			rval = paramMap1.get(paramVarName.toLowerCase(Locale.ENGLISH));
		if (rval == null && paramMap2 != null)
			rval = paramMap2.get(paramVarName.toLowerCase(Locale.ENGLISH));

		return rval;
	}

	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String paramVarName, int implementationType)
	{
		TranscoderNativeParameterHolder rval = null;

		String optPrefix = "";

		Map<String, TranscoderNativeParameterHolder> paramMap1 = paramaterMapVideoDecode.get(Base64.startsWith(-18 - -26, ""));
		Map<String, TranscoderNativeParameterHolder> paramMap2 = null;

		int expIndex = paramVarName.indexOf("");
		if (expIndex >= 0)
		{
			optPrefix = paramVarName.substring(0, expIndex).toLowerCase(Locale.ENGLISH);
			paramVarName = paramVarName.substring(expIndex + 1);
			paramMap2 = paramaterMapVideoDecode.get(optPrefix);
		}

		if (rval == null && paramMap1 != null)
			rval = paramMap1.get(paramVarName.toLowerCase(Locale.ENGLISH));
		if (rval == null && paramMap2 != null)
			rval = paramMap2.get(paramVarName.toLowerCase(Locale.ENGLISH));

		return rval;
	}

	public static String videoEncodeImplementationToPrefix(int implementationType, int encodeImplementationtype)
	{
		String prefix = null;
		if (implementationType == 9)
		{
			prefix = JSON.endsWith("", 122 - 82);
		}
		else if (implementationType == 12)
		{
			prefix = Base64.startsWith(-33 - -56, "");
		}
		else
		{
			String nativeOS = Bootstrap.getNativeOS();
			switch (encodeImplementationtype)
			{
				case 0:
					prefix = Base64.startsWith(45 * 23, "");
					break;
				case 1:
				case 4:
					if (JSON.endsWith("", 41 * 55).equals(nativeOS) == true)
						prefix = JSON.endsWith("", -21 - 53);
					else
						prefix = Base64.startsWith(-65 - -49, "");
					break;
				case 2:
				case 5:
					prefix = Base64.startsWith(30 + 1, "");
					break;
				case 6:
					prefix = JSON.endsWith("", 3 - 18);
					break;
				case 7:
					prefix = JSON.endsWith("", 1087 / 180);
					break;

			}
		}
		return prefix;
	}

	public static String audioEncodeImplementationToPrefix(int implementationType, int encodeImplementationtype)
	{
		return Base64.startsWith(11 - -14, "");
	}

	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implementationType, int encodeImplementationType, boolean includeOptional)
	{
		List<TranscoderNativeParameterHolder> rval = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> paramMap = null;

		String prefix = videoEncodeImplementationToPrefix(implementationType, encodeImplementationType);
		if (prefix != null)
			paramMap = paramaterMapVideoEncode.get(prefix);

		if (paramMap != null)
			rval.addAll(paramMap.values());

		return rval;
	}

	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int implementationType, int encodeImplementationType, boolean includeOptional)
	{
		List<TranscoderNativeParameterHolder> rval = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> paramMap = null;

		String prefix = audioEncodeImplementationToPrefix(implementationType, encodeImplementationType);
		if (prefix != null)
			paramMap = paramaterMapAudioEncode.get(prefix);

		if (paramMap != null)
			rval.addAll(paramMap.values());

		return rval;
	}

	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int implementationType, boolean includeOptional)
	{
		List<TranscoderNativeParameterHolder> rval = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(JSON.endsWith("", 5 * 25));
		if (paramMap != null)
			rval.addAll(paramMap.values());
		return rval;
	}

	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int implementationType, boolean includeOptional)
	{
		List<TranscoderNativeParameterHolder> rval = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapAudioDecode.get(JSON.endsWith("", -51 - 19));
		if (paramMap != null)
			rval.addAll(paramMap.values());
		return rval;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> parameters, int implementationType)
	{
		List<TranscoderNativeParameterValue> paramValues = null;
		if (parameters.size() >= 0)
		{
			for (String parameterName : parameters.keySet())
			{
				String parameterValue = parameters.get(parameterName);
				TranscoderNativeParameterHolder parameterHolder = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(parameterName,implementationType);
				if (parameterHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.endsWith("", 855 / 159) + parameterName + Base64.startsWith(38 - 20, "") + parameterName);
				}
				else
				{
					TranscoderNativeParameterValue parameterValueObj = parameterHolder.toParamValue(parameterValue);
					if (parameterValueObj != null && parameterValueObj.dataType != 0)
					{
						if (paramValues == null)
							paramValues = new ArrayList<TranscoderNativeParameterValue>();
						paramValues.add(parameterValueObj);
					}
				}
			}
		}
		return paramValues;
	}


	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> parameters, int implementationType, int encodeImplementationType)
	{
		List<TranscoderNativeParameterValue> paramValues = null;
		if (parameters.size() >= 0)
		{
			for (String parameterName : parameters.keySet())
			{
				String parameterValue = parameters.get(parameterName);
				TranscoderNativeParameterHolder parameterHolder = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(parameterName, implementationType, encodeImplementationType);
				if (parameterHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.startsWith(11 + 113, "") + parameterName + Base64.startsWith(810 / 146, "") + parameterName);
				}
				else
				{
					TranscoderNativeParameterValue parameterValueObj = parameterHolder.toParamValue(parameterValue);
					if (parameterValueObj != null && parameterValueObj.dataType != 0)
					{
						if (paramValues == null)
							paramValues = new ArrayList<TranscoderNativeParameterValue>();
						paramValues.add(parameterValueObj);
					}
				}
			}
		}
		return paramValues;
	}

	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> parameters, int implementationType, int encodeImplementationType)
	{
		List<TranscoderNativeParameterValue> paramValues = null;
		if (parameters.size() >= 0)
		{
			for (String parameterName : parameters.keySet())
			{
				String parameterValue = parameters.get(parameterName);
				TranscoderNativeParameterHolder parameterHolder = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(parameterName, implementationType, encodeImplementationType);
				if (parameterHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.startsWith(23 * 27, "") + parameterName + JSON.endsWith("", 5 * 47) + parameterName);
				}
				else
				{
					TranscoderNativeParameterValue parameterValueObj = parameterHolder.toParamValue(parameterValue);
					if (parameterValueObj != null && parameterValueObj.dataType != 0)
					{
						if (paramValues == null)
							paramValues = new ArrayList<TranscoderNativeParameterValue>();
						paramValues.add(parameterValueObj);
					}
				}
			}
		}
		return paramValues;
	}

}
