/*
 * Parses the XML file at path into a DOM document, turns each TimedTextProvider element into a
 * VODTimedTextProviderItem and adds it to the virtual host's timed text provider configuration.
 * Elements are handled in document order, so items added before a failure stay in the
 * configuration. Returns true only when every element has been processed.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a virtual host's timed text providers file into its TimedTextProviderConfiguration: each
 * TimedTextProvider element with Name, Type, BaseClass, Description, OutputTypes and
 * FileExtensions (comma lists) and Properties/Property.
 */
public class TimedTextProvidersUtils
{
	/**
	 * Returns false without logging when the file is missing, and false with a logged error on any
	 * other failure, such as bad XML or a failing configuration call.
	 */
	public static boolean loadConfigFile(IVHost vhost, String path)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so the parser does not fetch
			// entity content from outside the file while parsing.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(path);
			NodeList providers = doc.getElementsByTagName("TimedTextProvider");
			for (int i = 0; i < providers.getLength(); i++)
			{
				Element element = (Element)providers.item(i);
				String name = XMLUtils.getNodeValueByTagName(element, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(element, "BaseClass");
				// Elements without Name or BaseClass are skipped silently. Type may be null and is
				// passed to the constructor as it is.
				if (name == null || baseClass == null)
					continue;
				VODTimedTextProviderItem item = new VODTimedTextProviderItem(name, XMLUtils.getNodeValueByTagName(element, "Type"), baseClass);
				String description = XMLUtils.getNodeValueByTagName(element, "Description");
				if (description != null)
					item.setDescription(description);
				String outputTypes = XMLUtils.getNodeValueByTagName(element, "OutputTypes");
				// The pattern also removes spaces around each comma, so "a , b,c" gives ["a", "b",
				// "c"].
				if (outputTypes != null)
					item.setOutputTypes(outputTypes.split("\\s*,\\s*"));
				String fileExtensions = XMLUtils.getNodeValueByTagName(element, "FileExtensions");
				if (fileExtensions != null)
					item.setFileExtensions(fileExtensions.split("\\s*,\\s*"));
				// Properties go into the item's own property set before the item is added to the
				// configuration.
				XMLUtils.loadConfigProperies(element, "Properties/Property", item.getProperties());
				vhost.getTimedTextProviderConfig().addVODTimedTextProviderDef(item);
			}
			return true;
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TimedTextProvidersUtils.class).error("TimedTextProvidersUtils.loadConfigFile: " + path, e);
		}
		return false;
	}
}
