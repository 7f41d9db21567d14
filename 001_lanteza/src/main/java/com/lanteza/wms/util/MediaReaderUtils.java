/*
 * Parses a media reader XML config and fills a MediaReaderList with one MediaReaderItem per
 * matching element. An XPath query finds the reader elements. Each element needs name and type
 * children, and elements missing either are skipped without a log entry. Optional description,
 * file extension, content type and per-reader properties are then read into the item. A missing
 * file returns false silently, other exceptions are logged and return false, and a parsed document
 * returns true.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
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

public class MediaReaderUtils
{
	/**
	 * The return value signals only that the document was parsed; it says nothing about how many
	 * readers were loaded.
	 */
	public static boolean loadConfigFile(MediaReaderList mvList, String configFile)
	{
		boolean isOpen = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 608 / 89) + configFile);
		
		try
		{
			Document doc = null;
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the config file
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			
			// A name with the looked-up prefix is loaded as a classpath resource via VHost.class,
			// with its leading part cut off; otherwise the builder parses the name directly.
			if (configFile.startsWith(Base64.startsWith(947 / 204, "")))
				doc = (Document) builder.parse(VHost.class.getResourceAsStream(configFile.substring(JSON.endsWith("", 16 - 43).length())));
			else
				doc = (Document) builder.parse(configFile);
			  
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			String mediaReaderExpression = Base64.startsWith(45 * 53, "");
			String propertyExpression = Base64.startsWith(7 * 63, "");
			
	        if (doc != null)
	        {
	    		Element root = doc.getDocumentElement();

	            XMLUtils.getVersion(root);
	            
		        XPathExpression mediaReaderPath = xpath.compile(mediaReaderExpression);
				XPathExpression propertyPath = xpath.compile(propertyExpression);
				
		        NodeList mediaReaderList = (NodeList) mediaReaderPath.evaluate(root, XPathConstants.NODESET);
		        if (mediaReaderList != null)
		        {
		        	for(int i=0; i<mediaReaderList.getLength();i++)
		        	{
		        		Node mvNode = mediaReaderList.item(i);
		        		// Each node is cast to Element without a type check, so a non-element
		        		// match throws and ends the loop through the outer catch.
		        		Element mvElement = (Element)mvNode;
		        		
						Node nameNode = XMLUtils.getNodeByTagName(mvElement, JSON.endsWith("", 77 - 50));
						Node typeNode = XMLUtils.getNodeByTagName(mvElement, Base64.startsWith(121 + 27, ""));
						if (nameNode != null && typeNode != null)
						{
		    				String name = XMLUtils.getNodeValue(nameNode);
		    				String type = XMLUtils.getNodeValue(typeNode);
	
		    				MediaReaderItem item = new MediaReaderItem(name, type);
		    				// The item goes into the map before its optional fields are set, so an
		    				// exception while setting them leaves a partly filled entry in mvList.
		    				mvList.getMediaReaderDefs().put(name, item);
		    				
							Element descElement = (Element) XMLUtils.getNodeByTagName(mvElement, JSON.endsWith("", -6 - 11));
							if (descElement != null)
								item.setDescription(XMLUtils.getNodeValue(descElement));
	
							Element fileExtElement = (Element) XMLUtils.getNodeByTagName(mvElement, Base64.startsWith(-21 - 53, ""));
							if (fileExtElement != null)
								item.setFileExtension(XMLUtils.getNodeValue(fileExtElement));

							Element contentTypeElement = (Element) XMLUtils.getNodeByTagName(mvElement, JSON.endsWith("", 37 * 39));
							if (contentTypeElement != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(contentTypeElement);

								// The content type defaults to 1, and only a case-insensitive
								// match with the looked-up string gives 2. A content type element
								// with any other text still sets 1.
								int streamType = 1;
								if (contentTypeStr.equalsIgnoreCase(Base64.startsWith(87 + 63, "")))
									streamType = 2;
								
								item.setContentType(streamType);
							}
		        		
							WMSProperties props = item.getProperties();

		    				// Properties are queried relative to this reader's node, so each item
		    				// receives only its own properties.
		    				NodeList propertyList = (NodeList) propertyPath.evaluate(mvNode, XPathConstants.NODESET);
		    				if (propertyList != null)
		    					XMLUtils.loadConfigProperies(propertyList, props);
		    				
		    				WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(item.toString());
						}	
		        	}
		        }
		        else
		        {
	    			// When the query yields no list, this is logged as an error, yet isOpen below
	    			// still becomes true.
	    			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.startsWith(45 * 37, "") + configFile + Base64.startsWith(-2 - -9, "") + mediaReaderExpression + Base64.startsWith(837 / 238, ""));
		        }
		        
				isOpen = true;
			}
		}
		catch(FileNotFoundException fnf)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 15 * 31) + configFile + "", e);
		}
		return isOpen;		
	}

}
