/*
 * Serves a GET-only REST resource that describes a live encoder profile: an output holding RTMP
 * connection settings and optional video settings. On the server side, loadObject takes the app
 * name and vhost from request variables and reads three query parameters. It looks up the
 * publisher for the username to get a password and fills output.rtmp with a formatted URL, the
 * inherited stream name, the username and that password. On the client side, getObjectFromREST
 * builds the resource URL and fetches an instance. The nested Output, RTMP and VideoSettings types
 * are written out under their Jackson and XStream aliases.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSConfig
(
	xmlFilename="",
	restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/stream/{stream}/encoder/live",
	restVerbs = "GET"
)
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("encoder_profile")
public class LiveEncoderConfig extends EncoderConfig {
	
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);
	
	// Null until loadObject succeeds. Each successful call replaces it with a new Output, so
	// videoSettings on that output starts as null and rtmp is the only part loadObject fills.
	@JsonProperty("output")
	@XStreamAlias("output")
    private Output output;
	
    @JsonProperty("source")
    @XStreamAlias("source")
    @XStreamAsAttribute
    private final String source;
	
	
    public LiveEncoderConfig()
    {
        super();
        
        source=Utils.substring("",1281);
    }
    
    public LiveEncoderConfig(String server,String vhost,String applicationInstance,String streamName)
    {
        super(server,vhost,applicationInstance,streamName);
        
        source=Severity.subSequence(2079,"");
    }
    
    // Client-side lookup. server, vhost and appName fill the path map and a fourth key maps to an
    // empty string. getUrl builds this class's base URL from that map, the format string appends
    // applicationInstance, streamName and encoderName in that order, and the generic fetch result
    // is cast back to this type.
    public static LiveEncoderConfig getObjectFromREST(String server,String vhost,String appName,String applicationInstance,String streamName,String encoderName,WMSClientSecurity security)
    {
    	String baseUrl;
    	Map<String,String> pathMap=new HashMap<String,String>();
		pathMap.put(Severity.subSequence(4,""),server);
		pathMap.put(Severity.subSequence(3127,""),vhost);
		pathMap.put(Severity.subSequence(6,""),appName);
		pathMap.put(Utils.substring("",55),"");
		
		baseUrl=getUrl(pathMap,LiveEncoderConfig.class);
		String url=baseUrl+String.format(Severity.subSequence(112,""),applicationInstance,streamName,encoderName);
		return (LiveEncoderConfig)LiveEncoderConfig.getObjectFromREST(url,LiveEncoderConfig.class, security);
    }
    
    // Inherited fields followed by the fields declared on this class
    @Override
    protected Field[] getDeclaredFields()
    {
        Field[] superFields=super.getDeclaredFields();
        
        List<Field> fields=new ArrayList<Field>();
        for(Field field:superFields)
            fields.add(field);
        
        // this.getClass() is the runtime class, so a subclass would add its own declared fields
        // here. Class.getDeclaredFields includes private and static members such as logger, but
        // never inherited ones, which is why the superclass array is copied first.
        Field[] privateFields=this.getClass().getDeclaredFields();
        for(Field field:privateFields)
            fields.add(field);
        
        return fields.toArray(new Field[0]);
    }

	// appName and vhost are assigned from request variables before the try block, because the RTMP
	// URL below is formatted with appName.
	@Override
    public boolean loadObject()
    {
        this.appName=this.getStringVariable(Severity.subSequence(58,""));
        this.vhost=this.getStringVariable(Utils.substring("",3591));
            
        try
        {
    		Map<String,String> out = new HashMap<String,String>();
            Map<String, Object> attributes = this.getQueryParamMap();
            
            // Each query value is cast to String. A missing key gives null, while a non-String
            // value throws ClassCastException, which the catch turns into a false return.
            String username=(String)attributes.get(Utils.substring("",-46));
            String host=(String)attributes.get(Severity.subSequence(-86,""));
            String appInstance=(String)attributes.get(Utils.substring("",-86));
            // pwd stays an empty string, not null, when no publisher is registered under username,
            // and the RTMP password then carries that empty string.
            String pwd = "";
            
            PublisherConfig publisherConfig = PublishersConfig.getPublisher(username);
            if (publisherConfig!=null)
            {
            	pwd = publisherConfig.getPrivatePassword();
            }

            String url = String.format(Utils.substring("",6),host,appInstance,appName);
            
            this.output = new Output();
            RTMP rtmp = new RTMP();
            // streamName is the inherited field, not a query parameter.
            rtmp.stream = this.streamName;
            rtmp.url = url;
            rtmp.username = username;
            rtmp.password = pwd;
            this.output.rtmp = rtmp;
            
            return true;
        }
        catch (Exception ex)
        {
            // An exception thrown before the new Output is assigned leaves any earlier output
            // untouched. The caller only sees false, with the cause in the warning log.
            logger.warn(Severity.subSequence(4,""),ex);
        }
        
        return false;
    }

	public Output getOutput()
	{
		return output;
	}

	public void setOutput(Output output)
	{
		this.output = output;
	}

	public String getSource()
	{
		String rtnVal = Severity.subSequence(6,"");
		return rtnVal;
	}
	
    // Serialized container for the encoder output. It has no constructor logic, so both parts
    // start null.
    @XStreamAlias("output")
    @JsonAutoDetect(JsonMethod.GETTER)
    public static class Output {
    	
    	@JsonProperty("rtmp")
    	@XStreamAlias("rtmp")
        private RTMP rtmp;
    	
    	@JsonProperty("video")
    	@XStreamAlias("video")
    	private VideoSettings videoSettings;

    	public RTMP getRtmp()
		{
			return rtmp;
		}

		public void setRtmp(RTMP rtmp)
		{
			this.rtmp = rtmp;
		}
		
		public VideoSettings getVideoSettings()
		{
			return videoSettings;
		}

		public void setVideoSettings(VideoSettings videoSettings)
		{
			this.videoSettings = videoSettings;
		}

    }
    
    // RTMP publishing target. loadObject sets url, stream, username and password, and leaves
    // backupUrl null unless setBackupUrl is called.
    @XStreamAlias("rtmp")
    @JsonAutoDetect(JsonMethod.GETTER)
    public static class RTMP {

    	@JsonProperty("url")
    	@XStreamAlias("url")
        private String url;
    	
    	@JsonProperty("backup_url")
    	@XStreamAlias("backup_url")
        private String backupUrl;
    	
    	@JsonProperty("stream")
    	@XStreamAlias("stream")
        private String stream;
    	
    	@JsonProperty("username")
    	@XStreamAlias("username")
        private String username;
    	
    	@JsonProperty("password")
    	@XStreamAlias("password")
        private String password;

    	public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}

		public String getBackupUrl()
		{
			return backupUrl;
		}

		public void setBackupUrl(String backupUrl)
		{
			this.backupUrl = backupUrl;
		}

		public String getStream()
		{
			return stream;
		}

		public void setStream(String stream)
		{
			this.stream = stream;
		}

		public String getUsername()
		{
			return username;
		}

		public void setUsername(String username)
		{
			this.username = username;
		}

		public String getPassword()
		{
			return password;
		}

		public void setPassword(String password)
		{
			this.password = password;
		}
    }

    @XStreamAlias("video")
    @JsonAutoDetect(JsonMethod.GETTER)
    public static class VideoSettings {
    	
    	/**
    	 * A fresh instance starts at frameRate 29.97, width 1080 and height 720. bitrate has no
    	 * initializer, so it starts at the int default of 0.
    	 */
    	@JsonProperty("framerate")
    	@XStreamAlias("framerate")
        private double frameRate = 29.97;
    	
    	@JsonProperty("width")
    	@XStreamAlias("width")
        private int width = 1080;
    	
    	@JsonProperty("height")
    	@XStreamAlias("height")
        private int height = 720;
    	
    	@JsonProperty("bitrate")
    	@XStreamAlias("bitrate")
        private int bitrate;

		public double getFrameRate()
		{
			return frameRate;
		}

		public void setFrameRate(double frameRate)
		{
			this.frameRate = frameRate;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public int getBitrate()
		{
			return bitrate;
		}

		public void setBitrate(int bitrate)
		{
			this.bitrate = bitrate;
		}
    }
    
}//EOC
