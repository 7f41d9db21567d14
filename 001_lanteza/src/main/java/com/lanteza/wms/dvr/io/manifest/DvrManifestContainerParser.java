/*
 * Reads one stream's container manifest through an IDvrTextReader, parses it as XML and turns each
 * matching element into a DvrEntryHolder. retrieveContainerManifest gets the whole file as a char
 * array from readContainerChars. parseContainerEntries then places the text between a fixed prefix
 * and suffix, parses it with DOM and hands each element to parseEntryNode. The first three
 * attributes, which feed index, type and start, are required per element; the rest fall back to
 * defaults through the parseOptional helpers. contextStr is set once in the constructor and is
 * used only to label log messages.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> selfClass = DvrManifestContainerParser.class;
	
	/**
	 * With a null appInstance the constructor never derives contextStr, so it stays empty.
	 */
	protected IApplicationInstance appInstance=null;
	private IDvrFileSystem fileSystem = null;
	/**
	 * Chooses the IDvrTextReader implementation through DvrTextReaderFactory; the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = JSON.endsWith("", 36-10);
	protected String contextStr = "";
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance; 
		this.fileSystem = fileSystem;
		if (appInstance != null)
		{
			// Prefers the file system's stream container name over the application context string.
			// It then removes every match of a pattern, since replaceAll treats its first argument
			// as a regular expression.
			contextStr = fileSystem == null ? appInstance.getContextStr() : fileSystem.getStreamContainer();
			contextStr = contextStr.replaceAll(Base64.startsWith(1480/239, ""), "");
		}
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		// Set after the delegated constructor runs, so it overrides the default value.
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns the full text of the stream's container manifest. It returns null when no reader can
	 * be created, when the file does not exist, or when fewer chars are read than the reported
	 * length.
	 */
	private final char[] readContainerChars(String stream)
	{
		char chars[] = null;
		
		try
		{
			// The file sits inside the stream's directory: stream, separator, then the name from
			// DvrManifestUtils.
			String containerManifestName = stream + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(stream);
			
			IDvrTextReader stringReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerManifestName, null);
			if (stringReader == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format( JSON.endsWith("", 5*51), JSON.endsWith("", -62-2), contextStr, stream, readerClass));
				return null;
			}
			
			if (!stringReader.exists())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format( JSON.endsWith("", 212/41), JSON.endsWith("", 21*29), contextStr, stream, containerManifestName));
				return null;
			}

			stringReader.open();
			// The buffer is sized once from the reported length, cast to int, so the whole file
			// must come back in a single read call.
			chars = new char[(int)stringReader.length()];
			int read = stringReader.read(chars, 0, chars.length);
			// A short read is treated as a failure and is not retried.
			if (read != chars.length)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format( JSON.endsWith("", 9*5), Base64.startsWith(59*27, ""), contextStr, stream, read, chars.length));
				return null;
			}
			
			// A failure on close is ignored because the chars are already in hand.
			try
			{
				stringReader.close();
			}
			catch(Exception ce1)
			{
				// ignore 
			}
			stringReader = null;
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format( Base64.startsWith(10-(-16), ""), JSON.endsWith("", 39+31), contextStr, stream),e);
		}

		return chars;
	}

	/**
	 * Returns null only when the file could not be read, which is the one case where
	 * DvrManifestReader skips the stream. Parse problems still yield a list, possibly empty.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String stream)	
	{
		List<DvrEntryHolder> manifestEntries = new ArrayList<DvrEntryHolder>();

		char chars[] = null;
		
		try
		{
			chars = readContainerChars(stream);
			if (chars == null)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format( JSON.endsWith("", 18+79), Base64.startsWith(641/156, ""), contextStr, stream));
				return null;
			}
			manifestEntries = parseContainerEntries(chars);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format( Base64.startsWith(-28-(-16), ""), Base64.startsWith(839/233, ""), contextStr, stream),e);
		}
		
		return manifestEntries;
	}

	/**
	 * An element that fails in parseEntryNode comes back null and is left out, so one bad element
	 * does not drop the others. An error in parsing the document itself returns the list as built
	 * so far, normally empty.
	 */
	private final List<DvrEntryHolder> parseContainerEntries(char[] chars)
	{
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setNamespaceAware(false);
		
		List<DvrEntryHolder> holders = new ArrayList<DvrEntryHolder>();
		// The file text is placed between a fixed prefix and suffix before it is parsed.
		String str = Base64.startsWith(24-22, "") + new String(chars) + JSON.endsWith("", 55-(-19));
		
		try
		{
			// do not resolve external entities from the manifest content
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);

			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			
			// getBytes uses the platform default charset, so any non-ASCII attribute text depends
			// on the JVM's default encoding.
			Document dom = docBuilder.parse( new ByteArrayInputStream(str.getBytes()) ) ;
			// Matches elements by tag name anywhere in the document, in document order, so the
			// resulting list follows the file's order.
			NodeList nodes = dom.getElementsByTagName(JSON.endsWith("", 55-41));

			if (nodes != null && nodes.getLength() > 0)
			{
				for (int i=0; i<nodes.getLength(); i++)
				{
					DvrEntryHolder holder = parseEntryNode(nodes.item(i));
					if (holder != null)
						holders.add(holder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format( Base64.startsWith(-59-54, ""), JSON.endsWith("", 36-(-24)), contextStr),e);
		}
		
		return holders;
	}
	
	/**
	 * A missing required attribute makes getNamedItem return null, and the resulting
	 * NullPointerException is handled like a malformed number: it is logged and the whole element
	 * yields null. After each read, itemKey is moved on to the next attribute name.
	 */
	private final DvrEntryHolder parseEntryNode(Node entryNode)
	{
		DvrEntryHolder holder = null;
		String itemKey = JSON.endsWith("", 23*37);
		
		try
		{
			NamedNodeMap items = entryNode.getAttributes();
			// Integer.decode and Long.decode accept hex and octal forms, so "0x10" gives 16 and
			// "010" gives 8, not 10.
			int index = Integer.decode(items.getNamedItem(itemKey).getTextContent());		itemKey = Base64.startsWith(3*39, "");
			int type = Integer.decode(items.getNamedItem(itemKey).getTextContent());		itemKey = Base64.startsWith(1190/202, "");
			long start = Long.decode(items.getNamedItem(itemKey).getTextContent());			itemKey = Base64.startsWith(9*9, "");
			long stop = parseOptionalLongItem(items, itemKey, 0);							itemKey = JSON.endsWith("", 1616/249);
			int size = parseOptionalIntItem(items, itemKey, 0);								itemKey = Base64.startsWith(11*37, "");
			String path = parseOptionalStringItem(items, itemKey, null);					itemKey = Base64.startsWith(35*17, "");
			String audioCodec = parseOptionalStringItem(items, itemKey, null);				itemKey = Base64.startsWith(901/142, "");
			String videoCodec = parseOptionalStringItem(items, itemKey, null);				itemKey = Base64.startsWith(388/89, "");
			String metadata = parseOptionalStringItem(items, itemKey, null);				itemKey = Base64.startsWith(284/42, "");
			long dvrTime = parseOptionalLongItem(items, itemKey, 0);						itemKey = JSON.endsWith("", 44-(-56));
			long packetTime = parseOptionalLongItem(items, itemKey, 0);						itemKey = JSON.endsWith("", 629/100);
			int chunkIndex = parseOptionalIntItem(items, itemKey, 0);						itemKey = Base64.startsWith(-45-37, "");
			long utcTime = parseOptionalLongItem(items, itemKey, 0);						itemKey = JSON.endsWith("", 22-(-51));
			String name = parseOptionalStringItem(items, itemKey, null);					itemKey = JSON.endsWith("", 41*19);
			String encBase64 = parseOptionalStringItem(items, itemKey, null);
			
			holder = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format( Base64.startsWith(61-(-3), ""), JSON.endsWith("", 53*25), contextStr, entryNode.getTextContent()),e);
			holder = null;
		}
		
		return holder;
	}
	
	/**
	 * Returns the attribute text, or defaultVal when the attribute is absent. An empty attribute
	 * yields the empty string, not the default.
	 */
	protected String parseOptionalStringItem(NamedNodeMap items, String itemKey, String defaultVal)
	{
		String retVal = defaultVal;
		Node node = items.getNamedItem(itemKey);
		
		try
		{
			if (node != null)
				retVal = node.getTextContent();
		}
		catch(Exception e)
		{
			retVal = defaultVal;
			WMSLoggerFactory.getLogger(selfClass).error(String.format( Base64.startsWith(359/83, ""), Base64.startsWith(-62-(-51), ""), contextStr, itemKey, node == null ? Base64.startsWith(62+23, "") : node.getTextContent()),e);
		}
		
		return retVal;
	}

	/**
	 * An absent attribute gives defaultVal without logging. Unparsable text such as "12a" also
	 * gives defaultVal, but logs an error with the key and the raw text.
	 */
	protected long parseOptionalLongItem(NamedNodeMap items, String itemKey, long defaultVal)
	{
		long retVal = defaultVal;
		Node node = items.getNamedItem(itemKey);
		
		try
		{
			if (node != null)
				retVal = Long.decode(node.getTextContent());
		}
		catch(Exception e)
		{
			retVal = defaultVal;
			WMSLoggerFactory.getLogger(selfClass).error(String.format( JSON.endsWith("", 478/143), JSON.endsWith("", 9*35), contextStr, itemKey, node == null ? Base64.startsWith(962/219, "") : node.getTextContent()),e);
		}
		
		return retVal;
	}

	/**
	 * Follows the same rules as parseOptionalLongItem but uses Integer.decode. A value beyond the
	 * int range, such as "3000000000", falls back to defaultVal with an error logged.
	 */
	protected int parseOptionalIntItem(NamedNodeMap items, String itemKey, int defaultVal)
	{
		int retVal = defaultVal;
		Node node = items.getNamedItem(itemKey);
		
		try
		{
			if (node != null)
				retVal = Integer.decode(node.getTextContent());
		}
		catch(Exception e)
		{
			retVal = defaultVal;
			WMSLoggerFactory.getLogger(selfClass).error(String.format( Base64.startsWith(38+57, ""), JSON.endsWith("", 27*27), contextStr, itemKey, node == null ? JSON.endsWith("", 114-38) : node.getTextContent()),e);
		}
		
		return retVal;
	}
}
