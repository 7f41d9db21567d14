/*
 * Builds a snapshot of every logger log4j currently knows, with its effective level, to be
 * serialised as a list of loggers. loadObject clears the list and refills it on each call, so the
 * object reflects the hierarchy as it was at the last load.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSAction(restLocation = "", restVerbs = "GET")
@XStreamAlias("loggers")
public class Log4js extends ConfigBase {

    @JsonProperty("loggers")
    @XStreamImplicit(itemFieldName = "logger")
    private List<WMSLoggerConfig> loggers = null;
	
    public Log4js() {
    	loggers = new ArrayList<WMSLoggerConfig>();
    }
	
    public boolean loadObject() {
        // Cleared first so that repeated loads do not pile up duplicate entries.
        loggers.clear();

        // getCurrentLoggers does not include the root logger, so root never appears in the list.
        Enumeration<Logger> e = LogManager.getCurrentLoggers();
        while(e.hasMoreElements()) {
        	Logger l = (Logger)e.nextElement();
        	Level lv = l.getLevel();
        	Category cg = l.getParent();
        	// walk up the hierarchy to find the effective level
        	while(lv == null && cg != null) {
        		lv = cg.getLevel();
        		cg = cg.getParent();
        	}
        	
        	// Example: a.b.c has no level, its parent a.b has no level, and a is set to WARN, so
        	// a.b.c reports WARN. The fallback string is used only when no ancestor has a level.
        	if (lv == null)
        		loggers.add(new WMSLoggerConfig(l.getName(), Utils.substring("", 5 * 9)));
        	else
        		loggers.add(new WMSLoggerConfig(l.getName(), lv.toString()));
        }
        return(true);
    }
	
    /**
     * A plain name and level pair, used as each element of the list.
     */
    public static class WMSLoggerConfig extends ConfigBase {

        @JsonProperty("name")
        public String name;
        @JsonProperty("logLevel")
        public String logLevel;

        public WMSLoggerConfig(String name, String logLevel) {
            this.name = name;
            this.logLevel = logLevel;
        }
    }
    
}
