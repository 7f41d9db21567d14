/*
 * Exposes the server's heap size and garbage collector settings as a GET/PUT REST resource and as
 * an XML document. The two editable values are bound by XPath to the Tune.xml file. The two
 * "Current" values are worked out in loadObject from the bootstrap tuning config and the detected
 * system tuning info, and have no setters. After computing them, loadObject hands off to the base
 * class load.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.bootstrap.BootstrapTuningConfig;
import com.lanteza.wms.bootstrap.BootstrapTuningResult;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(restLocation="/v1/{server}/server/tune",restVerbs="GET,PUT", xmlFilename="Tune.xml")
public class ServerTuneConfig extends ConfigBase
{
	@JsonProperty("heapSize")
	@XStreamAlias("HeapSize")
	@WMSXMLVariable(xpath="/Root/Tune/HeapSize/text()")
	protected String heapSize;
	
	/**
	 * Has no XPath binding and no setter; loadObject is the only thing in this class that assigns
	 * it, and it stays 0 if any bootstrap lookup returns null.
	 */
	@JsonProperty("heapSizeCurrent")
	@XStreamAlias("HeapSizeCurrent")
	protected long heapSizeCurrent;

	@JsonProperty("garbageCollector")
	@XStreamAlias("GarbageCollector")
	@WMSXMLVariable(xpath="/Root/Tune/GarbageCollector/text()")
	protected String garbageCollector;

	@JsonProperty("garbageCollectorCurrent")
	@XStreamAlias("GarbageCollectorCurrent")
	protected String garbageCollectorCurrent;

	public String getHeapSize()
	{
		return heapSize;
	}

	public void setHeapSize(String heapSize)
	{
		this.heapSize = heapSize;
	}
	
	public long getHeapSizeCurrent()
	{
		return heapSizeCurrent;
	}
	
	public String getGarbageCollector()
	{
		return garbageCollector;
	}

	public void setGarbageCollector(String garbageCollector)
	{
		this.garbageCollector = garbageCollector;
	}
	
	public String getGarbageCollectorCurrent()
	{
		return garbageCollectorCurrent;
	}
	
	public ServerTuneConfig()
	{
		initUrl();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// Always false, so this resource never reports warnings.
		return false;
	}

	@Override
	public boolean loadObject()
	{
		try
		{
			// If this class lookup fails, the catch only logs a warning, the current values are
			// left unchanged, and the base load still runs.
			Class.forName(Utils.substring("", 11 * 61));
				
			// Each of the three bootstrap lookups may return null, and the chain stops at the
			// first null without touching the current fields.
			BootstrapTuningConfig config=Bootstrap.getTuningConfig();
			if (config!=null)
			{
				BootstrapSystemTuningInfo systemInfo=BootstrapSystemTuningInfo.getSystemTuningInfo();
				if (systemInfo!=null)
				{
					BootstrapTuningResult res=BootstrapTuningResult.calculateTuning(systemInfo, config);
					if (res!=null)
					{
						heapSizeCurrent=res.getHeapSize();
						garbageCollectorCurrent=res.getGCStr();
					}
				}
			}
		}
		catch(ClassNotFoundException e)
		{
			log.warn(Utils.substring("", 20 - 57)+e.getMessage());
		}
			
		// Runs on both the success path and the exception path, so the XPath-bound fields load
		// either way; its return value is this method's result.
		return super.loadObject();
	}
	
	public static ServerTuneConfig getObjectFromREST(WMSClientSecurity security)
	{
		// The URL comes from the class's WMSConfig restLocation, and the result is cast back to
		// this type.
		return (ServerTuneConfig)getObjectFromREST(getUrl(ServerTuneConfig.class),ServerTuneConfig.class,security);
	}
}
