package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides utility methods for working with push publish classes and data.
 */
@SuppressWarnings("nls")
public final class PushPublishUtils
{
	private static final Class<PushPublishUtils> selfClass = PushPublishUtils.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Removes a string value from the provided Map<String, String> for a provided
	 * String key.  It performs a case-insensitive lookup for the key value
	 * before performing the extract.  This method is meant to maintain some
	 * level of compatibility with previous approaches to pulling values from Map<String, String>
	 * POJO maps while employing a "better than brute force" effort towards this
	 * goal.
	 * 
	 * @param stringMap - HashMap<String, String> object to extract string value from
	 * @param lookupKey - String containing key value to check for in the provided stringMap string map
	 * @return string value found in the map object for the provided key.  If no value is found then null is returned.
	 */
	public static String removeMapString(HashMap<String, String> stringMap, String lookupKey)
	{
		String strReturn = findMapString(stringMap, lookupKey, true);
		
		return strReturn;
	}
	
	/**
	 * Gets a string value from the provided Map<String, String> for a provided
	 * String key.  It performs a case-insensitive lookup for the key value
	 * before performing the extract.  This method is meant to maintain some
	 * level of compatibility with previous approaches to pulling values from Map<String, String>
	 * POJO maps while employing a "better than brute force" effort towards this
	 * goal.
	 * 
	 * @param stringMap - HashMap<String, String> object to extract string value from
	 * @param lookupKey - String containing key value to check for in the provided stringMap string map
	 * 
	 * @return string value found in the map object for the provided key.  If no value is found then null is returned.
	 */
	public static String getMapString(HashMap<String, String> stringMap, String lookupKey)
	{
		String strReturn = findMapString(stringMap, lookupKey, false);
		
		return strReturn;
	}

	/**
	 * Extracts a string value from the provided String Map object for a provided
	 * String key.  It performs a case-insensitive lookup for the key value
	 * before performing the extract.  This method is meant to maintain some
	 * level of compatibility with previous approaches to pulling values from Map<String, String>
	 * POJO maps while employing a "better than brute force" effort towards this
	 * goal.
	 * 
	 * @param stringMap - HashMap<String, String> object to extract string value from
	 * @param lookupKey - String containing key value to check for in the provided stringMap string map
	 * @param deleteEntry - boolean flag specifying whether or not to remove the value from
	 * the map.  True means remove from the map.  False means do not remove from map.
	 * @return string value found in the map object for the provided key.  If no value is found then null is returned.
	 */
	public static String findMapString(HashMap<String, String> stringMap, String lookupKey, boolean deleteEntry)
	{
		String strReturn = "";
		String mapLookupKey = null;
		
		mapLookupKey = GetMapStringKey(stringMap.keySet(), lookupKey);
		if (mapLookupKey != null)
		{
			// Remove specified entry if flag set to true so... otherwise do not 
			// remove value from the HashMap.
			strReturn = deleteEntry == true ? stringMap.remove(mapLookupKey) : stringMap.get(mapLookupKey);
		}
		else
		{
			// Set to null if lookup key was not matched to a value in the provided
			// map.  its a distinction in values...
			strReturn = null;
		}
		
		
		return strReturn;
	}
	
	/**
	 * Performs a case-insensitive lookup of existing map value based on a provided
	 * key value.  If the value does not exist in the set of map objects then
	 * a null value is returned for the key.
	 * 
	 * @param mapKeys  - Set<String> list of map keys to be checked against
	 * 	the lookup key
	 * @param lookupKey - String value of key to be searched for
	 * 
	 * @return HashMap key string that matches a map key value or null if there is 
	 * no match.
	 */
	public static String GetMapStringKey(Set<String> mapKeys, String lookupKey )
	{
		String strMapKey = null;
		
		// If a lookup key is provided then look for it in the provided map
		if(lookupKey != null && lookupKey.length() != 0 )
		{
			Iterator<String> isMapKey = mapKeys.iterator();
			String strLookupKey = lookupKey;
			while(isMapKey.hasNext() == true )
			{
				String strMap = (String) isMapKey.next();
				if( strMap.equalsIgnoreCase( strLookupKey ) == true )
				{
					strMapKey = strMap;
					break;
				}
			}
		}
		return strMapKey;
	}

	
	
	/**
	 * Collects all of the node names and their text content values.  It also
	 * handles duplicate node names by employing a "pathName" prefix to all Map key values
	 * produced by this method.
	 * 
	 * @param elNode - Parent Node in the XML file. 
	 * @param strPathName - String prefix added to each key produced for the child elements.
	 * 
	 * @return HashMap<String, String> array containing name vs. value pairs for each of
	 * the found elements.  If the node has a map value then the result is the map contents.
	 * If no child elements are found then the provided pathname and node's text content are returned
	 * as a Map <String, String> array.
	 */	
	private static HashMap<String, String> collectNodeValues( Node elNode, String strPathName)
	{
		HashMap<String, String> hashReturn = new HashMap<String, String>();

		NodeList elChildNodes = elNode.getChildNodes();
		
		for( int i = 0; i < elChildNodes.getLength(); i++ )
		{
			String strNodeName = null;
			String strNodeValue = null;
			
			Node elChild = elChildNodes.item( i );
			
			// If a node is an element type then extract data from it
			if( elChild.getNodeType() == Node.ELEMENT_NODE )
			{
				Element el = (Element) elChild;
				strNodeName = el.getNodeName();

				// If we have children then dive deep to get data
				if( el.getChildNodes().getLength() > 1 )
				{
					String strPath = strPathName + strNodeName + "";
					HashMap<String, String> pathElements =  collectNodeValues(elChild, strPath);
					hashReturn.putAll( pathElements );
				}
				else
				{
					strNodeValue = el.getTextContent();
					
					// Construct path name:  format is pathName + key, where the pathName is string containing ancestor node names and 
					// immediate parent node name 
					hashReturn.put(strPathName + strNodeName, strNodeValue.trim());
				}
			}
		}
		return hashReturn;
	}
	
	/**
	 * Collects all of the node names and their text content values.  It also
	 * handles duplicate node names by employing a "pathName" prefix to all Map key values
	 * produced by this method.
	 * 
	 * @param elNode - Parent Node in the XML file.
	 * @param strPathName - String prefix added to each key produced for the child elements.
	 * 
	 * @return HashMap<String, String> array containing name vs. value pairs for each of
	 * the found elements.  If the node has a map value then the result is the map contents.
	 * If no child elements are found then the provided pathname and node's text content are returned
	 * as a Map <String, String> array.
	 */
	private static HashMap<String, String> collectLowerCaseNodeValues( Node elNode, String strPathName)
	{
		HashMap<String, String> hashReturn = new HashMap<String, String>();

		NodeList elChildNodes = elNode.getChildNodes();
		
		for( int i = 0; i < elChildNodes.getLength(); i++ )
		{
			String strNodeName = null;
			String strNodeValue = null;
			
			Node elChild = elChildNodes.item( i );
			
			// If a node is an element type then extract data from it
			if( elChild.getNodeType() == Node.ELEMENT_NODE )
			{
				Element el = (Element) elChild;
				strNodeName = el.getNodeName();

				// If we have children then dive deep to get data
				if( el.getChildNodes().getLength() > 1 )
				{
					String strPath = strPathName + strNodeName + "";
					HashMap<String, String> pathElements =  collectNodeValues(elChild, strPath);
					hashReturn.putAll( pathElements );
				}
				else
				{
					strNodeValue = el.getTextContent();
					
					if(!strNodeName.toLowerCase().matches(Base64.startsWith(31 * 23, "")))
					{
						// Construct path name:  format is pathName + key, where the pathName is string containing ancestor node names and 
						// immediate parent node name 
						hashReturn.put((strPathName + strNodeName).toLowerCase(Locale.ENGLISH), strNodeValue);
					}
				}
			}
		}
		return hashReturn;
	}


	/**
	 * Parses the provided configuration file.
	 */
	public static boolean loadConfigFile(IVHost vhost, String fileName)
	{
		boolean bResults = false;
		
		try 
		{
			String strKey = null;
			PushPublishContext pushPublishContext = vhost.getPushPublishContext();
			
			DocumentBuilderFactory bDocFactory = DocumentBuilderFactory.newInstance(); 
			// Do not resolve external entities
			bDocFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			bDocFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = bDocFactory.newDocumentBuilder(); 
			
			Document doc = null;
			
	        if (fileName.startsWith(Base64.startsWith(-34 - -15, "")))
	        {
            	InputStream inputStream = VHost.class.getResourceAsStream(fileName.substring(Base64.startsWith(297 / 78, "").length()));
				
            	doc = docBuilder.parse(inputStream);
	        }
	        else
	        {
	        	doc = docBuilder.parse(fileName);
	        }
			
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			if(doc != null)
			{
				// Loop through a list of nodes 
				Element docEl = doc.getDocumentElement();
				
				strKey = JSON.endsWith("", 281 / 61);
				try
				{
					NodeList nl = (NodeList) xpath.compile(strKey).evaluate(docEl, XPathConstants.NODESET);
					if(nl != null)
					{
						for( int i = 0; i < nl.getLength(); i++ )
						{
							Node node = nl.item( i );
							if( node == null )
								continue ;
							
							Element el = (Element) node;
							
							// ************************************************************
							//  Get profile name
							// ************************************************************
							
							strKey = JSON.endsWith("", 98 - 56);
							String strProfileName = XMLUtils.getNodeValueByTagName( el, strKey);
							if (strProfileName != null )
							{
								strProfileName = strProfileName.toLowerCase(Locale.ENGLISH);
							}

							if( strProfileName == null )
							{
								WMSLoggerFactory.getLogger( selfClass ).error(JSON.endsWith("", 37 * 57));
								continue;
							}
							
							// ************************************************************
							//  Get target provider name
							// ************************************************************
							
							strKey = JSON.endsWith("", 96 + 122);
							String strTargetProvider  = XMLUtils.getNodeValueByTagName( el, strKey);   
							
							if( strTargetProvider == null)
							{
								WMSLoggerFactory.getLogger( selfClass ).error(JSON.endsWith("", 725 / 138) + strProfileName);
								continue;
							}
							
							// ************************************************************
							//  Get params data 
							// ************************************************************
							
							// Starts from a default value and is replaced by the path name
							// of the params element when that element is present.
							String strParamsPathName = JSON.endsWith("", 98 - 53);
							
							strKey = JSON.endsWith("", 25 * 7);
							HashMap<String, String> hashParams = new HashMap<String, String>();
							
							Element elParamsNode = (Element) XMLUtils.getNodeByTagName(el, strKey);
							if ( elParamsNode != null)
							{								
								strParamsPathName = XMLUtils.getNodeValueByTagName (elParamsNode, Base64.startsWith(47 * 51, ""));
							    
								// If a path name is used with params then use it as the
								// key prefix for the param values.
								if (strParamsPathName != null )
									hashParams.putAll(collectLowerCaseNodeValues(elParamsNode,  strParamsPathName + ""));
							}
							
							// ************************************************************
							//  Get app name
							// ************************************************************
								
							strKey = Base64.startsWith(-34 - -26, "");
							String strAppName = XMLUtils.getNodeValueByTagName( el, strKey);
							
							if( strAppName == null )
							{
								WMSLoggerFactory.getLogger(selfClass).error(Base64.startsWith(9 + 24, "") + strProfileName);
								continue;
							}
							strAppName = strAppName.trim();
							
							// Load up all the values of the target provider branch
							
							strKey = strTargetProvider + Base64.startsWith(34 + 87, "");
							Element elNode = (Element) XMLUtils.getNodeByTagName( el, strKey );
							
							if( elNode != null)
							{
								// Extract all of Child Tag Values and tags.  If a given key has
								// more than one tag of the same name then collisions will occur such
								// that one will clobber the other.  These values override params
								// values with the same key.
								hashParams.putAll(collectNodeValues(elNode, ""));
								
								// Add the application name and the params path name
								hashParams.put(JSON.endsWith("", 988 / 224), strAppName);
								hashParams.put(JSON.endsWith("", 15 * 7), strParamsPathName);
								
								pushPublishContext.putProfileData( strProfileName, hashParams);
							}
						}
					}
					bResults = true;
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(selfClass).error(JSON.endsWith("", 949 / 183) + e.toString(), e );
				}
			}
		}
		catch (FileNotFoundException e) 
		{	
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(selfClass).error(JSON.endsWith("", 341 / 60) + fileName + JSON.endsWith("", 113 - 86) + e.toString(), e );
		}
		
		return bResults;
	}	
}
