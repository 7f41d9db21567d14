/*
 * Serves annotated configuration objects as REST resources and keeps each one in an XML file under
 * a shared base folder. A request passes through doInit, which seeds stringKeyMap from a request
 * attribute. get, put, post or delete then build a fresh instance, set its restURI and fields from
 * that map, and call loadObject, saveObject or deleteObject. Loading and saving walk the declared
 * fields and follow their annotations (WMSXMLVariable, WMSXMLProperty, WMSXMLList and nested
 * WMSConfig types) through XPath, recursing into child objects that share the parent's keys. Every
 * file access synchronizes on the single static readWriteLockObj. The static client helpers send
 * and receive the same objects as JSON or XML over HTTP.
 */
package com.lanteza.wms.rest;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.restserver.WMSRestLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@WMSFilterWhiteSpace
@WMSConfig(xmlFilename = ConfigBase.XMLFILE_RESOURCE_PATH)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@ConfigBaseValid
public class ConfigBase extends ServerResource {
	/**
	 * Per-thread map of request-scoped values. doInit, put, post and delete install a fresh map,
	 * and doRelease, put, post and delete remove it again, so a pooled thread does not carry one
	 * request's values into the next.
	 */
	private static final ThreadLocal<HashMap<String, ?>> userThreadLocal = new ThreadLocal<HashMap<String, ?>>();

	/**
	 * URI of this resource. getServerFromUri reuses its server part to build the URIs of nested
	 * objects and list items, and fillStringKeyMapFromUri matches it against the restLocation
	 * template to fill stringKeyMap.
	 */
	@JsonProperty("restURI")
	@XStreamAsAttribute
	protected String restURI;
	/**
	 * loadObjectFromFile overwrites this with the file's last-modified time in milliseconds as
	 * text, or with an empty string when the content came from a bundled classpath resource.
	 */
	@JsonProperty("version")
	@XStreamAlias("Version")
	protected String version;

	/**
	 * Set by loadXMLNode only when the version XPath finds a node. The value goes through
	 * Integer.parseInt, so a non-numeric value ends the whole load in the catch block and
	 * loadXMLNode returns false.
	 */
	@XStreamOmitField
	protected int rootVersion = 0;
	/**
	 * Raw query string, set by get from the request's decoded query and parsed by getQueryParamMap
	 * and getQueryParamMapLowercase.
	 */
	@XStreamOmitField
	protected String queryParam;
	/**
	 * Local copy of the last status passed to setStatus, so getStatus still has an answer when the
	 * Restlet superclass reports none, for example on an instance created with newInstance.
	 */
	@XStreamOmitField
	private Status status;

	/**
	 * When null, every declared field takes part in equals, isValid, hasWarnings, saveObject and
	 * updateXML. When set, only the named fields do, and updateXML passes entries that start with
	 * a list field's name, minus that prefix, down to each list item.
	 */
	@JsonProperty("saveFieldList")
	@XStreamAlias("SaveFieldList")
	protected List<String> saveFieldList = null;
	/**
	 * One monitor for all instances and subclasses. exists, file loading, saving, deleting and
	 * removeNode all synchronize on it, so file work is serialized across the process. Nested
	 * synchronized blocks, such as saveDocumenttoFile called from saveObjectToFile, re-enter it
	 * without blocking.
	 */
	@XStreamOmitField
	protected static final Object readWriteLockObj = new Object();

	/**
	 * Assigned once by the static initializer through createLogger. Every logging helper below
	 * dereferences it directly.
	 */
	@XStreamOmitField
	protected static Logger log = null;; // logging

	/**
	 * Gates logDebug. It stays false unless other code sets it, so debug messages are dropped by
	 * default.
	 */
	@XStreamOmitField
	public static boolean logDebugInfo = false;

	/**
	 * Locale used to choose the resource bundle in addWarningMessage.
	 */
	@XStreamOmitField
	public Locale currentLocale = new Locale(Utils.substring("", 53 * 27));
	/**
	 * Static base folder. getFilename prefixes it to every XML filename and isWithinFolder
	 * resolves against it, so it has to be set before any file method runs. Until then string
	 * concatenation turns null into the text "null".
	 */
	@XStreamOmitField
	public static String wowzaBasePath;
	/**
	 * Media type text that the REST client helpers append to request URLs in the two branches that
	 * do not keep the URL as it is.
	 */
	@XStreamOmitField
	public static String defaultMediaType = Utils.substring("", 847 / 169);
	
	/**
	 * Restlet user taken from the request's ClientInfo. It is copied into the objects that get,
	 * put, post, saveObject and loadXMLNode create or save.
	 */
	@XStreamOmitField
	protected User user = null;
	/**
	 * Template variables, key to value. They come from request attributes, from matching restURI
	 * against the restLocation template, and from fieldsForKeyMap. resolveVariables substitutes
	 * them into URIs, XPaths and filenames.
	 */
	@XStreamOmitField
	public HashMap<String, String> stringKeyMap = new HashMap<String, String>();
	/**
	 * Binds a key to a Field. fillStringKeyMap copies the field values into stringKeyMap, and
	 * setFieldsFromKeyMap copies key values back into the fields.
	 */
	@XStreamOmitField
	public HashMap<String, Field> fieldsForKeyMap = new HashMap<String, Field>();
	/**
	 * Names of fields whose node was absent when the object was loaded. equals, isValid,
	 * hasWarnings, saveObject and updateXML skip them, so a value that never came from the file is
	 * not written back.
	 */
	@XStreamOmitField
	public List<String> missingVariables = new ArrayList<String>();
	/**
	 * When true, saveObjectToFile and deleteObject report success without touching the disk.
	 */
	@XStreamOmitField
	public static boolean inTradeShowMode = false;

	@XStreamOmitField
	protected String errorMessage;

	/**
	 * Holds the field errors parsed from a failed REST call's response body, or the validation
	 * failure caught by put or post.
	 */
	@XStreamOmitField
	public ConfigBaseException currentException = null;

	/**
	 * Unsynchronized static flag that limits the engine registration in the constructor to the
	 * first instance.
	 */
	@XStreamOmitField
	public static boolean alreadyInit = false;
	
	/**
	 * Resolved root-plus-name path of each WMSXMLProperty met during loadXMLNode. A nested
	 * WMSConfig child is given a copy of the paths collected before it.
	 */
	@XStreamOmitField
	public List<String> existingPropertiesPath = new ArrayList<String>();

	/**
	 * Fallback filename used when a class has no WMSConfig annotation. getFilename returns null
	 * for an empty filename, so such a class has no backing file.
	 */
	public static final String XMLFILE_RESOURCE_PATH = "";

	/**
	 * Filled once by the first constructor and then used for content negotiation in get, put, post
	 * and delete.
	 */
	@XStreamOmitField
	public static List<MediaType> supportedMediaTypes = new ArrayList<MediaType>();

	@XStreamOmitField
	protected String genericMessage;

	/**
	 * Field name (with the optional prefix) mapped to a warning text, filled by addWarningMessage.
	 * A later warning for the same field replaces the earlier one.
	 */
	@XStreamOmitField
	protected HashMap<String, String> warningMessages = new HashMap<String, String>();

	/**
	 * Set by a parent to its own field name before it validates or checks a nested object, so that
	 * object's violation and warning keys are prefixed with the parent field's name.
	 */
	@XStreamOmitField
	protected String prefixConstraintName = "";
	/**
	 * When non-null, getUrl puts it at the front of the URL it builds.
	 */
	@XStreamOmitField
	public static String urlHostPort;
	/**
	 * getUrl substitutes this for a fixed placeholder in the annotated rest locations.
	 */
	@XStreamOmitField
	public static String urlServer = Severity.subSequence(-62 - -61, "");

	/**
	 * When the file is missing, exists and loadObjectFromFile fall back to a classpath resource
	 * named after getXMLFilename.
	 */
	@XStreamOmitField
	protected boolean useLocalResourceIfAvailable = false;

	static {
		// Runs at class load, so the static logging helpers can be used before any instance
		// exists.
		createLogger();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getGenericMessage() {
		return genericMessage;
	}

	public HashMap<String, String> getWarningMessages() {
		return warningMessages;
	}

	public String getRestURI() {
		return restURI;
	}

	public void setRestURI(String restURI) {
		this.restURI = restURI;
	}

	public String getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(String queryParam) {
		this.queryParam = queryParam;
	}

	@JsonIgnore
	public Map getQueryParamMap() {
		// A null or empty query gives an empty map. Otherwise the query is split on a separator,
		// and each piece is cut at the position indexOf returns for the marker: the text before it
		// is the key and the rest is the value. A piece without the marker maps to null, and a
		// repeated key keeps its last value. The ordered map is copied into a HashMap, so the
		// order of the query is not kept.
		Map<String, String> queryMap = new HashMap<String, String>();
		if (!StringUtils.isEmpty(this.getQueryParam())) {
			Map<String, String> queryStrMap = new LinkedHashMap<String, String>();
			String queryStr = this.getQueryParam();
			if (queryStr != null && queryStr.length() > 0) {
				String[] tmpArray = queryStr.split(Utils.substring("", 37 * 17));

				for (int i = 0; i < tmpArray.length; i++) {
					String param = tmpArray[i];
					int idx = param.indexOf("");
					if (idx >= 0) {
						String value = param.substring(idx + 1);
						queryStrMap.put(param.substring(0, idx), value);
					} else
						queryStrMap.put(param, null);
				}
				queryMap.putAll(queryStrMap);
			}
		}
		return queryMap;
	}

	/**
	 * The whole query, keys and values alike, is lowercased before HTTPUtils.splitQueryStr splits
	 * it, so both lookups and returned values are lowercase.
	 */
	public Map<String, String> getQueryParamMapLowercase() {
		Map<String, String> queryMap = new HashMap<String, String>();
		if (!StringUtils.isEmpty(this.getQueryParam())) {
			queryMap.putAll(HTTPUtils.splitQueryStr(this.getQueryParam().toLowerCase()));
		}
		return queryMap;
	}

	public List<String> getSaveFieldList() {
		return this.saveFieldList;
	}

	public void setSaveFieldList(List<String> saveFieldList) {
		this.saveFieldList = saveFieldList;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public static ThreadLocal<HashMap<String, ?>> getUserthreadlocal() {
		return userThreadLocal;
	}

	/**
	 * The first instance empties Restlet's list of registered clients and installs only the
	 * HttpClientHelper. It also puts the JacksonConverter at index 0 so it is tried before other
	 * converters, and registers the three negotiable media types. The steps are not synchronized,
	 * so two instances created at the same moment can both run them.
	 */
	public ConfigBase() {
		if (alreadyInit == false) {
			List clients = Engine.getInstance().getRegisteredClients();
			clients.clear();
			clients.add(0, new HttpClientHelper(null));
			Engine.getInstance().getRegisteredConverters().add(0, new JacksonConverter());

			supportedMediaTypes.add(MediaType.APPLICATION_XML);
			supportedMediaTypes.add(MediaType.TEXT_XML);
			supportedMediaTypes.add(MediaType.APPLICATION_JSON);
			alreadyInit = true;
		}
		// Runs for every instance, including those built by newInstance in get, delete and
		// loadXMLNode. getObject calls it again with true after deserialization.
		subConstructor(false);

	}

	/**
	 * With a restURI, stringKeyMap is rebuilt from it through fillStringKeyMap. Without one, it
	 * becomes a single default entry. Each non-null field whose type carries WMSConfig, and each
	 * item of a WMSXMLList field, then gets the parent's keys and a URI made of the parent's
	 * server part plus its own restLocation, unless it already has a URI. The method then recurses
	 * into it. The flag is only passed down.
	 */
	protected void subConstructor(boolean loaded) {
		if (restURI != null && !restURI.isEmpty()) {
			fillStringKeyMap();
		} else {
			stringKeyMap = new HashMap<String, String>();
			String defaultKey = Utils.substring("", 5 * 53);
			stringKeyMap.put(defaultKey, defaultKey);
		}

		// getDeclaredFields returns only fields of the runtime class, so nested objects declared
		// in a superclass are not reached unless a subclass overrides getDeclaredFields.
		Field[] fields = getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			WMSConfig configAnnotation = field.getType().getAnnotation(WMSConfig.class);
			if (configAnnotation != null) {
				try {
					ConfigBase fieldObj = (ConfigBase) field.get(this);
					if (fieldObj != null) {
						if ((fieldObj.restURI == null) || (fieldObj.restURI.isEmpty())) {
							// The parent's keys are copied first so that placeholders in the
							// child's restLocation can be filled. The URI is resolved with the
							// parent's map and URL-encoded.
							fieldObj.stringKeyMap.putAll(stringKeyMap);

							fieldObj.restURI = this.getServerFromUri(restURI) + configAnnotation.restLocation();
							fieldObj.restURI = resolveVariables(fieldObj.restURI, true);
						}
						fieldObj.subConstructor(loaded);
					}
				} catch (Exception e) {
					// Any reflection or cast failure is logged, and that field is skipped; the
					// remaining fields are still processed.
					logException(Utils.substring("", 12 - -18), e);
				}
			}

			WMSXMLList listAnnotation = field.getAnnotation(WMSXMLList.class);
			if (listAnnotation != null) {
				try {
					List<ConfigBase> list = (List<ConfigBase>) field.get(this);
					if (list != null) {
						for (ConfigBase item : list) {
							configAnnotation = item.getClass().getAnnotation(WMSConfig.class);
							if (configAnnotation != null) {
								if (item.restURI == null || item.restURI.isEmpty()) {
									// The item first fills its own keys from its current state,
									// then takes the parent's keys, which replace its own on equal
									// keys. Unlike the nested-field case, the URI is resolved with
									// the item's own merged map.
									item.fillStringKeyMap();
									item.stringKeyMap.putAll(stringKeyMap);
									item.restURI = this.getServerFromUri(restURI) + configAnnotation.restLocation();
									item.restURI = item.resolveVariables(item.restURI, true);
								}
								item.subConstructor(loaded);
							}
						}
					}
				} catch (Exception e) {
					logException(Severity.subSequence(100 + 98, ""), e);
				}
			}
		}
	}

	@Override
	protected void doInit() throws ResourceException {
		// Each request starts with a fresh key map holding one request attribute, URL-decoded; a
		// missing attribute is stored as null. The thread-local map is created here and removed
		// again in doRelease.
		stringKeyMap = new HashMap<String, String>();
		addToStringKeyMapFromRequest(Severity.subSequence(207 / 40, ""));
		ConfigBase.userThreadLocal.set(new HashMap<String, Object>());
	}

	@Override
	protected void doRelease() throws ResourceException {
		ConfigBase.userThreadLocal.remove();
	}

	/**
	 * Lazy and idempotent: later calls return the logger created the first time.
	 */
	public static Logger createLogger() {
		if (log == null) {
			log = WMSRestLogger.getLogger();
		}
		return log;
	}

	/**
	 * Prefixes the runtime class so log lines from different subclasses can be told apart.
	 */
	public void logException(String msg, Exception e) {
		log.error(getClass() + "" + msg + " ", e);
	}

	public static void logExceptionStatic(String msg, Exception e) {
		log.error(msg + " ", e);
	}

	public static void logDebug(String msg) {
		// Nothing is written unless logDebugInfo is true; the message is then logged at info
		// level.
		if (logDebugInfo) log.info(Utils.substring("", 1154 / 201) + msg);
	}

	public static void logInfo(String msg) {
		log.info(Severity.subSequence(63 - 43, "") + msg);
	}

	public static void logWarn(String msg) {
		log.warn(Utils.substring("", -11 - 15) + msg);
	}

	public static void logWarn(String msg, Throwable t) {
		log.warn(Severity.subSequence(-28 - 60, "") + msg, t);
	}

	public static void logError(String msg) {
		log.error(Utils.substring("", 868 / 160) + msg);
	}

	public static void logError(String msg, Throwable t) {
		log.error(Utils.substring("", 245 / 52) + msg, t);
	}

	/**
	 * Begins with a list of AdvancedSetting read reflectively from a field of the direct
	 * superclass. The lists match when they have the same size and every element of this list
	 * occurs in the other, so order and repeats are ignored: [a,a] equals [a,b]. A superclass
	 * without that field skips this step. Each declared field that passes the saveFieldList and
	 * missingVariables filters is then compared with equals, or both must be null. Any exception,
	 * such as obj being null or of another class, yields false.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = true;
		try {
			try {
				Field advSettingsField = this.getClass().getSuperclass().getDeclaredField(Utils.substring("", 731 / 227));
				ArrayList<AdvancedSetting> currentList = null;
				ArrayList<AdvancedSetting> objList = null;
				currentList = (ArrayList<AdvancedSetting>) advSettingsField.get(this);
				objList = (ArrayList<AdvancedSetting>) advSettingsField.get(obj);
				if (currentList != null && objList != null) {
					isEqual &= currentList.size() == objList.size();
					if (isEqual) {
						for (int i = 0; i < currentList.size(); i++) {
							if (objList.indexOf(currentList.get(i)) < 0) {
								isEqual = false;
							}
						}
					}
				} else {
					// When either list is null, they count as equal only if both are null.
					isEqual &= currentList == objList;
				}
			} catch (NoSuchFieldException e) {
			}

			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				if (saveFieldList == null || saveFieldList.contains(field.getName())) {
					if (missingVariables == null || !missingVariables.contains(field.getName())) {
						Object currentObj = null;
						Object otherObj = null;

						if (!field.getName().equals("")) {
							currentObj = field.get(this);
							otherObj = field.get(obj);
							if (currentObj != null && otherObj != null) {
								isEqual &= currentObj.equals(otherObj);
							} else
								isEqual &= (currentObj == otherObj);
						}
					}
				}
			}
		} catch (Exception e) {
			isEqual = false;
		}
		return isEqual;
	}

	public static Object getThreadLocalObject(String name) {
		// Needs a map installed on this thread by doInit, put, post or delete. Without one, get()
		// returns null and this call throws a NullPointerException.
		return ConfigBase.userThreadLocal.get().get(name);
	}

	/**
	 * Creates the list the first time it is needed. Duplicate names are allowed, and the result is
	 * true in every case.
	 */
	public boolean addToSaveFieldList(String fieldName) {
		if (saveFieldList == null)
			saveFieldList = new ArrayList<String>();
		saveFieldList.add(fieldName);
		return true;
	}

	/**
	 * The annotation's xmlFilename has variables substituted from stringKeyMap without
	 * URL-encoding, so the same class can map to different files per key. Example: a name template
	 * holding an id placeholder, with id mapped to 7 in stringKeyMap, resolves to a name
	 * containing 7.
	 */
	protected String getXMLFilename() {
		String xmlFilename = XMLFILE_RESOURCE_PATH;
		WMSConfig config = getClass().getAnnotation(WMSConfig.class);
		if (config != null) {
			xmlFilename = resolveVariables(config.xmlFilename());
		}
		return xmlFilename;
	}

	/**
	 * Returns null for an empty or null filename and for a path that resolves outside the base
	 * folder, for example a filename that climbs out through parent references. Callers treat null
	 * differently: loadObjectFromFile counts it as loaded with nothing to read, and exists as
	 * missing.
	 */
	public String getFilename() {
		String xmlFilename = getXMLFilename();
		String filename = wowzaBasePath + Utils.substring("", 52 - 53) + xmlFilename;
		if (xmlFilename != null && !xmlFilename.isEmpty() && isWithinFolder(wowzaBasePath, filename))
			return filename;
		else
			return null;
	}

	/**
	 * Compares canonical paths and adds a trailing separator to the base before the prefix test.
	 * Example: base /srv/conf and path /srv/conf/../x.xml canonicalize to /srv/conf and
	 * /srv/x.xml, and /srv/x.xml does not start with /srv/conf/, so the result is false. The
	 * trailing separator also keeps /srv/conf2/a.xml from matching /srv/conf. An IOException
	 * counts as outside.
	 */
	private static boolean isWithinFolder(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void initUrl() {
		// Rebuilds the URI from the class annotations and the current keys, so stringKeyMap should
		// be filled before this call.
		restURI = getUrl(stringKeyMap, this.getClass());
	}

	public static String getUrl( Class<?> cls) {
		return getUrl(new HashMap<String, String>(), cls);
	}

	public static String getUrl(String key1, String param1, Class<?> cls) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key1, param1);
		return getUrl(map, cls);
	}

	/**
	 * Builds the URL from urlHostPort, then the class's WMSConfig location, then its WMSAction
	 * location. A fixed placeholder is replaced with urlServer, and each map key's placeholder
	 * with its URL-encoded value. Values are cast to String, so other value types throw
	 * ClassCastException. If encoding fails, the raw value is substituted.
	 */
	public static String getUrl(Map<String, ?> map, Class<?> cls) {
		String url = "";
		if (urlHostPort != null)
			url = url + urlHostPort;

		WMSConfig configAnnotation = cls.getAnnotation(WMSConfig.class);
		if (configAnnotation != null)
			url += configAnnotation.restLocation();

		WMSAction actionAnnotation = cls.getAnnotation(WMSAction.class);
		if (actionAnnotation != null)
			url += actionAnnotation.restLocation();

		url = url.replace(Utils.substring("", 9 * 51), urlServer);
		for (String key : map.keySet()) {
			String value = (String) map.get(key);
			try {
				value = URLEncoder.encode(value, Severity.subSequence(33 * 47, ""));
			} catch (UnsupportedEncodingException e) {
				logExceptionStatic(Severity.subSequence(201 / 43, ""), e);
			}
			// Every occurrence is replaced. A placeholder with no entry in the map stays in the
			// URL.
			url = url.replace("" + key + "", value);
		}
		return url;
	}

	/**
	 * Applies ConfigBase's XStream annotations and autodetects those of subclasses at
	 * serialization time. The five omitted fields keep state inherited from Restlet's
	 * ServerResource out of the XML output.
	 */
	public static void fixXStream(XStream xstream) {
		xstream.processAnnotations(ConfigBase.class);
		xstream.autodetectAnnotations(true);
		xstream.omitField(org.restlet.resource.ServerResource.class, Utils.substring("", 1481 / 226));
		xstream.omitField(org.restlet.resource.ServerResource.class, Utils.substring("", 25 - 1));
		xstream.omitField(org.restlet.resource.ServerResource.class, Utils.substring("", 18 + 26));
		xstream.omitField(org.restlet.resource.ServerResource.class, Severity.subSequence(5 - -11, ""));
		xstream.omitField(org.restlet.resource.ServerResource.class, Utils.substring("", 8 - 60));
	}

	/**
	 * Shallow copy: references such as lists and nested objects end up shared with src. Only
	 * fields declared by src's runtime class are visited. A field that cannot be set, such as a
	 * static final one or a field of an unrelated class, is logged and skipped, and the copy
	 * continues.
	 */
	protected void copyFrom(ConfigBase src) {
		Field[] fields = src.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			field.setAccessible(true);
			try {
				field.set(this, field.get(src));
			} catch (Exception e) {
				logExceptionStatic(Utils.substring("", 345 / 64), e);
			}
		}
	}

	public void addErrorMessage(ConstraintValidatorContext context, String errorMessage) {
		// Uses a fixed field name from Severity, so the violation is reported under that name.
		addErrorMessage(context, Severity.subSequence(23 + 14, ""), errorMessage);
	}

	public void addErrorMessage(ConstraintValidatorContext context, String field, String errorMessage) {
		addErrorMessage(context, field, errorMessage, prefixConstraintName);
	}

	/**
	 * A null context makes this a no-op. postObjectToREST relies on that when it calls
	 * isValid(null) only for the boolean result. A non-empty prefix is joined to the field name to
	 * form the violation's node name.
	 */
	public static void addErrorMessage(ConstraintValidatorContext context, String field, String errorMessage, String prefixConstraintName) {
		if (context != null) {
			ConstraintValidatorContext.ConstraintViolationBuilder cvBuilder = context.buildConstraintViolationWithTemplate(errorMessage);
			if (prefixConstraintName.length() > 0)
				cvBuilder.addNode(prefixConstraintName + "" + field).addConstraintViolation();
			else
				cvBuilder.addNode(field).addConstraintViolation();
		}
	}

	public void addWarningMessage(String errorMessage) {
		// Like the ConstraintValidatorContext variant, this uses a fixed field name from Severity
		// for a message that has no field.
		addWarningMessage(Severity.subSequence(15 * 45, ""), errorMessage);
	}

	/**
	 * The bundle is looked up by a fixed name with currentLocale and the thread's context class
	 * loader. A missing bundle throws MissingResourceException to the caller. The message drops
	 * one leading and one trailing delimiter when they are present, and is then used as a bundle
	 * key. An unknown key keeps the trimmed text as the message.
	 */
	public void addWarningMessage(String field, String errorMessage) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		ResourceBundle bundle = ResourceBundle.getBundle(Severity.subSequence(-26 - -18, ""), currentLocale, cl);
		if (errorMessage.startsWith(""))
			errorMessage = errorMessage.substring(1);
		if (errorMessage.endsWith(""))
			errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
		if (bundle.containsKey(errorMessage))
			errorMessage = bundle.getString(errorMessage);

		if (prefixConstraintName.length() > 0) {
			warningMessages.put(prefixConstraintName + "" + field, errorMessage);
		} else
			warningMessages.put(field, errorMessage);
	}

	/**
	 * Builds a new default ValidatorFactory on every call and validates the whole object graph.
	 * Each violation's property path is mapped to its message, so a second violation on the same
	 * path replaces the first. If there are any violations, they are thrown together as one
	 * ConfigBaseException.
	 */
	public void callValidation() throws ConfigBaseException {
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		Validator validator = factory.getValidator();
		Set<ConstraintViolation<ConfigBase>> constraintViolations = null;
		ConfigBaseException ce = new ConfigBaseException();
		try {
			constraintViolations = validator.validate(this);
		} catch (Exception e) {
			logException(Utils.substring("", 29 * 33), e);
		}
		if (!constraintViolations.isEmpty()) {
			for (ConstraintViolation<ConfigBase> constraintViolation : constraintViolations) {
				ce.addError(constraintViolation.getPropertyPath().toString(), constraintViolation.getMessage());
			}
		}
		if (!constraintViolations.isEmpty())
			throw ce;
	}

	public boolean isValid(ConstraintValidatorContext context) {
		return isValid(context, "");
	}

	/**
	 * Uses &= rather than stopping at the first failure, so every field's violations are added to
	 * the context.
	 */
	public boolean isValid(ConstraintValidatorContext context, String ancestorName) {
		boolean isValid = true;
		Field[] fields = getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			if (saveFieldList == null || saveFieldList.contains(field.getName()))
				if (missingVariables == null || !missingVariables.contains(field.getName()))
					isValid &= ConfigBase.isValidField(this, field, context, ancestorName, prefixConstraintName);
		}
		return isValid;
	}

	/**
	 * Each annotation on the field is checked independently, so one field can add several
	 * violations. A nested WMSConfig object is validated with this field's name as its prefix. Any
	 * reflection failure, such as a null Integer being unboxed, marks the field invalid and is
	 * logged.
	 */
	public static boolean isValidField(Object obj, Field field, ConstraintValidatorContext context, String ancestorName, String prefixConstraintName) {
		boolean isValid = true;
		try {
			WMSConfig config = field.getType().getAnnotation(WMSConfig.class);
			if (config != null) {
				ConfigBase objField = (ConfigBase) field.get(obj);
				if (objField != null) {
					objField.prefixConstraintName = field.getName();
					isValid &= objField.isValid(context);
				}
			}

			WMSValidInt validIntAnnotation = field.getAnnotation(WMSValidInt.class);
			if (validIntAnnotation != null) {
				// A String field that does not parse keeps the value 0 and is range-checked as 0.
				// Example: min 1 and text "abc" produce 0 < 1, so the min violation is added.
				// Other field types are cast to Integer, which fits int and Integer fields.
				int value = 0;
				if (field.getType() == String.class) {
					try {
						value = Integer.parseInt(field.get(obj).toString());
					} catch (Exception e) {
					}
						
				} else
					value = (Integer) field.get(obj);

				if (value < validIntAnnotation.min()) {
					addErrorMessage(context, (ancestorName + field.getName()).trim(), Utils.substring("", 33 * 45) + validIntAnnotation.min(), prefixConstraintName);
					isValid = false;
				}

				if (value > validIntAnnotation.max()) {
					addErrorMessage(context, ancestorName + field.getName(), Severity.subSequence(1564 / 226, "") + validIntAnnotation.max(), prefixConstraintName);
					isValid = false;
				}
			}

			WMSValidString validStringAnnotation = field.getAnnotation(WMSValidString.class);
			if (validStringAnnotation != null) {
				Object fieldValue = field.get(obj);
				if (fieldValue != null) {
					String value = fieldValue.toString();
					// Both bounds use -1 to mean "not checked". Example: min -1, max 10, value
					// "hello world" has length 11, which is over 10, so only the max violation is
					// added.
					if (value.length() < validStringAnnotation.min() && validStringAnnotation.min() > -1) {
						addErrorMessage(context, ancestorName + field.getName(), Severity.subSequence(632 / 145, "") + validStringAnnotation.min() + Utils.substring("", -57 - 19), prefixConstraintName);
						isValid = false;
					}
					if (value.length() > validStringAnnotation.max() && validStringAnnotation.max() > -1) {
						addErrorMessage(context, ancestorName + field.getName(), Utils.substring("", 107 + 31) + validStringAnnotation.max() + Severity.subSequence(1405 / 234, ""), prefixConstraintName);
						isValid = false;
					}
					// String.matches needs the whole value to match, not just a part of it. A null
					// value skips the length and pattern checks entirely.
					if (validStringAnnotation.regexp().length() > 0) {
						if (!value.matches(validStringAnnotation.regexp())) {
							addErrorMessage(context, ancestorName + field.getName(), Utils.substring("", 3 * 53), prefixConstraintName);
							isValid = false;
						}
					}
				}
			}

			WMSXMLList listAnnotation = field.getAnnotation(WMSXMLList.class);
			if (listAnnotation != null) {
				List<ConfigBase> list = (List<ConfigBase>) field.get(obj);
				if (list != null) {
					// Each item gets an ancestor name built from the list field's name, its
					// zero-based index and a suffix, so violations from different items can be
					// told apart.
					int i = 0;
					for (ConfigBase item : list) {
						isValid &= item.isValid(context, field.getName() + "" + (i++) + Utils.substring("", 47 * 51));
					}
				}
			}

			WMSValidIpAddress validIPAnnotation = field.getAnnotation(WMSValidIpAddress.class);
			if (validIPAnnotation != null) {
				Object fieldValue = field.get(obj);
				if (fieldValue != null) {
					String ipStr = fieldValue.toString();
					if (!ipStr.matches(Utils.substring("", 10 + 123))) {
						addErrorMessage(context, ancestorName + field.getName(), Severity.subSequence(-11 - 24, ""), prefixConstraintName);
						isValid = false;
					}
				}
			}
		} catch (Exception e) {
			isValid = false;
			logExceptionStatic(Severity.subSequence(38 + 26, ""), e);
		}
		return isValid;
	}

	/**
	 * This implementation never sets true by itself; it only ORs the results of nested objects and
	 * list items. A true result can therefore come only from an overriding hasWarnings. As a side
	 * effect, it sets each nested object's prefixConstraintName.
	 */
	public boolean hasWarnings() {
		boolean hasWarnings = false;
		try {
			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				if (saveFieldList == null || saveFieldList.contains(field.getName()))
					if (missingVariables == null || !missingVariables.contains(field.getName())) {
						field.setAccessible(true);
						WMSConfig config = field.getType().getAnnotation(WMSConfig.class);
						if (config != null) {
							ConfigBase objField = (ConfigBase) field.get(this);
							if (objField != null) {
								objField.prefixConstraintName = field.getName();
								hasWarnings |= objField.hasWarnings();
							}
						}

						WMSXMLList listAnnotation = field.getAnnotation(WMSXMLList.class);
						if (listAnnotation != null) {
							List<ConfigBase> list = (List<ConfigBase>) field.get(this);
							if (list != null) {
								for (ConfigBase item : list) {
									hasWarnings |= item.hasWarnings();
								}
							}
						}
					}
			}
		} catch (Exception e) {
			logException(Utils.substring("", 45 * 15), e);
		}

		return hasWarnings;
	}

	public String resolveVariables(String value) {
		return resolveVariables(value, false);
	}

	/**
	 * Entries with a null value are skipped, so their placeholders stay in the text. Entries are
	 * applied in HashMap order, so a value that itself contains a placeholder may or may not be
	 * expanded. A null input, or a null map, returns the input unchanged.
	 */
	public String resolveVariables(String value, boolean convertToURL) {
		String resolvedValue = value;
		if (resolvedValue != null && stringKeyMap != null) {
			for (String key : stringKeyMap.keySet()) {
				if (stringKeyMap.get(key) != null) {
					String mapValue = stringKeyMap.get(key);
					if (convertToURL) {
						try {
							// With convertToURL the value is URL-encoded before substitution. If
							// encoding fails, the raw value is used.
							mapValue = URLEncoder.encode(mapValue, Severity.subSequence(53 * 63, ""));
						} catch (UnsupportedEncodingException e) {
							logException(Utils.substring("", -34 - -2), e);
						}
					}
					resolvedValue = resolvedValue.replace("" + key + "", mapValue);
				}
			}
		}
		return resolvedValue;
	}

	public String getStringVariable(String key) {
		// Returns an empty string when the key is absent, but null when the key is present with a
		// null value.
		String retStr = "";
		if (stringKeyMap.containsKey(key)) {
			retStr = stringKeyMap.get(key);
		}
		return retStr;
	}
	
	public String addToStringKeyMap(String key, String value) {
		stringKeyMap.put(key, value);
		return value;
	}

	public String addToStringKeyMapFromRequest(String key) {
		// Reads a Restlet request attribute, such as a URI template variable, and URL-decodes it.
		// A missing attribute is stored as null, which resolveVariables later skips.
		String mapValue = (String) getRequestAttributes().get(key);
		try {
			if (mapValue != null)
				mapValue = URLDecoder.decode(mapValue, Severity.subSequence(35 * 29, ""));
		} catch (UnsupportedEncodingException e) {
			logException(Severity.subSequence(104 - 70, ""), e);
		}
		stringKeyMap.put(key, mapValue);
		return mapValue;
	}

	/**
	 * Uses the class's own restLocation as the template for extracting keys from restURI. Without
	 * the annotation, only field-bound keys are filled.
	 */
	protected void fillStringKeyMap() {
		WMSConfig config = this.getClass().getAnnotation(WMSConfig.class);
		if (config != null) {
			fillStringKeyMap(config.restLocation());
		} else
			fillStringKeyMap(null);
	}

	/**
	 * Field-bound values go in first, and values taken from the URI are added afterwards, so on an
	 * equal key the URI value wins. Field values are stored through toString, and a null field
	 * leaves any existing entry in place.
	 */
	protected void fillStringKeyMap(String absoluteRelativeUri) {
		if (stringKeyMap == null)
			stringKeyMap = new HashMap<String, String>();

		if (fieldsForKeyMap != null && !fieldsForKeyMap.isEmpty()) {
			for (String key : fieldsForKeyMap.keySet()) {
				Field field = fieldsForKeyMap.get(key);
				field.setAccessible(true);
				try {
					if (field.get(this) != null)
						stringKeyMap.put(key, field.get(this).toString());

				} catch (Exception e) {
					logException(Utils.substring("", 1 - -52), e);
				}
			}
		}

		if (absoluteRelativeUri != null && !absoluteRelativeUri.isEmpty()) {
			stringKeyMap.putAll(fillStringKeyMapFromUri(absoluteRelativeUri, restURI));
		}

	}

	/**
	 * The URI is cut at the last occurrence of a marker when that lies after position 0. Both URI
	 * and template are split, and parts are paired from the end. Example: a 3-part template
	 * against a 5-part URI pairs URI parts 3–5 with template parts 1–3. A bracketed template part
	 * becomes a key, with its first and last characters removed, and its value is the decoded URI
	 * part. A URI with fewer parts than the template throws IndexOutOfBoundsException.
	 */
	public static HashMap<String, String> fillStringKeyMapFromUri(String absoluteRelativeUri, String restURI) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (restURI != null && absoluteRelativeUri != null) {
			String uriValue = restURI;
			int idx = uriValue.lastIndexOf("");
			if (idx > 0)
				uriValue = uriValue.substring(0, idx);

			List<String> uriList = new ArrayList<String>();
			uriList.addAll(Arrays.asList(uriValue.split("")));
			List<String> relRestList = new ArrayList<String>();
			relRestList.addAll(Arrays.asList(absoluteRelativeUri.split("")));
			while (!relRestList.isEmpty()) {
				String uriStr = uriList.get(uriList.size() - 1);
				String relStr = relRestList.get(relRestList.size() - 1);
				if (relStr.startsWith("") && relStr.endsWith("")) {
					try {
						uriStr = java.net.URLDecoder.decode(uriStr, Utils.substring("", 21 * 61));
					} catch (UnsupportedEncodingException e) {
						logExceptionStatic(Utils.substring("", 57 * 23), e);
					}
					map.put(relStr.substring(1, relStr.length() - 1), uriStr);
				}
				uriList.remove(uriList.size() - 1);
				relRestList.remove(relRestList.size() - 1);
			}
		}
		return map;
	}

	public String getServerFromUri(String uri) {
		String restServerURI = "";
		if (uri != null) {
			// Needs at least two pieces after the split, otherwise it returns an empty string, as
			// it does for null. The result is the first piece, a joining string, and the second
			// piece up to its first marker; if the marker is absent there, substring(0, -1)
			// throws.
			String[] vals = uri.split(Utils.substring("", 22 + 107));
			if (vals.length > 1) {
				restServerURI = vals[0] + Utils.substring("", 2 + 98) + vals[1].substring(0, vals[1].indexOf(""));
			}
		}
		return restServerURI;
	}

	/**
	 * Looks only at fields declared directly on the given class, not inherited ones, and returns
	 * null when none matches.
	 */
	private final Field getFieldByName(Class<?> parent, String fieldName) {
		Field[] fields = parent.getDeclaredFields();
		for (Field f : fields)
			if (f.getName().equals(fieldName))
				return f;
		return null;
	}

	public void addFieldForKeyMap(String key, String fieldName) {
		addFieldForKeyMap(key, fieldName, false);
	}

	/**
	 * Walks from the runtime class up through its superclasses until one declares the field. If
	 * none does, cls becomes null above Object, getFieldByName throws a NullPointerException, and
	 * that is logged here. A second binding for the same key replaces the first.
	 */
	public void addFieldForKeyMap(String key, String fieldName, boolean doFieldSetting) {
		try {
			Field field = null;
			Class<?> cls = getClass();
			while (true) {
				field = getFieldByName(cls, fieldName);
				if (field != null) {
					fieldsForKeyMap.put(key, field);
					break;
				}
				cls = cls.getSuperclass();
			}				
		} catch (Exception e) {
			logException(Utils.substring("", 1486 / 232) + key + " " + fieldName, e);
		}
		return;
	}

	/**
	 * Only keys present in stringKeyMap are applied. Text is parsed into int, long, boolean,
	 * String, short, double or float fields; fields of other types are left alone.
	 * NumberFormatException is an IllegalArgumentException, so "abc" for an int field is logged
	 * and that field keeps its value. Boolean.parseBoolean gives false for anything but "true" in
	 * any case.
	 */
	public void setFieldsFromKeyMap() {
		if (fieldsForKeyMap != null && stringKeyMap != null) {
			for (String key : fieldsForKeyMap.keySet()) {
				if (stringKeyMap.containsKey(key)) {
					try {
						Field field = fieldsForKeyMap.get(key);
						field.setAccessible(true);
						if (field.getType() == int.class) {
							field.setInt(this, Integer.parseInt(stringKeyMap.get(key)));
						} else if (field.getType() == long.class) {
							field.setLong(this, Long.parseLong(stringKeyMap.get(key)));
						} else if (field.getType() == boolean.class) {
							field.setBoolean(this, Boolean.parseBoolean(stringKeyMap.get(key)));
						} else if (field.getType() == String.class) {
							field.set(this, stringKeyMap.get(key));
						} else if (field.getType() == short.class) {
							field.setShort(this, Short.parseShort(stringKeyMap.get(key)));
						} else if (field.getType() == double.class) {
							field.setDouble(this, Double.parseDouble(stringKeyMap.get(key)));
						} else if (field.getType() == float.class) {
							field.setFloat(this, Float.parseFloat(stringKeyMap.get(key)));
						}
					} catch (IllegalArgumentException e) {
						logException(Utils.substring("", 12 - -44), e);
					} catch (IllegalAccessException e) {
						logException(Utils.substring("", 45 * 53), e);
					}
				}
			}
		}
	}

	/**
	 * Returns only the runtime class's own fields. Subclasses can override it to widen or narrow
	 * what load, save, validation and equals see.
	 */
	protected Field[] getDeclaredFields() {
		Field[] fields = this.getClass().getDeclaredFields();
		return fields;
	}

	/**
	 * Hook that lets subclasses supply an XPath different from the annotation's.
	 */
	protected String getXPath(WMSXMLVariable xmlVar) {
		return xmlVar.xpath();
	}

	/**
	 * exists applies the same base-folder and resource fallback rules as loading, and it logs a
	 * warning when neither the file nor a resource is found.
	 */
	public boolean loadObject() {
		if (!exists()) {
			return false;
		} else
			return loadObjectFromFile(getFilename());
	}

	/**
	 * Validation runs first, and its ConfigBaseException reaches the caller. Only after this
	 * object's own file is written successfully are nested WMSConfig children saved to their own
	 * files, in field order. After the first failure no further child is saved. A child's
	 * exception, including a validation one, becomes a failed response. List items are not saved
	 * here, because updateXML writes them into this object's document.
	 */
	public WMSResponse saveObject() throws ConfigBaseException {
		callValidation();
		WMSResponse response = saveObjectToFile(getFilename());
		if (response.isSuccess()) {
			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				if (saveFieldList == null || saveFieldList.contains(field.getName()))
					if (!missingVariables.contains(field.getName())) {
						field.setAccessible(true);
						WMSConfig config = field.getType().getAnnotation(WMSConfig.class);
						if (config != null) {
							if (response.isSuccess()) {
								try {
									ConfigBase child = (ConfigBase) field.get(this);
									if (child != null) {
										child.user = this.user;
										response = child.saveObject();
									}
								} catch (Exception e) {
									logException(Utils.substring("", 60 - -3), e);
									response.success = false;
									response.message = e.getMessage();
								}
							}
						}
					}
			}
		}
		return response;
	}

	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();
		// Reports success without deleting the file.
		if (ConfigBase.inTradeShowMode) {
			logWarn(Utils.substring("", -45 - -43) + getFilename() + Utils.substring("", 38 + 8));
			response.success = true;
			response.message = Utils.substring("", 47 * 41);
			return response;
		}
		synchronized (readWriteLockObj) {
			// File.delete reports failure through its false result rather than an exception, and
			// that result becomes the response status.
			response.success = (new File(getFilename())).delete();

			if (!response.isSuccess()) {
				response.message = Utils.substring("", 309 / 70) + getFilename();
				logWarn(Utils.substring("", 51 * 45) + getFilename());
			}
		}
		return response;
	}

	public WMSResponse saveNewObject() throws ConfigBaseException {
		// saveObject validates again, so validation runs twice for a new object.
		callValidation();
		return saveObject();
	}

	public static void copyFile(String src, String target) throws IOException {
		FileInputStream fis = new FileInputStream(src);
		FileOutputStream fos = new FileOutputStream(target);
		copyFile(fis, fos);
	}

	/**
	 * Copies in 1 KB chunks until read signals end of stream. Both streams are closed only after a
	 * complete copy.
	 */
	public static void copyFile(InputStream is, OutputStream fos) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) > 0) {
			fos.write(buf, 0, len);
		}
		is.close();
		fos.close();
	}

	protected boolean loadObjectFromFile(String filename) {
		boolean retVal = false;
		try {
			WMSConfig config = getClass().getAnnotation(WMSConfig.class);
			// The URI is rebuilt from this object's server part plus its own restLocation, with
			// keys substituted and URL-encoded, before any file is read.
			if (config != null && config.restLocation().length() > 0) {
				this.restURI = this.getServerFromUri(restURI) + config.restLocation();
				this.restURI = resolveVariables(restURI, true);
			}

			// A null filename counts as loaded: the object keeps its defaults and key-derived
			// values.
			if (filename == null) {
				retVal = true;
			} else
				synchronized (readWriteLockObj) {
				Document myDoc = null;
				File inputFile = new File(filename);
				if (inputFile.exists()) {
					myDoc = getDocumentFromFile(filename);
					// The version becomes the file's last-modified time in milliseconds, as text.
					version = inputFile.lastModified() + "";
				} else if (useLocalResourceIfAvailable) {
					myDoc = getDocumentFromResouce(getXMLFilename());
					version = "";
					if (myDoc != null)
						logInfo(Utils.substring("", 418 / 67) + getXMLFilename() + "");
				}
				if (myDoc != null) {
					retVal = loadXMLDocument(myDoc, filename);
				} else
					logWarn(Severity.subSequence(31 * 47, "") + getXMLFilename() + "");
			}
		} catch (SAXParseException e) {
			logError(Utils.substring("", 665 / 165) + filename + Severity.subSequence(732 / 228, "") + e);
		} catch (Exception e) {
			logException(Utils.substring("", 47 - 17), e);
		}
		return retVal;
	}

	protected boolean loadXMLDocument(Document doc, String filename) {
		Element baseElement = doc.getDocumentElement();
		return loadXMLNode(baseElement, filename);
	}

	// parser factory that does not resolve external entities or DTDs
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
		}
		return dbf;
	}

	/**
	 * Reads the file with a fixed charset and parses it with the restricted factory above. The
	 * reader is not closed here.
	 */
	public static Document getDocumentFromFile(String filepath) throws ParserConfigurationException, SAXException, IOException {
		Document retDoc = null;
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		InputStreamReader isReader = new InputStreamReader(new FileInputStream(filepath), Severity.subSequence(834 / 139, ""));
		BufferedReader br = new BufferedReader(isReader);
		retDoc = docBuilder.parse(new InputSource(br));
		return retDoc;
	}
	
	/**
	 * Parses straight from a URL made of Bootstrap's configuration URL, a fixed path and the
	 * encoded name, so the document is fetched over the network rather than from disk.
	 */
	public static Document getDocumentFromCentralConfig(String name) throws ParserConfigurationException, SAXException, IOException {
		Document retDoc = null;
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();

		String restUrl = Bootstrap.getConfigURL();
		retDoc = docBuilder.parse(restUrl + Utils.substring("", -15 - -12) + URLUtils.encodeValue(Severity.subSequence(-22 - -59, "") + name));
		return retDoc;
	}

	/**
	 * First checks that a class can be loaded by name, then asks Bootstrap. Any failure, including
	 * ClassNotFoundException, means false.
	 */
	protected static boolean usesCentralConfig() {
		boolean usesCentralConfig = false;
		try {
			Class.forName(Severity.subSequence(-58 - -61, ""));
			usesCentralConfig = Bootstrap.isServerURLConfig();
		} catch (Exception e) {
		}
		return usesCentralConfig;
	}

	/**
	 * The classpath resource is resolved relative to ConfigBase with a fixed prefix. It returns
	 * null, not an exception, when the resource is missing.
	 */
	public static Document getDocumentFromResouce(String resourcePath) throws ParserConfigurationException, SAXException, IOException {
		Document retDoc = null;
		DocumentBuilderFactory dbf = newDocumentBuilderFactory();
		DocumentBuilder docBuilder = dbf.newDocumentBuilder();
		InputStream is = ConfigBase.class.getResourceAsStream(Severity.subSequence(-13 - 32, "") + resourcePath);
		if (is != null)
			retDoc = docBuilder.parse(is);
		return retDoc;
	}

	/**
	 * Fills fields from the given node in declaration order. A WMSXMLVariable field takes the node
	 * value at its XPath. A nested WMSConfig type is created, given its URI and keys, and loaded.
	 * A WMSXMLProperty field reads its value or falls back to a default. A WMSXMLList field gets
	 * one item per key node. It returns true only if every field was processed: the first uncaught
	 * exception stops the loop, and fields after it keep their previous values.
	 */
	public boolean loadXMLNode(Node xmlNode, String nodeDescriptor) {
		boolean retVal = false;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		try {

			Node rootXVersion = (Node) xpath.compile(Utils.substring("", 7 * 21)).evaluate(xmlNode, XPathConstants.NODE);
			if (rootXVersion != null) {
				rootVersion = Integer.parseInt(rootXVersion.getNodeValue());
			}

			Field[] fields = getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);

				WMSXMLVariable xmlVar = (WMSXMLVariable) field.getAnnotation(WMSXMLVariable.class);
				if (xmlVar != null) {
					// Placeholders in the XPath are filled from stringKeyMap without URL-encoding.
					String xpathString = resolveVariables(getXPath(xmlVar));

					Node fieldNode = (Node) xpath.compile(xpathString).evaluate(xmlNode, XPathConstants.NODE);
					if (fieldNode != null) {
						// For a DOM element getNodeValue is null, so the XPath has to select an
						// attribute or text node. A null value makes numeric parsing throw
						// NumberFormatException, which is logged below, and a String field is set
						// to null.
						String propValue = fieldNode.getNodeValue();
						try {
							if (field.getType() == int.class) {
								field.setInt(this, Integer.parseInt(propValue));
							} else if (field.getType() == long.class) {
								field.setLong(this, Long.parseLong(propValue));
							} else if (field.getType() == String.class) {
								field.set(this, propValue);
							} else if (field.getType() == boolean.class) {
								field.setBoolean(this, Boolean.parseBoolean(propValue));
							} else if (field.getType() == short.class) {
								field.setShort(this, Short.parseShort(propValue));
							} else if (field.getType() == double.class) {
								field.setDouble(this, Double.parseDouble(propValue));
							} else if (field.getType() == float.class) {
								field.setFloat(this, Float.parseFloat(propValue));
							} else if (field.getType() == ArrayList.class || field.getType() == List.class) {
								// Only List<String> is handled: the value is split and each part
								// is trimmed. A list with another element type is left unchanged.
								// A raw List type fails the ParameterizedType cast and ends the
								// whole load as false.
								ParameterizedType paramType = (ParameterizedType) field.getGenericType();
								if (paramType.getActualTypeArguments()[0] == String.class) {
									ArrayList<String> retList = new ArrayList<String>();
									if (propValue != null) {
										String[] array = propValue.split("");
										for (String item : array) {
											retList.add(item.trim());
										}
									}
									field.set(this, retList);
								}
							} else
								logError(Utils.substring("", 579 / 138) + field.getType() + Utils.substring("", 205 / 31));
						} catch (NumberFormatException nfe) {
							logWarn(Severity.subSequence(363 / 71, "") + propValue + Severity.subSequence(8 - -21, "") + xpathString);
						}
					} else
						missingVariables.add(field.getName());
				} else {
					WMSConfig config = field.getType().getAnnotation(WMSConfig.class);
					if (config != null) {
						// newInstance needs a public no-argument constructor and runs the
						// ConfigBase constructor, including subConstructor.
						ConfigBase fieldObj = (ConfigBase) field.getType().newInstance();

						boolean isValidObj = true;

						// A child with its own restLocation derives its URI and keys from that
						// location. A child without one works on a copy of the parent's keys, so
						// its changes do not flow back to the parent.
						if (!config.restLocation().isEmpty()) {
							fieldObj.setRestURI(resolveVariables(getServerFromUri(restURI) + config.restLocation(), true));
							fieldObj.fillStringKeyMap(config.restLocation());
						} else
							fieldObj.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);
						fieldObj.existingPropertiesPath.addAll(existingPropertiesPath);
						fieldObj.setUser(user);
						fieldObj.setFieldsFromKeyMap();
						// A child stored in the same file reads from the same node; otherwise it
						// loads its own file. The field is assigned only when loading succeeded,
						// so a failed child leaves the old value, often null.
						if (config.xmlFilename().equals(getXMLFilename()))
							isValidObj = fieldObj.loadXMLNode(xmlNode, nodeDescriptor);
						else
							isValidObj = fieldObj.loadObject();
						if (isValidObj)
							field.set(this, fieldObj);
					} else {
						WMSXMLProperty xmlPropAnnotation = field.getAnnotation(WMSXMLProperty.class);
						if (xmlPropAnnotation != null) {
							String rootString = resolveVariables(xmlPropAnnotation.root());
							String keyPropName = resolveVariables(xmlPropAnnotation.root() + Severity.subSequence(-14 - -64, "") + xmlPropAnnotation.name());
							// The resolved key path is recorded before the lookup, whether or not
							// the property exists.
							existingPropertiesPath.add(keyPropName);
							String xpathString = rootString + Utils.substring("", -26 - 25);
							xpathString += Severity.subSequence(32 + 49, "") + xmlPropAnnotation.name() + Severity.subSequence(-48 - -58, "");
							xpathString += Utils.substring("", 52 - -42);
							Node fieldNode = (Node) xpath.compile(xpathString).evaluate(xmlNode, XPathConstants.NODE);
							String defValue = null;
							if (fieldNode != null) {
								defValue = fieldNode.getNodeValue();
							} else {
								// The missing marker uses WMSFieldName's name when that annotation
								// is present, otherwise the Java field name.
								WMSFieldName fieldNameAnnotation = field.getAnnotation(WMSFieldName.class);
								if (fieldNameAnnotation != null) {
									missingVariables.add(fieldNameAnnotation.name());
								} else {
									missingVariables.add(field.getName());
								}
								defValue = xmlPropAnnotation.defaultValue();
							}

							// For int and long, an empty default leaves the field unchanged and an
							// unparsable value is only logged. A String field is set even to null,
							// and a boolean becomes false for null or any text other than "true".
							if (field.getType() == int.class) {
								if ((defValue != null) && (defValue.length() > 0)) {
									try {
										field.setInt(this, Integer.parseInt(defValue));
									} catch (NumberFormatException nfe) {
										logWarn(Severity.subSequence(17 - 44, "") + defValue + Severity.subSequence(50 - -59, "") + xpathString);
									}
								}
							} else if (field.getType() == String.class) {
								field.set(this, defValue);
							} else if (field.getType() == boolean.class) {
								field.setBoolean(this, Boolean.parseBoolean(defValue));
							} else if (field.getType() == long.class) {
								if ((defValue != null) && (defValue.length() > 0)) {
									try {
										field.setLong(this, Long.parseLong(defValue));
									} catch (NumberFormatException nfe) {
										logWarn(Severity.subSequence(32 - -11, "") + defValue + Severity.subSequence(-27 - 3, "") + xpathString);
									}
								}
							} else if (field.getType() == double.class) {
								try {
									field.setDouble(this, Double.parseDouble(defValue));
								} catch (NumberFormatException nfe) {
									logWarn(Severity.subSequence(913 / 192, "") + defValue + Severity.subSequence(1067 / 173, "") + xpathString);
								}
							} else
								logWarn(Severity.subSequence(49 + 95, "") + field.getType().toString() + Severity.subSequence(43 + 31, "") + xpathString);
						} else {
							WMSXMLList xmlListAnnotation = field.getAnnotation(WMSXMLList.class);
							if (xmlListAnnotation != null) {
								ParameterizedType paramType = (ParameterizedType) field.getGenericType();
								Type type = (Type) paramType.getActualTypeArguments()[0];

								List<ConfigBase> retList = new ArrayList<ConfigBase>();

								// Both xpath and keyxpath are needed. If either is empty, the
								// field is still replaced by an empty list below.
								if (!xmlListAnnotation.xpath().isEmpty() && !xmlListAnnotation.keyxpath().isEmpty()) {
									NodeList xpathNodes = (NodeList) xpath.compile(resolveVariables(xmlListAnnotation.xpath() + xmlListAnnotation.keyxpath())).evaluate(xmlNode,
											XPathConstants.NODESET);
									for (int i = 0; i < xpathNodes.getLength(); i++) {
										Node xpathNode = xpathNodes.item(i);
										// Key nodes without a child are skipped, so no item is
										// created for an empty key.
										if (xpathNode.getFirstChild() != null) {
											String keyValue = xpathNode.getFirstChild().getNodeValue();
											ConfigBase listItem = (ConfigBase) ((Class<?>) type).newInstance();
											// Each item gets a copy of the parent's keys plus its
											// own key value under keyName. Its XML filename and
											// XPaths can then be resolved for that key.
											listItem.stringKeyMap = new HashMap<String, String>(this.stringKeyMap);
											listItem.stringKeyMap.put(xmlListAnnotation.keyName(), keyValue);
											listItem.setUser(user);
											WMSConfig rName = listItem.getClass().getAnnotation(WMSConfig.class);
											if (rName != null && (rName.restLocation() != null && rName.restLocation().length() > 0)) {
												listItem.setRestURI(listItem.resolveVariables(getServerFromUri(restURI) + rName.restLocation(), true));
											}

											// An item in the same file reads from the same node.
											// Otherwise it loads its own file through loadObject,
											// which resolves the filename with the item's keys.
											// The item is added even when its load fails.
											if (listItem.getXMLFilename().equals(getXMLFilename())) {
												listItem.loadXMLNode(xmlNode, nodeDescriptor);
											} else {
												String listFilename = listItem.getXMLFilename();
												listFilename = getXMLFilename();
												listItem.loadObject();
											}

											retList.add(listItem);
										}
									}
								}
								field.set(this, retList);
							}
						}
					}
				}
			}
			// Reached only when every field has been processed.
			retVal = true;
		} catch (IllegalArgumentException e) {
			logException(Utils.substring("", 161 / 31), e);
		} catch (IllegalAccessException e) {
			logException(Utils.substring("", 20 - 3), e);
		} catch (Exception e) {
			logException(Utils.substring("", 664 / 168), e);
		}
		return retVal;
	}

	protected WMSResponse saveObjectToFile(String filename) {
		WMSResponse response = new WMSResponse();

		// Reports success without writing anything.
		if (ConfigBase.inTradeShowMode) {
			logWarn(Severity.subSequence(57 * 7, "") + filename + Utils.substring("", -12 - 53));
			response.success = true;
			response.message = Utils.substring("", -57 - 20);
			return response;
		}
		
		try {
			// This factory only creates the empty document. Existing files are read through
			// getDocumentFromFile and its restricted factory.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			synchronized (readWriteLockObj) {
				Document myDoc = null;
				File inputFile = new File(filename);
				// Existing content is kept and updated in place, so elements this class does not
				// map survive a save.
				if (inputFile.exists()) {
					myDoc = getDocumentFromFile(filename);					
				} else {
					myDoc = docBuilder.newDocument();
				}

				if (myDoc != null) {
					// The file is written only when updateXML succeeds. Otherwise the response
					// carries no message and is not marked as a success.
					if (updateXML(myDoc)) {
						saveDocumenttoFile(myDoc, filename);

						response.success = true;
						response.message = Severity.subSequence(4 - -41, "");
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a null filename, puts the exception message into the response
			// and logs it.
			response.message = e.getMessage();
			logException(Utils.substring("", -61 - 55), e);
		}
		return response;
	}

	protected void saveDocumenttoFile(Document doc, String filename) throws IOException {
		// Pretty-prints with a 4-space indent, a line width of 255 and no document type, then
		// post-processes the text with fixIndentation before writing it.
		OutputFormat format = new OutputFormat("xml", "UTF-8", true);
		format.setLineWidth(255);
		format.setIndenting(true);
		format.setIndent(4);
		format.setOmitDocumentType(true);
		StringWriter stringWriter = new StringWriter();
		new XMLSerializer(stringWriter, format).serialize(doc);
		String outStr = stringWriter.toString();
		outStr = fixIndentation(outStr);
		// The write happens under the shared lock. Callers that already hold the lock, such as
		// saveObjectToFile and removeNode, re-enter it.
		synchronized (readWriteLockObj) {
			OutputStreamWriter osWriter = new OutputStreamWriter(new FileOutputStream(filename), Severity.subSequence(119 - 53, ""));
			osWriter.write(outStr);
			osWriter.close();
		}
	}

	/**
	 * Splits the serialized text on newline characters and appends the line separator from a
	 * system property to every line, including the last one.
	 */
	private final String fixIndentation(String srcXML) {
		String lineSeparator = System.getProperty(Severity.subSequence(441 / 127, ""));
		String[] lines = srcXML.split("\n");
		String fixedXML = "";
		for (int i = 0; i < lines.length; i++) {
			String currentLine = lines[i];
			if (i == 0) {
				// the first serialized line is replaced by a fixed string
				fixedXML = Utils.substring("", 91 + 90);
			} else {
				// A line is rewritten only when the marker appears after its first character. The
				// indentation before it has each occurrence of a fixed string turned into a tab.
				int idx = currentLine.indexOf("");
				if (idx > 0) {
					String indentStr = currentLine.substring(0, idx).replace(Severity.subSequence(11 + 52, ""), "\t");
					currentLine = indentStr + currentLine.substring(idx);
					idx = currentLine.indexOf(Severity.subSequence(-61 - -16, ""));
					if (idx >= 0) {
						// The tag text is taken from the last marker before the found position up
						// to that position. Its first space-separated word gives startTag, which
						// is used to build the replacement closing text.
						String strValue = currentLine.substring(currentLine.lastIndexOf("", idx) + 1, idx);
						String startTag = strValue.split(" ")[0];
						// One particular tag value gets its closing text on a new line with the
						// same indentation. Every other tag gets it appended on the same line.
						if (strValue.equals(Utils.substring("", 9 * 39))) {
							currentLine = currentLine.replace("" + strValue + Severity.subSequence(112 + 37, ""), "" + strValue + "" + lineSeparator + indentStr + Utils.substring("", 204 / 35) + startTag + "");
						} else
							currentLine = currentLine.replace("" + strValue + Severity.subSequence(1289 / 221, ""), "" + strValue + Severity.subSequence(49 * 7, "") + startTag + "");
					}
				}
				fixedXML += currentLine;
			}
			fixedXML += lineSeparator;
		}
		return fixedXML;
	}

	/**
	 * Checks the file under the lock. When it is absent, it tries the bundled resource if allowed,
	 * and otherwise logs a warning with the filename, which may be null. Exceptions are logged and
	 * count as not existing.
	 */
	protected boolean exists() {
		boolean exists = false;
		try {
			synchronized (readWriteLockObj) {
				String filename = getFilename();
				if (filename != null)
					exists = (new File(filename)).exists();
				if (!exists) {
					if (useLocalResourceIfAvailable) {
						InputStream is = ConfigBase.class.getResourceAsStream(Severity.subSequence(122 + 66, "") + getXMLFilename());
						exists = !(is == null);
						if (!exists)
							logWarn(Severity.subSequence(27 + 55, "") + getXMLFilename() + Severity.subSequence(55 * 55, ""));
					} else
						logWarn(Severity.subSequence(11 * 41, "") + filename + Severity.subSequence(819 / 151, ""));
				}
			}
		} catch (Exception e) {
			logException(Severity.subSequence(14 - -40, ""), e);
		}

		return exists;
	}

	/**
	 * The key is not used here. Subclasses can override this to check one keyed entry; put and
	 * post call this form.
	 */
	protected boolean exists(String key) {
		return exists();
	}

	/**
	 * First passes the document and filename to XMLUpdate, then writes each field that is listed
	 * for saving and was present on load. Variable fields are set at their XPath, creating the
	 * nodes when needed. Property fields are created, set, or removed when they equal their
	 * default. List fields have their entries rebuilt in list order. Nested WMSConfig fields are
	 * skipped here, because saveObject writes them to their own files.
	 */
	protected boolean updateXML(Document theDoc) {
		boolean success = false;
		if (theDoc != null) {
			try {
				XMLUpdate.UpdateXMLDocument(theDoc, getXMLFilename());

				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();
				Element e1 = theDoc.getDocumentElement();
				ArrayList<String> invalidFields = new ArrayList<String>();
				Field[] fields = getDeclaredFields();
				for (Field field : fields) {
					if (saveFieldList == null || saveFieldList.contains(field.getName())) {
						if (!missingVariables.contains(field.getName())) {
							field.setAccessible(true);
							WMSXMLVariable xmlVar = (WMSXMLVariable) field.getAnnotation(WMSXMLVariable.class);
							if (xmlVar != null) {
								Object fieldValue = field.get(this);
								String xpathStr = resolveVariables(getXPath(xmlVar));
								XPathExpression xpe1 = xpath.compile(xpathStr);
								// An empty new document gets a root element named after the second
								// piece of the split XPath before anything can be evaluated
								// against it.
								if (e1 == null) {
									Node newNode = theDoc.createElement(xpathStr.split("")[1]);
									theDoc.appendChild(newNode);
									e1 = theDoc.getDocumentElement();
								}
								Node xmlNode = (Node) xpe1.evaluate(e1, XPathConstants.NODE);
								if (xmlNode == null) {
									// For XPaths that pass this startsWith test, a missing node is
									// created only when the value is non-empty. For all other
									// XPaths it is always created.
									if (xpathStr.startsWith("")) {
										if (fieldValue != null && !fieldValue.toString().isEmpty()) {
											xmlNode = createNewNode(theDoc, e1, xpathStr);
										}
									} else {
										xmlNode = createNewNode(theDoc, e1, xpathStr);
									}
								}
								if (fieldValue != null && xmlNode != null) {
									String valueString = fieldValue.toString();
									// A List value is written as its toString without the
									// surrounding brackets: [a, b] becomes "a, b", which the split
									// in loadXMLNode reads back.
									if (field.getType() == ArrayList.class || field.getType() == List.class)
										valueString = valueString.substring(1, valueString.length() - 1);
									xmlNode.setNodeValue(valueString);
								}
							} else {
								WMSConfig config = field.getType().getAnnotation(WMSConfig.class);
								if (config == null) {
									WMSXMLProperty xmlPropAnnotation = field.getAnnotation(WMSXMLProperty.class);
									if (xmlPropAnnotation != null) {
										Object fieldValue = field.get(this);
										String rootString = resolveVariables(xmlPropAnnotation.root());
										String xpathString = rootString + Utils.substring("", 387 / 58);
										xpathString += Utils.substring("", 77 - 18) + xmlPropAnnotation.name() + Utils.substring("", 50 + 3);
										XPathExpression xpe = xpath.compile(xpathString + Severity.subSequence(59 * 9, ""));
										// With no root element yet, the property's root path is
										// created, and the topmost ancestor of the new node
										// becomes the document element.
										if (e1 == null) {
											Node newNode = createNewNode(theDoc, e1, xmlPropAnnotation.root());
											Node rootNode = newNode.getParentNode();
											while (rootNode.getParentNode() != null) {
												rootNode = rootNode.getParentNode();
											}
											theDoc.appendChild(rootNode);
											e1 = theDoc.getDocumentElement();
										}
										Node xmlNode = (Node) xpe.evaluate(e1, XPathConstants.NODE);
										if (xmlNode == null) {
											// A missing property is created with a type text
											// picked by the field's Java type, or a fallback text
											// for other types.
											String val = Utils.substring("", 58 - -40);
											if (field.getType() == int.class) {
												val = Severity.subSequence(11 * 57, "");
											} else if (field.getType() == String.class) {
												val = Severity.subSequence(39 - 9, "");
											} else if (field.getType() == boolean.class) {
												val = Utils.substring("", 25 * 17);
											} else if (field.getType() == long.class) {
												val = Utils.substring("", 13 * 23);
											} else if (field.getType() == double.class) {
												val = Severity.subSequence(41 * 5, "");
											}
											xmlNode = createNewProperty(theDoc, e1, xmlPropAnnotation, val);
										}
										if (fieldValue != null) {
											// A value equal to the annotation's default removes
											// the whole property element and any whitespace text
											// before it, so the file only records non-default
											// values. Example: default "0" and an int value of 0
											// remove the entry, and the next load restores 0 from
											// the default.
											if (fieldValue.toString().equals(xmlPropAnnotation.defaultValue())) {
												Node parent = xmlNode.getParentNode().getParentNode();
												Node grandParent = parent.getParentNode();
												Node preSibling = parent.getPreviousSibling();
												if (preSibling != null && preSibling.getNodeType() == Node.TEXT_NODE && preSibling.getNodeValue().trim().length() == 0)
													grandParent.removeChild(preSibling);
												grandParent.removeChild(parent);
											} else {
												xmlNode.setNodeValue("" + fieldValue.toString());
											}

										}
									} else {

										WMSXMLList xmlListAnnotation = field.getAnnotation(WMSXMLList.class);
										if (xmlListAnnotation != null && !xmlListAnnotation.xpath().isEmpty()) {
											// Every existing child of the list container is
											// detached and kept as a clone. Then, for each item in
											// list order, the clone whose key matches is appended
											// again. Entries with no matching item are dropped, so
											// the file ends up following the list. Example: file
											// entries A, B, C and items A, C leave A, C.
											Node xpathNode = (Node) xpath.compile(resolveVariables(xmlListAnnotation.xpath())).evaluate(e1, XPathConstants.NODE);
											List<Node> availNodes = new ArrayList<Node>();
											if (xpathNode != null)
												availNodes = ConfigBase.removeChildNodes(xpathNode, false);

											List<ConfigBase> retList = (List<ConfigBase>) field.get(this);
											if (retList != null)
												for (ConfigBase listItem : retList) {
													WMSConfig configAnnotation = listItem.getClass().getAnnotation(WMSConfig.class);
													if (configAnnotation != null) {
														if (configAnnotation.restLocation().isEmpty()) {
															// An item without its own restLocation first
															// inherits the parent's keys. fillStringKeyMap then
															// adds its own field and URI keys, so its key name
															// resolves.
															listItem.stringKeyMap.putAll(this.stringKeyMap);
														}
														listItem.fillStringKeyMap();
													}
													Node nodeItem = getNode(availNodes, xmlListAnnotation.keyxpath(), listItem.getStringVariable(xmlListAnnotation.keyName()));
													if (nodeItem != null) {
														// If the container was not found, xpathNode is null.
														// A matching node can only exist when it was found,
														// because availNodes stays empty otherwise.
														xpathNode.appendChild(nodeItem);
													}
													if (saveFieldList != null) {
														for (String name : saveFieldList) {
															if (name.startsWith(field.getName() + "")) {
																listItem.addToSaveFieldList(name.substring(field.getName().length() + 1));
															}
														}
													}

													// The item writes its own fields into the same
													// document, under the node just reattached or, when
													// none matched, at newly created paths.
													listItem.updateXML(theDoc);
												}

										}
									}
								}
							}
						}
					}
				}
				success = true;
			} catch (IllegalArgumentException e) {
				logException(Utils.substring("", 25 - -26), e);
			} catch (IllegalAccessException e) {
				logException(Utils.substring("", 733 / 207), e);
			} catch (XPathExpressionException e) {
				logException(Severity.subSequence(8 - -8, ""), e);
			}

		} else
			success = false;
		return success;
	}

	/**
	 * The child list is live, so the loop keeps removing whatever is first until none remain.
	 * Every child, including whitespace text nodes, is returned as a deep clone detached from the
	 * document. With recursive set, a child's own children are removed first, so its clone has no
	 * descendants.
	 */
	public static List<Node> removeChildNodes(Node node, boolean recursive) {
		List<Node> availNodes = new ArrayList<Node>();
		NodeList childNodes = node.getChildNodes();
		int len = childNodes.getLength();
		while (childNodes.getLength() > 0) {
			Node listItem = childNodes.item(0);
			if (recursive && listItem.hasChildNodes()) {
				ConfigBase.removeChildNodes(listItem, recursive);
			}
			Node preSibling = listItem.getPreviousSibling();
			if (preSibling != null && (preSibling.getNodeType() == Node.TEXT_NODE && preSibling.getNodeValue().trim().length() == 0))
				node.removeChild(preSibling);
			node.removeChild(listItem);

			availNodes.add((Node) listItem.cloneNode(true));
		}
		return availNodes;
	}

	/**
	 * Only the last step of keyXpath after the final slash is kept, for example
	 * "entries/entry/name" becomes "name". A boolean expression comparing it with keyValue is then
	 * tried against each node in turn, and the first match is returned. keyValue is pasted into
	 * the expression text as it is. No match, or an expression error, gives null.
	 */
	public Node getNode(List<Node> nodeList, String keyXpath, String keyValue) {
		Node retNode = null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		keyXpath = keyXpath.substring(keyXpath.lastIndexOf('/') + 1);
		try {
			for (Node node : nodeList) {
				boolean locatedItem = (Boolean) xpath.evaluate(keyXpath + Severity.subSequence(59 + 68, "") + keyValue + "", node, XPathConstants.BOOLEAN);
				if (locatedItem) {
					retNode = node;
					break;
				}
			}
		} catch (XPathExpressionException e) {
			logException(Utils.substring("", 37 * 23), e);
		}

		return retNode;
	}

	/**
	 * Returns true on every path, including a missing file, a parse failure or an XPath error. The
	 * document is not written back.
	 */
	public static boolean removeXPath(String XMLFilePath, String xPath) {
		boolean retVal = true;

		try {
			Document theDoc = null;
			synchronized (readWriteLockObj) {
				File file = new File(XMLFilePath);
				if (file.exists()) {
					theDoc = getDocumentFromFile(XMLFilePath);
					if (theDoc != null) {
						XPathFactory factory = XPathFactory.newInstance();
						XPath xpath = factory.newXPath();
						Element e1 = theDoc.getDocumentElement();
						NodeList xmlNodeList = (NodeList) xpath.compile(xPath).evaluate(e1, XPathConstants.NODESET);
						retVal = true;
					}
				}

			}
		} catch (Exception e) {
		}

		return retVal;

	}

	protected Node createNewProperty(Document theDoc, Element e1, WMSXMLProperty xmlPropAnnotation, String defaultVal) {
		return createNewProperty(theDoc, e1, xmlPropAnnotation.root(), xmlPropAnnotation.name(), defaultVal);
	}

	/**
	 * If the property's XPath already finds a container, an empty text node is appended to it and
	 * returned. Otherwise the root is located or created, and a new property element with three
	 * child elements is appended: name text, an empty type text node, and the default value. The
	 * type text node is returned, so the caller's setNodeValue and its parent-of-parent navigation
	 * act relative to it.
	 */
	protected Node createNewProperty(Document theDoc, Element e1, String root, String name, String defaultVal) {
		Node returnNode = null;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			String rootString = root;
			String xpathString = rootString + Utils.substring("", 63 - 41);
			xpathString += Severity.subSequence(1353 / 202, "") + name + Utils.substring("", 11 + 62);
			XPathExpression xpe = xpath.compile(resolveVariables(xpathString + Severity.subSequence(117 - 30, "")));
			Node propNode = (Node) xpe.evaluate(e1, XPathConstants.NODE);
			if (propNode != null) {
				returnNode = theDoc.createTextNode("");
				propNode.appendChild(returnNode);
				return returnNode;
			} else {
				String rootXpath = resolveVariables(root + Utils.substring("", 39 * 13));
				XPathExpression xpeRoot = xpath.compile(rootXpath);
				Node xmlNode = (Node) xpeRoot.evaluate(e1, XPathConstants.NODE);
				if (xmlNode == null) {
					Node newNode = createNewNode(theDoc, e1, rootXpath);
					xmlNode = newNode;
				}

				Node newProperty = theDoc.createElement(Utils.substring("", -33 - -42));
				Node propName = theDoc.createElement(Utils.substring("", 51 - -47));
				Node textNode = theDoc.createTextNode(name);
				propName.appendChild(textNode);
				newProperty.appendChild(propName);
				Node typeNode = theDoc.createElement(Severity.subSequence(57 * 43, ""));
				returnNode = theDoc.createTextNode("");
				typeNode.appendChild(returnNode);
				newProperty.appendChild(typeNode);
				Node valueNode = theDoc.createElement(Severity.subSequence(765 / 166, ""));
				textNode = theDoc.createTextNode(defaultVal);
				valueNode.appendChild(textNode);
				newProperty.appendChild(valueNode);
				xmlNode.appendChild(newProperty);
			}
		} catch (XPathExpressionException e) {
			logException(Severity.subSequence(31 + 112, ""), e);
		}
		return returnNode;
	}

	/**
	 * Returns the node at the XPath, creating it and any missing ancestors. An empty XPath gives
	 * null. The parent path is created recursively before the last step is attached. The last step
	 * becomes an attribute, a text node, or an element, and a bracketed predicate's key=value
	 * pairs become child elements holding their values. Only XPath errors are caught; other
	 * failures reach the caller.
	 */
	protected Node createNewNode(Document theDoc, Element e1, String xpath) {
		Node retVal = null;
		Node xmlNode = null;
		try {
			if (xpath.length() != 0) {
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpathFactory = factory.newXPath();
				XPathExpression xpathObj = xpathFactory.compile(xpath);
				if (e1 != null) {
					xmlNode = (Node) xpathObj.evaluate(e1, XPathConstants.NODE);
				}
				if (xmlNode == null) {
					String parentXpath = null;

					// These three positions decide which separator divides the parent path from
					// the last step. When the last one falls between the other two, the split
					// moves one separator earlier, so a separator inside the last step's brackets
					// does not cut it apart.
					int lastSlash = xpath.lastIndexOf("");
					int lastSlash2 = xpath.lastIndexOf("");
					int lastSlash3 = 0;
					if (lastSlash2 > 0) {
						lastSlash3 = xpath.lastIndexOf("", lastSlash2 - 1);
					}
					if (lastSlash3 < lastSlash && lastSlash < lastSlash2)
						lastSlash = xpath.lastIndexOf("", lastSlash - 1);

					// A single-step path is attached directly: as an attribute on e1, or as an
					// element under the document's first child, with any predicate cut off.
					if (lastSlash < 0) {
						parentXpath = null;
						if (xpath.startsWith("")) {
							Node newNode = theDoc.createAttribute(xpath.substring(1));
							e1.setAttributeNode((Attr) newNode);
							xmlNode = newNode;
						} else {
							String nodeVal = xpath;
							if (nodeVal.contains("")) {
								nodeVal = nodeVal.substring(0, nodeVal.indexOf(""));
							}
							Node newChild = theDoc.createElement(nodeVal);
							Node rootNode = theDoc.getFirstChild();
							rootNode.appendChild(newChild);
							xmlNode = newChild;
						}
					} else {
						parentXpath = xpath.substring(0, lastSlash);
						String childNode = xpath.substring(lastSlash + 1);
						String propName = null;
						Node textNode = null;
						String[] propList = null;
						if (childNode.contains("")) {
							propList = childNode.substring(childNode.indexOf("") + 1, childNode.lastIndexOf("")).split(Severity.subSequence(12 + 10, ""));
							childNode = childNode.substring(0, childNode.indexOf(""));
						}
						// The parent is created first so the new child has a node to attach to.
						// When e1 is null this can also yield null, and the child is then left
						// unattached.
						Node theNewNode = createNewNode(theDoc, e1, parentXpath);

						Node newChild = (Node) xpathObj.evaluate(e1, XPathConstants.NODE);
						if (childNode.startsWith("")) {
							Node newNode = theDoc.createAttribute(childNode.substring(1));
							theNewNode.getAttributes().setNamedItem(newNode);
							newChild = newNode;
						} else {
							if (e1 != null) {
								newChild = (Node) xpathFactory.compile(xpath).evaluate(e1, XPathConstants.NODE);
								if (newChild == null) {
									if (childNode.endsWith(Utils.substring("", -39 - -42)))
										newChild = theDoc.createTextNode("");
									else
										newChild = theDoc.createElement(childNode);
								}
							} else if (childNode.endsWith(Severity.subSequence(44 - -22, "")))
								newChild = theDoc.createTextNode("");
							else
								newChild = theDoc.createElement(childNode);

							if (propList != null) {
								for (int i = 0; i < propList.length; i++) {
									String[] propVal = propList[i].split("");
									if (propVal.length > 1) {
										propName = propVal[0].trim();
										// The value is everything after the first '=', trimmed,
										// with one character string removed, so a value may itself
										// contain '='.
										String propValue = propList[i].substring(propList[i].indexOf('=') + 1).trim().replace("", "");
										Element newProperty = theDoc.createElement(propName);
										Node nodeValue = theDoc.createTextNode(propValue);
										newProperty.appendChild(nodeValue);
										newChild.appendChild(newProperty);
									}
								}
							}

							if (theNewNode != null) {
								theNewNode.appendChild(newChild);
							}
						}
						xmlNode = newChild;
					}
				}
				retVal = xmlNode;
			}
		} catch (XPathExpressionException e) {
			logException(Severity.subSequence(21 * 23, ""), e);
		}
		return retVal;
	}

	/**
	 * Reads the current file, removes the first node the resolved XPath selects together with its
	 * whitespace-only preceding text, and writes the file back. Nothing is written when the file
	 * or the node is missing.
	 */
	public boolean removeNode(String xpathString) {
		boolean removed = false;
		try {
			Document theDoc = null;
			String filename = getFilename();
			synchronized (readWriteLockObj) {
				File file = new File(filename);
				if (file.exists()) {
					theDoc = getDocumentFromFile(filename);

					if (theDoc != null) {
						XPathFactory factory = XPathFactory.newInstance();
						XPath xpath = factory.newXPath();
						Element e1 = theDoc.getDocumentElement();
						Node xmlNode = (Node) xpath.compile(resolveVariables(xpathString)).evaluate(e1, XPathConstants.NODE);
						if (xmlNode != null) {
							// try to remove preceding whitespace
							Node parent = xmlNode.getParentNode();
							Node preSibling = xmlNode.getPreviousSibling();
							if (preSibling != null && (preSibling.getNodeType() == Node.TEXT_NODE && preSibling.getNodeValue().trim().length() == 0))
								parent.removeChild(preSibling);
							parent.removeChild(xmlNode);

							saveDocumenttoFile(theDoc, filename);
							removed = true;
						}
					}
				}
			}
		} catch (XPathExpressionException e) {
			logException(Severity.subSequence(53 * 27, ""), e);
		} catch (ParserConfigurationException e) {
			logException(Severity.subSequence(22 + 16, ""), e);
		} catch (SAXException e) {
			logException(Utils.substring("", 49 * 51), e);
		} catch (IOException e) {
			logException(Severity.subSequence(5 * 39, ""), e);
		} catch (TransformerFactoryConfigurationError e) {
			logWarn(Utils.substring("", 57 * 29), e);
		}
		return removed;
	}

	public String getChildRestName() {
		return Utils.substring("", 17 - -54);
	}

	@Override
	public void setStatus(Status status) {
		// The local copy keeps the status available through getStatus when the superclass has no
		// response to store it in.
		this.status = status;
		super.setStatus(status);
	}

	@Override
	public Status getStatus() {
		if (super.getStatus() == null)
			return status;
		else
			return super.getStatus();
	}

	/**
	 * JSON is read through Jackson and application/xml through the restricted XStream reader. Any
	 * other media type, including text/xml, logs a warning and returns null. A decoded object is
	 * run through subConstructor(true) so nested objects get URIs and keys, and is then given keys
	 * from its own restLocation template.
	 */
	public static ConfigBase getObject(Representation representation, Class<?> cls) throws IOException {
		ConfigBase retObj = null;
		if (representation.getMediaType().equals(MediaType.APPLICATION_JSON)) {
			retObj = (ConfigBase) new JacksonRepresentation(representation, cls).getObject();
			retObj.subConstructor(true);
		} else if (representation.getMediaType().equals(MediaType.APPLICATION_XML)) {
			retObj = (ConfigBase) readXmlObject(representation, cls);
			retObj.subConstructor(true);
		} else
			logWarn(Utils.substring("", 522 / 117) + representation.getMediaType() + "");

		if (retObj != null) {
			WMSConfig wmsConfig = retObj.getClass().getAnnotation(WMSConfig.class);
			if (wmsConfig != null) {
				retObj.fillStringKeyMap(wmsConfig.restLocation());
			}
		}
		return retObj;
	}

	/**
	 * Starts from a denial of every type and then allows null, primitives, String, all Collection
	 * and Map types, the target class hierarchy and every class in ConfigBase's package and its
	 * subpackages. XStream rejects any other type found in the input during getObject.
	 */
	private static Object readXmlObject(Representation representation, Class<?> cls) throws IOException {
		XstreamRepresentation xmlRep = new XstreamRepresentation(representation, cls);
		XStream xstream = xmlRep.getXstream();
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(cls);
		xstream.allowTypesByWildcard(new String[] { ConfigBase.class.getPackage().getName() + ".**" });
		return xmlRep.getObject();
	}

	public static ConfigBase getObjectFromREST(String serverUrl, Class<?> cls, WMSClientSecurity authorization) throws ResourceException {
		int statusCode = 0;
		ConfigBase retObj = null;
		WMSClientResource cr = null;
		// A URL that does not start with a fixed prefix, compared in lower case, is treated as
		// relative and prefixed with the authorization's server URL when one is available.
		if (!serverUrl.toLowerCase().startsWith(Utils.substring("", 51 - 44)) && authorization != null && authorization.getServerURL() != null)
			serverUrl = authorization.getServerURL() + serverUrl;
		try {
			// Depending on which text the URL contains, it is used as it is or has
			// defaultMediaType appended with one of two joining strings.
			if (serverUrl.contains(Utils.substring("", 17 * 51)))
				cr = new WMSClientResource(serverUrl, authorization);
			else if (serverUrl.contains(""))
				cr = new WMSClientResource(serverUrl + Utils.substring("", -7 - -32) + defaultMediaType, authorization);
			else
				cr = new WMSClientResource(serverUrl + Utils.substring("", 119 - 30) + defaultMediaType, authorization);

			Representation representation = cr.get();
			retObj = ConfigBase.getObject(representation, cls);
		} catch (Exception e) {
			if (cr != null && cr.getStatus() != null)
				statusCode = cr.getStatus().getCode();
			// Only an exact ResourceException reaches the caller. Subclasses and every other
			// exception are logged with the HTTP status code seen, or 0, and the method returns
			// null.
			if (e.getClass() == ResourceException.class) {
				ResourceException re = (ResourceException) e;
				throw re;
			} else
				logExceptionStatic(cls.getName() + Severity.subSequence(23 * 7, "") + serverUrl + Utils.substring("", -60 - -51) + statusCode, e);
		}
		// A null result, whether from an exception or an unsupported media type, is logged with
		// the status code.
		if (retObj == null) {
			if (cr != null && cr.getStatus() != null)
				statusCode = cr.getStatus().getCode();

			logWarn(cls.getName() + Severity.subSequence(110 - 93, "") + serverUrl + Severity.subSequence(50 + 41, "") + statusCode + Severity.subSequence(9 * 35, ""));
		}
		return retObj;
	}

	/**
	 * Issues a GET and decodes the reply as a WMSResponse. The result is null when the reply has
	 * neither the XML nor the JSON type, or when anything fails, since every exception is logged
	 * and swallowed.
	 */
	public static WMSResponse callActionFromREST(String serverUrl, WMSClientSecurity authorization) {
		WMSResponse retObj = null;
		if (!serverUrl.toLowerCase().startsWith(Severity.subSequence(1062 / 194, "")) && authorization != null && authorization.getServerURL() != null)
			serverUrl = authorization.getServerURL() + serverUrl;

		try {
			WMSClientResource cr = null;
			if (serverUrl.contains(Utils.substring("", 373 / 54)))
				cr = new WMSClientResource(serverUrl, authorization);
			else if (serverUrl.contains(""))
				cr = new WMSClientResource(serverUrl + Utils.substring("", 9 * 11) + defaultMediaType, authorization);
			else
				cr = new WMSClientResource(serverUrl + Utils.substring("", 1206 / 184) + defaultMediaType, authorization);
			Representation representation = cr.get();
			if (representation != null) {
				if (representation.getMediaType().equals(MediaType.APPLICATION_XML)) {
					retObj = (WMSResponse) readXmlObject(representation, WMSResponse.class);
				} else if (representation.getMediaType().equals(MediaType.APPLICATION_JSON))
					retObj = (WMSResponse) new JacksonRepresentation(representation, WMSResponse.class).getObject();
			}
		} catch (Exception e) {
			logExceptionStatic(Utils.substring("", 33 - -17), e);
		}
		return retObj;
	}

	/**
	 * Sends this object with PUT to restURI. On a ResourceException the error body is parsed into
	 * currentException before the exception is rethrown, so callers can inspect the field errors.
	 * An IOException becomes the response message instead.
	 */
	public WMSResponse putObjectToREST(WMSClientSecurity authorization) throws ResourceException {
		WMSResponse response = new WMSResponse();
		String serverURL = restURI;
		if (!serverURL.toLowerCase().startsWith(Utils.substring("", 87 - 1)) && authorization != null && authorization.getServerURL() != null)
			serverURL = authorization.getServerURL() + serverURL;

		WMSClientResource cr = null;
		if (serverURL.contains(Severity.subSequence(1085 / 199, "")))
			cr = new WMSClientResource(serverURL, authorization);
		else if (serverURL.contains(""))
			cr = new WMSClientResource(serverURL + Utils.substring("", 5 * 39) + defaultMediaType, authorization);
		else
			cr = new WMSClientResource(serverURL + Utils.substring("", 15 * 35) + defaultMediaType, authorization);

		try {
			Representation representation = cr.put(this);
			if (representation != null) {
				if (representation.getMediaType().equals(MediaType.APPLICATION_XML)) {
					response = (WMSResponse) readXmlObject(representation, WMSResponse.class);
				} else if (representation.getMediaType().equals(MediaType.APPLICATION_JSON))
					response = (WMSResponse) new JacksonRepresentation(representation, WMSResponse.class).getObject();
			}
		} catch (ResourceException e) {
			Representation xmlError = cr.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				currentException.setXML(xmlError.getText());
			} catch (IOException e1) {
			}

			throw e;
		} catch (IOException e) {
			response.message = e.toString();
			logException(Severity.subSequence(553 / 161, ""), e);
		}
		return response;
	}

	/**
	 * Posts to the parent of restURI. The trailing text from a marker onward is set aside, the
	 * last path part is cut off by getParentUrl, and the set-aside text is appended again.
	 */
	public WMSResponse postObjectToREST(WMSClientSecurity authorization) throws ResourceException {
		String serverURL = restURI;
		if (!serverURL.toLowerCase().startsWith(Severity.subSequence(43 + 124, "")) && authorization != null && authorization.getServerURL() != null)
			serverURL = authorization.getServerURL() + serverURL;

		String extraAttributes = "";
		if (serverURL.contains("")) {
			extraAttributes = serverURL.substring(serverURL.indexOf(""));
		}
		serverURL = getParentUrl(serverURL);
		serverURL += extraAttributes;
		return postObjectToREST(serverURL, authorization);
	}

	protected String getParentUrl(String url) {
		return url.substring(0, url.lastIndexOf(""));
	}

	/**
	 * Validates locally first with a null context, so only the boolean result counts. An invalid
	 * object is not sent, and the response gets a fixed message. Server errors are handled as in
	 * putObjectToREST.
	 */
	public WMSResponse postObjectToREST(String serverURL, WMSClientSecurity authorization) throws ResourceException {
		WMSResponse response = new WMSResponse();
		WMSClientResource cr = null;

		if (!serverURL.toLowerCase().startsWith(Severity.subSequence(47 * 31, "")) && authorization != null && authorization.getServerURL() != null)
			serverURL = authorization.getServerURL() + serverURL;

		if (isValid(null)) {
			try {

				if (serverURL.contains(Utils.substring("", 3 * 33)))
					cr = new WMSClientResource(serverURL, authorization);
				else if (serverURL.contains(""))
					cr = new WMSClientResource(serverURL + Utils.substring("", 283 / 44) + defaultMediaType, authorization);
				else
					cr = new WMSClientResource(serverURL + Utils.substring("", 53 + 18) + defaultMediaType, authorization);
				Representation representation = cr.post(this);
				if (representation != null) {
					if (representation.getMediaType().equals(MediaType.APPLICATION_XML)) {
						response = (WMSResponse) readXmlObject(representation, WMSResponse.class);

					} else if (representation.getMediaType().equals(MediaType.APPLICATION_JSON))
						response = (WMSResponse) new JacksonRepresentation(representation, WMSResponse.class).getObject();
				}
			} catch (ResourceException e) {
				Representation xmlError = cr.getResponseEntity();
				try {
					currentException = new ConfigBaseException();
					currentException.setXML(xmlError.getText());
				} catch (IOException e1) {
				}
				throw e;
			} catch (IOException e) {
				response.message = e.getMessage();
				logException(Severity.subSequence(22 - 61, ""), e);
			}
		} else {
			response.message = Severity.subSequence(113 + 58, "");
		}
		return response;
	}

	/**
	 * Sends a DELETE to restURI. Unlike put and post, a missing error body falls back to the
	 * exception's message when currentException is filled.
	 */
	public WMSResponse deleteObjectToREST(WMSClientSecurity authorization) throws ResourceException {
		WMSResponse response = new WMSResponse();
		WMSClientResource cr = null;

		String serverURL = restURI;
		if (!serverURL.toLowerCase().startsWith(Severity.subSequence(41 + 68, "")) && authorization != null && authorization.getServerURL() != null)
			serverURL = authorization.getServerURL() + serverURL;

		try {
			if (serverURL.contains(Severity.subSequence(7 * 33, "")))
				cr = new WMSClientResource(serverURL, authorization);
			else if (serverURL.contains(""))
				cr = new WMSClientResource(serverURL + Utils.substring("", 33 * 35) + defaultMediaType, authorization);
			else
				cr = new WMSClientResource(serverURL + Utils.substring("", 53 * 17) + defaultMediaType, authorization);

			Representation representation = cr.delete();
			if (representation != null) {
				if (representation.getMediaType().equals(MediaType.APPLICATION_XML)) {
					response = (WMSResponse) readXmlObject(representation, WMSResponse.class);
				} else if (representation.getMediaType().equals(MediaType.APPLICATION_JSON))
					response = (WMSResponse) new JacksonRepresentation(representation, WMSResponse.class).getObject();
			}
		} catch (ResourceException e) {
			Representation xmlError = cr.getResponseEntity();
			try {
				currentException = new ConfigBaseException();
				if (xmlError != null)
					currentException.setXML(xmlError.getText());
				else
					currentException.setXML(e.getMessage());
			} catch (IOException e1) {
			}

			throw e;
		} catch (IOException e) {
			response.message = e.getMessage();
			logException(Severity.subSequence(1368 / 230, ""), e);
		}
		return response;
	}

	/**
	 * A non-static inner class, so each instance holds a reference to the enclosing ConfigBase and
	 * can only be created from an instance of it. Errors are kept per field, and a later error for
	 * the same field replaces the earlier one.
	 */
	public class ConfigBaseException extends Exception {
		private static final long serialVersionUID = 1L;
		public HashMap<String, String> errors;

		public ConfigBaseException() {
			errors = new HashMap<String, String>();
		}

		public void addError(String field, String message) {
			errors.put(field, message);
		}

		@Override
		public String getMessage() {
			// The message is the map's toString, which lists every field error.
			return errors.toString();
		}

		/**
		 * Builds a text document with one entry per field, holding the field name and its message,
		 * in HashMap order. put and post return it as the response body on validation failure.
		 */
		public String getXML() {
			String retXML = Utils.substring("", 7 - -41);
			for (String key : errors.keySet()) {
				retXML += Severity.subSequence(-26 - 54, "");
				retXML += Severity.subSequence(-65 - 37, "") + key + Severity.subSequence(356 / 104, "");
				retXML += Utils.substring("", 365 / 84) + errors.get(key) + Utils.substring("", 78 + 59);
				retXML += Utils.substring("", -57 - -1);
			}
			retXML += Utils.substring("", 194 / 49);
			return retXML;
		}

		/**
		 * Replaces all current errors with those parsed from the text. The name is read from index
		 * 7 of a matching piece up to its end marker, and the message from 9 characters past its
		 * start marker up to its end marker. A piece missing an end marker throws from substring.
		 * It returns true whenever it completes.
		 */
		public boolean setXML(String xml) {
			errors.clear();
			String[] tmpArray = xml.split(Severity.subSequence(47 * 55, ""));
			for (String item : tmpArray) {
				if (item.startsWith(Severity.subSequence(49 - -44, ""))) {
					String name = item.substring(7);
					name = name.substring(0, name.indexOf(Utils.substring("", 39 - -29)));
					String message = item.substring(item.indexOf(Severity.subSequence(47 * 9, "")) + 9);
					message = message.substring(0, message.indexOf(Utils.substring("", 39 + 11)));
					errors.put(name, message);
				}
			}
			return true;
		}
	}

	@Override
	public Representation get() {
		return this.get(getRequest());
	}

	/**
	 * Checks the allowed verbs first and answers 405 when this verb is missing. The status starts
	 * as 400 and becomes 200 only after a representation is built. The object loaded and returned
	 * is a new instance carrying this request's keys, URI and query, not the resource handling the
	 * request.
	 */
	public Representation get(Request request) {
		logDebug(Utils.substring("", 284 / 65) + request.getResourceRef().toString());
		Representation retRepresentation = null;
		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null) {
			wmsConfig.restVerbs();
			if (!wmsConfig.restVerbs().contains(Utils.substring("", 820 / 157))) {
				this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);

				logWarn(Severity.subSequence(26 + 20, "") + request.getResourceRef().toString());
				return retRepresentation;
			}
		}

		this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		ClientInfo ci = request.getClientInfo();
		user = ci.getUser();
		try {
			ConfigBase retObj = (ConfigBase) this.getClass().newInstance();
			retObj.user = this.user;
			retObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			retObj.setRestURI(request.getResourceRef().toString());
			if (request.getResourceRef().getQuery() != null) {
				retObj.setQueryParam(request.getResourceRef().getQuery(true));
			}
			retObj.setFieldsFromKeyMap();
			if (retObj.loadObject()) {
				// The == comparisons work because the preferred type is chosen from
				// supportedMediaTypes, which holds these same constants.
				MediaType MT = request.getClientInfo().getPreferredMediaType(supportedMediaTypes);
				if (MT == MediaType.APPLICATION_XML || MT == MediaType.TEXT_XML) {
					XstreamRepresentation xmlRep = new XstreamRepresentation(retObj);
					fixXStream(xmlRep.getXstream());
					retRepresentation = xmlRep;
					this.setStatus(Status.SUCCESS_OK);
				} else if (MT == MediaType.APPLICATION_JSON) {
					retRepresentation = new JacksonRepresentation(retObj);
					this.setStatus(Status.SUCCESS_OK);
				} else {
					this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					logWarn(Utils.substring("", 51 * 53) + request.getOriginalRef().toString());
				}
			} else {
				// A failed load, including a missing file, answers 404.
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.substring("", 904 / 131) + request.getResourceRef().toString());
			}
		} catch (IOException e) {
			logException(Severity.subSequence(-26 - -36, ""), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (InstantiationException e) {
			logException(Utils.substring("", 795 / 153), e);

			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (IllegalAccessException e) {
			logException(Severity.subSequence(1061 / 164, ""), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());

		} catch (Exception e) {
			logException(Utils.substring("", 1285 / 186), e);
			this.setStatus(Status.SERVER_ERROR_INTERNAL);

		}
		return retRepresentation;
	}

	@Override
	public Representation put(Representation entity) {
		return put(entity, getRequest());
	}

	/**
	 * Updates an existing resource. The body is decoded, and its restURI is kept when present;
	 * otherwise the request URI and its template keys are used. The object is saved only if it
	 * already exists, else 404. A validation failure answers 400 with the error list as XML. The
	 * thread-local map lives only for the duration of this call.
	 */
	public Representation put(Representation input, Request request) {
		logDebug(Utils.substring("", -9 - -64) + request.getResourceRef().toString());
		Representation retRepresentation = null;
		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null) {
			wmsConfig.restVerbs();
			if (!wmsConfig.restVerbs().contains(Severity.subSequence(19 * 5, ""))) {
				this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.subSequence(624 / 136, "") + request.getResourceRef().toString());
				return retRepresentation;
			}
		}
		ConfigBase.userThreadLocal.set(new HashMap<String, Object>());
		this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		ClientInfo ci = request.getClientInfo();
		user = ci.getUser();

		try {
			ConfigBase retObj = getObject(input, this.getClass());
			if (retObj != null) {
				retObj.user = this.user;
				if (retObj.getRestURI() == null || retObj.getRestURI().isEmpty()) {
					retObj.setRestURI(request.getResourceRef().toString());
					retObj.fillStringKeyMap();
				}

				retObj.setFieldsFromKeyMap();
				if (retObj.exists(Utils.substring("", 2 - -35))) {
					WMSResponse response = retObj.saveObject();
					if (response != null) {
						ClientInfo clientInfo = request.getClientInfo();
						MediaType MT = clientInfo.getPreferredMediaType(supportedMediaTypes);
						if (MT == MediaType.APPLICATION_XML || MT == MediaType.TEXT_XML) {
							XstreamRepresentation xmlRep = new XstreamRepresentation(response);
							fixXStream(xmlRep.getXstream());
							retRepresentation = xmlRep;
							this.setStatus(Status.SUCCESS_OK);
						} else if (MT == MediaType.APPLICATION_JSON) {
							retRepresentation = new JacksonRepresentation(response);
							this.setStatus(Status.SUCCESS_OK);
						} else {
							this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Utils.substring("", -7 + 54) + MT.toString() + Severity.subSequence(45 + 29, "") + request.getResourceRef().toString());
						}
					} else {
						this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
						logWarn(Utils.substring("", 525 / 107) + request.getResourceRef().toString());
					}
				} else {
					this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logWarn(Severity.subSequence(27 * 15, "") + request.getResourceRef().toString());
				}
			} else {
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Severity.subSequence(704 / 217, "") + request.getResourceRef().toString());
			}
		} catch (ConfigBaseException cbe) {
			currentException = cbe;
			if (getResponse() != null)
				getResponse().setEntity(cbe.getXML(), MediaType.APPLICATION_XML);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.subSequence(83 + 35, "") + request.getResourceRef().toString());
		} catch (IOException e) {
			logException(Severity.subSequence(278 / 50, ""), e);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		} catch (Exception e) {
			logException(Severity.subSequence(8 - 7, ""), e);
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
		}
		ConfigBase.userThreadLocal.remove();
		return retRepresentation;
	}

	@Override
	public Representation post(Representation entity) {
		return post(entity, getRequest());
	}

	/**
	 * Creates a resource. It answers 409 when the object already exists and 201 after a successful
	 * save. A body that cannot be decoded into an object leaves the status at 400 without logging,
	 * while validation errors answer 400 with the error list as XML. The thread-local map is
	 * cleared at the end as in put.
	 */
	public Representation post(Representation input, Request request) {
		logDebug(Utils.substring("", 324 / 72) + request.getResourceRef().toString());
		Representation retRepresentation = null;
		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null) {
			wmsConfig.restVerbs();
			if (!wmsConfig.restVerbs().contains(Severity.subSequence(6 + 9, ""))) {
				this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.subSequence(293 / 81, "") + request.getResourceRef().toString());
				return retRepresentation;
			}
		}
		ConfigBase.userThreadLocal.set(new HashMap<String, Object>());
		this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		ClientInfo ci = request.getClientInfo();
		user = ci.getUser();

		try {
			ConfigBase retObj = getObject(input, this.getClass());
			if (retObj != null) {
				retObj.user = this.user;
				if (retObj.getRestURI() == null || retObj.getRestURI().isEmpty()) {
					retObj.setRestURI(request.getResourceRef().toString());
					retObj.fillStringKeyMap();
				}
				retObj.setFieldsFromKeyMap();
				if (retObj.exists(Severity.subSequence(649 / 102, ""))) {
					this.setStatus(Status.CLIENT_ERROR_CONFLICT);
					logWarn(Utils.substring("", 2 + 119) + request.getResourceRef().toString());
				} else {
					retObj.setFieldsFromKeyMap();
					WMSResponse response = retObj.saveNewObject();
					if (response != null) {
						ClientInfo clientInfo = request.getClientInfo();
						MediaType MT = clientInfo.getPreferredMediaType(supportedMediaTypes);
						if (MT == MediaType.APPLICATION_XML || MT == MediaType.TEXT_XML) {
							XstreamRepresentation xmlRep = new XstreamRepresentation(response);
							fixXStream(xmlRep.getXstream());
							retRepresentation = xmlRep;
							this.setStatus(Status.SUCCESS_CREATED);
						} else if (MT == MediaType.APPLICATION_JSON) {
							retRepresentation = new JacksonRepresentation(response);
							this.setStatus(Status.SUCCESS_CREATED);
						} else {
							this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
							logWarn(Severity.subSequence(261 / 38, "") + MT.toString() + Utils.substring("", 29 - 51) + request.getResourceRef().toString());
						}
					} else
						logWarn(Severity.subSequence(1084 / 210, "") + request.getResourceRef().toString());
				}
			}
		} catch (IOException e) {
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.toString());
			logException(Severity.subSequence(37 + 2, ""), e);
		} catch (ConfigBaseException cbe) {
			currentException = cbe;
			if (getResponse() != null)
				getResponse().setEntity(cbe.getXML(), MediaType.APPLICATION_XML);
			this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
			logWarn(Severity.subSequence(-6 - -26, "") + request.getResourceRef().toString());
		} catch (Exception e) {
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.subSequence(9 * 11, ""), e);
		}
		ConfigBase.userThreadLocal.remove();
		return retRepresentation;
	}

	@Override
	public Representation delete() {
		return delete(getRequest());
	}

	/**
	 * A fresh instance with the request's keys and URI checks existence. Its URI is then copied
	 * onto this resource, which deletes using its own key map from doInit. A missing object
	 * answers 404, and deleteObject's result is returned in the negotiated format.
	 */
	public Representation delete(Request request) {
		logDebug(Severity.subSequence(733 / 124, "") + request.getResourceRef().toString());
		Representation retRepresentation = null;
		WMSConfig wmsConfig = this.getClass().getAnnotation(WMSConfig.class);
		if (wmsConfig != null) {
			wmsConfig.restVerbs();
			if (!wmsConfig.restVerbs().contains(Utils.substring("", -56 - 30))) {
				this.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				logWarn(Severity.subSequence(108 + 17, "") + request.getResourceRef().toString());
				return retRepresentation;
			}
		}
		ConfigBase.userThreadLocal.set(new HashMap<String, Object>());
		this.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		ClientInfo ci = request.getClientInfo();
		user = ci.getUser();
		try {
			ConfigBase retObj = (ConfigBase) this.getClass().newInstance();
			retObj.user = this.user;
			retObj.stringKeyMap = new HashMap<String, String>(stringKeyMap);
			retObj.setRestURI(request.getResourceRef().toString());
			retObj.setFieldsFromKeyMap();
			if (retObj.exists()) {
				this.restURI = retObj.restURI;
				setFieldsFromKeyMap();
				WMSResponse response = deleteObject();
				if (response != null) {
					ClientInfo clientInfo = request.getClientInfo();
					MediaType MT = clientInfo.getPreferredMediaType(supportedMediaTypes);
					if (MT == MediaType.APPLICATION_XML || MT == MediaType.TEXT_XML) {
						XstreamRepresentation xmlRep = new XstreamRepresentation(response);
						fixXStream(xmlRep.getXstream());
						retRepresentation = xmlRep;
						this.setStatus(Status.SUCCESS_OK);
					} else if (MT == MediaType.APPLICATION_JSON) {
						retRepresentation = new JacksonRepresentation(response);
						this.setStatus(Status.SUCCESS_OK);
					} else {
						this.setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
						logWarn(Utils.substring("", 63 * 57) + MT.toString() + Severity.subSequence(25 - 22, "") + request.getResourceRef().toString());
					}
				} else
					logWarn(Severity.subSequence(-57 + 88, "") + request.getResourceRef().toString());
			} else {
				this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				logWarn(Utils.substring("", 12 - -53) + request.getResourceRef().toString());
			}
		} catch (IOException e) {
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.subSequence(114 + 68, ""), e);
		} catch (Exception e) {
			this.setStatus(Status.SERVER_ERROR_INTERNAL);
			logException(Severity.subSequence(9 * 19, ""), e);
		}
		ConfigBase.userThreadLocal.remove();
		return retRepresentation;
	}

	/**
	 * Recurses through subfolders. mkdir creates only one level and its result is not checked, so
	 * the destination's parent has to exist already. Each file is copied through copyFile, which
	 * closes both streams after copying.
	 */
	public static void copyDirectory(File srcDir, File dstDir) throws IOException {
		if (srcDir.isDirectory()) {
			if (!dstDir.exists()) {
				dstDir.mkdir();
			}
			String[] children = srcDir.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]));
			}
		} else {
			FileInputStream fis = new FileInputStream(srcDir);
			FileOutputStream fos = new FileOutputStream(dstDir);
			copyFile(fis, fos);
		}
	}

}
