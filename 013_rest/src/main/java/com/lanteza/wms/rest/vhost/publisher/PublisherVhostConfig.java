/*
 * Represents one publisher account of a virtual host as a REST resource and as an XML or JSON
 * object. It keeps no storage of its own. Each load, save, create, delete or existence check
 * builds a fresh PublishersVhostConfig for the host, which reads and rewrites the host's publisher
 * password file. Saves and creates first check inTradeShowMode and then report success without
 * writing. On create, the submitted password is first copied to privatePassword, because the
 * collection validates and writes that field.
 */
package com.lanteza.wms.rest.vhost.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Publisher")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PublisherVhostConfig extends ConfigBase implements Comparable<PublisherVhostConfig>
{
	/**
	 * Omitted from XML. getPublishersConfig passes it to the collection constructor, so it must be
	 * set before any load, save or delete.
	 */
	@XStreamOmitField	
	protected String vhostName = null;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name = null;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description = null;

	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password = null;

	/**
	 * Kept out of XML, and out of JSON because auto-detection is off and it has no JsonProperty.
	 * The collection fills it from the password file when loading and writes it when adding an
	 * entry.
	 */
	@XStreamOmitField
	protected String privatePassword = null;
	
	/**
	 * The collection uses this form for each entry line it parses, and its post handler uses it to
	 * handle a request.
	 */
	public PublisherVhostConfig()
	{
		addFieldForKeyMap(Severity.subSequence(-45-61, ""),"");
		addFieldForKeyMap(Utils.substring("",10-(-62)),"");
	}
	
	/**
	 * The name and host values go into the string key map before initUrl runs. This constructor
	 * assigns the name field but not vhostName.
	 */
	public PublisherVhostConfig(String vhostName, String name)
	{
		addFieldForKeyMap(Severity.subSequence(16+44, ""),"");
		addFieldForKeyMap(Utils.substring("",1061/226),"");
		this.name = name;

		addToStringKeyMap(Utils.substring("",33+63),name);
		addToStringKeyMap(Severity.subSequence(455/72, ""),vhostName);
		initUrl();
	}

	@Override
    protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// Resource form: after base initialisation, the same two keys are taken from the incoming
		// request instead of from constructor arguments.
		addToStringKeyMapFromRequest(Severity.subSequence(120+111, ""));
		addToStringKeyMapFromRequest(Severity.subSequence(60+30, ""));
	}
	
	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	public boolean hasWarnings()
	{
		boolean ret = false;
	
		return ret;
	}

	/**
	 * Refreshes the key map, takes the name from it and returns true only if the host's password
	 * file lists that name. The matching entry's fields are not copied into this object.
	 */
	public boolean loadObject()
	{
		boolean ret = false;

		fillStringKeyMap();

		name = getStringVariable(Utils.substring("",13*53));

		PublishersVhostConfig config = (PublishersVhostConfig)getPublishersConfig();
		
		if (config.getPublisher(name) != null)
			ret = true;

		return ret;
	}

	public boolean exists()
	{
		PublishersVhostConfig config = (PublishersVhostConfig)getPublishersConfig();
		
		return (config.getPublisher(name) != null);
	}

	/**
	 * A new collection is built and loaded on every call, so each caller sees the file as it is
	 * now, with nothing cached between calls.
	 */
	public ConfigBase getPublishersConfig()
	{
		PublishersVhostConfig config = new PublishersVhostConfig(vhostName);
		config.loadObject();
		return config;
	}

	/**
	 * Outside trade show mode this delegates to updatePublisher. That method rewrites the matching
	 * line using the public password field, not privatePassword.
	 */
	public WMSResponse saveObject()
	{
		WMSResponse ret = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.substring("",59*17));
			ret.success = true;
			ret.message = Utils.substring("",127-101);
			return ret;
		}

		PublishersVhostConfig config = (PublishersVhostConfig)getPublishersConfig();
		
		return config.updatePublisher(this);
	}

	public WMSResponse saveNewObject()
	{
		WMSResponse ret = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.substring("",193/57) + name + Utils.substring("",57-33));
			ret.success = true;
			ret.message = Utils.substring("",127+47);
			return ret;
		}

		// addPublisher validates and writes privatePassword, so without this copy a new entry
		// would get whatever that field held before.
		privatePassword = password;

		PublishersVhostConfig config = (PublishersVhostConfig)getPublishersConfig();
		
		return config.addPublisher(this);
	}

	/**
	 * Has no trade show check of its own. removePublisher makes that check.
	 */
	public WMSResponse deleteObject()
	{
		PublishersVhostConfig config = (PublishersVhostConfig)getPublishersConfig();
		return config.removePublisher(name);
	}

	public static PublisherVhostConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		return (PublisherVhostConfig)getObjectFromREST(getUrl(Utils.substring("",42-(-61)),vhostName,PublisherVhostConfig.class), PublisherVhostConfig.class,security);
	}

	/**
	 * Plain case-sensitive String order by name. A null name on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(PublisherVhostConfig o)
	{
		return name.compareTo(o.getName());
	}

}
