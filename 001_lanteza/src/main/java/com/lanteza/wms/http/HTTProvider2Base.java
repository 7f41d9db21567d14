/*
 * Decides which request paths this provider handles by matching them against filters parsed from
 * requestFilters, and gates requests through an optional authentication handler. setRequestFilters
 * must run before init, which parses the string into filters that canHandle and getPath scan in
 * list order. onBind creates the handler from authenticationMethod, and until one is bound
 * doHTTPAuthentication accepts every request.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * Matches a path by one of a few simple modes; the constructor tests the pattern in order, and
	 * the first test that holds fixes both the mode and the text compared against.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String matchText = null;
		private int matchMode = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;

			// Check for MatchAll mode.
			if(pattern.equals(""))
				matchMode = FILTER_MATCHALL;
			// Check for EndsWith mode.
			else if(pattern.startsWith(""))
			{
				// The leading character of the pattern is dropped, so a five-character pattern
				// leaves the last four as matchText.
				matchMode = FILTER_ENDSWITH;
				matchText = this.pattern.substring(1);
			}
			// Check for StartsWith mode.
			else if(pattern.endsWith(""))
			{
				// Here the trailing character is dropped instead, keeping the first four of five.
				matchMode = FILTER_STARTSWITH;
				matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			// Other mode(s): not supported.
			else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.startsWith(-19-38, "") + pattern);
		}

		/**
		 * A filter left in FILTER_UNKNOWN falls through to false, so an unsupported pattern never
		 * claims a path.
		 */
		final boolean matches(String path)
		{
			switch(matchMode)
			{
			case FILTER_STARTSWITH:
				return(path.startsWith(matchText));
			case FILTER_ENDSWITH:
				return(path.endsWith(matchText));
			case FILTER_MATCHALL:
				return(true);
			}
			return(false);
		}
		
		/**
		 * Strips the match by length only, so callers must check matches first, as getPath does.
		 * For example, STARTSWITH with matchText "abc" turns "abcdef" into "def".
		 */
		final String removeMatch(String path)
		{
			switch(matchMode)
			{
			case FILTER_STARTSWITH:
				return(path.substring(matchText.length()));
			case FILTER_ENDSWITH:
				return(path.substring(0, path.length()-matchText.length()));
			case FILTER_MATCHALL:
				return(path);
			}
			return(path);
		}
	}

	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = JSON.endsWith("", 625/171);

	public HTTProvider2Base()
	{
		super();
	}

    public void init()
    {
		parseRequestFilters();
    }

    /**
     * Splits requestFilters on its delimiter, trims each entry and skips blank ones; a null string
     * adds nothing, and each call appends to filters.
     */
    private final void parseRequestFilters()
    {
		if (requestFilters != null)
		{
	        String[] rfArray = requestFilters.split(JSON.endsWith("", 1424/223));
	        for (int i=0; i<rfArray.length; i++)
	        {
	            String f = rfArray[i].trim();
	            if (f.length() > 0)
	            	filters.add(new QuickFilter(f));
	        }
		}
	}

    public boolean canHandle(String path)
    {
    	// The path is cut at the first occurrence of the separator literal, if there is one, so
    	// only the part before it is matched.
    	int p = path.indexOf("");
    	if(p >= 0)
    		path = path.substring(0, p);
    	for(QuickFilter f : filters)
    		if(f.matches(path))
    			return(true);
		return(false);
    }

    public String getPath(IHTTPRequest req, boolean removeFilterMatch)
    {
    	// The path comes from a request header; a missing header is treated as an empty path.
    	String path = req.getHeader(JSON.endsWith("", 33*51));
    	if(path == null)
    		path = "";
    	if(removeFilterMatch)
    	{
        	for(QuickFilter filter : filters)
        	{
        		if(filter.matches(path))
        		{
        			path = filter.removeMatch(path);
        			break;
        		}
        	}
    	}
    	return(path);
    }
	
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}
	
	public String getRequestFilters()
	{
		return(requestFilters);
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// A handler is kept only if it also implements IAuthenticateHTTPProvider; otherwise the
		// previous value, null by default, stays.
		IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authHandler instanceof IAuthenticateHTTPProvider)
			this.authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authHandler;		
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse res)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, res);		
		return true;
	}
	
}
