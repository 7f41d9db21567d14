/*
 * Serves a GET resource that asks a remote HTTP service for a URL tied to a stream and returns the
 * outcome. loadObject builds a request URL from query parameters, the app name, the stream name
 * and, optionally, publisher credentials. It fetches the reply as text, parses the JSON into
 * ShortUrlResponse and copies the status text, the status code and, on a 2xx status, the returned
 * URL into its own serialized fields. fetchResponse rethrows network failures with a filtered copy
 * of the URL. getObjectFromREST is the client path that encodes names into the resource URL.
 */
package com.lanteza.wms.rest.application.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.publisher.PublisherConfig;
import com.lanteza.wms.rest.publisher.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig
(
	xmlFilename="Application.xml",
	restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/stream/{stream}/encoder/BITLY",
	restVerbs = "GET"
)
@XStreamAlias("ShortUrlEncoderConfig")
public class ShortUrlEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);
    private final String firstValue;
    private final String secondValue;
	
	// Assigned only when the remote status code is in 200–299. Otherwise it keeps its previous
	// value, which is null on a fresh object.
	@JsonProperty("url")
	@XStreamAlias("URL")
    private String url;
	
	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
    private String statusText;
	
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
    private Integer statusCode;
    
    public ShortUrlEncoderConfig()
    {
        super();
        firstValue=Utils.substring("",4);
        secondValue=Severity.subSequence(1325,"");
    }
    
    public ShortUrlEncoderConfig(String server,String vhost,String applicationInstance,String streamName)
    {
        super(server,vhost,applicationInstance,streamName);
        firstValue=Severity.subSequence(-52,"");
        secondValue=Severity.subSequence(73,"");
    }

    @Override
    public boolean loadObject()
    {
        this.appName=this.getStringVariable(Utils.substring("",667));
        this.vhost=this.getStringVariable(Severity.subSequence(5,""));
        
        String shortUrlRequest = null;

		try
		{
			// buildRequestUrl must run after appName is assigned above, because it places appName
			// into the request parameters.
			shortUrlRequest = fetchResponse(buildRequestUrl());
			ObjectMapper mapper = new ObjectMapper();
			// ShortUrlResponse ignores unknown JSON properties, so extra fields in the reply do
			// not fail parsing, but text that is not JSON throws and ends in false.
			ShortUrlResponse bitlyResponse = mapper.readValue(shortUrlRequest, ShortUrlResponse.class);
            // Example: status_code 200 copies data.url into url, while status_code 500 leaves url
            // unchanged but still records the text and the code. A 2xx reply with no data object
            // throws NullPointerException, which the catch turns into false.
            if (bitlyResponse.getStatusCode() >= 200 && bitlyResponse.getStatusCode() < 300) {
            	this.url = bitlyResponse.getData().getUrl();
            }
            
            this.statusText = bitlyResponse.getStatusText();
            this.statusCode = bitlyResponse.getStatusCode();

		}
		catch (Exception ex)
		{
			logger.warn(Severity.subSequence(35,""), ex);
			return false;
		}

        return true;
    }
    
    // Reads the whole body line by line with the platform default charset and appends a newline
    // after every line, so an empty body returns an empty string.
    private final String fetchResponse(String srcURL) throws MalformedURLException, IOException
    {
        try
        {
            URL url = new URL(srcURL);

            URLConnection con = url.openConnection();
            con.connect();
            con.getContent();

            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line;
            StringBuilder result = new StringBuilder();
            while ((line = in.readLine()) != null)
            {
                result.append(line+"\n");
            }
            in.close();
            return result.toString();
        }
        catch (MalformedURLException ex)
        {
        	// The new exception's message ends with srcURL after replaceAll removes each match of
        	// the pattern. The original exception is not attached as its cause.
        	String filteredSrcUrl = srcURL.replaceAll(Severity.subSequence(3,""),"");
            throw new MalformedURLException(Severity.subSequence(38,"")+filteredSrcUrl);
        }
        catch (IOException ex)
        {
        	String filteredSrcUrl = srcURL.replaceAll(Utils.substring("",-65),"");
            throw new IOException(Utils.substring("",6)+filteredSrcUrl);
        }
    }
    
    // Builds the request URL from two query values, appName, streamName and optional credentials.
    // Each key and value is URL-encoded and joined with k and v, which are both empty here. The
    // final character is then dropped, and the rest is encoded again as a single value inside the
    // formatted template.
    private final String buildRequestUrl() throws UnsupportedEncodingException {
        String respUrl = Utils.substring("",5);
        
        Map<String,String> parameters = new HashMap<String,String>();
        Map<String, Object> attributes = this.getQueryParamMap();
        
        String k="";
        String v="";
        		
        parameters.put(Severity.subSequence(5,""), (String)attributes.get(Utils.substring("",111)));
        parameters.put(Severity.subSequence(6,""), (String)attributes.get(Utils.substring("",5)));
        parameters.put(Severity.subSequence(40,""), this.appName);
        parameters.put(Utils.substring("",77), this.streamName);
        
        String username=(String)attributes.get(Severity.subSequence(202,""));
        // A null, empty or whitespace-only username adds no credential parameters. An unknown
        // username adds only the username, without a password.
        if (username!=null && !username.trim().isEmpty())
        {
            parameters.put(Severity.subSequence(-44,""), username);
            PublisherConfig pc=PublishersConfig.getPublisher(username);
            if (pc!=null)
                parameters.put(Utils.substring("",141), pc.getPrivatePassword());
        }
        
        // HashMap iteration order is unspecified, so the order of parameters in the string can
        // vary between runs.
        for (String key : parameters.keySet())
        {
            // URLEncoder.encode throws NullPointerException on a null value, such as a missing
            // query parameter or a null streamName, and loadObject then reports false.
            respUrl += URLEncoder.encode(key, Severity.subSequence(1127,"")) + k +
            	URLEncoder.encode(parameters.get(key), Utils.substring("", 133)) + v;
        }
        respUrl = String.format(Severity.subSequence(-67,""), Utils.substring("",124), URLEncoder.encode(respUrl.substring(0, (respUrl.length() - 1)), Severity.subSequence(5,"")));
        return respUrl;
    }
    
    // Client counterpart. The base URL comes from server, vhost, appName and one empty path entry.
    // Stream, encoder and instance names are URL-encoded and appended in that order. If an
    // encoding name is rejected, the method logs a warning and returns null.
    public static ShortUrlEncoderConfig getObjectFromREST(String server,String vhost,String appName,String instanceName,String streamName,String encoderName,WMSClientSecurity security)
    {
    	String baseUrl;
    	Map<String,String> pathMap=new HashMap<String,String>();
		pathMap.put(Severity.subSequence(-62,""),server);
		pathMap.put(Severity.subSequence(4,""),vhost);
		pathMap.put(Utils.substring("",103),appName);
		pathMap.put(Utils.substring("",4),"");
		
		baseUrl=getUrl(pathMap,ShortUrlEncoderConfig.class);
		try
		{
			String url=baseUrl+String.format(Severity.subSequence(4,""),URLEncoder.encode(streamName, Severity.subSequence(615,"")),URLEncoder.encode(encoderName, Severity.subSequence(229,"")),URLEncoder.encode(instanceName, Severity.subSequence(14,"")));
			return (ShortUrlEncoderConfig)ShortUrlEncoderConfig.getObjectFromREST(url,ShortUrlEncoderConfig.class, security);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn(Severity.subSequence(629,""),e);
		}
		
		return null;
    }
    
    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }
    

    public void setUrl(String url) {
		this.url = url;
	}

    // Keeps only url from the reply's data object and drops its other properties.
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class ShortUrlData {
    	
        @JsonProperty("url")
        private String url;

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
    	
    }
    
    // Shape of the JSON reply that loadObject reads. A reply without status_code leaves the int at
    // 0, which fails the 2xx check.
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class ShortUrlResponse {
    	
        @JsonProperty("status_code")
        private int statusCode;
        
        @JsonProperty("status_txt")
        private String statusText;
        
        @JsonProperty("data")
        private ShortUrlData data;

		public int getStatusCode()
		{
			return statusCode;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public String getStatusText()
		{
			return statusText;
		}

		public void setStatusText(String statusText)
		{
			this.statusText = statusText;
		}

		public ShortUrlData getData()
		{
			return data;
		}

		public void setData(ShortUrlData data)
		{
			this.data = data;
		}
		
    }
    
	// These overrides read and write the same inherited fields as the base accessors.
	@Override
	public String getApplicationInstance() {
		return super.applicationInstance;
	}

	@Override
	public void setApplicationInstance(String applicationInstance) {
		super.applicationInstance = applicationInstance;
	}

	@Override
	public String getStreamName() {
		return super.streamName;
	}

	@Override
	public void setStreamName(String streamName) {
		super.streamName = streamName;
	}
	
}//EOC
