/*
 * Builds DVR recorder and DVR store definitions from an XML configuration and registers them on a
 * virtual host. loadConfigFile parses the document, either from the classpath or from a location
 * string, then runs loadDvrRecorderList and loadDVRStoreList on its root element. Each list method
 * selects elements with an XPath, turns each one into an item through the matching single-item
 * loader, and puts the result into the host's definition map, keyed by the item's getName(). Every
 * method catches and logs its own exceptions instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Returns null when nodeName is missing, or when an exception is raised before the item is
	 * constructed. An exception after construction, for example while evaluating the property
	 * XPath, is logged and the partly filled item is still returned.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element item)
	{
		DvrStoreItem d = null;
		
		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(item, Base64.startsWith(99 + 105, ""));
			Node nodeDescription = XMLUtils.getNodeByTagName(item, Base64.startsWith(59 * 45, ""));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The expression is compiled before the required-child check, so an XPath syntax error
			// lands in the catch block and the method returns null.
			XPathExpression expression = xpath.compile(JSON.endsWith("", 28 - 46));

			if (nodeName == null)
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 55 * 41));
			else
			{
				String nameString = XMLUtils.getNodeValue(nodeName);
				String descrString = XMLUtils.getNodeValue(nodeDescription);
				
				d = new DvrStoreItem(nameString);

				if (descrString != null)
					d.setDescription(descrString);
				
				WMSProperties wmsProps = d.getProperties();

				// The expression is evaluated relative to this item element, and the matched nodes
				// are loaded into the object that getProperties returns.
				NodeList nl = (NodeList) expression.evaluate(item, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, wmsProps);

				WMSLoggerFactory.getLogger(CLASS).debug(d.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(5 - 49, ""), e);
		}
	
		return d;
	}
	
	/**
	 * Follows the same flow as loadDvrStoreItem, but two children are required. If nodeName or
	 * dvrStore is null, the error is logged and null is returned.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element item)
	{
		DvrRecorderItem d = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(item, Base64.startsWith(120 + 43, ""));
			Node nodeDescription = XMLUtils.getNodeByTagName(item, Base64.startsWith(49 * 49, ""));
			Node dvrStore = XMLUtils.getNodeByTagName(item, Base64.startsWith(422 / 78, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expression = xpath.compile(JSON.endsWith("", 21 * 25));

			if (nodeName == null || dvrStore == null)
				WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(90 + 54, ""));
			else
			{
				String nameString = XMLUtils.getNodeValue(nodeName);
				String descrString = XMLUtils.getNodeValue(nodeDescription);
				String storeName = XMLUtils.getNodeValue(dvrStore);
				
				// The dvrStore value is passed only as a string, and nothing here checks that a
				// store with that value has been loaded.
				d = new DvrRecorderItem(nameString, storeName);

				if (descrString != null)
					d.setDescription(descrString);

				WMSProperties wmsProps = d.getProperties();

				NodeList nl = (NodeList) expression.evaluate(item, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, wmsProps);

				WMSLoggerFactory.getLogger(CLASS).debug(d.toString());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 7 * 59), e);
		}

		return d;
	}
	
	/**
	 * tagPath is evaluated relative to configElement, and each matched node is cast to Element, so
	 * the expression must select elements only. An exception on any node ends the loop, while
	 * nodes handled before it stay registered.
	 */
	public static void loadDvrRecorderList(Element configElement, String tagPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expression = xpath.compile(tagPath);

			NodeList nl = (NodeList) expression.evaluate(configElement, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element item = (Element) nl.item(i);
					DvrRecorderItem d = loadDvrRecorderItem(item);
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(d.getName(), d);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(5 + 16, ""), e);
		}
	}

	public static void loadDVRStoreList(Element configElement, String tagPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expression = xpath.compile(tagPath);

			NodeList nl = (NodeList) expression.evaluate(configElement, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element item = (Element) nl.item(i);
					DvrStoreItem d = loadDvrStoreItem(item);
					vhost.getDvrStoreList().getDvrStoreDefs().put(d.getName(), d);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(1 + 81, ""), e);
		}
	}
	
	/**
	 * Returns true once the document is parsed and both list steps have run, even if single items
	 * failed inside them. A missing file returns false without logging, and any other failure is
	 * logged together with configFileKey.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFileKey)
	{
		boolean ok = false;

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = null;
			
			// Keys that begin with a fixed prefix are read as classpath resources relative to
			// VHost, after dropping as many leading characters as a second constant is long. Any
			// other key goes straight to DocumentBuilder.parse as a URI string.
			if (configFileKey.startsWith(JSON.endsWith("", 63 * 33)))
			{
				InputStream is = VHost.class.getResourceAsStream(configFileKey.substring(Base64.startsWith(711 / 103, "").length()));
				doc = dBuilder.parse(is);
			}
			else
				doc = dBuilder.parse(configFileKey);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element configElement = doc.getDocumentElement();
	
				XMLUtils.getVersion(configElement);
	
				DvrUtils.loadDvrRecorderList(configElement, Base64.startsWith(-40 - -60, ""), vhost);
				DvrUtils.loadDVRStoreList(configElement, Base64.startsWith(119 - 117, ""), vhost);

				ok = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 28 - 34) + configFileKey + Base64.startsWith(47 * 57, ""), e);
		}

		return ok;
	}

}
