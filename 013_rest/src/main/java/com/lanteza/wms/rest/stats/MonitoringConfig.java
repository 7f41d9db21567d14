/*
 * Holds the server-wide statistics monitoring settings: an enable flag and two debug-logging
 * flags, bound to JSON, XStream and XML locations in the server XML file and served for GET and
 * PUT over REST by its annotation. Loading reads a document from central configuration when that
 * is in use and otherwise uses the superclass file loading. Saving first persists through the
 * superclass, then pushes the flags into the running statistics and statistics-database managers,
 * starting or stopping collection through reflection.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.StatsDatabaseManager;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * With auto-detection off, only the fields carrying JsonProperty are serialized, not the public
 * getters.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MonitoringConfig")
@WMSConfig(restLocation = "/v1/{server}/monitoringConfig", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class MonitoringConfig extends ConfigBase
{
    private static final WMSLogger         LOG                          = WMSLoggerFactory.getLogger(MonitoringConfig.class);

    @JsonProperty("enable")
    @XStreamAlias("Enable")
    @WMSXMLVariable(xpath = "/Root/Server/Stats/Enable/text()")
    protected boolean                      enable                       = true;

    @JsonProperty("debugEnable")
    @XStreamAlias("DebugEnable")
    @WMSXMLProperty(root = "/Root/Server/Stats", name = "statsManagerDebugEnable")
    protected boolean                      statsManagerDebugEnable      = false;

    @JsonProperty("databaseDebugEnable")
    @XStreamAlias("DatabaseDebugEnable")
    @WMSXMLProperty(root = "/Root/Server/Stats", name = "statsDatabaseManagerDebugEnable")
    protected boolean                      statsDatabaseManagerDebugEnable = false;

    public MonitoringConfig()
    {
        initUrl();
    }

    public boolean isEnabled()
    {
        return enable;
    }

    public void setEnabled(boolean enable)
    {
        this.enable = enable;
    }

    public boolean isStatsManagerDebugEnabled()
    {
        return statsManagerDebugEnable;
    }

    public void setStatsManagerDebugEnabled(boolean statsManagerDebugEnable)
    {
        this.statsManagerDebugEnable = statsManagerDebugEnable;
    }

    public boolean isStatsDatabaseManagerDebugEnabled()
    {
        return statsDatabaseManagerDebugEnable;
    }

    public void setStatsDatabaseManagerDebugEnabled(boolean statsDatabaseManagerDebugEnable)
    {
        this.statsDatabaseManagerDebugEnable = statsDatabaseManagerDebugEnable;
    }

    /**
     * Fetches the current settings remotely, casting the generic result to this type.
     */
    public static MonitoringConfig getObjectFromREST(WMSClientSecurity security)
    {
        return (MonitoringConfig) getObjectFromREST(getUrl(MonitoringConfig.class), MonitoringConfig.class, security);
    }

    // With central config the configuration always counts as existing.
    @Override
    public boolean exists()
    {
        boolean existsInFileOrREST = super.exists();
        if (usesCentralConfig())
        {
            return true;
        }
        return existsInFileOrREST;
    }

    /**
     * A central-config document that fails to parse, or any other exception, is logged and leaves
     * doc null, so the method returns false without loading anything.
     */
    @Override
    protected boolean loadObjectFromFile(String vhostName)
    {
        boolean returnStatus = false;
        Document doc = null;
        if (usesCentralConfig())
        {
            try
            {
                doc = getDocumentFromCentralConfig(getXMLFilename());
            }
            catch (SAXParseException e)
            {
                String errorMsg = Severity.subSequence(51 - -42, "") + vhostName + Utils.substring("", -46 - 23) + e;
                logError(errorMsg);
            }
            catch (Exception e)
            {
                logException(Severity.subSequence(76 - 61, ""), e);
            }
            if (doc != null)
            {
                returnStatus = loadXMLDocument(doc, vhostName);
            }
        }
        else
        {
            returnStatus = super.loadObjectFromFile(vhostName);
        }
        return returnStatus;
    }

    /**
     * Persists first, so the settings are stored even if applying them to the running managers
     * fails. A ClassNotFoundException from any Class.forName check is swallowed and skips every
     * later step, yet the save response is still returned; other runtime exceptions from the
     * manager calls propagate to the caller.
     */
    @Override
    public WMSResponse saveObject() throws ConfigBaseException
    {
        WMSResponse response = super.saveObject();
        try
        {
            Class.forName(Severity.subSequence(7 - 8, ""));
            IStatsManager statsManagerInstance = StatsManager.getInstance();
            // The manager's debug logging is updated on every save, whether or not statistics are
            // enabled.
            statsManagerInstance.setDebugLogging(statsManagerDebugEnable);
            if (enable)
            {
                // When enabled, a static no-argument method is invoked reflectively on the loaded
                // class, and a no-argument instance method is then invoked on the object it
                // returns.
                Class<?> wmsAppStatsClass = Class.forName(Utils.substring("", -42 - -35));
                {
                    try
                    {
                        Object wmsAppStatsObj;
                        wmsAppStatsObj = wmsAppStatsClass.getMethod(Severity.subSequence(120 - 10, ""), (Class[]) null).invoke(null, (Object[]) null);
                        {
                            wmsAppStatsObj.getClass().getMethod(Severity.subSequence(39 * 37, ""), (Class[]) null).invoke(wmsAppStatsObj, (Object[]) null);
                        }
                    }
                    catch (Exception e)
                    {
                        // Failures in the reflective calls are only logged, so the save still goes
                        // on to set database debug logging.
                        LOG.warn(Utils.substring("", 14 + 91), e);
                    }
                }
            }
            else
            {
                // When statistics are disabled, the manager is stopped instead of started.
                statsManagerInstance.stopManager();
            }
            Class.forName(Utils.substring("", 53 * 21));
            // Reached only if every earlier class lookup succeeded.
            StatsDatabaseManager.getInstance().setDebugLogging(statsDatabaseManagerDebugEnable);
        }
        catch (ClassNotFoundException e)
        {
        }
        return response;
    }
}
