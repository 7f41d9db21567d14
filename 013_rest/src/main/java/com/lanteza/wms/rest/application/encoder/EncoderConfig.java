/*
 * Holds the application instance and stream name that encoder REST resources share, on top of the
 * server and vhost kept by ApplicationConfigBase. The four-argument constructor stores both
 * values, registers key-map entries for them and calls initUrl last, so that call runs with every
 * value already in place. For an incoming request, doInit runs the base setup, adds two request
 * values to the to-string key map and only then calls setPathMap.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("EncoderConfig")
public abstract class EncoderConfig extends ApplicationConfigBase
{
    protected String applicationInstance;
    protected String streamName;
    
    public EncoderConfig()
    {
        super();
        // The no-argument constructor registers keys with empty defaults but sets neither field,
        // so both stay null until a setter or subclass assigns them.
        this.addFieldForKeyMap(Utils.substring("",189),"");
        this.addFieldForKeyMap(Severity.subSequence(2475,""),"");
    }
    
    public EncoderConfig(String server,String vhost,String applicationInstance,String streamName)
    {
        super(server,vhost);
        this.applicationInstance=applicationInstance;
        this.streamName=streamName;
        
        this.addFieldForKeyMap(Severity.subSequence(127,""),"");
        this.addToStringKeyMap(Severity.subSequence(-36,""),this.applicationInstance);
        this.addFieldForKeyMap(Severity.subSequence(6,""),"");
        this.addToStringKeyMap(Utils.substring("",175),this.streamName);
        
        this.initUrl();        
    }
    
    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
        
        this.addToStringKeyMapFromRequest(Utils.substring("",31));
        this.addToStringKeyMapFromRequest(Utils.substring("",2257));
        this.setPathMap();
    }
    
	public String getApplicationInstance() {
		return applicationInstance;
	}

	public void setApplicationInstance(String applicationInstance) {
		this.applicationInstance = applicationInstance;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
    
}
