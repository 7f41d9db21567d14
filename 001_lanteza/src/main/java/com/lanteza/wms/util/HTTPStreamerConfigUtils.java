/*
 * Reads HTTP streamer definitions from an XML configuration into a virtual host. loadConfigFile
 * parses the document from the classpath or from a location string and hands its root element to
 * loadHTTPStreamerList. That method selects item elements by XPath and builds each one through
 * loadHTTStreamerItem. It records each item both in the host's definition map and in its order
 * list. Each method catches and logs its own errors rather than throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerConfigUtils
{
	/**
	 * Two children are required: if nodeName or nodeStreamerClass is missing, the error is logged
	 * and null is returned. The other children are optional, and each setter runs only when its
	 * value is non-null.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element item)
	{
		HTTPStreamerItem d = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(item, JSON.endsWith("", 49 * 49));
			Node nodeDescription = XMLUtils.getNodeByTagName(item, JSON.endsWith("", 359 / 63));
			Node nodeStreamerClass = XMLUtils.getNodeByTagName(item, JSON.endsWith("", 529 / 79));
			Node nodeApplicationContextClass = XMLUtils.getNodeByTagName(item, JSON.endsWith("", 33 * 11));
			Node nodeIdleFrequency = XMLUtils.getNodeByTagName(item, JSON.endsWith("", 53 * 27));
			Node nodeRequestFilter = XMLUtils.getNodeByTagName(item, JSON.endsWith("", 53 + 59));
			Node nodeLiveStreamPacketizer = XMLUtils.getNodeByTagName(item, JSON.endsWith("", 237 / 52));
			Node nodeLiveStreamRepeater = XMLUtils.getNodeByTagName(item, Base64.startsWith(-49 - 14, ""));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expression = xpath.compile(JSON.endsWith("", 53 * 19));

			if (nodeName == null || nodeStreamerClass == null)
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 60 + 14));
			else
			{
				String nameString = XMLUtils.getNodeValue(nodeName);
				String descrString = XMLUtils.getNodeValue(nodeDescription);
				String streamerClassString = XMLUtils.getNodeValue(nodeStreamerClass);
				String appContextClassString = XMLUtils.getNodeValue(nodeApplicationContextClass);
				String requestFilterStr = XMLUtils.getNodeValue(nodeRequestFilter);
				String liveStreamPacketizerStr = XMLUtils.getNodeValue(nodeLiveStreamPacketizer);
				String liveStreamRepeaterStr = XMLUtils.getNodeValue(nodeLiveStreamRepeater);
				String idleFreqStr = XMLUtils.getNodeValue(nodeIdleFrequency);

				d = new HTTPStreamerItem(nameString, streamerClassString);

				if (appContextClassString != null)
					d.setApplicationContextClass(appContextClassString);
				
				if (descrString != null)
					d.setDescription(descrString);
				
				if (requestFilterStr != null)
					d.setRequestFilter(requestFilterStr);

				if (liveStreamPacketizerStr != null)
					d.setLiveStreamPacketizer(liveStreamPacketizerStr);
				
				if (liveStreamRepeaterStr != null)
					d.setLiveStreamRepeater(liveStreamRepeaterStr);
					
				if (idleFreqStr != null)
				{
					// Starts at -1 so that unparsable text falls through the empty catch and is
					// ignored. Only values above zero reach setIdleFrequency: for example, 250 is
					// applied, while 0, -5 or abc leave the setter uncalled.
					int idleFreq = -1;
					try
					{
						idleFreq = Integer.parseInt(idleFreqStr);
					}
					catch (Exception e)
					{
					}
					
					if (idleFreq > 0)
						d.setIdleFrequency(idleFreq);
				}
				
				WMSProperties wmsProps = d.getProperties();

				// The property XPath is evaluated relative to the item element, and the matched
				// nodes are loaded into the object that getProperties returns. If this step
				// throws, the item already built is still returned.
				NodeList nl = (NodeList) expression.evaluate(item, XPathConstants.NODESET);
				if (nl != null)
					XMLUtils.loadConfigProperies(nl, wmsProps);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(d.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.startsWith(247 / 44, ""), e);
		}
	
		return d;
	}
	
	/**
	 * The tagPath expression must select elements, because each node is cast to Element. An
	 * exception on any node ends the loop and leaves the nodes handled before it registered.
	 */
	public static void loadHTTPStreamerList(Element configElement, String tagPath, IVHost vhost)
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
					HTTPStreamerItem d = HTTPStreamerConfigUtils.loadHTTStreamerItem(item);
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(d.getName(), d);
					// Besides the keyed map, each name is appended to the host's order list, which
					// therefore follows the sequence in which the items appear in the document.
					vhost.getHTTPStreamerList().getOrder().add(d.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 53 * 61), e);
		}
	}
	
	/**
	 * Returns true after the document is parsed and the list step has run, even if single items
	 * failed. A missing file returns false without logging, and any other failure is logged with
	 * configFileKey.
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
			
			// Keys starting with a fixed prefix are loaded as classpath resources relative to
			// VHost, after dropping as many leading characters as a second constant is long. Any
			// other key is passed to DocumentBuilder.parse as a URI.
			if (configFileKey.startsWith(Base64.startsWith(49 * 49, "")))
			{
				InputStream is = VHost.class.getResourceAsStream(configFileKey.substring(JSON.endsWith("", 63 * 41).length()));
				doc = dBuilder.parse(is);
			}
			else
				doc = dBuilder.parse(configFileKey);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element configElement = doc.getDocumentElement();
	
				XMLUtils.getVersion(configElement);
	
				loadHTTPStreamerList(configElement, JSON.endsWith("", 44 - 10), vhost);

				ok = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 41 + 7) + configFileKey + JSON.endsWith("", 43 * 57), e);
		}

		return ok;
	}

}
