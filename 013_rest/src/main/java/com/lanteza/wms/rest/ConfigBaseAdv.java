/*
 * Keeps a list of AdvancedSetting entries next to the plain config fields, and moves values both
 * ways between that list, the annotated fields and the XML config document. Documented entries
 * come by reflection from fields that carry WMSXMLAdvSetting plus a JSON, XML-variable or
 * XML-property marker. Undocumented entries are read by XPath from the config file under
 * pathsForUndocumentedProperties. loadObject fills a default instance for default values and then
 * rebuilds the list. The add, update and disable methods push values into fields through
 * applySetting, and updateXML writes the list back into a DOM. The inherited missingVariables list
 * is shared state: it names the fields that are absent or disabled.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@ConfigBaseValid
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonAutoDetect(JsonMethod.NONE)
public class ConfigBaseAdv extends ConfigBase
{
	/**
	 * Serialized to JSON as advancedSettings. Entries are matched on sectionName plus name, and
	 * initAdvancedSettings replaces the whole list rather than merging into it.
	 */
	@JsonProperty("advancedSettings")
	@XStreamAlias("AdvancedSettings")
	public List<AdvancedSetting> advancedSettingsList;

	/**
	 * XPath section prefixes scanned by initUndocumentSettings and listed by getAllSections; when
	 * null or empty, no undocumented entries are read.
	 */
	@XStreamOmitField
	public List<String> pathsForUndocumentedProperties;

	/**
	 * A second instance of the runtime class, filled from the default XML. It is assigned only in
	 * loadObject, so getDefaultValue run before loadObject finds it null and yields null defaults.
	 */
	@XStreamOmitField
	protected ConfigBaseAdv defaultConfigBase;

	@Override
	protected void subConstructor(boolean createNew)
	{
		// The superclass runs first; missingVariables is then replaced, so each qualifying field
		// starts out as missing until applySetting removes it.
		super.subConstructor(createNew);
		super.missingVariables = new ArrayList<String>();
		for (Field field : getDeclaredFields())
		{
			if (field.getAnnotation(WMSXMLAdvSetting.class) != null && (field.getAnnotation(WMSJSONVariable.class) != null || field.getAnnotation(WMSXMLVariable.class) != null || field.getAnnotation(WMSXMLProperty.class) != null))
				super.missingVariables.add(field.getName());
		}

		// A new object applies whatever the list already holds to the fields, while any other
		// object rebuilds the list from the current field values.
		if (createNew)
			applyAdvancedSettings();
		else
		{
			advancedSettingsList = new ArrayList<AdvancedSetting>();
			initAdvancedSettings();
		}

		// The hook has an empty body, so calling it has no effect.
		onSubConstructorDone();
	}

	private final void onSubConstructorDone()
	{}

	/**
	 * Tries update first, keyed by the short section name (the text after the last '/', or the
	 * whole string when there is none). For example, "Root/Props/Net" gives "Net". It returns true
	 * only when an existing entry was changed. When it returns false, a new enabled, undocumented
	 * entry was appended holding both the full path and the short name. sectionName must not be
	 * null.
	 */
	public boolean add(String sectionName, String name, String value, String defaultValue, String type)
	{
		boolean changed = false;
		String sisSectionName = sectionName;
		if (sectionName.contains(""))
			sisSectionName = sectionName.substring(sectionName.lastIndexOf('/') + 1);

		changed = update(sisSectionName, name, value);
		if (!changed)
		{
			AdvancedSetting aSetting = new AdvancedSetting();
			aSetting.section = sectionName;
			aSetting.name = name;
			aSetting.sectionName = sisSectionName;
			aSetting.type = type;
			aSetting.value = value;
			aSetting.defaultValue = defaultValue;
			aSetting.enabled = true;
			aSetting.documented = false;
			advancedSettingsList.add(aSetting);
		}

		return changed;
	}

	/**
	 * Each typed overload turns the value into text with + "" and passes a type tag from the
	 * Severity/Utils helpers. applySetting compares against that tag to choose the setter.
	 */
	public boolean add(String sectionName, String name, String value, String defaultValue)
	{
		return add(sectionName, name, value, defaultValue, Severity.subSequence(33 - -15, ""));
	}

	public boolean add(String sectionName, String name, int value, String defaultValue)
	{
		return add(sectionName, name, value + "", defaultValue, Severity.subSequence(-11 - 62, ""));
	}

	public boolean add(String sectionName, String name, long value, String defaultValue)
	{
		return add(sectionName, name, value + "", defaultValue, Utils.substring("", 244 / 36));
	}

	public boolean add(String sectionName, String name, double value, String defaultValue)
	{
		return add(sectionName, name, value + "", defaultValue, Utils.substring("", 89 - 68));
	}

	public boolean add(String sectionName, String name, boolean value, String defaultValue)
	{
		// A boolean picks one of two helper strings as its text value, rather than using
		// Boolean.toString.
		return add(sectionName, name, value ? Severity.subSequence(6 - 35, "") : Utils.substring("", 760 / 130), defaultValue, Severity.subSequence(742 / 188, ""));
	}

	/**
	 * The value is overwritten and the entry is forced to enabled before applySetting copies it
	 * into the field. An empty sectionName matches on name alone. Returns false when nothing
	 * matched.
	 */
	public boolean update(String sectionName, String name, String value)
	{

		boolean changed = false;
		AdvancedSetting as = getAdvSetting(sectionName, name);
		if (as != null)
		{
			as.value = value;
			as.enabled = true;
			applySetting(as);
			changed = true;
		}
		return changed;
	}

	public boolean update(String sectionName, String name, int value)
	{
		return update(sectionName, name, value + "");
	}

	public boolean update(String sectionName, String name, boolean value)
	{
		return update(sectionName, name, value ? Utils.substring("", 956 / 149) : Utils.substring("", 31 * 21));
	}

	/**
	 * Only value and enabled are copied from the incoming object; the stored type, documented flag
	 * and section are kept.
	 */
	public boolean update(AdvancedSetting newAS)
	{
		boolean changed = false;
		AdvancedSetting as = getAdvSetting(newAS.sectionName, newAS.name);
		if (as != null)
		{
			as.value = newAS.value;
			as.enabled = newAS.enabled;
			applySetting(as);
			changed = true;
		}
		return changed;
	}

	/**
	 * Returns true even when no entry matched. It does not call applySetting, because canRemove is
	 * used only by the list and not by the fields.
	 */
	public boolean updateCanRemove(String sectionName, String name, boolean canRemove)
	{
		AdvancedSetting as = getAdvSetting(sectionName, name);
		if (as != null)
		{
			as.canRemove = canRemove;
		}
		return true;
	}

	/**
	 * applySetting on a disabled documented entry adds its name to missingVariables, which hides
	 * the field. Returns true whether or not the entry exists.
	 */
	public boolean disable(String sectionName, String name)
	{
		AdvancedSetting as = getAdvSetting(sectionName, name);
		if (as != null)
		{
			as.enabled = false;
			applySetting(as);
		}
		return true;
	}

	public boolean removeSection(String sectionName)
	{
		// The iterator's remove is used so the list can shrink while it is being walked. Matching
		// is on the short sectionName and is case-sensitive.
		for (Iterator<AdvancedSetting> i = advancedSettingsList.iterator(); i.hasNext();)
		{
			AdvancedSetting as = i.next();
			if (sectionName.equals(as.sectionName))
				i.remove();
		}

		return true;
	}

	/**
	 * The whole list is scanned with no break, so when two entries match, the last one wins.
	 */
	public AdvancedSetting getAdvSetting(String sectionName, String name)
	{

		AdvancedSetting setting = null;
		for (AdvancedSetting s : advancedSettingsList)
		{
			boolean equals = false;
			if (sectionName.equals(""))
				equals = s.name.equals(name);
			else
				equals = s.name.equals(name) && s.sectionName.equals(sectionName);
			if (equals)
				setting = s;
		}
		return setting;
	}

	/**
	 * Stops at the first match. The break is needed because removing inside a for-each and then
	 * continuing would throw ConcurrentModificationException.
	 */
	public boolean removeAdvSetting(String sectionName, String name)
	{
		boolean found = false;
		for (AdvancedSetting as : advancedSettingsList)
		{
			boolean equals = false;
			if (sectionName.equals(""))
				equals = as.name.equals(name);
			else
				equals = as.name.equals(name) && as.sectionName.equals(sectionName);

			if (equals)
			{
				advancedSettingsList.remove(as);
				found = true;
				break;
			}
		}
		return found;

	}

	@Override
	public boolean loadObject()
	{
		// Cleared before the superclass load, so that only what this load records stays in
		// missingVariables.
		super.missingVariables.clear();
		boolean loadedOK = super.loadObject();
		try
		{
			// Errors while building or filling the default instance are only logged; they never
			// change the value returned.
			defaultConfigBase = getDefaultConfigBaseAdv();
			defaultConfigBase.missingVariables.clear();
			// When the resource yields no document, the default instance keeps its constructor
			// values.
			Document defaultDoc = getDocumentFromResouce(getDefalutXMLFilename());
			if (defaultDoc != null)
				defaultConfigBase.loadXMLDocument(defaultDoc, Utils.substring("", 13 * 45));
		} catch (Exception e)
		{
			logException(Utils.substring("", 27 * 13), e);
		}

		// The list is rebuilt only after a successful load, so a failed load keeps the previous
		// entries.
		if (loadedOK)
			initAdvancedSettings();
		return loadedOK;
	}

	/**
	 * Needs an accessible no-arg constructor on the runtime class. On failure it logs and returns
	 * null, which makes the clear() in loadObject throw; that throw is caught by loadObject's own
	 * catch.
	 */
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		ConfigBaseAdv result = null;
		try
		{
			result = (ConfigBaseAdv) this.getClass().newInstance();
		} catch (Exception e)
		{
			logException(Utils.substring("", -53 - -22), e);
		}
		return result;
	}

	/**
	 * Unless a subclass overrides this, defaults come from the same file name as the live config.
	 */
	protected String getDefalutXMLFilename()
	{
		return getXMLFilename();
	}

	public void initAdvancedSettings()
	{
		initAdvancedSettings(true);
	}

	/**
	 * Discards the current list and makes one entry for each qualifying field. When initUndocument
	 * is true, entries read from the file are added after the field entries and may replace them.
	 */
	public void initAdvancedSettings(boolean initUndocument)
	{
		advancedSettingsList = new ArrayList<AdvancedSetting>();
		for (Field field : getDeclaredFields())
		{
			WMSJSONVariable jsonVariable = null;
			WMSXMLVariable xmlVariable = null;
			WMSXMLProperty xmlProperty = null;
			WMSXMLAdvSetting advSettingAnno = null;

			// The || chain stops at the first marker it finds. For example, a field with both
			// WMSJSONVariable and WMSXMLVariable leaves xmlVariable null, so its canRemove becomes
			// true.
			if ((advSettingAnno = field.getAnnotation(WMSXMLAdvSetting.class)) != null && ((jsonVariable = field.getAnnotation(WMSJSONVariable.class)) != null || (xmlVariable = field.getAnnotation(WMSXMLVariable.class)) != null || (xmlProperty = field.getAnnotation(WMSXMLProperty.class)) != null))
			{

				AdvancedSetting advSetting = new AdvancedSetting();

				boolean hidden = false;
				if ((advSettingAnno = field.getAnnotation(WMSXMLAdvSetting.class)) != null)
				{
					advSetting.sectionName = advSettingAnno.sectionName();
					advSetting.name = advSettingAnno.name();
					advSetting.documented = advSettingAnno.documented();
					hidden = advSettingAnno.hidden();
				} else
				{
					advSetting.sectionName = Severity.subSequence(23 * 33, "");
					advSetting.name = field.getName();
					advSetting.documented = true;
				}

				// Enabled means the field is not listed in missingVariables.
				advSetting.enabled = !super.missingVariables.contains(field.getName());

				if (xmlVariable != null)
					advSetting.canRemove = xmlVariable.canRemove();
				else if (jsonVariable != null)
					advSetting.canRemove = true;
				else
					advSetting.canRemove = true;

				// these are used to set the value only
				field.setAccessible(true);
				try
				{
					// The field's current value becomes the entry's text through toString; a null
					// field leaves value null. A List field gives text such as "[a, b]".
					Object value = field.get(this);
					if (value != null)
						advSetting.value = value.toString();
				} catch (Exception e)
				{
					logException(Utils.substring("", 1 - -63), e);
				}

				// setting the type
				if (field.getType() == int.class || field.getType() == long.class)
					advSetting.type = Utils.substring("", 76 - 50);
				else if (field.getType() == long.class)
					advSetting.type = Severity.subSequence(46 - 44, "");
				else if (field.getType() == double.class)
					advSetting.type = Severity.subSequence(9 * 63, "");
				else if (field.getType() == boolean.class)
					advSetting.type = Utils.substring("", 35 * 17);
				else if (field.getType() == String.class)
					advSetting.type = Severity.subSequence(20 - 46, "");
				else
					advSetting.type = Utils.substring("", 1236 / 241);

				// Computed after type and enabled are set, and for every field, even ones that
				// later fail the section or hidden filter.
				advSetting.defaultValue = getDefaultValue(field, advSettingAnno, xmlVariable);

				// Hidden fields, and sections excluded by the query filter, are dropped. An
				// undocumented entry is kept only while enabled.
				if (useSection(advSetting.sectionName) && !hidden)
				{
					if (advSetting.documented)
						advancedSettingsList.add(advSetting);
					else if (advSetting.enabled)
						advancedSettingsList.add(advSetting);
				}
			}
		}

		if (initUndocument)
			initUndocumentSettings();
	}

	/**
	 * An annotation default is used when hasDefault is true, chosen by field type. A double field
	 * then yields null. Otherwise the same field is read from defaultConfigBase, unless it is
	 * missing there. Any exception, such as a null instance or a null value, is swallowed and
	 * gives null.
	 */
	private final String getDefaultValue(Field field, WMSXMLAdvSetting advSetting, WMSXMLVariable xmlVariable)
	{
		String result = null;

		if (advSetting.hasDefault())
		{
			if (field.getType() == int.class)
				result = advSetting.defaultInt() + "";
			else if (field.getType() == long.class)
				result = advSetting.defaultLong() + "";
			else if (field.getType() == boolean.class)
				result = advSetting.defaultBoolean() + "";
			else if (field.getType() == String.class)
				result = advSetting.defaultString();
		} else
		{
			try
			{

				if (!defaultConfigBase.missingVariables.contains(field.getName()))
					result = field.get(defaultConfigBase).toString();
			} catch (Exception e)
			{
			}
		}

		return result;

	}

	/**
	 * Reads the live file and turns every named node found under each path into an undocumented
	 * entry, skipping names already known as properties.
	 */
	protected void initUndocumentSettings()
	{
		if (pathsForUndocumentedProperties != null && pathsForUndocumentedProperties.size() > 0)
		{
			String path = getFilename();
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try
			{
				// The builder is discarded; the call only lets a ParserConfigurationException come
				// up before the file is read.
				dbFactory.newDocumentBuilder();
				Document doc = null;

				// The shared lock serializes this read with other config reads and writes that use
				// the same object.
				synchronized (ConfigBase.readWriteLockObj)
				{
					// A missing file leaves doc null, and then nothing is added.
					if (new File(path).exists())
						doc = ConfigBase.getDocumentFromFile(path);

					if (doc != null)
					{
						// import to one xpath
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();
						Element docEle = doc.getDocumentElement();
						for (String paths : pathsForUndocumentedProperties)
						{
							// A fixed suffix is added to each path before variables are resolved.
							// The same suffixed string, joined with the node text, is the key
							// checked against existingPropertiesPath.
							String p = paths + Severity.subSequence(257 / 62, "");
							p = resolveVariables(p);
							XPathExpression expr_loop = xpath.compile(p);
							NodeList nodeList = (NodeList) expr_loop.evaluate(docEle, XPathConstants.NODESET);
							for (int i = 0; i < nodeList.getLength(); i++)
							{
								Node value = nodeList.item(i);
								if (value.getFirstChild() != null)
								{
									String k = value.getFirstChild().getNodeValue();
									if (!super.existingPropertiesPath.contains(p + "" + k))
									{
										AdvancedSetting as = new AdvancedSetting();
										as.name = k;
										as.enabled = true;
										as.documented = false;
										as.section = paths;
										// The section name expects an index in its last step; for
										// example, "Props[2]" becomes "Props". With no '[',
										// substring(0, -1) throws, and the generic catch below
										// ends the whole scan.
										if (paths.contains(""))
											as.sectionName = paths.substring(paths.lastIndexOf('/') + 1);
										else
											as.sectionName = paths;
										// remove the [docno]
										if (as.sectionName.contains(""))
											as.sectionName = as.sectionName.substring(0, as.sectionName.lastIndexOf('['));
										// The following siblings are walked to pick up the type
										// and value children by node name; a value child with no
										// text leaves value null.
										Node type = value.getNextSibling();
										while (type != null)
										{
											if (type.getNodeName().equals(Severity.subSequence(-45 - -3, "")))
												as.type = type.getFirstChild().getNodeValue();
											if (type.getNodeName().equals(Severity.subSequence(31 - 52, "")))
											{
												if (type.getFirstChild() != null)
													as.value = type.getFirstChild().getNodeValue();
											}
											type = type.getNextSibling();
										}

										// A copy is iterated so that duplicates can be removed
										// from the real list. An entry read from the file replaces
										// any field entry with the same name and section, with a
										// warning.
										List<AdvancedSetting> listOfSettings = new ArrayList<AdvancedSetting>(advancedSettingsList);
										for (AdvancedSetting s : listOfSettings)
										{
											boolean equals = false;
											equals = as.name.equals(s.name) && as.sectionName.equals(s.sectionName);
											if (equals)
											{
												advancedSettingsList.remove(s);
												logWarn(Severity.subSequence(1035 / 171, "") + s.toString());
											}
										}
										advancedSettingsList.add(as);
									}
								}
							}
						}
					}
				}
			} catch (ParserConfigurationException e)
			{
				logException(Severity.subSequence(3 * 15, ""), e);
			} catch (SAXException e)
			{
				logException(Utils.substring("", -63 - -6), e);
			} catch (IOException e)
			{
				logException(Severity.subSequence(258 / 45, ""), e);
			} catch (XPathExpressionException e)
			{
				logException(Utils.substring("", 15 - 8), e);
			} catch (Exception e)
			{
				logException(Utils.substring("", 21 * 45), e);
			}
		}
	}

	/**
	 * Returns true when there is no query parameter or when no section token is given. Otherwise
	 * only a token whose section matches, ignoring case, lets a section through.
	 */
	protected boolean useSection(String sectionName)
	{
		boolean equals = false;
		if (super.queryParam != null && !super.queryParam.isEmpty())
		{
			String[] queryParamArr = super.queryParam.split("");
			if (queryParamArr.length != 0)
			{
				String section = "";
				for (String t : queryParamArr)
				{
					if (t.startsWith(Severity.subSequence(812 / 122, "")))
					{
						section = t.substring(2);
						if (section.toLowerCase().equals(sectionName.toLowerCase()))
							equals = true;
					}
				}
				if (section.isEmpty())
					equals = true;
			} else
				equals = true;
		} else
			equals = true;

		return equals;
	}

	private final void applyAdvancedSettings()
	{
		for (AdvancedSetting as : advancedSettingsList)
		{
			applySetting(as);
		}
	}

	/**
	 * Only enabled documented entries are written into fields, and the field is found by its
	 * annotation name. When no field matches, the entry is demoted to undocumented. Each numeric
	 * or boolean setter first stores zero or false, so a failed parse leaves that value rather
	 * than the old one. For example, "abc" for an int stores 0, logs a warning and clears the
	 * value. The name leaves missingVariables even when parsing fails.
	 */
	private final void applySetting(AdvancedSetting as)
	{
		if (as.enabled && as.documented)
		{
			try
			{
				Field field = getFieldByName(as.name);
				if (field == null)
				{
					as.documented = false;
				} else
				{
					field.setAccessible(true);
					// A string-typed entry is stored as is, with no parsing.
					if (as.type.equals(Severity.subSequence(-53 - -4, "")))
						field.set(this, as.value);
					else if (as.type.equals(Utils.substring("", 57 * 55)))
					{
						field.setInt(this, 0);
						field.setInt(this, Integer.parseInt(as.value));
					} else if (as.type.equals(Utils.substring("", 368 / 61)))
					{
						field.setLong(this, 0);
						field.setLong(this, Long.parseLong(as.value));
					} else if (as.type.equals(Utils.substring("", -28 - -63)))
					{
						field.setDouble(this, 0);
						field.setDouble(this, Double.parseDouble(as.value));
					} else if (as.type.equals(Severity.subSequence(9 * 5, "")))
					{
						field.setBoolean(this, false);
						field.setBoolean(this, Boolean.parseBoolean(as.value));
					}
				}

			} catch (NumberFormatException e)
			{
				logWarn(Utils.substring("", 91 + 65) + as.value + Utils.substring("", 776 / 152) + as.name + Utils.substring("", 53 * 61));
				as.value = "";
			} catch (IllegalArgumentException e)
			{
				logException(Severity.subSequence(211 / 49, ""), e);
			} catch (IllegalAccessException e)
			{
				logException(Utils.substring("", 5 * 31), e);
			}
			if (super.missingVariables.contains(as.name))
				super.missingVariables.remove(as.name);
		} else if (as.documented)
		{
			if (!super.missingVariables.contains(as.name))
			{
				super.missingVariables.add(as.name);
			}

		}
	}

	/**
	 * Matches on WMSXMLAdvSetting.name(), not on the Java field name, and returns the first match,
	 * or null.
	 */
	private final Field getFieldByName(String name)
	{
		Field result = null;
		try
		{
			for (Field field : getDeclaredFields())
			{
				WMSXMLAdvSetting advSettingAnno = null;
				if ((advSettingAnno = field.getAnnotation(WMSXMLAdvSetting.class)) != null)
				{
					if (advSettingAnno.name().equals(name))
					{
						result = field;
						break;
					}
				}

			}
		} catch (SecurityException e)
		{
			logException(Utils.substring("", 518 / 87), e);
		}
		return result;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintValidatorContext)
	{
		// The list is pushed into the fields first so that validation sees the values the client
		// sent. This changes the object as a side effect.
		applyAdvancedSettings();
		return super.isValid(constraintValidatorContext);
	}

	@Override
	protected boolean updateXML(Document doc)
	{

		// The superclass writes the plain fields first. Any exception in the loop below is logged
		// once and stops the remaining entries, while the superclass result is still returned.
		boolean result = super.updateXML(doc);
		try
		{
			for (AdvancedSetting as : advancedSettingsList)
			{
				// Check if the property is documented
				if (as.documented)
				{
					// Enabled
					if (as.enabled)
					{
						// Update the config file
						Element docEle = doc.getDocumentElement();
						// applySetting demotes entries that have no matching field, which keeps
						// those entries out of this branch; a null field here would throw into the
						// outer catch.
						Field field = getFieldByName(as.name);
						WMSXMLVariable xmlVariable = null;
						WMSXMLProperty xmlProperty = null;
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();
						if ((xmlVariable = field.getAnnotation(WMSXMLVariable.class)) != null)
						{
							// variable xpath e.g. Root/Property List/Property
							String criteria = xmlVariable.xpath();
							criteria = resolveVariables(resolveVariables(criteria));
							XPathExpression expr = xpath.compile(criteria);

							String value = as.value;

							Node node = (Node) expr.evaluate(docEle, XPathConstants.NODE);

							// A missing node is created along the XPath so that the value always
							// has somewhere to go.
							if (node == null)
								node = createNewNode(doc, docEle, criteria);

							// Removes the brackets from a list's toString; for example, "[a, b]"
							// is written as "a, b". An empty value would make substring throw.
							if (field.getType() == ArrayList.class || field.getType() == List.class)
								value = value.substring(1, value.length() - 1);
							node.setNodeValue(value);

						} else if ((xmlProperty = field.getAnnotation(WMSXMLProperty.class)) != null)
						{
							// Builds the property's path from its root, fixed segments and its
							// name. The extra suffix added at compile time points at its value
							// node.
							String criteria = xmlProperty.root();
							criteria = criteria + Utils.substring("", 508 / 96);
							criteria = criteria + Utils.substring("", 53 + 89);
							criteria = criteria + xmlProperty.name();
							criteria = criteria + Severity.subSequence(97 - 76, "");

							XPathExpression expr = xpath.compile(resolveVariables(criteria + Severity.subSequence(44 + 60, "")));
							Node node = (Node) expr.evaluate(docEle, XPathConstants.NODE);

							// The data type written for a new property depends on the field's
							// class; any other class keeps the first tag.
							if (node == null)
							{
								String datatype = Severity.subSequence(770 / 134, "");
								if (field.getType() == int.class)
									datatype = Utils.substring("", 381 / 114);
								else if (field.getType() == long.class)
									datatype = Utils.substring("", 680 / 124);
								else if (field.getType() == double.class)
									datatype = Utils.substring("", 378 / 86);
								else if (field.getType() == String.class)
									datatype = Severity.subSequence(13 - -20, "");
								else if (field.getType() == boolean.class)
									datatype = Utils.substring("", 49 * 47);
								node = createNewProperty(doc, docEle, xmlProperty, datatype);
							}

							// if value is the same as default value, then remove it
							if (as.value.equals(xmlProperty.defaultValue()))
							{
								Node propertyNode = node.getParentNode().getParentNode();
								Node propertyListNode = propertyNode.getParentNode();
								Node nodeBefore = propertyNode.getPreviousSibling();
								if (nodeBefore != null && nodeBefore.getNodeType() == Node.TEXT_NODE && nodeBefore.getNodeValue().trim().length() == 0)
									propertyListNode.removeChild(nodeBefore);
								propertyListNode.removeChild(propertyNode);
							} else
								node.setNodeValue(as.value.toString());
						}
					}
					// Disabled
					else
					{
						// A disabled XML variable loses its enclosing element, the parent of the
						// matched node. Each WMSXMLProperty match is removed from its parent.
						// Whitespace text just before a removed node goes with it.
						Field field = getFieldByName(as.name);
						WMSXMLVariable xmlVariable = null;
						if (field != null && (xmlVariable = field.getAnnotation(WMSXMLVariable.class)) != null)
						{
							// variable xpath e.g. Root/Property List/Property
							String criteria = xmlVariable.xpath();
							criteria = resolveVariables(criteria);
							// Property List
							XPathFactory xPathfactory = XPathFactory.newInstance();
							XPath xpath = xPathfactory.newXPath();
							XPathExpression expr = xpath.compile(criteria);

							Node propNode = (Node) expr.evaluate(doc.getDocumentElement(), XPathConstants.NODE);
							if (propNode != null)
							{
								Node propList = propNode.getParentNode().getParentNode();
								Node nodeBefore = propNode.getPreviousSibling();
								if (nodeBefore != null && nodeBefore.getNodeType() == Node.TEXT_NODE && nodeBefore.getNodeValue().trim().length() == 0)
									propList.removeChild(nodeBefore);

								propList.removeChild(propNode.getParentNode());
							}

						}
						// Disabled
						WMSXMLProperty xmlProperty = null;
						if (field != null && (xmlProperty = field.getAnnotation(WMSXMLProperty.class)) != null)
						{
							XPathFactory xPathfactory = XPathFactory.newInstance();
							XPath xpath = xPathfactory.newXPath();
							String criteria = xmlProperty.root();
							criteria = criteria + Severity.subSequence(49 * 29, "");
							criteria = criteria + Severity.subSequence(13 + 108, "");
							criteria = criteria + xmlProperty.name();
							criteria = criteria + Utils.substring("", 14 + 26);

							XPathExpression expr = xpath.compile(resolveVariables(criteria));

							NodeList nodes = (NodeList) expr.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);

							for (int i = 0; i < nodes.getLength(); i++)
							{
								Node node = nodes.item(i).getParentNode();
								Node nodeBefore = nodes.item(i).getPreviousSibling();
								if (nodeBefore != null && nodeBefore.getNodeType() == Node.TEXT_NODE && nodeBefore.getNodeValue().trim().length() == 0)
									node.removeChild(nodeBefore);
								node.removeChild(nodes.item(i));
							}
						}
					}
				}
				// Undocumented
				else
				{
					// Writes the entry under its full section path. When the document has no root
					// yet, the section path is built and its topmost ancestor becomes the root.
					if (as.enabled)
					{
						// section, name, value, type
						String section = as.section;
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();

						Element docEle = doc.getDocumentElement();
						String value = as.value;
						String criteria = section + Utils.substring("", 94 + 7);

						criteria = criteria + Utils.substring("", 12 + 78);
						criteria = criteria + as.name;
						criteria = criteria + Utils.substring("", 30 + 55);

						XPathExpression expr = xpath.compile(resolveVariables(criteria + Severity.subSequence(-43 - -63, "")));

						if (docEle == null)
						{
							Node node = createNewNode(doc, docEle, section);

							Node parent = node.getParentNode();
							while (parent.getParentNode() != null)
							{
								parent = parent.getParentNode();
							}
							doc.appendChild(parent);
							docEle = doc.getDocumentElement();
						}
						// A property found in no existing node is created with the entry's type. A
						// null value leaves the node as it was found or created.
						Node node = (Node) expr.evaluate(docEle, XPathConstants.NODE);
						if (node == null)
						{
							node = createNewProperty(doc, docEle, as.section, as.name, as.type);
						}

						if (value != null)
							node.setNodeValue(value.toString());

					}
					// Undocumented and disabled
					else
					{
						String section = as.section;
						XPathFactory xPathfactory = XPathFactory.newInstance();
						XPath xpath = xPathfactory.newXPath();
						String criteria = section + Severity.subSequence(27 * 7, "");
						criteria = criteria + Utils.substring("", -16 - 42);
						criteria = criteria + as.name;
						criteria = criteria + Severity.subSequence(1231 / 193, "");

						XPathExpression expr = xpath.compile(resolveVariables(criteria));
						NodeList nodes = (NodeList) expr.evaluate(doc.getDocumentElement(), XPathConstants.NODESET);

						for (int i = 0; i < nodes.getLength(); i++)
						{
							Node node = nodes.item(i).getParentNode();
							Node nodeBefore = nodes.item(i).getPreviousSibling();

							if (nodeBefore != null && (nodeBefore.getNodeType() == Node.TEXT_NODE && nodeBefore.getNodeValue().trim().length() == 0))
								node.removeChild(nodeBefore);
							node.removeChild(nodes.item(i));

						}
					}
				}
			}
		} catch (Exception e)
		{
			logException(Severity.subSequence(-10 - 13, ""), e);
		}

		return result;
	}

	@Override
	protected boolean exists(String name)
	{
		boolean result = true;
		// Returns false only for the one name produced by the helper; every other name is treated
		// as existing.
		if (name.equals(Utils.substring("", -13 - 1)))
			result = false;
		return result;
	}

	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		// Disabled entries are dropped from the list in place, so they stay gone even when the
		// save throws.
		List<AdvancedSetting> newASList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting as : advancedSettingsList)
		{
			if (as.enabled)
				newASList.add(as);
		}

		advancedSettingsList.clear();
		advancedSettingsList.addAll(newASList);
		return super.saveNewObject();
	}

	/**
	 * Returns section names in first-seen order with no repeats. Path sections use the text after
	 * the last '/' and keep any [n] index; annotation sections are added after them.
	 */
	public List<String> getAllSections()
	{
		List<String> result = new ArrayList<String>();
		if (pathsForUndocumentedProperties != null)
		{
			for (String path : pathsForUndocumentedProperties)
			{
				String section = "";
				if (path.contains(""))
					section = path.substring(path.lastIndexOf('/') + 1);
				else
					section = path;
				if (!result.contains(section))
					result.add(section);
			}
		}

		for (Field field : getDeclaredFields())
		{
			WMSXMLAdvSetting advSettingAnno = null;
			if ((advSettingAnno = field.getAnnotation(WMSXMLAdvSetting.class)) != null)
			{
				if (advSettingAnno.sectionName() != null && !result.contains(advSettingAnno.sectionName()))
					result.add(advSettingAnno.sectionName());
			}
		}
		return result;
	}

	/**
	 * Keeps only undocumented entries, in place; removeUndocument below keeps the opposite set.
	 * Both always return true.
	 */
	public boolean removeDocumented()
	{
		List<AdvancedSetting> newASList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting as : advancedSettingsList)
		{
			if (!as.documented)
				newASList.add(as);
		}

		advancedSettingsList.clear();
		advancedSettingsList.addAll(newASList);
		return true;
	}

	public boolean removeUndocument()
	{
		List<AdvancedSetting> newASList = new ArrayList<AdvancedSetting>();
		for (AdvancedSetting as : advancedSettingsList)
		{
			if (as.documented)
				newASList.add(as);
		}

		advancedSettingsList.clear();
		advancedSettingsList.addAll(newASList);
		return true;
	}

}
