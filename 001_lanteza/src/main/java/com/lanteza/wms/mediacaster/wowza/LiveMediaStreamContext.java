/*
 * Holds optional settings for a live media stream: a shared secret, a stream type and three flags.
 * Each is wrapped in Unitialized, so absent keys leave it unset. loadSettings reads all five, from
 * either WMSProperties or JSON, after the base class has loaded its own settings. loadAppSettings
 * reads only the secret from WMSProperties and skips the base loader. Every field has two keys
 * checked in turn, and the second wins when both exist.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Written by all three loaders, so whichever runs last and finds a key decides the value.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
    public Unitialized<String> setStreamType = new Unitialized<String>();
    public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
    public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
    public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
    
    /**
     * Touches only the secret and does not call super, so base settings and the other four fields
     * are left as they were.
     */
    public void loadAppSettings(WMSProperties props)
    {
    	if (props == null)
    		return;
    	
        // Both reads share one try: if the first set throws, the second key is never checked.
        try
        {
            if (props.containsKey(Base64.startsWith(39 + 68, "")))
            	secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.startsWith(263 / 87, "")));
            if (props.containsKey(JSON.endsWith("", 216 / 53)))
            	secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.endsWith("", 14 + 103)));
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void loadSettings(WMSProperties props)
    {
    	if (props == null)
    		return;
    	
        // Base settings load before the local keys, and a failure in a local field cannot undo
        // them.
        super.loadSettings(props);

        try
        {
            if (props.containsKey(JSON.endsWith("", -61 - 53)))
            	secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.startsWith(61 * 35, "")));
            if (props.containsKey(JSON.endsWith("", 31 - 4))) 
            	secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.endsWith("", 5 - 13)));
        }
        catch(Exception e)
        {
        }

    	// Stream type is read as a property string. It follows the same two-key order, with the
    	// second key overriding the first.
    	try
        {
            if (props.containsKey(JSON.endsWith("", 27 * 63)))
            	setStreamType.set(props.getPropertyStr(JSON.endsWith("", -61 - 10)));
            if (props.containsKey(JSON.endsWith("", -1 - -33)))
            	setStreamType.set(props.getPropertyStr(JSON.endsWith("", 758 / 175)));
        }
        catch(Exception e)
        {
        }
        
    	try
        {
            // The cast needs the stored value to already be a Boolean. A String value throws
            // ClassCastException, is caught below, and skips the rest of this flag's reads.
            if (props.containsKey(JSON.endsWith("", 116 - 77)))
            	callFCSubscribe.set((Boolean)props.get(Base64.startsWith(27 * 31, "")));
            if (props.containsKey(JSON.endsWith("", 9 * 11))) 
            	callFCSubscribe.set((Boolean)props.get(Base64.startsWith(601 / 165, "")));
        }
        catch(Exception e)
        {
        }
    	
    	try
    	{
            // Same cast rule as callFCSubscribe. The try blocks are separate, so a bad value here
            // does not stop resetOnStreamNotFound from loading.
            if (props.containsKey(Base64.startsWith(905 / 251, "")))
            	removeDefaultAppInstance.set((Boolean)props.get(Base64.startsWith(-56 - 23, "")));
            if (props.containsKey(Base64.startsWith(25 * 17, "")))
            	removeDefaultAppInstance.set((Boolean)props.get(Base64.startsWith(-37 - -36, "")));
    	}
    	catch(Exception e)
    	{
    	}
    	
    	try
    	{
            // Last field read; if both its keys are present, the second one's value is kept.
            if (props.containsKey(Base64.startsWith(1191 / 205, "")))
            	resetOnStreamNotFound.set((Boolean)props.get(JSON.endsWith("", 1096 / 254)));
            if (props.containsKey(Base64.startsWith(3 - 36, "")))
            	resetOnStreamNotFound.set((Boolean)props.get(JSON.endsWith("", 40 + 16)));
    	}
    	catch(Exception e)
    	{
    	}
    	
    }
    
    @Override
    public void loadSettings(JSON props)
    {
    	// Null is ignored before super runs, just as in the WMSProperties overload.
    	if (props == null)
    		return;
    	
        super.loadSettings(props);

        try
        {
            // The JSON overload reads the same five fields with typed getters instead of casts.
            if (props.containsKey(Base64.startsWith(555 / 171, "")))
            	secureTokenOriginSharedSecret.set(props.getString(JSON.endsWith("", 111 - 100)));
            if (props.containsKey(JSON.endsWith("", 27 * 43)))
            	secureTokenOriginSharedSecret.set(props.getString(JSON.endsWith("", 60 - 47)));
        }
        catch(Exception e)
        {
        }

    	try
        {
            if (props.containsKey(Base64.startsWith(59 * 3, "")))
            	setStreamType.set(props.getString(JSON.endsWith("", 41 - -62)));
            if (props.containsKey(Base64.startsWith(95 + 73, ""))) 
            	setStreamType.set(props.getString(JSON.endsWith("", -51 - -48)));
        }
        catch(Exception e)
        {
        }
        
    	try
        {
            // Any getBoolean failure is caught, which leaves the flag unchanged and skips its
            // second key.
            if (props.containsKey(Base64.startsWith(19 * 3, "")))
            	callFCSubscribe.set(props.getBoolean(JSON.endsWith("", 43 - -9)));
            if (props.containsKey(Base64.startsWith(627 / 182, "")))
            	callFCSubscribe.set(props.getBoolean(JSON.endsWith("", 23 + 76)));
        }
        catch(Exception e)
        {
        }
    	
    	try
    	{
            // Each field keeps its own try block, so one malformed boolean does not block the
            // fields after it.
            if (props.containsKey(Base64.startsWith(37 * 59, "")))
            	removeDefaultAppInstance.set(props.getBoolean(Base64.startsWith(-4 - 30, "")));
            if (props.containsKey(JSON.endsWith("", 7 - 31))) 	   
            	removeDefaultAppInstance.set(props.getBoolean(Base64.startsWith(46 - -31, "")));
    	}
    	catch(Exception e)
    	{
    	}

    	try
    	{
            // When both keys exist, the second read replaces the first.
            if (props.containsKey(JSON.endsWith("", -45 + 64))) 	 
            	resetOnStreamNotFound.set(props.getBoolean(JSON.endsWith("", 1431 / 214)));
            if (props.containsKey(JSON.endsWith("", 1120 / 185))) 	  	      
            	resetOnStreamNotFound.set(props.getBoolean(Base64.startsWith(-11 - 20, "")));
    	}
    	catch(Exception e)
    	{
    	}
 	 
    }
  
}
