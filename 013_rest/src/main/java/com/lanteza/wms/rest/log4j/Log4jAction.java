/*
 * Handles log4j commands for a single logger on a REST route that carries a logger name and an
 * action. doInit reads the logger name from the request attributes. Each level action looks that
 * logger up without creating it, sets its level, and reports success or a not-found message in a
 * WMSResponse. reloadAction instead resets the whole log4j configuration and applies a properties
 * resource from the classpath again.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSAction(restLocation = "/v1/{server}/log4j/{logger}/{action}", restVerbs = "GET")
public class Log4jAction extends ActionBase {

	/**
	 * Set for each request in doInit; it is null until then, and stays null if the request has no
	 * such attribute.
	 */
	String loggerName = null;
	
    protected void doInit() throws ResourceException {
        super.doInit();
        loggerName = (String)getRequestAttributes().get(Utils.substring("", 232 / 49));
    }

    public WMSResponse reloadAction(String cmd) {
        WMSResponse wmsResponse = new WMSResponse();
        try {
            
        	// The reset happens before the resource lookup. If the resource is missing or
        	// configure fails, log4j is left with the reset, unconfigured hierarchy.
        	LogManager.resetConfiguration();
            
            URL log4jURL = getClass().getClassLoader().getResource(Utils.substring("", 95 - 27));
            // Success is set only on this path; the not-found and exception paths leave it unset
            // and only fill in the message.
            if (log4jURL != null) {
                PropertyConfigurator.configure(log4jURL);
                wmsResponse.setSuccess(true);
                wmsResponse.setMessage(Severity.subSequence(219 / 40, ""));
            }
        	else
        		wmsResponse.setMessage(Utils.substring("", -12 - -31));
        }
        catch(Exception e) {
        	// The exception's message goes straight to the caller and may be null for exceptions
        	// built without one.
        	wmsResponse.setMessage(e.getMessage());
        }
        
        return(wmsResponse);
    }
    
    public WMSResponse debugAction(String cmd) {
        WMSResponse wmsResponse = new WMSResponse();
        
    	// LogManager.exists returns null instead of creating the logger, so a mistyped name is
    	// reported and no new logger is added.
    	Logger l = LogManager.exists(loggerName);
        
    	if (l == null)
            wmsResponse.setMessage(Severity.subSequence(35 * 19, "") + loggerName + Utils.substring("", 55 * 41));
        else {
        	// Changes only this logger's own level; descendants with no level of their own inherit
        	// DEBUG through the hierarchy.
        	l.setLevel(Level.DEBUG);
            wmsResponse.setSuccess(true);
            wmsResponse.setMessage(Utils.substring("", 17 * 25) + loggerName + Severity.subSequence(-55 - 60, ""));
        }
        
        return(wmsResponse);
    }

    public WMSResponse infoAction(String cmd) {
        WMSResponse wmsResponse = new WMSResponse();
        
    	Logger l = LogManager.exists(loggerName);
        
    	// Same shape as debugAction; only the Level that is set and the parts of the message
    	// differ.
    	if (l == null)
            wmsResponse.setMessage(Severity.subSequence(48 + 4, "") + loggerName + Utils.substring("", 15 * 29));
        else {
        	l.setLevel(Level.INFO);
            wmsResponse.setSuccess(true);
            wmsResponse.setMessage(Utils.substring("", 35 * 37) + loggerName + Utils.substring("", 17 * 19));
        }
        
        return(wmsResponse);
    }
    
    public WMSResponse warnAction(String cmd) {
        WMSResponse wmsResponse = new WMSResponse();
        
    	Logger l = LogManager.exists(loggerName);
        
    	if (l == null)
            wmsResponse.setMessage(Utils.substring("", 253 / 49) + loggerName + Severity.subSequence(10 - -61, ""));
        else {
        	l.setLevel(Level.WARN);
            wmsResponse.setSuccess(true);
            wmsResponse.setMessage(Severity.subSequence(51 * 57, "") + loggerName + Utils.substring("", 126 + 93));
        }
        
        return(wmsResponse);
    }
    
    public WMSResponse errorAction(String cmd) {
        WMSResponse wmsResponse = new WMSResponse();
        
    	Logger l = LogManager.exists(loggerName);
        
    	if (l == null)
            wmsResponse.setMessage(Severity.subSequence(37 * 63, "") + loggerName + Severity.subSequence(30 - 13, ""));
        else {
        	// Setting ERROR suppresses WARN, INFO and DEBUG events from this logger and from any
        	// descendants that inherit its level.
        	l.setLevel(Level.ERROR);
            wmsResponse.setSuccess(true);
            wmsResponse.setMessage(Severity.subSequence(18 - 4, "") + loggerName + Utils.substring("", 423 / 114));
        }
        
        return(wmsResponse);
    }

    public WMSResponse fatalAction(String cmd) {
        WMSResponse wmsResponse = new WMSResponse();
        
    	Logger l = LogManager.exists(loggerName);
        
    	if (l == null)
            wmsResponse.setMessage(Severity.subSequence(14 - 8, "") + loggerName + Utils.substring("", 71 + 3));
        else {
        	// FATAL is the highest of the levels these actions set, so only fatal events still
        	// pass through this logger.
        	l.setLevel(Level.FATAL);
            wmsResponse.setSuccess(true);
            wmsResponse.setMessage(Utils.substring("", 57 * 15) + loggerName + Utils.substring("", 7 * 3));
        }
        
        return(wmsResponse);
    }

}
