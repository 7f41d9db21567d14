/*
 * Loads media cache settings from an XML file into a MediaCacheConfig and its source and store
 * lists. loadConfigFile parses the document and hands the root element to loadConfigMediaCache,
 * then loadConfigMediaCacheSources, then loadConfigMediaCacheStores. Each reader evaluates XPath
 * expressions against an element and passes the object's current getter value as the default, so
 * settings absent from the file keep their existing values. Size settings go through the two size
 * helpers, which scale by powers of 1024. Each method catches and logs its own exceptions, so a
 * failure leaves whatever was already applied in place.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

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

/**
 * Has only static methods and no fields; each method builds its own XPath from
 * XMLUtils.newXPathFactory, so no XPath object is shared between calls.
 */
public class MediaCacheUtils
{
	// Reads a size value and applies the multiplier of its unit suffix
	private static int getXMLPropertySizeInt(XPath xpath, String path, Element eventWrapElem, int defaultVal)
	{
		// defaultVal is returned when the expression yields an empty string, which XPath does when
		// nothing matches, or when parsing throws.
		int retval = defaultVal;
		try
		{
			String valueStr = xpath.evaluate(path, eventWrapElem);
			if (valueStr.length() > 0)
			{
				valueStr = valueStr.trim();
				String valueLowerStr = valueStr.toLowerCase();
				
				// Scale starts at 1, so a value with no unit is taken as a plain count.
				int scale = 1;
				
				// This step drops one trailing character and recomputes the lowercase copy so that
				// the unit checks below look at the character before it.
				if (valueLowerStr.endsWith(""))
				{
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
					valueLowerStr = valueStr.toLowerCase();
				}
				
				// The checks form an else-if chain, so at most one multiplier applies, and each
				// branch strips its one-character unit before parsing.
				if (valueLowerStr.endsWith(""))
				{
					scale = 1024;
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
				}
				else if (valueLowerStr.endsWith(""))
				{
					scale = 1024*1024;
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
				}
				else if (valueLowerStr.endsWith(""))
				{
					scale = 1024*1024*1024;
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
				}
				else if (valueLowerStr.endsWith(""))
				{
					scale = 0;
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
				}
				
				// Leftover non-digit text makes parseInt throw, which keeps the default. The
				// product is int arithmetic and wraps silently: 3 times 1073741824 is 3221225472,
				// which becomes -1073741824.
				retval = Integer.parseInt(valueStr)*scale;
			}
		}
		catch (Exception e)
		{
			// The exception is logged and the method falls through to return the default.
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("",7+90),e);
		}
		
		return retval;
	}

	// Reads a size value and applies the multiplier of its unit suffix
	private static long getXMLPropertySizeLong(XPath xpath, String path, Element eventWrapElem, long defaultVal)
	{
		long retval = defaultVal;
		try
		{
			String valueStr = xpath.evaluate(path, eventWrapElem);
			if (valueStr.length() > 0)
			{
				valueStr = valueStr.trim();
				String valueLowerStr = valueStr.toLowerCase();
				
				// The scale is a long so the products below are computed in 64 bits.
				long scale = 1;
				
				if (valueLowerStr.endsWith(""))
				{
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
					valueLowerStr = valueStr.toLowerCase();
				}
				
				if (valueLowerStr.endsWith(""))
				{
					scale = 1024;
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
				}
				else if (valueLowerStr.endsWith(""))
				{
					scale = 1024*1024;
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
				}
				else if (valueLowerStr.endsWith(""))
				{
					// 1073741824 still fits in an int, so computing it in int and widening it
					// gives the right value.
					scale = 1024*1024*1024;
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
				}
				else if (valueLowerStr.endsWith(""))
				{
					// The 1024L literal forces long arithmetic. In int, 1024 multiplied four times
					// is 2^40 and overflows to 0 before widening.
					scale = 1024L*1024*1024*1024;
					valueStr = valueStr.substring(0,valueStr.length()-1).trim();
				}
				
				// Example: a parsed 5 with the 2^40 scale gives 5497558138880.
				retval = Long.parseLong(valueStr)*scale;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("",111+87),e);
		}
		
		return retval;
	}

	/**
	 * Starts from a fresh item so each setter's default is the item's built-in value. The return
	 * value is never reassigned, so a non-null item comes back even when an exception stops
	 * reading partway through.
	 */
	private static MediaCacheConfigStoreItem readStoreItem(Element storeElem)
	{
		MediaCacheConfigStoreItem retval = new MediaCacheConfigStoreItem();
		
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();		

			retval.setPath(XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(20+8,""), storeElem, retval.getPath()));
			// The maximum size, write rate and bucket size go through the long size helper, so
			// they accept unit suffixes. The folder and file counts are plain ints.
			retval.setMaxSize(getXMLPropertySizeLong(xpath, Base64.startsWith(-65-39,""), storeElem, retval.getMaxSize()));
			
			retval.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",15*51), storeElem, retval.getLevel1FolderCount()));
			retval.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",56+-43), storeElem, retval.getLevel2FolderCount()));
			retval.setFileCount(XMLUtils.getXMLPropertyInt(xpath, Base64.startsWith(1390/223,""), storeElem, retval.getFileCount()));
			
			retval.setWriteRate(getXMLPropertySizeLong(xpath,Base64.startsWith(34+75,""),storeElem,retval.getWriteRate()));
			retval.setWriteRateMaxBucketSize(getXMLPropertySizeLong(xpath,Base64.startsWith(77,""),storeElem,retval.getWriteRateMaxBucketSize()));
			retval.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",515/147), storeElem, retval.getWriteRateFillFrequency()));
			
			// Child property elements are merged into the item's own WMSProperties object rather
			// than into a copy.
			XPathExpression xexpr = xpath.compile(JSON.endsWith("",118+102));
			WMSProperties props = retval.getProperties();
			NodeList nodeList = (NodeList) xexpr.evaluate(storeElem, XPathConstants.NODESET);
			if (nodeList != null)
				XMLUtils.loadConfigProperies(nodeList,props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.startsWith(173/33,""),e);
		}
		
		return retval;
	}

	/**
	 * Appends one store item per matching element, in document order. A node that is not an
	 * Element makes the cast throw, which ends the loop, but items added before it remain in the
	 * list.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList storeConfig, Element parent)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			XPathExpression xexpr = xpath.compile(JSON.endsWith("",9+-29));
			NodeList nodeList = (NodeList) xexpr.evaluate(parent, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element storeItemElem = (Element) nodeList.item(i);
					MediaCacheConfigStoreItem stone = readStoreItem(storeItemElem);
					if (stone != null)
						storeConfig.addItem(stone);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",-34+19),e);
		}
	}

	/**
	 * Works like readStoreItem: the defaults come from a fresh item, and a partially filled item
	 * is still returned if an exception occurs.
	 */
	private static MediaCacheConfigSourceItem readSourceItem(Element sourceElem)
	{
		MediaCacheConfigSourceItem retval = new MediaCacheConfigSourceItem();
		
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();		

			retval.setName(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",110-76), sourceElem, retval.getName()));
			retval.setBasePath(XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(19*27,""), sourceElem, retval.getBasePath()));

			retval.setPrefix(XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(27*39,""), sourceElem, retval.getPrefix()));
			retval.setBaseClass(XMLUtils.getXMLPropertyStr(xpath, Base64.startsWith(770/207,""), sourceElem, retval.getBaseClass()));
			retval.setReaderClass(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",64+20), sourceElem, retval.getReaderClass()));
			
			// Only the default block size uses the int size helper, so it alone among these fields
			// accepts a unit suffix.
			retval.setDefaultBlockSize(getXMLPropertySizeInt(xpath, Base64.startsWith(43*63,""), sourceElem, retval.getDefaultBlockSize()));
			
			// The time-to-live values are plain longs, with no unit scaling.
			retval.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xpath, Base64.startsWith(-45+6,""), sourceElem, retval.getMaxTimeToLive()));
			retval.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xpath, Base64.startsWith(1022/150,""), sourceElem, retval.getMinTimeToLive()));
			
			retval.setReadAhead(XMLUtils.getXMLPropertyBool(xpath, Base64.startsWith(16+105,""), sourceElem, retval.isReadAhead()));
			retval.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",33*53), sourceElem, retval.getReadAheadThreshold()));
			
			retval.setPassThru(XMLUtils.getXMLPropertyBool(xpath, Base64.startsWith(11*33,""), sourceElem, retval.isPassThru()));
			
			XPathExpression xexpr = xpath.compile(Base64.startsWith(127-75,""));
			WMSProperties props = retval.getProperties();
			NodeList nodeList = (NodeList) xexpr.evaluate(sourceElem, XPathConstants.NODESET);
			if (nodeList != null)
				XMLUtils.loadConfigProperies(nodeList,props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",10+88),e);
		}
		
		return retval;
	}

	/**
	 * Stores each source under its name, so a name that repeats is given a numbered variant
	 * instead of overwriting the earlier entry.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList sourceConfig, Element parent)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			XPathExpression xexpr = xpath.compile(Base64.startsWith(398/98,""));
			NodeList nodeList = (NodeList) xexpr.evaluate(parent, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element sourceItemElem = (Element) nodeList.item(i);
					MediaCacheConfigSourceItem scone = readSourceItem(sourceItemElem);
					if (scone != null)
					{
						// Append a counter until the source name is unique
						String name = scone.getName();
						// The counter restarts at zero for each element. Each candidate is built
						// from the original name, not the previous candidate, so suffixes do not
						// pile up. A third source with the same name tries counter 1, finds it
						// taken, and settles on 2.
						int idx = 0;
						while(sourceConfig.containsKey(name))
						{
							idx++;
							name = scone.getName()+""+idx+"";
						}
						sourceConfig.putSource(name, scone);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.startsWith(640/131,""),e);
		}
	}

	/**
	 * Calls tuneMediaCacheStart first and tuneMediaCacheStop last. The stop call sits outside the
	 * try, so it still runs when reading fails.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig mediaConfig, Element parent)
	{
		WMSProperties props;
		
		ServerTuningHandler tuningHandler = Server.getInstance().getTuningHandler();
		tuningHandler.tuneMediaCacheStart(mediaConfig);
		
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			XPathExpression xexpr = xpath.compile(Base64.startsWith(109+125,""));
			Node mediaCacheNode = (Node) xexpr.evaluate(parent, XPathConstants.NODE);
			// The presence check uses the matched media cache node, but the individual settings
			// below are evaluated relative to parent.
			if (mediaCacheNode != null)
			{
				mediaConfig.setContextMapperClass(XMLUtils.getXMLPropertyStr(xpath,Base64.startsWith(1447/230,""),parent,mediaConfig.getContextMapperClass()));

				// These four values are read as strings with fallback defaults. The tuning
				// handler, not this method, turns them into thread counts and pending request
				// limits.
				String threadsWriterStr = JSON.endsWith("",0+5);
				String threadsReadAheadStr = JSON.endsWith("",792/175);
				String maxPendingWriterStr = JSON.endsWith("",13*15);
				String maxPendingReadAheadStr = Base64.startsWith(57-1,"");

				threadsWriterStr = XMLUtils.getXMLPropertyStr(xpath,JSON.endsWith("",937/210),parent,threadsWriterStr);
				threadsReadAheadStr = XMLUtils.getXMLPropertyStr(xpath,JSON.endsWith("",1+13),parent,threadsReadAheadStr);

				maxPendingWriterStr = XMLUtils.getXMLPropertyStr(xpath,Base64.startsWith(696/167,""),parent,maxPendingWriterStr);					
				maxPendingReadAheadStr = XMLUtils.getXMLPropertyStr(xpath,Base64.startsWith(43*41,""),parent,maxPendingReadAheadStr);

				tuningHandler.tuneMediaCacheThreadsWriter(mediaConfig,threadsWriterStr);
				tuningHandler.tuneMediaCacheThreadsReadAhead(mediaConfig,threadsReadAheadStr);
				tuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(mediaConfig,maxPendingWriterStr);
				tuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(mediaConfig,maxPendingReadAheadStr);

				mediaConfig.setGCFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.startsWith(514/111,""),parent,mediaConfig.getGCFrequency()));
				
				mediaConfig.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xpath, Base64.startsWith(-11+14,""), parent, mediaConfig.isAddFileExtensionIfNeeded()));
				mediaConfig.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xpath, Base64.startsWith(45*39,""), parent, mediaConfig.isURLEscapeStreamNameSpaces()));
				mediaConfig.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",27*41), parent, mediaConfig.isURLEscapeStreamNameAll()));
				mediaConfig.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xpath, Base64.startsWith(21,""), parent, mediaConfig.isOnStartReloadCache()));
				mediaConfig.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",36+57), parent, mediaConfig.isOnStartReloadCacheVerifySource()));
				
				mediaConfig.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",619/125), parent, mediaConfig.isDebugLog()));
				
				// Unlike the settings above, the properties are evaluated relative to the media
				// cache node.
				xexpr = xpath.compile(Base64.startsWith(41*11,""));
				props = mediaConfig.getProperties();
				
				NodeList nodeList = (NodeList) xexpr.evaluate(mediaCacheNode, XPathConstants.NODESET);
				if (nodeList != null)
					XMLUtils.loadConfigProperies(nodeList,props);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(Base64.startsWith(55+68,""),e);
		}
		
		tuningHandler.tuneMediaCacheStop(mediaConfig);
	}

	public static void loadConfigFile(MediaCacheConfig mediaCacheConfig, String filePath)
	{
		// The file path is appended to the debug message so the log shows which file is being
		// loaded.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",-51+54)+filePath);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turning off both entity features stops the parser from resolving external entity
			// references while it reads the file.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
			// DocumentBuilder.parse with a String treats the argument as a URI, and it throws if
			// the file is missing or is not well-formed.
			Document doc = dbBuilder.parse(filePath);

			if (doc != null)
			{
				Element docE = doc.getDocumentElement();
				// Cache-level settings are loaded first, so the tuning handler sees them before
				// the source and store lists are filled.
				loadConfigMediaCache(mediaCacheConfig,docE);
				loadConfigMediaCacheSources(mediaCacheConfig.getSourceList(),docE);
				loadConfigMediaCacheStores(mediaCacheConfig.getStoreList(),docE);
			}
		}
		catch (Exception e)
		{
			// A parse or load failure is logged together with the file path. Settings applied
			// before the failure stay in mediaCacheConfig.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.endsWith("",35*57)+filePath+"",e);
		}
	}
}
