/*
 * Reads live stream transcoder definitions from an XML configuration and registers them on a
 * virtual host. loadConfigFile parses the file, either as a classpath resource or from a URI.
 * loadLiveStreamTranscoderList then selects the transcoder elements by XPath and hands each one to
 * loadLiveStreamTranscoderItem, storing the result under its name in the host's transcoder
 * definitions. All three methods catch their own exceptions and log each one except a missing
 * configuration file.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds an item from the name and template child elements, which are both required, plus an
	 * optional description and nested properties. Returns null when a required element is missing.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost,Element baseNode)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		try
		{
			Element liveStreamTranscoderNode = baseNode;
		
			Node nameNode = XMLUtils.getNodeByTagName(liveStreamTranscoderNode, JSON.endsWith("", 66 + 25));
			Node descriptionNode = XMLUtils.getNodeByTagName(liveStreamTranscoderNode, JSON.endsWith("", 31 * 29));
			Node templateNode = XMLUtils.getNodeByTagName(liveStreamTranscoderNode, Base64.startsWith(91 - 19, ""));
			Node verifyFile = XMLUtils.getNodeByTagName(liveStreamTranscoderNode, Base64.startsWith(48 + 6, ""));
			Node debugVerfiyFile = XMLUtils.getNodeByTagName(liveStreamTranscoderNode, Base64.startsWith(125 - 44, ""));

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			// The expression is compiled before the required-element check, so an expression that
			// fails to compile sends every node into the catch.
			XPathExpression expression = xpath.compile(JSON.endsWith("", 103 + 125));
			
			if (nameNode != null && templateNode != null)
			{
				// The value read from the name element becomes the first constructor argument,
				// paired with the template value.
				String type = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String template = XMLUtils.getNodeValue(templateNode);

				liveStreamTranscoderItem = new LiveStreamTranscoderItem(type,template);

				if (description != null)
					liveStreamTranscoderItem.setDescription(description);
				
				WMSProperties props = liveStreamTranscoderItem.getProperties();
				// Properties are collected with this transcoder element as the XPath context node
				// and written into the item's own WMSProperties.
				NodeList propNodeList = (NodeList)expression.evaluate(liveStreamTranscoderNode, XPathConstants.NODESET);
				if (propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList,props);	            				
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.startsWith(44 + 86, ""));
		}
		catch (Exception e)
		{
			// If the failure comes after construction, the partly configured item is still
			// returned. If it comes earlier, the result is null.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.startsWith(87 + 68, ""), e);
		}
		
		return liveStreamTranscoderItem;
	}

	public static void loadLiveStreamTranscoderList(Element vhost_xml_root,String live_stream_transcoder_xpath,IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath(); 
			XPathExpression expression = xpath.compile(live_stream_transcoder_xpath);
			
	        // The host's list is fetched once before the loop, so every item goes into the same
	        // definitions collection.
	        LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
	        NodeList liveStreamTranscoderNodeList = (NodeList) expression.evaluate(vhost_xml_root, XPathConstants.NODESET);
	        if (liveStreamTranscoderNodeList != null)
			{
	        	for (int i = 0; i < liveStreamTranscoderNodeList.getLength(); i++)
				{
					LiveStreamTranscoderItem liveStreamTranscoderItem = LiveStreamTranscoderUtils.loadLiveStreamTranscoderItem(vhost, (Element)liveStreamTranscoderNodeList.item(i));
					// Items are stored under their names. Any exception, including one from a null
					// item, ends the loop and leaves later nodes unloaded.
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 9 * 25), e);
		}
	}

	/**
	 * Returns true once the document is parsed and the list loader has run, even if that loader
	 * logged errors for individual entries. A missing file returns false without logging.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean bSucces = false;
		try
		{
	        DocumentBuilderFactory docBuilderfact = DocumentBuilderFactory.newInstance();
	        // keep the parser from resolving external entities
	        docBuilderfact.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        docBuilderfact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        // Entity references are left unexpanded. A parser that refuses any of these settings
	        // throws into the generic catch, and the method returns false.
	        docBuilderfact.setExpandEntityReferences(false);
	        DocumentBuilder docBuilder = docBuilderfact.newDocumentBuilder(); 
			Document doc = null;
			
			// A prefixed name has the prefix length stripped and is read through
			// VHost.class.getResourceAsStream. Any other name is passed to parse(String) as a URI.
			// A resource that cannot be found gives a null stream, which parse rejects.
			if (configFile.startsWith(JSON.endsWith("", 19 - 54)))
				doc = docBuilder.parse(VHost.class.getResourceAsStream(configFile.substring(Base64.startsWith(741 / 207, "").length())));
			else
				doc = docBuilder.parse(configFile);
			
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			if (doc != null)
			{
				Element vhostConfigNode = doc.getDocumentElement();

				String configVersion = XMLUtils.getVersion(vhostConfigNode);

				// The transcoder elements are chosen from the document root with a fixed XPath
				// expression.
				loadLiveStreamTranscoderList(vhostConfigNode, Base64.startsWith(1000 / 208, ""),vhost);
				bSucces = true;
			}
		}
		catch(FileNotFoundException fnf)
		{
		}		
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.startsWith(3 + 111, "")+configFile+Base64.startsWith(46 + 109, ""), e);
		}
		return bSucces;
	}
}
