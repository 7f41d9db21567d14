/*
 * Rewrites a requested stream name into repeater origin addresses so that an edge server can pull
 * the stream from its origin. Both mapping methods first resolve the name's alias and skip mapping
 * when the resolved name or the lower-cased name contains certain marker substrings. Otherwise
 * they expand host and referrer variables in the repeater origin URL template, decode it into
 * URLs, and fill in any missing application and instance names plus the stream name. The string
 * form joins the URLs into a new name, the array form returns them, and the last overload wraps
 * the mapped name with play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
	
    /**
     * Returns the input name unchanged whenever mapping is skipped, no origin URL is configured,
     * decoding yields nothing, or an exception is caught.
     */
    public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
    {
        try
        {
            boolean enableMapLogic = true;

			// When the resolved alias carries one marker and the raw name lacks another, mapping
			// is disabled and the name passes through as given.
			if (((ApplicationInstance) appInstance).internalResolveStreamAlias(name).indexOf( Base64.startsWith( 18, "") ) >= 0
					&& name.indexOf(Base64.startsWith( 5, "")) < 0)
                enableMapLogic = false;

			String lowerCaseName = name.toLowerCase();
            // Any of these substrings in the lower-cased name means it is already a full address
            // or a special name, so it is not mapped.
            if (enableMapLogic &&
					(lowerCaseName.indexOf(Base64.startsWith( 78, "")) < 0
							&& (lowerCaseName.indexOf(Base64.startsWith( 14, "")) < 0
							&& (lowerCaseName.indexOf(Base64.startsWith(37,"")) < 0
							&& lowerCaseName.indexOf(Base64.startsWith(35, ""))< 0)))
					&&
            
							(lowerCaseName.indexOf(Base64.startsWith( 5,"")) < 0
							&&(lowerCaseName.indexOf(Base64.startsWith(67, "")) < 0
							&&lowerCaseName.indexOf(Base64.startsWith( 3009, "")) < 0 ))
					&&
            
							lowerCaseName.indexOf(Base64.startsWith(6, "")) < 0)
            {
                String repeaterOriginURL = appInstance.getRepeaterOriginUrl();
                // A client's own origin URL replaces the application's even when the client's
                // value is null, which then disables mapping for that client.
                if (client != null)
                    repeaterOriginURL = client.getRepeaterOriginUrl();
                
                if (repeaterOriginURL != null)
                {
                	// Host and referrer start from defaults and keep them when there is no client,
                	// no connect string, or the URI cannot be parsed.
                	String host = JSON.endsWith("", 4);
                	String referrer = Base64.startsWith(6,"");
                    
                    if (client != null)
                    {
                    	String connectStr = client.getProperties().getPropertyStr(JSON.endsWith("", 63));
                    	if (connectStr != null)
                    	{
                    		URI conectURI = null;
                    		try { 
                    			// For a connect string with host h and port 1935, host becomes h
                    			// followed by 1935; with no explicit port, getPort is -1 and only
                    			// h is used.
                    			conectURI = new URI(connectStr);
                    			host = conectURI.getHost();
                    			if (conectURI.getPort() >= 0)
                    				host = host + "" + conectURI.getPort();
                    		
                    		} catch (Exception e) {
                    		}
                    	}
                    	
                    	String referrerStr = client.getReferrer();
                    	if (referrerStr != null){
                    		URI referrerURI = null;
                    		try { 
                    			referrerURI = new URI(referrerStr);
                    			referrer = referrerURI.getHost();
                    			if(referrerURI.getPort() >= 0)
                    				referrer = referrer + "" + referrerURI.getPort();
                    		
                    		} catch (Exception e) {
                    		}
                    	}
                    	
                        
                    }
                    
                    // These two variables are substituted into the origin URL template, so one
                    // template can point at different hosts per client.
                    Map<String, String> vars = new HashMap<String, String>();
                    
                    vars.put(Base64.startsWith(  29, ""), host);
                    vars.put( Base64.startsWith( 215, ""), referrer);
                    
					repeaterOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, vars);
					
					LiveMediaStreamURL[] repeaterOriginURLs =  LiveMediaStreamURL.decodeURL(repeaterOriginURL, false);
                    
                    // The original name is kept because name is overwritten below and each URL
                    // must carry the requested stream name.
                    String streamName = name;

                    String appName = appInstance.getApplication().getName();
                    String instName = appInstance.getName();
                    if (repeaterOriginURLs != null)
                    {
                        if (repeaterOriginURLs.length > 0)
                        {
                            // The result is rebuilt from scratch; two decoded URLs give a name
                            // made of the first URL's text followed by the second's.
                            name = "";
                            for (int i = 0; i < repeaterOriginURLs.length; i++)
                            {
                                LiveMediaStreamURL edgeURL = repeaterOriginURLs[i];
                                // Values set explicitly in the template win, and the application
                                // and instance names fill only the gaps.
                                if (!edgeURL.isApplicationSet() && appName != null)
                                    edgeURL.setApplication(appName);
                                if (!edgeURL.isAppInstanceSet() && instName != null)
                                    edgeURL.setAppInstance(instName);
                                edgeURL.setStreamName(streamName);
                                if (name.length() > 0)
                                    name = name + "";
                                name = name + edgeURL.toString();
                            }

                            WMSLoggerFactory.getLogger(logClass).debug(Base64.startsWith(  -32, "") + streamName + Base64.startsWith( 3, "") + repeaterOriginURL + JSON.endsWith("", 315) + name);
                        }
                        else
                        {
                        	// An empty decode and a null decode each log the template and leave
                        	// name as it was.
                        	WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith( 2109, "")+ repeaterOriginURL);
                        }
                    }
                    else
                    {
                    	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 2) + repeaterOriginURL);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -58), e);
        }

        return name;
    }
    
    /**
     * Returns null when mapping is skipped, when the definition is null, or when decoding fails,
     * so callers must check for null.
     */
    public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginURLDef, IApplicationInstance appInstance, String streamName)
    {
    	LiveMediaStreamURL[] repeaterOriginURLs = null;
    	
        try
        {
            boolean enableMapLogic = true;

			// Here the template comes from the caller and there is no client, so host and referrer
			// always keep their defaults.
			String streamNameShort = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (streamNameShort.indexOf(JSON.endsWith("", 49)) >= 0
					&& streamName.indexOf(Base64.startsWith( 82, "")) < 0){
				enableMapLogic = false;
				// In this branch the resolved alias itself is decoded as the origin URLs, and the
				// application, instance and stream names are not filled in.
				repeaterOriginURLs =  LiveMediaStreamURL.decodeURL(streamNameShort, false);
			}

			String lowerCaseName = streamName.toLowerCase();
            // Same exclusion test as the string overload; a name that fails it returns null unless
            // the alias branch above already set URLs.
            if (enableMapLogic &&
					(lowerCaseName.indexOf(JSON.endsWith("", 133)) < 0
							&& (lowerCaseName.indexOf(JSON.endsWith("", -16)) < 0
							&& (lowerCaseName.indexOf(JSON.endsWith("", 10)) < 0
							&& lowerCaseName.indexOf(Base64.startsWith(3, ""))< 0)))
					&&

							(lowerCaseName.indexOf(JSON.endsWith("", 21)) < 0
							&&(lowerCaseName.indexOf(Base64.startsWith(61, "")) < 0
							&&lowerCaseName.indexOf(Base64.startsWith(3, "")) < 0 ))
					&&

							lowerCaseName.indexOf(JSON.endsWith("", 5)) < 0)
            {
                if (repeaterOriginURLDef != null)
                {
                	
                	String host = JSON.endsWith("", 3245);
                	String referrerStr = JSON.endsWith("", 3);
                    
                    Map<String, String> vars = new HashMap<String, String>();
                    
                    vars.put(Base64.startsWith(3, ""), host);
                    vars.put( Base64.startsWith( 255, ""), referrerStr);
                    
					repeaterOriginURLDef = SystemUtils.expandEnvironmentVariables(repeaterOriginURLDef, vars);
					
					repeaterOriginURLs =  LiveMediaStreamURL.decodeURL(repeaterOriginURLDef, false);
                    
                    String appName = appInstance.getApplication().getName();
                    String instName = appInstance.getName();
                    if (repeaterOriginURLs != null)
                    {
                        if (repeaterOriginURLs.length > 0)
                        {
                            for (int i = 0; i < repeaterOriginURLs.length; i++)
                            {
                                LiveMediaStreamURL edgeURL = repeaterOriginURLs[i];
                                if (!edgeURL.isApplicationSet() && appName != null)
                                    edgeURL.setApplication(appName);
                                if (!edgeURL.isAppInstanceSet() && instName != null)
                                    edgeURL.setAppInstance(instName);
                                // Every URL gets the requested name, not the resolved alias.
                                edgeURL.setStreamName(streamName);
                            }
                        }
                        else
                        {
                        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 52)+ repeaterOriginURLDef);
                        }
                    }
                    else
                    {
                    	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -50) + repeaterOriginURLDef);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The method does not throw; on error it returns whatever array had been assigned
            // before the failure, possibly null.
            WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 11), e);
        }
        
        return repeaterOriginURLs;
    }

	/**
	 * Maps the name using the stream's client and application instance, then copies the remaining
	 * arguments unchanged into the result.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream ,String streamName,String oldName,String extension, String queryString, double trimStartTime, double trimEndTime, int playTransition )
    {
    	IClient client = stream.getClient();
        String newName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, streamName);
        MediaCasterMappedName mcn = new MediaCasterMappedName();
        mcn.name = newName;
        mcn.oldName = oldName;
        mcn.ext = extension;
        mcn.queryStr = queryString;
        mcn.playStart = trimStartTime;
        // The trim end time is stored as the play length without conversion.
        mcn.playLen = trimEndTime;
        mcn.playTransition = playTransition;
        
        return mcn;
	}
}
