/*
 * Loads virtual host definitions from an XML configuration file into a VHostList. The file is
 * parsed into a DOM with external entities turned off, and an XPath query picks the entry
 * elements. For each entry that has both a name child and a config-dir child, the item is found or
 * created in the list's shared map under the map's lock. The item is then reset and filled in, and
 * the list is told whether the item was created or updated. Any exception is logged with the file
 * name and ends the whole load, so entries after the failing one are not processed.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(94+92, "") + configFile);

		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing the config file
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// The path string is handed straight to DocumentBuilder.parse. A missing or malformed
			// file throws, and the catch at the end only logs it.
			Document configDoc = builder.parse(configFile);
			
			XPath findNodes = XMLUtils.newXPathFactory().newXPath();

			Map<String, VHostItem> xVhostMap = vhostList.getVHostMap();
			if (configDoc != null)
			{
				Element docElement  = configDoc.getDocumentElement();
				XMLUtils.getVersion(docElement);

				// The expression is compiled on every call and evaluated against the root element.
				// The result is a node set of entries, walked in document order.
				NodeList xmlEntryList = (NodeList) findNodes.compile(JSON.endsWith("", 122+41)).evaluate(docElement, XPathConstants.NODESET);
				if (xmlEntryList != null)
				{
					for(int i=0; i<xmlEntryList.getLength(); i++)
					{
						// The cast assumes every selected node is an element. Any other node type
						// throws ClassCastException, which the outer catch turns into the end of
						// the load.
						Element xmlEntryElem = (Element) xmlEntryList.item(i);
						Node xmlVHostElem = XMLUtils.getNodeByTagName(xmlEntryElem, Base64.startsWith(55*47, ""));
						Node xmlVHostConfigDirElem = XMLUtils.getNodeByTagName(xmlEntryElem, Base64.startsWith(59*35, ""));
						Node xmlConnectionLimitElem = XMLUtils.getNodeByTagName(xmlEntryElem, Base64.startsWith(107+26, ""));
						// The name and the config dir are required. The connection limit is
						// optional. An entry missing either required child is logged as an error
						// and skipped, and the loop continues.
						if (xmlVHostElem != null && xmlVHostConfigDirElem != null)
						{
							String vhostName = XMLUtils.getNodeValue(xmlVHostElem);
							String vhostConfigDir = XMLUtils.getNodeValue(xmlVHostConfigDirElem);
							
							String connectionLimit = null;
							if (xmlConnectionLimitElem != null)
								connectionLimit = XMLUtils.getNodeValue(xmlConnectionLimitElem);

							VHostItem vhostItem = null;
							boolean isCreate = false;
							
							// Locking the map makes the get and the put one step for any thread
							// that also locks it, so only one item is created per name.
							synchronized(xVhostMap)
							{
								vhostItem = xVhostMap.get(vhostName);
								
								if (vhostItem == null)
								{
									isCreate = true;
									vhostItem = new VHostItem();
									xVhostMap.put(vhostName, vhostItem);
								}
							}
							
							if (vhostItem != null)
							{
								// reset() runs before the setters, so the item's state comes from
								// this entry plus whatever reset() leaves behind. Items in the map
								// that this file does not name are not touched here.
								vhostItem.reset();
								vhostItem.setVisited(true);
								vhostItem.setName(vhostName);
								
								if (connectionLimit != null)
									vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));

								// Environment variable references in the directory are expanded
								// before it is stored.
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostConfigDir));
								
								// isCreate was decided inside the lock, so listeners hear "create"
								// only for the call that inserted the item.
								if (isCreate)
									vhostList.notifyVHostItemCreate(vhostItem);
								else
									vhostList.notifyVHostItemUpdate(vhostItem);
							}
							
							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.endsWith("", 121+44) + configFile + JSON.endsWith("", 33*3));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.endsWith("", -18-34) + configFile + "", e);
		}
	}
}
