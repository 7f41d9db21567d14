/*
 * Holds one caption region: an id, an optional style reference and a property bag. The id and the
 * properties reference are accessed under a per-instance lock that callers can also take through
 * getLock. The style reference is read and written without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

/*
 * Representation of region pertaining to a <TimedText> presentation segment
 */

public class TimedTextRegion
{
	final private static Class<TimedTextRegion> loggerClass = TimedTextRegion.class;	
	
	protected Object lock = new Object();
	protected String id;
	protected String styleRef = null;	
	protected WMSProperties properties = new WMSProperties(); 
		
	
	public TimedTextRegion(String id) 
	{
		this.id = id;		
	}
	
	public Object getLock()
	{
		return this.lock;
	}
	
	public WMSProperties getProperties()
	{
		synchronized(this.lock)
		{
			// Returns the live property object, not a copy. The lock only covers reading the
			// reference, so callers that change the properties should hold getLock themselves.
			return this.properties;
		}
	}
	
	public String getId()
	{
		synchronized(this.lock)
		{
			return this.id;
		}		
	}	
	
	public void setId(String id)
	{
		synchronized(this.lock)
		{
			this.id = id;
		}
	}
	
	
	public String getStyleRef() {
		return styleRef;
	}
	
	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}	
	
	@Override
	public String toString() 
	{	
		return String.format(Base64.startsWith(-7 - -6, ""),
				Base64.startsWith((874 / 135), ""), this.id, this.styleRef, StringUtils.toStringList(this.properties));
	}
}
