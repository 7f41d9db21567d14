package com.lanteza.wms.timedtext.live.model;

/**
 * The definition of a live timed text provider: its name, source type and class.
 */
public class LiveTimedTextProviderItem
{
	private String name = null;
	private String sourceType = null;
	private String baseClass = null;

	public LiveTimedTextProviderItem(String name, String sourceType, String baseClass)
	{
		this.name = name;
		this.sourceType = sourceType;
		this.baseClass = baseClass;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	@Override
	public String toString()
	{
		return "{LiveTimedTextProviderItem: name:" + name + " sourceType:" + sourceType + " baseClass:" + baseClass + "}";
	}
}
