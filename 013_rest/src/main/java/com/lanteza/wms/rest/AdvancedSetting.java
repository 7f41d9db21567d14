/*
 * Carries one advanced setting for REST exchange. Jackson maps it to JSON through the annotated
 * fields only, since auto-detection is off, and XStream maps it to XML under capitalized names.
 * Two settings are equal when every field matches, with null strings equal to each other. The hash
 * uses only the name, which stays consistent with equals.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// One advanced setting of a configuration: where it lives, its type, value and default, and whether it is on.
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("AdvancedSetting")
public class AdvancedSetting
{
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented;

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AdvancedSetting))
			return false;
		AdvancedSetting other = (AdvancedSetting)o;
		// Compares all nine fields, so a change in value alone makes two settings unequal even
		// though their hash stays the same.
		return enabled == other.enabled && canRemove == other.canRemove && documented == other.documented && same(name, other.name) && same(value, other.value)
				&& same(defaultValue, other.defaultValue) && same(type, other.type) && same(sectionName, other.sectionName) && same(section, other.section);
	}

	private static boolean same(String a, String b)
	{
		// Null-aware string comparison: null matches only null.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode()
	{
		// A name-only hash puts equal settings in the same bucket; settings that share a name but
		// differ elsewhere collide.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString()
	{
		return "AdvancedSetting[" + section + " " + sectionName + "/" + name + "=" + value + " (" + type + ", default " + defaultValue + ", enabled " + enabled + ", documented " + documented + ")]";
	}
}
