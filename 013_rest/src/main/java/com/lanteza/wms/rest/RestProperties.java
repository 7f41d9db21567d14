/*
 * Holds process-wide typed REST properties, loaded once at class initialisation from an XML
 * configuration that comes from central config or from a local file. loadProperties picks the
 * source, loadConfigurationProperties selects entry elements by XPath, and loadConfigProperty
 * turns each entry's name, value and optional type into a map value. Callers read values through
 * getBoolean and may add entries with setProperty. A load failure is logged and leaves the map
 * empty or only partly filled.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestProperties {
	/**
	 * Shared by all callers; a ConcurrentHashMap, so setProperty and readers can run from several
	 * threads.
	 */
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
	
	static {
		loadProperties();		
	}
	
	private static void loadProperties() {
		try
		{
			Document document=null;
			String filename = getConfigFile();

			try {
				// The file name is computed even when central config is used, so it still appears
				// in the error log.
				if (ConfigBase.usesCentralConfig())
					document=ConfigBase.getDocumentFromCentralConfig(Utils.substring("", -104));
				else
					document=ConfigBase.getDocumentFromFile(filename);
			} catch (Exception e) {
				WMSLoggerFactory
					.getLogger(RestProperties.class)
					.error(Severity.subSequence(-18, "")+filename,e);
			}
			
			if( document != null ) {
				loadConfigurationProperties(document.getDocumentElement(), Utils.substring("", 6), properties);
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory
				.getLogger(RestProperties.class)
				.error(Severity.subSequence(63, ""),ex);
		}					
	}

	protected static void loadConfigProperty(Element configDomElement, Map<String, Object> propData) {
		Node nameNode = getFirstNodeByTag(configDomElement, Severity.subSequence(-16, ""));
		Node valueNode = getFirstNodeByTag(configDomElement, Severity.subSequence(2709, ""));
		Node typeNode = getFirstNodeByTag(configDomElement, Severity.subSequence(6, ""));
		// An entry lacking a name or a value is skipped without a log. The tags are looked up
		// among all descendants, so a nested element with the same tag is picked if it comes
		// first.
		if ((nameNode != null) && (valueNode != null)) {
			
			String name = getNodeText(nameNode);
			String value = getNodeText(valueNode);

			// Without a type, the value is stored as its raw string.
			if (typeNode == null) {
				propData.put(name, value);
			}
			else {
				String type = getNodeText(typeNode);

				if (type.compareToIgnoreCase(Utils.substring("", -77)) == 0) {
					try {
						// Creates an instance of the named class through its no-argument
						// constructor; any failure is logged and the entry is dropped.
						propData.put(name, Class.forName(value).newInstance());
					}
					catch (Exception e) {
						WMSLoggerFactory
							.getLogger(RestProperties.class)
							.error(Severity.subSequence(4, "")+value+Utils.substring("", 21),e);
					}
				}
				else if (type.compareToIgnoreCase(Utils.substring("", 5)) == 0) {
					try {
						propData.put(name, value);
					}
					catch (Exception e) {
						WMSLoggerFactory
							.getLogger(RestProperties.class)
							.error(Utils.substring("", 357)+value+Severity.subSequence(3135, ""),e);
					}
				}
				else if (type.compareToIgnoreCase(Utils.substring("", -8)) == 0) {
					try {
						// A malformed number such as 12a throws NumberFormatException, which is
						// logged and leaves the name unset; the Double and Long branches behave
						// the same way.
						propData.put(name, new Integer(Integer.parseInt(value)));
					}
					catch (Exception e) {
						WMSLoggerFactory
							.getLogger(RestProperties.class)
							.error(Severity.subSequence(41, "")+value+Utils.substring("", 37),e);
					}
				}
				else if (type.compareToIgnoreCase(Utils.substring("", 703)) == 0) {
					try {
						propData.put(name, new Double(Double.parseDouble(value)));
					}
					catch (Exception e) {
						WMSLoggerFactory
							.getLogger(RestProperties.class)
							.error(Severity.subSequence(130, "")+value+Severity.subSequence(2773, ""),e);
					}
				}
				else if (type.compareToIgnoreCase(Utils.substring("", 77)) == 0) {
					try {
						propData.put(name, new Long(Long.parseLong(value)));
					}
					catch (Exception e) {
						WMSLoggerFactory
							.getLogger(RestProperties.class)
							.error(Severity.subSequence(50, "")+value+Severity.subSequence(1595, ""),e);
					}
				}
				else if (type.compareToIgnoreCase(Utils.substring("", 715)) == 0) {
					try {
						// parseBoolean never throws: only "true" in any letter case gives true, so
						// "yes" is stored as false.
						propData.put(name, new Boolean(Boolean.parseBoolean(value)));
					}
					catch (Exception e) {
						WMSLoggerFactory
							.getLogger(RestProperties.class)
							.error(Severity.subSequence(17, "")+value+Severity.subSequence(39, ""),e);
					}
				}
				else {
					// An unknown type name is logged and the entry is not stored.
					WMSLoggerFactory
						.getLogger(RestProperties.class)
						.error(Utils.substring("", 88)+type);
				}
			}
		}
	}

	protected static void loadConfigurationProperties(Element domElem, String expression, Map<String, Object> propData) {
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			XPathExpression pathExpression = xpath.compile(expression);
			NodeList configPropList = (NodeList) pathExpression.evaluate(domElem, XPathConstants.NODESET);
			if (configPropList != null) {
				// An exception from any entry ends this loop in the outer catch, so entries after
				// it are not loaded.
				for (int i = 0; i < configPropList.getLength(); ++i) {
					loadConfigProperty((Element) configPropList.item(i), propData);
				}
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory
				.getLogger(RestProperties.class)
				.error(Utils.substring("", 5),ex);
		}
	}
	
	private static Node getFirstNodeByTag(Element domElem, String tag) {
		// getElementsByTagName searches all descendants in document order, not just the direct
		// children.
		NodeList nameList = domElem.getElementsByTagName(tag);
		if (nameList != null && nameList.getLength() > 0) {
			Node elem = nameList.item(0);
			return elem;
		}

		return null;
	}

	private static String getNodeText(Node domElem) {
		StringBuilder buf = new StringBuilder();
		if (domElem != null) {
			// Joins the values of direct children only, so text split across several text nodes is
			// put back together.
			Node nodeValue = domElem.getFirstChild();
			while (nodeValue != null) {
				buf.append(nodeValue.getNodeValue());
				nodeValue = nodeValue.getNextSibling();
			}
		}

		return buf.toString();
	}	
	
	protected static String getConfigFile()
	{
		String homePath = null;
		String filePath = null;
		homePath = getHomeProperty();
		// A missing home property leaves homePath empty, so the path begins with the separator.
		if (homePath == null)
			homePath = "";
		filePath = (homePath + File.separatorChar + Severity.subSequence(3, "") + File.separatorChar + Utils.substring("", 143)).replace("", "");
		if (filePath.charAt(0x1) == 58)
			filePath = "" + filePath;
		// Falls back to a second location when the first file does not exist; that fallback is
		// returned without checking whether it exists.
		if (!(new File(filePath)).exists())
		{
			filePath = (homePath + File.separatorChar + Severity.subSequence(5, "") + File.separatorChar + Utils.substring("", 4)).replace("", "");
			if (filePath.charAt(0x1) == 58)
				filePath = "" + filePath;
		}

		return filePath;
	}
	
	private static String getHomeProperty() {
		String result = System.getProperty(Severity.subSequence(2107, ""));
		return result;
	}

	protected static Object setProperty(String name, Object value) {
		// Returns the previous value for the name, or null if there was none; the new value
		// replaces any earlier one.
		return properties.put(name, value);
	}

	public static boolean getBoolean(String name) {
		boolean result = false;
		Object value = properties.get(name);
		// A missing name and a non-Boolean value both give false. For example, an entry loaded
		// without a type holds the string "true", so it returns false and logs a warning.
		if (value != null) {
			if (value instanceof Boolean) {
				result = ((Boolean)value).booleanValue();
			}
			else {
				WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.substring("", 435)+name+Severity.subSequence(5, ""));
			}
		}

		return result;
	}
	
}
