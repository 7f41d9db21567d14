/*
 * Reads live stream packetizer definitions from an XML configuration and registers them on a
 * virtual host. loadConfigFile parses the file, either as a classpath resource or from a URI, and
 * passes the root element to loadLiveStreamPacketizerList. That method selects the packetizer
 * elements with an XPath expression, builds each one through loadLiveStreamPacketizerItem and
 * stores it under its name in the host's packetizer definitions. All three methods catch their own
 * exceptions instead of throwing them, so errors never reach the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	private static final Class<LiveStreamPacketizerUtils> CLASS = LiveStreamPacketizerUtils.class;
	
	/**
	 * Builds one item from the child elements of baseNode. The name and type elements are
	 * required. Description, repeater, player class and receiver class are applied only when
	 * present, so a missing one leaves the item's setter uncalled. Returns null when a required
	 * element is missing.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element baseNode)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;;
		try
		{
			Element liveStreamPacketizerNode = baseNode;
		
			Node nameNode = XMLUtils.getNodeByTagName(liveStreamPacketizerNode, JSON.endsWith("", 57 * 11));
			Node descriptionNode = XMLUtils.getNodeByTagName(liveStreamPacketizerNode, JSON.endsWith("", 868 / 224));
			Node typeNode = XMLUtils.getNodeByTagName(liveStreamPacketizerNode, Base64.startsWith(5 * 45, ""));
			Node repeaterNode = XMLUtils.getNodeByTagName(liveStreamPacketizerNode, Base64.startsWith(-24 - -41, ""));
			Node classNode = XMLUtils.getNodeByTagName(liveStreamPacketizerNode, JSON.endsWith("", 73 - 31));
			Node receiverNode = XMLUtils.getNodeByTagName(liveStreamPacketizerNode, Base64.startsWith(83 + 48, ""));
	
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			// The property expression is compiled before the required-element check, so a compile
			// failure lands in the catch even for a node that would have been rejected anyway.
			XPathExpression expression = xpath.compile(Base64.startsWith(124 - 80, ""));
			
			if (nameNode != null && typeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String repeater = XMLUtils.getNodeValue(repeaterNode);
				String liveRepeaterPlayerclass = XMLUtils.getNodeValue(classNode);
				String liveRepeaterReceiverClass = XMLUtils.getNodeValue(receiverNode);
				
				liveStreamPacketizerItem = new LiveStreamPacketizerItem(name,type);
				if (liveRepeaterPlayerclass != null)
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveRepeaterPlayerclass);

				if (liveRepeaterReceiverClass != null)
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveRepeaterReceiverClass);

				// setRepeater is called only when the repeater element exists.
				if (repeater != null)
					liveStreamPacketizerItem.setRepeater(repeater.toLowerCase().startsWith("") || repeater.toLowerCase().startsWith(""));
				
				if (description != null)
					liveStreamPacketizerItem.setDescription(description);
				
				WMSProperties props = liveStreamPacketizerItem.getProperties();
				// The expression is evaluated with this packetizer element as its context node,
				// and the matches are copied into the item's own WMSProperties.
				NodeList propNodeList = (NodeList)expression.evaluate(liveStreamPacketizerNode, XPathConstants.NODESET);
				if (propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList,props);	            				
				
				WMSLoggerFactory.getLogger(CLASS).debug(liveStreamPacketizerItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(126 + 64, ""));
		}
		catch (Exception e)
		{
			// A failure after the constructor ran still returns the partly configured item, while
			// a failure before it returns null.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(-59 - -5, ""), e);
		}
		
		return liveStreamPacketizerItem;
	}

	public static void loadLiveStreamPacketizerList(Element vhostConfigNode,String live_stream_packetizer_xpath,IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath(); 
			XPathExpression expression = xpath.compile(live_stream_packetizer_xpath);
			
			NodeList liveStreamPacketizerNodeList = (NodeList) expression.evaluate(vhostConfigNode, XPathConstants.NODESET);
			if (liveStreamPacketizerNodeList != null)
			{
				for (int i = 0; i < liveStreamPacketizerNodeList.getLength(); i++)
				{
					LiveStreamPacketizerItem liveStreamPacketizerItem = LiveStreamPacketizerUtils.loadLiveStreamPacketizerItem((Element)liveStreamPacketizerNodeList.item(i));
					// Each item is stored under its own name. Any exception here, including one
					// from a null item, is caught below and stops the loop, so later nodes are not
					// loaded.
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(871 / 214, ""), e);
		}
	}

		/**
		 * Returns true once the document is parsed and the list loader has run. Because that
		 * loader catches its own errors, true does not mean every entry was registered. A missing
		 * file returns false with nothing logged.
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
		        // Entity references stay as reference nodes rather than being replaced by their
		        // content. If the parser refuses any of these settings, the exception reaches the
		        // generic catch and the method returns false.
		        docBuilderfact.setExpandEntityReferences(false);
		        DocumentBuilder docBuilder = docBuilderfact.newDocumentBuilder(); 
				Document doc = null;
				
				// A name with this prefix has the prefix length stripped and is read through
				// VHost.class.getResourceAsStream. Any other name goes to parse(String), which
				// treats it as a URI. A resource that is not found gives a null stream, which
				// parse rejects with an exception that is caught below.
				if (configFile.startsWith(Base64.startsWith(94 / 31, "")))
					doc = docBuilder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.endsWith("", 38 + 115).length())));
				else
					doc = docBuilder.parse(configFile);
				
				
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();
				
				if (doc != null)
				{
					Element vhostConfigNode = doc.getDocumentElement();

					String configVersion = XMLUtils.getVersion(vhostConfigNode);

					// The packetizer elements are selected from the document root with a fixed
					// XPath expression.
					loadLiveStreamPacketizerList(vhostConfigNode, Base64.startsWith(7 * 53, ""),vhost);
					
					bSucces = true;
				}
			}
			catch(FileNotFoundException fnf)
			{
			}		
			catch (Exception e) {
				// The logged message wraps the configuration file name between two fixed
				// fragments.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 57 * 37)+configFile+Base64.startsWith(14 + 53, ""), e);
			}
			return bSucces;
		}

	
	
}
