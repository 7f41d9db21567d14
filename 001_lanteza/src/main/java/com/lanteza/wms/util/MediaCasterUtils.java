/*
 * Resolves alias files for stream names and loads media caster definitions from XML into a virtual
 * host. The three handle...AliasFile methods share one pattern. When the lowercased stream name
 * ends with a looked-up suffix and a file of that name exists under the application's stream
 * storage path, they read the file line by line and return the alias it yields; otherwise they
 * return the name unchanged. loadConfigFile parses the XML and passes its root to
 * loadMediaCasterList, which calls loadMediaCaster on each XPath match and stores each result by
 * name in the vhost's media caster definitions. Errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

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

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Returns true only when the application has a stream registry, its media caster stream map is
	 * non-null, and that map holds a caster for streamName.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appInstance, String streamName)
	{
		boolean ret = false;
		
		// The null test is on getStreams(), but the map actually read comes from
		// getMediaCasterStreams(); either one being null yields false.
		MediaCasterStreamMap map = appInstance.getStreams() != null ? appInstance.getMediaCasterStreams() : null;

		if(map != null)
		{
			if (map.getMediaCaster(streamName) != null)
				ret = true;
		}
		
	    return ret;
	}
	
	/**
	 * Returns the first usable line of the alias file, trimmed, or streamName itself when the
	 * suffix does not match, the file is absent, no line qualifies, or reading fails.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String alias = streamName;
		BufferedReader br = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.startsWith(35 * 5, "")))
			{
				String fname = appInstance.getStreamStoragePath() + "" + streamName;
				File file = new File(fname);
				if (file.exists())
				{
					br = new BufferedReader(new FileReader(file));
					
					boolean found = false;
					
					String tmp = null;
					
					// Each line is trimmed before the skip test, so lines holding only whitespace
					// count as empty and are passed over.
					while((tmp = br.readLine()) != null)
					{
						tmp = tmp.trim();
					
						if (tmp.startsWith("") || tmp.length()==0)
							continue;
						alias = tmp;
						found = true;
						break;
					}
					
					// Closing and nulling the reader here means the cleanup block after the try
					// only runs when an exception left the reader open.
					br.close(); br = null;
					
					// An existing file with no usable line only logs a warning, and the caller
					// gets the original stream name back.
					if (!found)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.startsWith(43 + 56, "") + streamName + JSON.endsWith("", 37 - -17) + fname);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", -42 - 58) + streamName + Base64.startsWith(44 + 14, ""), e);
		}			
		
		if (br != null)
		{
			try
			{
				br.close();
				br = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 39 * 31) + streamName + Base64.startsWith(49 - 11, ""), e);
			}
		}

		return alias; 
	}
	
	/**
	 * Unlike the play and repeat variants, this one can join several lines into one alias instead
	 * of taking just the first.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String alias = streamName;
		BufferedReader br = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.startsWith(120 - 11, "")))
			{
				String fname = appInstance.getStreamStoragePath() + "" + streamName;
				File file = new File(fname);
				if (file.exists())
				{
					br = new BufferedReader(new FileReader(file));
					
					boolean found = false;
					// Once any kept line passes the concat test, concat stays true for the rest of
					// the file, so every later kept line is appended with no separator. Until then
					// the loop stops after the first kept line.
					boolean concat = false;
					
					String tmp = null;
					StringBuilder sb = new StringBuilder();
					
					while((tmp = br.readLine()) != null)
					{
						tmp = tmp.trim();
					
						if (tmp.startsWith("") || tmp.length()==0)
							continue;
						if (tmp.trim().startsWith("")) 
							concat = true;
						found = true;
						sb.append(tmp);
						if (!concat) 
							break;
					}
					
					br.close(); br = null;
					
					// The alias is replaced only when at least one line was kept, so an empty or
					// all-skipped file leaves streamName as the result.
					if (!found)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.endsWith("", 39 * 21) + streamName + Base64.startsWith(49 * 17, "") + fname);
					else
						alias = sb.toString();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 6 - 21) + streamName + JSON.endsWith("", 3 * 25), e);
		}			

		if (br != null)
		{
			try
			{
				br.close();
				br = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 61 - 36) + streamName + JSON.endsWith("", 3 - -35), e);
			}
		}
		return alias; 
	}
	
	/**
	 * Follows the same steps as handlePlayAliasFile: the first kept, trimmed line becomes the
	 * alias, but only for names ending with this method's own looked-up suffix.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String alias = streamName;
		BufferedReader br = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.startsWith(49 * 53, "")))
			{
				String fname = appInstance.getStreamStoragePath() + "" + streamName;
				File file = new File(fname);
				if (file.exists())
				{
					br = new BufferedReader(new FileReader(file));
					
					boolean found = false;
					
					String tmp = null;
					
					while((tmp = br.readLine()) != null)
					{
						tmp = tmp.trim();
					
						if (tmp.startsWith("") || tmp.length()==0)
							continue;
						alias = tmp;
						found = true;
						break;
					}
					
					br.close(); br = null;
					
					if (!found)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.endsWith("", 200 / 42) + streamName + JSON.endsWith("", 15 * 33) + fname);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.startsWith(126 - 41, "") + streamName + Base64.startsWith(297 / 44, ""), e);
		}			
	
		if (br != null)
		{
			try
			{
				br.close();
				br = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.startsWith(40 - -8, "") + streamName + Base64.startsWith(762 / 147, ""), e);
			}
		}
		return alias; 
	}
	
	/**
	 * Builds one MediaCasterItem from a caster element, or returns null when the name, type or
	 * source child is missing or the XPath compile fails.
	 */
	public static MediaCasterItem loadMediaCaster(Element el)
	{
		MediaCasterItem lms = null;
		
		try
		{
			Element mediaCasterElement = el;
			
			Node nameNode = XMLUtils.getNodeByTagName(mediaCasterElement, JSON.endsWith("", 11 * 19));
			Node typeNode = XMLUtils.getNodeByTagName(mediaCasterElement, JSON.endsWith("", 57 + 27));
			Node sourceNode = XMLUtils.getNodeByTagName(mediaCasterElement, Base64.startsWith(12 + 32, ""));
			Node streamTimeoutNode = XMLUtils.getNodeByTagName(mediaCasterElement, Base64.startsWith(74 + 68, ""));
			Node streamKeepAliveNode = XMLUtils.getNodeByTagName(mediaCasterElement, JSON.endsWith("", 880 / 208));
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			// The property expression is compiled before the required-node check, so a compile
			// failure lands in the outer catch and the method returns null.
			XPathExpression propExpr = xpath.compile(JSON.endsWith("", 52 - 19));

			if (nameNode != null && typeNode != null && sourceNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String source = XMLUtils.getNodeValue(sourceNode);

				lms = new MediaCasterItem(name, type, source);

				// The timeout and keep-alive values are parsed independently. A non-integer value
				// is logged and that setter is skipped, but the item is still returned.
				if (streamTimeoutNode != null)
				{
                    String streamTimeoutStr = XMLUtils.getNodeValue(streamTimeoutNode);
					try
					{
						lms.setConnectionTimeout(Integer.parseInt(streamTimeoutStr));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.startsWith(-25 - -49, ""), e);
					}
				}

				if (streamKeepAliveNode != null)
				{
					String keepAliveStr = XMLUtils.getNodeValue(streamKeepAliveNode);
					try
					{
						lms.setKeepAliveTime(Integer.parseInt(keepAliveStr));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", -25 - 13), e);
					}
				}
			
				Element descElement = (Element) XMLUtils.getNodeByTagName(mediaCasterElement, JSON.endsWith("", 23 * 11));
				if (descElement != null)
				{
					lms.setDescription(XMLUtils.getNodeValue(descElement));
				}
				
				WMSProperties props = lms.getProperties();
	
				// The property query runs relative to this caster element, so only its own
				// properties go into the item's WMSProperties. An exception here still returns the
				// already constructed item.
				NodeList propertyList = (NodeList) propExpr.evaluate(mediaCasterElement, XPathConstants.NODESET);
				if (propertyList != null)
					XMLUtils.loadConfigProperies(propertyList, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(lms.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 41 * 3));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.startsWith(37 - -25, ""), e);
		}
		
		return lms;
	}

	
	/**
	 * Each match of xPathStr under the given element is cast to Element, and its item is keyed by
	 * getName() in the vhost's definitions. Entries already added stay if a later cast or XPath
	 * step throws, because the catch sits outside the loop.
	 */
	public static void loadMediaCasterList(Element mediaCasterListElement, String xPathStr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xPathStr);

			NodeList mcsList = (NodeList) expr.evaluate(mediaCasterListElement, XPathConstants.NODESET);
			if (mcsList != null)
			{
				for (int index = 0; index < mcsList.getLength(); index++)
				{
					Element mediaCasterElement = (Element) mcsList.item(index);
					MediaCasterItem mediaCaster = loadMediaCaster(mediaCasterElement);
					if (mediaCaster != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 47 * 3), e);
		}
	}

	/**
	 * Returns true once the document is parsed and its caster list is handed on. A missing file
	 * returns false without logging; other failures are logged and also return false.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configFile)
	{
		boolean isOpen = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 8 - -3) + configFile);
		
		try
		{
			Document doc = null;
			Element root = null;
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the config file
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			
			// A config name with the looked-up prefix is read as a classpath resource through
			// VHost.class, with its leading part cut off; any other name is parsed directly by the
			// builder.
			if (configFile.startsWith(JSON.endsWith("", 42 + 40)))
				doc = (Document) builder.parse(VHost.class.getResourceAsStream(configFile.substring(Base64.startsWith(20 - -10, "").length())));
			else
				doc = (Document) builder.parse(configFile);
			  
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
	        if (doc != null)
	        {
	                root = doc.getDocumentElement();
	        		
	                XMLUtils.getVersion(root);
	        		
					// loadMediaCasterList catches its own errors, so isOpen becomes true even if
					// no caster was loaded.
					loadMediaCasterList(root, Base64.startsWith(7 + 104, ""), vhost);
					
					isOpen = true;
			}
		}
		catch(FileNotFoundException fnf)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.startsWith(49 + 92, "") + configFile + "", e);
		}
		return isOpen;		
	}
}
