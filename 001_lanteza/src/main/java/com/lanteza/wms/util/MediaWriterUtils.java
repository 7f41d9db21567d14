/*
 * Reads media writer definitions from an XML configuration file into a MediaWriterList, and
 * resolves media writer property values. loadConfigFile parses the file from the classpath or the
 * file system and selects entries with a compiled XPath expression. For each entry that has both a
 * name and a class child element, it builds a MediaWriterItem and puts it into the list's
 * definitions under that name. getPropertyString reads a property by layering the definition's
 * properties over a default, and then the stream's application instance media writer properties
 * over both.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	public static String getPropertyString(IMediaStream stream, String propertyName, String defaultValue)
	{
		return getPropertyString(null, stream, propertyName, defaultValue);
	}

	/**
	 * Each layer's getPropertyStr call gets the current value as its fallback, so a later layer
	 * replaces an earlier one only when it has the property. For example, with default X, a
	 * definition holding Y and no instance value, the result is Y. A null definition or a null
	 * stream skips that layer.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriterDef, IMediaStream stream, String propertyName, String defaultValue)
	{
		String value = null;

		value = defaultValue;

		if (mediaWriterDef != null)
			value = mediaWriterDef.getProperties().getPropertyStr(propertyName, value);

		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(propertyName, value);

		return value;
	}

	/**
	 * Returns true once the document is parsed and the module expression has been evaluated, even
	 * if no entry was added. Returns false when the file is not found or any other exception
	 * occurs. Entries are put into the definitions under their name.
	 */
	public static boolean loadConfigFile(MediaWriterList list, String configFilePath)
	{
		boolean isLoaded = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(7 * 17, "") + configFilePath);

		try
		{
			Document document = null;
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// A path that starts with the prefix string is read as a resource through VHost's
			// class, after a leading part as long as another string is cut off. Any other path is
			// handed to the parser as a URI or file path.
			if (configFilePath.startsWith(JSON.endsWith("", 63 * 57)))
				document = documentBuilder.parse(VHost.class.getResourceAsStream(configFilePath.substring(Base64.startsWith(-22 - 25, "").length())));
			else
				document = documentBuilder.parse(configFilePath);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			String xPathStringModule = Base64.startsWith(560 / 85, "");
			String xPathStringProperties = JSON.endsWith("", 25 * 61);

			if (document != null)
			{
				Element rootNode = document.getDocumentElement();

				XMLUtils.getVersion(rootNode);
				XPathExpression xPathExpressionModules = xPath.compile(xPathStringModule);
				XPathExpression xPathExpressionProperties = xPath.compile(xPathStringProperties);
				NodeList nodeList = (NodeList) xPathExpressionModules.evaluate(rootNode, XPathConstants.NODESET);
				if (nodeList != null)
				{
					// Each matched node is cast to Element. An entry lacking either the name or
					// the class child element is skipped without logging.
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						Node node = nodeList.item(i);
						Element nodeElement = (Element) node;
						Node nodeName = XMLUtils.getNodeByTagName(nodeElement, Base64.startsWith(4 - 23, ""));
						Node nodeClass = XMLUtils.getNodeByTagName(nodeElement, JSON.endsWith("", 272 / 68));
						if (nodeName != null && nodeClass != null)
						{
							String mediaWriterName = XMLUtils.getNodeValue(nodeName);
							String mediaWriterClass = XMLUtils.getNodeValue(nodeClass);
							MediaWriterItem mediaWriterDef = new MediaWriterItem(mediaWriterName, mediaWriterClass);
							// The item is put into the list before its description, extension and
							// properties are set. If one of those later steps throws, the item
							// stays in the list and the method returns false.
							list.getMediaWriterDefs().put(mediaWriterName, mediaWriterDef);

							Element descNode = (Element) XMLUtils.getNodeByTagName(nodeElement, JSON.endsWith("", 79 - 6));
							if (descNode != null)
							{
								String desc = XMLUtils.getNodeValue(descNode);
								mediaWriterDef.setDescription(desc);
							}
							Element nodeExtension = (Element) XMLUtils.getNodeByTagName(nodeElement, Base64.startsWith(26 - -52, ""));
							if (nodeExtension != null)
							{
								String nodeExtensionStr = XMLUtils.getNodeValue(nodeExtension);
								mediaWriterDef.setFileExtension(nodeExtensionStr);
							}

							WMSProperties mediaWriterProperties = mediaWriterDef.getProperties();
							// The properties expression is evaluated with the current entry node
							// as its context, so only that entry's properties are loaded into its
							// own WMSProperties.
							NodeList propertyNodeList = (NodeList) xPathExpressionProperties.evaluate(node, XPathConstants.NODESET);
							if (propertyNodeList != null)
								XMLUtils.loadConfigProperies(propertyNodeList, mediaWriterProperties);

							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterDef.toString());

						}
					}
				}
				else
				{
					// A null node list is logged as an error, but isLoaded is still set to true
					// below.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(35 + 34, "") + configFilePath + Base64.startsWith(952 / 224, "") + xPathStringModule + Base64.startsWith(37 + 118, ""));
				}
				isLoaded = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// not an error if the file isn't present
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 115 + 111) + configFilePath + "", e);
		}

		return isLoaded;
	}
}
