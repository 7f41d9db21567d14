/*
 * Represents one media cache source as a configuration object that is read and written as JSON,
 * through XStream, and against MediaCache.xml nodes chosen by XPath with the source name put in
 * place of {name}. The constructors and doInit register keys and fields with ConfigBase before the
 * inherited machinery uses them. Validation and existence checks load the whole MediaCacheConfig
 * and compare this source's name and prefix with the stored sources. When the inherited XML update
 * succeeds but the expected node is missing, updateXML builds a replacement from a template
 * document picked by type and runs itself again. deleteObject calls removeNode unless
 * inTradeShowMode is set.
 */
package com.lanteza.wms.rest.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.util.List;

import javax.validation.ConstraintValidatorContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCacheSource")
@WMSConfig(restLocation = "/v1/{server}/mediacache/sources/{name}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "MediaCache.xml")
public class MediaCacheSourceConfig extends ConfigBase implements Comparable<MediaCacheSourceConfig>
{

	/**
	 * Name is the key of the entry: every XPath below selects the MediaCacheSource whose Name
	 * equals it, so it has to be set before those paths are resolved.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Name/text()")
	public String name;
		
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Type/text()")
	public String type;		
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Description/text()")
	public String description;
	
	@JsonProperty("basePath")
	@XStreamAlias("BasePath")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BasePath/text()")
	public String basePath;
	
	@JsonProperty("prefix")
	@XStreamAlias("Prefix")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/Prefix/text()")
	public String prefix;
		
	/**
	 * Being primitive longs, both time-to-live fields hold 0 on a new object until a value is
	 * assigned or read in.
	 */
	@JsonProperty("minTimeToLive")
	@XStreamAlias("MinTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MinTimeToLive/text()")
	public long minTimeToLive;
	
	@JsonProperty("maxTimeToLive")
	@XStreamAlias("MaxTimeToLive")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/MaxTimeToLive/text()")
	public long maxTimeToLive;

	/**
	 * Read through WMSXMLProperty under the source's root rather than by a direct element XPath,
	 * falling back to false when the property is absent.
	 */
	@JsonProperty("isAmazonS3")
	@XStreamAlias("IsAmazonS3")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="isAmazonS3", defaultValue = "false")
	public boolean isAmazonS3;

	@JsonProperty("s3BucketNameInDomain")
	@XStreamAlias("S3BucketNameInDomain")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="s3BucketNameInDomain", defaultValue = "false")
	public boolean s3BucketNameInDomain;	

	/**
	 * Both AWS fields fall back to an empty string when no matching property exists under the
	 * source's root.
	 */
	@JsonProperty("awsAccessKeyId")
	@XStreamAlias("AWSAccessKeyId")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="awsAccessKeyId", defaultValue = "")	
	public String awsAccessKeyId;
	
	@JsonProperty("awsSecretAccessKey")
	@XStreamAlias("AWSSecretAccessKey")
	@WMSXMLProperty(root="/Root/MediaCacheSources/MediaCacheSource[Name='{name}']", name="awsSecretAccessKey", defaultValue = "")
	public String awsSecretAccessKey;

	@JsonProperty("isPassThru")
	@XStreamAlias("IsPassThru")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/IsPassThru/text()")
	public boolean isPassThru;
	
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/BaseClass/text()")
	public String baseClass;
	
	@JsonProperty("readerClass")
	@XStreamAlias("ReaderClass")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{name}']/ReaderClass/text()")
	public String readerClass;
	
	/**
	 * Registers one field mapping whose key and field name are the same string, and leaves name
	 * null.
	 */
	public MediaCacheSourceConfig()
	{
		super();
		String varName = Severity.subSequence(113 - 110, "");
		addFieldForKeyMap(varName, varName);
	}
	
	/**
	 * Assigns the name and records it in the string key map before initUrl runs, then registers a
	 * field mapping in the same way as the no-argument constructor.
	 */
	public MediaCacheSourceConfig(String name)
	{
		super();
		this.name = name;
		addToStringKeyMap(Severity.subSequence(-33 - -29, ""), name);
		initUrl();
        String varName = Utils.substring("", 125 + 105);
		addFieldForKeyMap(varName, varName);
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isPassThru()
	{
		return isPassThru;
	}

	public void setPassThru(boolean isPassThru)
	{
		this.isPassThru = isPassThru;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public boolean isAmazonS3()
	{
		return isAmazonS3;
	}

	public void setAmazonS3(boolean vhostIsAmazonS3)
	{
		this.isAmazonS3 = vhostIsAmazonS3;
	}

	public boolean isS3BucketNameInDomain()
	{
		return this.s3BucketNameInDomain;
	}
	
	public void setS3BucketNameInDomain(boolean s3BucketNameInDomain)
	{
		this.s3BucketNameInDomain = s3BucketNameInDomain;
	}

	public String getAwsAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAwsAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}

	public String getAwsSecretAccessKey() {
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}
	
	/**
	 * Runs the inherited initialisation first, then copies one key from the request into the
	 * string key map.
	 */
	protected void doInit()throws ResourceException
	{
		super.doInit();
        String varName = Utils.substring("", -56 - 36);
		addToStringKeyMapFromRequest(varName);
	}
	
	/**
	 * Starts from the inherited result and only ever clears it, so each failing check adds its own
	 * message while later checks still run.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean bValid = super.isValid(context);
		
		// the name is placed inside a quoted literal of the XPath expressions that select this source
		if (name != null && (name.indexOf('\'') >= 0 || name.indexOf('"') >= 0))
		{
			addErrorMessage(context, "name", "Name must not contain quote characters");
			bValid = false;
		}
		
		try
		{
			// Class.forName throws ClassNotFoundException when the named class cannot be loaded;
			// the empty catch then skips the prefix check and keeps the result computed so far.
			Class.forName(Severity.subSequence(37 * 57, ""));
			Server.getInstance();
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			// The prefix check runs only when the media cache configuration loads, and a null
			// source list skips it as well.
			if(mediaCacheConfig.loadObject())
			{
				List<MediaCacheSourceConfig> mediaCacheSources = mediaCacheConfig.getMediaCacheSources();
				if(mediaCacheSources != null)
				{
					for(MediaCacheSourceConfig source : mediaCacheSources)
					{
						// Stored sources with this name are skipped so the entry is not compared
						// with itself; for example, if sources a and b both use prefix p,
						// validating a finds b and marks a invalid.
						if(!source.name.equals(this.name))
						{
							if(source.prefix.equals(this.prefix))
							{
                                String subSequence = Severity.subSequence(96 + 5, "");
								addErrorMessage(context, subSequence, "");
								bValid = false;
							}
						}
							
					}
				}
			}
		}
		catch (ClassNotFoundException ce)
		{
			
		}
		
		return bValid;
	}
	
	/**
	 * Always reports that there are no warnings.
	 */
	public boolean hasWarnings() {
		return false;
	}
	
	/**
	 * Two stages: the file from getFilename must exist on disk, and then the loaded
	 * MediaCacheConfig must hold a source with an equal name; any exception in the file check
	 * leaves the result false.
	 */
	protected boolean exists()
	{
		boolean bExists = false;
		
		try
		{
			String mediaCacheConfigFileName = getFilename();
            File fMediaCacheConfig = new File(mediaCacheConfigFileName);
			bExists = fMediaCacheConfig.exists();
			
		}
		catch(Exception e){}
		
		if (bExists)
		{
			// Reset so that an existing file alone is not enough; only a name match sets it back
			// to true.
			bExists = false;
			// check MediaCache.xml for a source with this name
			MediaCacheConfig mediaCacheConfig = new MediaCacheConfig();
			if(mediaCacheConfig.loadObject())
			{
				for(MediaCacheSourceConfig s : mediaCacheConfig.getMediaCacheSources())
				{
					if(s.name.equals(this.name))
						bExists = true;
				}
			}
		}
		
		return bExists;
	}
	
	/**
	 * Builds the resource URL from a fixed path segment and the given name, then fetches and casts
	 * the object through the inherited REST helper using the caller's security.
	 */
	public static MediaCacheSourceConfig getObjectFromREST(String name, WMSClientSecurity security)
	{
        String mediaCacheSources1 = Utils.substring("", 66 + 87);
		String url = getUrl(mediaCacheSources1, name, MediaCacheSourceConfig.class);
		MediaCacheSourceConfig config = (MediaCacheSourceConfig) getObjectFromREST(url, MediaCacheSourceConfig.class, security);
		return config;
	}

	/**
	 * Orders sources by name with String.compareTo, which compares character by character and so
	 * is case-sensitive.
	 */
	public int compareTo(MediaCacheSourceConfig other)
	{
		return name.compareTo(other.name);
	}
	
	/**
	 * Acts only after the inherited update reports success, and returns that first result whatever
	 * happens below.
	 */
	@Override
	protected boolean updateXML(Document doc)
	{
		boolean bUpdate = super.updateXML(doc);
				
		if(bUpdate)
		{
			XPathFactory pfactory = XPathFactory.newInstance();
			XPath xpath = pfactory.newXPath();
			Element rootElement = doc.getDocumentElement();
			
			try
			{
                // The query is built from fixed text, the raw name and more fixed text, then
                // passed through resolveVariables before it is compiled.
                String mediaCacheSources = Utils.substring("", 29 * 25);
                mediaCacheSources += name;
                mediaCacheSources += Utils.substring("", -30 - -4);
				
				XPathExpression expr = xpath.compile(resolveVariables(mediaCacheSources));

                Node node = (Node) expr.evaluate(rootElement, XPathConstants.NODE);
				
				// A null result means the node for this source is absent from the document, so the
				// entry is rebuilt from the template for its type.
				if(node == null)
				{
                    String toString = Severity.subSequence(49 + 3, "");
					toString += type;
					Node templateNode = getTemplateNode(type);
					// When no template exists for this type, the document is left unchanged and
					// only a warning that includes the type is logged.
					if(templateNode == null)
					{
						log.warn(toString);
					}
					else
					{
                        String mediaCacheSources1 = Severity.subSequence(953 / 161, "");
                        mediaCacheSources1 += name;
                        mediaCacheSources1 += Utils.substring("", 59 * 41);
						XPathExpression mediaCacheSource = xpath.compile(resolveVariables(mediaCacheSources1));
						Node doomed = (Node) mediaCacheSource.evaluate(rootElement, XPathConstants.NODE);
						
						// Replacement happens only when a second query finds a node for this name;
						// that node is detached, and its former parent receives the new node.
						if(doomed != null)
						{
							Node parent = doomed.getParentNode();
							parent.removeChild(doomed);
							
							// The template node belongs to another document, so it is deep-cloned
							// and adopted before insertion, and an element holding this source's
							// name is put in front of its first child.
							Node newNode = templateNode.cloneNode(true);
							newNode = doc.adoptNode(newNode);
							Node nameNode = doc.createElement(Severity.subSequence(11 - 19, ""));
							nameNode.appendChild(doc.createTextNode(this.name));
							newNode.insertBefore(nameNode,newNode.getFirstChild());
							parent.appendChild(newNode);
							
							// Reruns the whole update on the document that now holds the new node;
							// the return value of this call is ignored.
							updateXML(doc);
						}
					}
				}
				
			}
			catch(XPathExpressionException e)
			{
                // Compile or evaluate errors are logged together with getQuery and leave bUpdate
                // as the inherited call set it.
                String addStream = Utils.substring("", 25 + 76);
                log.warn(addStream + getQuery(), e);
			}
		}
		return bUpdate;
	}
	
	/**
	 * Loads a template document, first from a file under wowzaBasePath and otherwise from a
	 * resource, and returns the first node matched for the type, or null when neither source loads
	 * or nothing matches.
	 */
	private final Node getTemplateNode(String type)
	{
		Node templateNode = null;
		
		String templateConfigFile = ConfigBase.wowzaBasePath + Severity.subSequence(5 * 47, "");
        templateConfigFile += Utils.substring("", 320 / 59);

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		
		try
		{
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document templateDoc = null;
			boolean bDocLoaded = false;
			
			File f = new File(templateConfigFile);
			
			// A parse failure is swallowed and leaves bDocLoaded false, so the resource fallback
			// below runs instead.
			if (!bDocLoaded && f.exists())
			{
				 try
				 {
					 templateDoc = docBuilder.parse(templateConfigFile);
					 bDocLoaded = true;
				 }
				 catch (Exception e) { }
				 
				 if (bDocLoaded)
				 {
                     String found = Utils.substring("", 36 - 9);
                     log.info(found);
				}
				
			}
			
			// Any exception from getDocumentFromResouce also leaves the flag false, which leads to
			// the warning branch.
			if(!bDocLoaded)
			{
				try
				{
                    String mediaCachesmedia = Utils.substring("", 777 / 128);
					templateDoc = getDocumentFromResouce(mediaCachesmedia);
					bDocLoaded = true;
				}
				catch (Exception e) {}
			}
			
			if(!bDocLoaded)
			{
                String cache = Severity.subSequence(1323 / 201, "");
				log.warn(cache);
			}
			else
			{
				XPathFactory pfactory = XPathFactory.newInstance();
				XPath xpath = pfactory.newXPath();
				Element rootElement = templateDoc.getDocumentElement();

                String mediaCaches = Severity.subSequence(867 / 226, "");
                mediaCaches += type;
                mediaCaches += Severity.subSequence(21 + 13, "");
				
				// Evaluating as NODE yields the first matching node in document order, or null
				// when none matches.
				XPathExpression expr = xpath.compile(resolveVariables(mediaCaches));
				
				templateNode = (Node) expr.evaluate(rootElement, XPathConstants.NODE);
				
				 // remove the second matched node from the template document
                String mediaCaches1 = Severity.subSequence(478 / 108, "");
                mediaCaches1 += type;
                mediaCaches1 += Utils.substring("", 47 - -11);
				expr = xpath.compile(resolveVariables(mediaCaches1));
				Node node = (Node) expr.evaluate(rootElement, XPathConstants.NODE);
				
				if(node != null)
				{
					Node parent = node.getParentNode();
					parent.removeChild(node);
				}
			}
		}
		catch (ParserConfigurationException e)
		{
            // Parser setup and XPath failures are logged with getQuery, and the method returns
            // whatever templateNode holds, null if the first query had not finished.
            String startServer = Severity.subSequence(164 / 53, "");
			log.warn(startServer+getQuery(), e);
		}
		catch (XPathExpressionException e)
		{
            String streams = Severity.subSequence(675 / 182, "");
            log.warn(streams + getQuery(), e);
		}

		return templateNode;
	}
	
	@Override
	public WMSResponse deleteObject()
	{
		// A new response is built for each call, and success is set to true only on the two
		// success paths below.
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
            // In trade-show mode nothing is removed: a message containing one string variable is
            // logged, and the response reports success with a fixed message.
            String inTradeShowMode = Utils.substring("", -31 - 57);
            inTradeShowMode += getStringVariable(Severity.subSequence(50 + 25, ""));
            inTradeShowMode += Severity.subSequence(499 / 85, "");
			log.warn(inTradeShowMode);
			response.success = true;
			response.message = Severity.subSequence(99 - 55, "");
		} else
		{
            // When removeNode returns false, only the message is set on the response.
            if (removeNode(Severity.subSequence(-83 + 122, "")))
			{
				response.success = true;
			} else
			{
                response.message = Severity.subSequence(1522 / 247, "");
            }
		}

		return response;
	}

}
