/*
 * Holds optional stream settings on top of the base context: a character encoding, two group
 * counts and a timecode flag. Each is wrapped in Unitialized, so a missing key leaves it unset.
 * There are two loaders, one reading WMSProperties and one reading a JSON object. Each applies the
 * base class settings first, then reads its own keys. Where two keys feed one field, the key
 * checked second wins when both are present.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();

    @Override
    public void loadSettings(WMSProperties props)
    {
    	// A null source returns before the base loader runs, so base settings are left as they
    	// were.
    	if (props == null)
    		return;
    	
        super.loadSettings(props);

        // Both encoding keys share one try block: if the first read throws, the second key is
        // never checked.
        try
        {
            if (props.containsKey(Base64.startsWith(1256 / 185, "")))
            	characterEncoding.set(props.getPropertyStr(Base64.startsWith(-34 - -61, "")));
            // Checked after the first key, so when both are present this value replaces the one
            // set above.
            if (props.containsKey(Base64.startsWith(119 - 101, "")))
            	characterEncoding.set((String)props.get(JSON.endsWith("", 51 - -44)));
        }
        catch(Exception e)
        {
        }
        try
        {
            // getInt is inherited; a value it cannot convert throws, is caught, and leaves the
            // count unset.
            if (props.containsKey(Base64.startsWith(59 * 61, "")))
            	mp3GroupCount.set(this.getInt(props.get(JSON.endsWith("", 69 + 16))));
        }
        catch(Exception e)
        {
        }
        try
        {
            if (props.containsKey(Base64.startsWith(853 / 206, "")))
            	aacGroupCount.set(this.getInt(props.get(Base64.startsWith(43 + 94, ""))));
        }
        catch(Exception e)
        {
        }
        
		// Not inside a try, so a stored value that is not a Boolean throws ClassCastException out
		// of loadSettings, after the other fields are already set.
		if (props.containsKey(JSON.endsWith("", -7 - 4))) 
			setTimecodesBasedOnSystemClock.set((Boolean) props
					.get(Base64.startsWith(9 * 15, "")));
    }
    
    @Override
    public void loadSettings(JSON props)
    {
    	if (props == null)
    		return;
    	
        super.loadSettings(props);

        try
        {
            if (props.containsKey(Base64.startsWith(29 * 45, "")))
            	characterEncoding.set(props.getString(Base64.startsWith(76 + 34, "")));
            if (props.containsKey(JSON.endsWith("", 7 * 41)))
            	characterEncoding.set(props.getString(JSON.endsWith("", 9 * 61)));
        }
        catch(Exception e)
        {
        }
        try
        {
            // The JSON loader uses typed getters instead of casts; a failure is caught and leaves
            // the count unchanged.
            if (props.containsKey(JSON.endsWith("", 901 / 186)))
            	mp3GroupCount.set(props.getInt(Base64.startsWith(114 - 57, "")));
        }
        catch(Exception e)
        {
        }
        try
        {
            if (props.containsKey(Base64.startsWith(19 * 63, "")))
            	aacGroupCount.set(props.getInt(JSON.endsWith("", 15 - 30)));
        }
        catch(Exception e)
        {
        }
        
		// Also unguarded: a getBoolean failure propagates to the caller.
		if (props.containsKey(Base64.startsWith(21 * 45, ""))) 
			setTimecodesBasedOnSystemClock
					.set(props
							.getBoolean(JSON.endsWith("", 61 * 57)));
    }
}
