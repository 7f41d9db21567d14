/*
 * Maps the media cache sources and stores of MediaCache.xml onto two lists of item configurations,
 * which ConfigBase reads and writes by way of the annotations. JSON auto-detection is off, so only
 * the two annotated lists go to JSON.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// The sources and stores of MediaCache.xml.
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCache")
@WMSConfig(xmlFilename = "MediaCache.xml")
public class MediaCacheConfig extends ConfigBase
{
	/**
	 * Each element under /Root/MediaCacheSources is one item, and its Name text becomes that
	 * item's key variable name.
	 */
	@JsonProperty("mediaCacheSources")
	@XStreamAlias("MediaCacheSources")
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "name")
	protected List<MediaCacheSourceConfig> mediaCacheSources;

	@JsonProperty("mediaCacheStores")
	@XStreamAlias("MediaCacheStores")
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "name")
	protected List<MediaCacheStoreConfig> mediaCacheStores;

	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}
}
