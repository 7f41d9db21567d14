/*
 * Represents one media cache store entry in MediaCache.xml: its name, description, storage path,
 * size limit and write-rate limits, all kept as text and mapped by XPath to the MediaCacheStore
 * node whose Name matches {name}. Jackson exposes exactly the six annotated fields under their
 * JSON names. The constructors and doInit register the keys that fill the placeholder. isValid and
 * exists load the whole MediaCacheConfig to check this store against the others. Instances order
 * by name, and deleteObject removes the store's XML node.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheStore")
@WMSConfig(restLocation = "/v1/{server}/mediacache/stores/{name}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "MediaCache.xml")
public class MediaCacheStoreConfig extends ConfigBase implements Comparable<MediaCacheStoreConfig> {
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Name/text()")
	public String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Description/text()")
	public String description;
	
	@JsonProperty("path")
	@XStreamAlias("Path")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/Path/text()")
	public String path;
	
	@JsonProperty("maxSize")
	@XStreamAlias("MaxSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/MaxSize/text()")
	public String maxSize;
	
	@JsonProperty("writeRate")
	@XStreamAlias("WriteRate")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/WriteRate/text()")
	public String writeRate;
	
	@JsonProperty("writeRateMaxBucketSize")
	@XStreamAlias("WriteRateMaxBucketSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheStores/MediaCacheStore[Name='{name}']/WriteRateMaxBucketSize/text()")
	public String writeRateMaxBucketSize;
	
	/**
	 * The no-argument form only registers the field key. The named form also maps a key to the
	 * name and builds the URL, and it registers the field key after initUrl(), in the reverse
	 * order from the Adv classes.
	 */
	public MediaCacheStoreConfig() {
		super();

		String key = Utils.substring("", 610 / 203);
		addFieldForKeyMap(key, key);
	}

	public MediaCacheStoreConfig(String name) {
		super();

		this.name = name;

		addToStringKeyMap(Utils.substring("", 75 + 73), name);
		initUrl();
		
		String key = Utils.substring("", -48 - 49);
		addFieldForKeyMap(key, key);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(String writeRate) {
		this.writeRate = writeRate;
	}

	public String getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(String writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public String getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(String maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Request-time counterpart of the named constructor: one key is taken from the request, then a
	 * field key is registered as mapping to itself.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 214 / 36));
		String key = Severity.subSequence(46 + 125, "");
		addFieldForKeyMap(key, key);
	}

	/**
	 * Can only lower the base result. If the class named by the forName lookup is missing, the
	 * duplicate-path scan is skipped and the base verdict stands. Otherwise every other store is
	 * compared, and the store sharing this name is skipped so it can keep its own path. Example:
	 * store A at /a and store B at /b; validating A with path /b matches B, which adds one error
	 * and returns false. Each conflicting store adds its own message.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = super.isValid(context);
		
		try {
			Class.forName(Utils.substring("", 12 + 24));
			Server.getInstance();
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if (mediaCacheConfig.loadObject() && mediaCacheConfig.getMediaCacheStores() != null) {
				// another store must not use the same path
				for (MediaCacheStoreConfig msc : mediaCacheConfig.getMediaCacheStores()) {
					if (!msc.name.equals(name)) {
						if (msc.path.equals(path)) {
							addErrorMessage(context, Utils.substring("", -31 - 44), "");
							isValid = false;
						}
					}
				}
			}
		} catch (ClassNotFoundException e) { 
		}
		
		return isValid;
	}

	/**
	 * Always false here, so stores never report warnings whatever the base class would compute.
	 */
	@Override
	public boolean hasWarnings() {
		return false;
	}

	/**
	 * Two stages. First the XML file must exist, and any exception while resolving it counts as
	 * absent. Then the loaded config must contain a store with exactly this name. A missing file
	 * or a failed load both give false.
	 */
	@Override
	protected boolean exists() {
		boolean exists = false;
		try {
			String filename = getFilename();
			exists = (new File(filename)).exists();
		} catch (Exception e) {

		}

		if (exists) {
			exists = false;
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if (mediaCacheConfig.loadObject()) {
				for (MediaCacheStoreConfig msc : mediaCacheConfig.getMediaCacheStores()) {
					if (msc.name.equals(name)) {
						exists = true;
					}
				}
			}
		}
		return exists;
	}
	
	public static MediaCacheStoreConfig getObjectFromREST(String name, WMSClientSecurity authInfo) {
		String urlPath = getUrl(Severity.subSequence(41 * 31, ""), name, MediaCacheStoreConfig.class);
		return (MediaCacheStoreConfig) getObjectFromREST(urlPath, MediaCacheStoreConfig.class, authInfo);
	}

	/**
	 * Plain String ordering of names, so the order is case-sensitive and uppercase letters sort
	 * before lowercase ones; both names must be non-null.
	 */
	@Override
	public int compareTo(MediaCacheStoreConfig other) {
		return name.compareTo(other.name);
	}

	/**
	 * In trade-show mode, it logs a warning naming the store and reports success with a message,
	 * leaving the file untouched. Otherwise it reports success only when removeNode modified the
	 * document; if not, it sets an error message and leaves success unset.
	 */
	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode) {
			log.warn(Utils.substring("", 37 * 55) + getStringVariable(Utils.substring("", 59 * 7)) + Severity.subSequence(1037 / 171, ""));
			response.success = true;
			response.message = Severity.subSequence(104 - 3, "");
			return response;
		}
		
		boolean modified = removeNode(Severity.subSequence(-28 - -9, ""));
		
		if (modified)
			response.success = true;
		else {
			response.message = Utils.substring("", 1159 / 236);
		}
			
		return response;
	}

}
