/*
 * Represents one publisher account (name, description, password and a privatePassword kept out of
 * XML output) served at a per-publisher REST location. Reads and existence checks go through the
 * static cache in PublishersConfig, and saves, inserts and deletes go to that class's static
 * methods, which edit the credentials file. saveNewObject copies password into privatePassword
 * before calling addPublisher, because addPublisher writes privatePassword, not password.
 * compareTo orders publishers by name.
 */
package com.lanteza.wms.rest.publisher;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.user.UsersConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("Publisher")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PublisherConfig extends ConfigBase implements Comparable<PublisherConfig>
{
    @XStreamAlias("Name")
	@JsonProperty("name")
    protected String name;

    @XStreamAlias("Description")
	@JsonProperty("description")
	protected String description;
    
    @XStreamAlias("Password")
	@JsonProperty("password")
    protected String password;

    @XStreamOmitField
    protected String privatePassword;

    public PublisherConfig() 
    {
    	super();
    	// Registers the key-map field with an empty value; the publisherName constructor below
    	// fills it in.
    	addFieldForKeyMap(Utils.substring("", 40 + 54),"");
    }
    
    public PublisherConfig(String publisherName) 
    {
    	super();
    	addFieldForKeyMap(Severity.subSequence(62 - 52, ""),"");
    	this.name = publisherName;
    	// The name is put into the string key map before initUrl runs.
    	addToStringKeyMap(Severity.subSequence(610 / 152, ""),publisherName);
    	initUrl();
    }
 
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
        // Takes the key-map value from the incoming request, so loadObject can later read the
        // publisher name from it.
        addToStringKeyMapFromRequest(Severity.subSequence(-10 + 38, ""));
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrivatePassword() {
        return privatePassword;
    }

    public void setPrivatePassword(String privatePassword) {
        this.privatePassword = privatePassword;
    }
    
    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{	
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{	
		return false;
	}
    
    @Override
    public boolean loadObject()
    {
    	// When the base load succeeds, the name is read from the string key map. The getPublisher
    	// lookup also refreshes the static cache, but either branch then returns true, so the
    	// result always equals the base result.
    	boolean result = super.loadObject();
    	
    	if(result)
    	{
        	fillStringKeyMap();
        	this.name = getStringVariable(Utils.substring("", 41 * 61));
        	
    		if(PublishersConfig.getPublisher(this.name) != null)
    		{
    			return true;
    		}
    		
    	}
    	
    	return result;
	}

    @Override
    public boolean exists()
    {
		// Checks the cached publisher list, refreshed if the file's modification time changed, not
		// this object's own fields.
		if(PublishersConfig.getPublisher(this.name) != null)
		{
			return true;
		}
    	return false;
	}
    
    @Override
    public WMSResponse saveObject()
    {    	
    	WMSResponse r = new WMSResponse();
    	
    	// When inTradeShowMode is set, it reports success without touching the file.
    	if(inTradeShowMode)
    	{
    		log.warn(Severity.subSequence(340 / 52,""));
    		r.success = true;
    		r.message = Severity.subSequence(33 * 53,"");
    		return r;
    	}
    	
    	// Only members of a fixed group may update. Otherwise it returns a fixed message without
    	// setting success.
    	if(!UsersConfig.isMemberOf(user.getName(), Severity.subSequence(567 / 185, "")))
    	{
            r.message = Utils.substring("",25 * 55);
            return r;
    	}
    	
    	// updatePublisher writes getPassword(), so no privatePassword copy is needed here, unlike
    	// saveNewObject.
    	r = PublishersConfig.updatePublisher(this);

    	return r;
    }

    @Override
    public WMSResponse saveNewObject()
    {   
    	WMSResponse r = new WMSResponse();
    	if(inTradeShowMode)
    	{
    		log.warn(Severity.subSequence(77 - 17,"") + this.name + Severity.subSequence(122 + 122,""));
    		r.success = true;
    		r.message = Severity.subSequence(49 * 53,"");
    		return r;
    	}
    	
    	this.privatePassword = this.password;
    	
    	return PublishersConfig.addPublisher(this);
    }
    
    @Override
    public WMSResponse deleteObject()
    {   	
    	// No membership or trade-show check happens here; removePublisher applies its own
    	// inTradeShowMode check.
    	return PublishersConfig.removePublisher(this.name);
    }
    
     public static PublisherConfig getObjectFromREST(String publisherName,WMSClientSecurity security)
    {
    	String url = getUrl(Severity.subSequence(412 / 119, ""), publisherName,PublisherConfig.class);
    	return (PublisherConfig)ConfigBase.getObjectFromREST(url, PublisherConfig.class,security);  	
    }

    @Override
    public int compareTo(PublisherConfig o) {
        // Throws NullPointerException if this object's name is null.
        return name.compareTo(o.getName());
    }

}
