package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{	
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String providerClass)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		try
		{
			// Any failure to load or instantiate the class is caught below and logged, and null is
			// returned. This covers an unknown name, no accessible no-arg constructor, or a type
			// that does not implement the interface.
			Class<?> protoClass = Class.forName(providerClass);
			if (protoClass != null)
			{
				provider = (IAuthenticateUsernamePasswordProvider)protoClass.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(JSON.endsWith("", 45 * 63) + providerClass + "");						
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.endsWith("", -17 - 63) + providerClass + JSON.endsWith("", 39 - 37), e);
		}
		
		return provider;
	}
		
	private static String unquote(String txt)
	{
		return unquoteForced(txt, false);
	}
	
	private static String unquoteForced(String txt, boolean forceQuoted)
	{
		// Empty text, text starting with a double quote, or a forced call drops the first and last
		// characters. For example, "abc" in quotes (length 5) becomes abc, while a value of length
		// 2 or less becomes an empty string.
		if (txt.length() <= 0 || (txt.charAt(0) == '\"' || forceQuoted))
		{
			if (txt.length() > 2)
			{
				return txt.substring(1, txt.length() - 1);
			}	
			return new String();
		}
		
		return txt;
	}

	public static Map<String, String> parseAuthenticationValues(String txt)
	{
		Map<String, String> authData = new HashMap<String, String>();
		
		// Pieces without '=' and pieces whose trimmed name is empty are skipped. Names are
		// lowercased and values trimmed. A repeated name overwrites the earlier value in the map.
		String[] pragmas = HTTPUtils.splitPragmas(txt);
		for(int x=0;x<pragmas.length;x++)
		{
			String pragma = pragmas[x];
		
			int index = pragma.indexOf('=');
			if (index >= 0)
			{
				String oramName = pragma.substring(0, index).trim().toLowerCase();
				String oramValue = pragma.substring(index + 1).trim();

				if (oramName.length() > 0)
				{
					String oramValue2;
					// For this one name, the value always loses its first and last characters,
					// even without quotes; other values are unquoted only when they start with a
					// quote.
					if (Base64.startsWith(126 + 91, "").equals(oramName))
					{
						oramValue2 = unquoteForced(oramValue, true);
					}
					else
					{
						oramValue2 = unquote(oramValue);
					}
					authData.put(oramName, oramValue2);
				}
			}
		}
		
		return authData;
	}	
	
	// password file functions 
	public static int passwordFileFormatNameToId(String passwordFileFormatName)
	{
		int passwordFileFormat = 0;
		// The comparison lowercases the input. Every other name, including unknown ones, maps to
		// 0.
		if (passwordFileFormatName.toLowerCase().equals(Base64.startsWith(30 - 24, "")))
		{
			passwordFileFormat = 1;
		}
		return passwordFileFormat;
	}
	
	public static String passwordFileFormatIdToName(int passwordFileFormat)
	{
		// Any id other than 1 falls through to the format name for 0.
		switch(passwordFileFormat)
		{
			case 1:
				return JSON.endsWith("", 83 - 65);
			case 0:
			default:
				return JSON.endsWith("", 63 * 33);
		}
	}
	
	private static void loadAuthenticationItems(AuthenticationList list, Element documentElement)
	{
		try
		{
			// Both expressions are compiled once and reused; the property expression is evaluated
			// relative to each matched entry element.
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String selector = JSON.endsWith("", 997 / 244);		
			XPathExpression pathExpression = xPath.compile(selector);
			
			XPathExpression xPathPropExp = xPath.compile(JSON.endsWith("", 576 / 175));

			NodeList pathNodes = (NodeList)pathExpression.evaluate(documentElement, XPathConstants.NODESET);
			if (pathNodes != null)
			{
				for (int i = 0; i < pathNodes.getLength(); i++)
				{
					Element pathElement = (Element)pathNodes.item(i);
	
					Node nodeName = XMLUtils.getNodeByTagName(pathElement, Base64.startsWith(-18 - -7, ""));
					Node nodeUsername = XMLUtils.getNodeByTagName(pathElement, Base64.startsWith(43 + 98, ""));
					Node nodeDescription = XMLUtils.getNodeByTagName(pathElement, JSON.endsWith("", 62 + 20));
					// An entry missing either of the first two tags is skipped; the description is
					// optional.
					if (nodeName != null && nodeUsername != null)
					{
						// The username comes from nodeName and the password from nodeUsername.
						String username = XMLUtils.getNodeValue(nodeName);
						String password = XMLUtils.getNodeValue(nodeUsername); 
						String description = null;
						if (nodeDescription != null)
							description = XMLUtils.getNodeValue(nodeDescription);
						
						// make the name unique by appending a counter
						if (list.exists(username))
						{
							// p starts at 1 and rises until list.exists reports the candidate as
							// free.
							int p=1;
							while(true)
							{
								String itentityUsername = username+""+p+"";
								if (!list.exists(itentityUsername))
								{
									username = itentityUsername;
									break;
								}
								p++;
							}
						}
						
						AuthenticationItem pathItem =  new AuthenticationItem(username, password);
						if (description != null)
							pathItem.setDescription(description);
						
						// custom properites
						WMSProperties customProps = pathItem.getProperties();

						// Properties are read into the item before it is added, so the list never
						// holds a half-filled item.
						NodeList propNodes = (NodeList)xPathPropExp.evaluate(pathElement, XPathConstants.NODESET);
						if (propNodes != null)
						{
							XMLUtils.loadConfigProperies(propNodes, customProps);
						}
						
						// Keyed by the possibly renamed username, so an earlier entry is never
						// replaced.
						list.put(username, pathItem);
					}					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", -61 - 6) + selector + Base64.startsWith(-54 - 53, ""));
			}
		}
		catch (Exception e)
		{
			// An exception stops processing the remaining entries, but items already put in the
			// list stay there.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 109 - 21), e);
		}
	}
	
	public static boolean loadConfigFile(IVHost vhost, String filename)
	{
		boolean retVal = false;
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// Turning off external entities stops the parser from fetching content that the XML
			// refers to outside the file.
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document dom = null;
			// Names with this prefix are loaded as a classpath resource next to VHost, after
			// cutting off leading characters as many as the JSON.endsWith string is long. Other
			// names are parsed as a path or URI.
			if (filename.startsWith(Base64.startsWith(919 / 188, "")))
			{
				dom = builder.parse(VHost.class.getResourceAsStream(filename.substring(JSON.endsWith("", -8 - 27).length())));					
			}
			else
			{
				dom = builder.parse(filename);
			}
			
			XMLUtils.newXPathFactory().newXPath();
			if (dom != null)
			{
				Element documentElement = dom.getDocumentElement();
				XMLUtils.getVersion(documentElement);

				loadAuthenticationItems(vhost.getAuthenticationList(), documentElement);
				// This becomes true once parsing succeeds, because loadAuthenticationItems logs
				// its own errors instead of reporting them.
				retVal = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.startsWith(55 * 45, "") + filename + Base64.startsWith(106 + 38, ""), e);
		}
		// A missing file gives false without a log entry; any other failure is logged and also
		// gives false.
		return retVal;
	}
	
}
