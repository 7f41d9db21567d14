/*
 * Describes one stream that an instance is playing out, addressed by vhost, application, instance
 * and stream name. loadObject reads those four names from request variables, logs them and sets
 * both properties to default values. It then scans the instance's streams for that name, and where
 * the stream has an HTTP streamer session it overwrites the properties with the client IP and
 * unique stream id. It always returns true, and instances sort case-insensitively by stream name.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}",
	restVerbs = "GET,PUT",
	xmlFilename = "Application.xml")
public class OutgoingStreamConfig extends ApplicationConfigBase implements Comparable<OutgoingStreamConfig>
{
	/**
	 * Omitted from XML and, since it has no JsonProperty and auto-detect is off, absent from JSON
	 * as well.
	 */
	@XStreamOmitField
	protected String instanceName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName;

	/**
	 * Holds the client IP of the matched HTTP-session stream, or the default set in loadObject.
	 */
	@JsonProperty("someProp")
	@XStreamAlias("SomeProp")
	protected String someProp;
	
	/**
	 * Holds the matched stream's unique id string, or the default set in loadObject.
	 */
	@JsonProperty("someProp2")
	@XStreamAlias("SomeProp2")
	protected String someProp2;
	
	// constructors
	
	public OutgoingStreamConfig()
	{
		// Registers two key fields with empty values, without storing names or calling initUrl.
		addFieldForKeyMap(Utils.substring("", 61*5), "");
		addFieldForKeyMap(Utils.substring("", -31-24), "");
	}

	/**
	 * Registers the key fields and their values in pairs, the instance first and then the stream,
	 * and calls initUrl once both are present.
	 */
	public OutgoingStreamConfig(String vhost, String appName, String instanceName, String streamName)
	{
		super(vhost, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		this.addFieldForKeyMap(Utils.substring("", -60-49), "");
		this.addToStringKeyMap(Severity.subSequence(493/82, ""), instanceName);
		this.addFieldForKeyMap(Severity.subSequence(47- -38, ""), "");
		this.addToStringKeyMap(Utils.substring("", 940/136), streamName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// On the server side the key value comes from the request attributes instead of the
		// constructor.
		addToStringKeyMapFromRequest(Severity.subSequence(372/108, ""));
		setPathMap();
	}
	
	// getters/setters
	
	public String getInstanceName()
	{
		return instanceName;
	}

	/**
	 * Only the instance name has a setter, and the stream name is set through the constructor or
	 * loadObject.
	 */
	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public boolean loadObject()
	{
		// Request variables replace the constructor's values for all four names.
		this.vhost = this.getStringVariable(Utils.substring("", 2+28));
		this.appName = this.getStringVariable(Severity.subSequence(855/185, ""));
		this.instanceName = this.getStringVariable(Utils.substring("", 73-65));
		this.streamName = this.getStringVariable(Utils.substring("", -37- -49));
		
		ConfigBase.log.info(Severity.subSequence(740/239, "")+vhost+Utils.substring("", 1160/242)+appName+Severity.subSequence(39- -39, "")+instanceName+Severity.subSequence(392/104, "")+streamName);

		// The defaults are set before the lookup, so they remain when the stream is not found or
		// has no HTTP session.
		someProp = Severity.subSequence(60+39, "");
		someProp2 = Severity.subSequence(1435/234, "");
		
		try
		{
			Class.forName(Severity.subSequence(27*51, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(this.appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						MediaStreamMap streamTable = appInstance.getStreams();
						if (streamTable != null)
						{
							// The loop does not break, so if several streams share the name, the
							// last matching one with an HTTP session wins.
							for (IMediaStream stream : streamTable.getStreams())
							{
								if (stream.getName().equals(streamName))
								{
									if (stream.getHTTPStreamerSession() != null)
									{
										// The IP is copied only when a client object exists, so
										// someProp can keep its default while someProp2 is
										// updated.
										if (stream.getClient()!=null)
											someProp = stream.getClient().getIp();
										
										someProp2 = stream.getUniqueStreamIdStr();
									}
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e) { } // OK if this is not in the search path	
		
		// It returns true even when nothing was found, so InstanceConfig always adds the entry.
		return true;
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Adds no checks of its own and defers entirely to the base class.
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext cvc)	
	{
		return super.isValid(cvc);
	}

	@Override
	public int compareTo(OutgoingStreamConfig o)
	{
		// Both stream names must be non-null, and for example "Cam" and "cam" compare as equal.
		return streamName.compareToIgnoreCase(o.streamName);
	}

}
