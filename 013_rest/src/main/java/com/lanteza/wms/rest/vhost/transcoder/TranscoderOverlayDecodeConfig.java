/*
 * Points the shared overlay fields at the decode section of a transcoder template: the REST
 * location ends in decode/overlays/{overlayName}, the file is {templateName}.xml, and GET, PUT and
 * DELETE are allowed. Declaring no fields, it hands the parent's fields to reflection through
 * getDeclaredFields and prefixes each parent XPath in getXPath.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@XStreamAlias("Overlay")
@WMSConfig(	restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/decode/overlays/{overlayName}",
			xmlFilename="{templateName}.xml",
			restVerbs="GET,PUT,DELETE")

@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderOverlayDecodeConfig extends TranscoderOverlayConfig
{

	public TranscoderOverlayDecodeConfig()
	{
		super();
	}


	public TranscoderOverlayDecodeConfig(String vhostName, String templateName, String name)
	{
		super(vhostName, templateName, name);
	}
	
	/**
	 * Works like the parent's lookup, with the URL still taken from
	 * TranscoderStreamNameGroupConfig and the result cast to this class.
	 */
	public static TranscoderOverlayDecodeConfig getObjectFromREST(String vhostName,String templateName, String sourceStreamName,WMSClientSecurity clientSecurity)
	{
		HashMap<String,Object> keyMap = new HashMap<String,Object>();
		keyMap.put(Severity.subSequence(1 + 31, ""), vhostName);
		keyMap.put(Utils.substring("", 13 * 15), templateName);
		keyMap.put(Severity.subSequence(47 * 51, ""), sourceStreamName);


		String url = getUrl(keyMap,TranscoderStreamNameGroupConfig.class);
		TranscoderOverlayDecodeConfig config = (TranscoderOverlayDecodeConfig) getObjectFromREST(url,TranscoderOverlayDecodeConfig.class,clientSecurity);
		return config;
	}
	
	protected Field[] getDeclaredFields()
	{
		// getClass() is the runtime class, so for an instance of this class the superclass is
		// TranscoderOverlayConfig and its annotated fields are returned.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	
	protected String getXPath(WMSXMLVariable wmsXMLVariable)
	{
		// prefix the overlay xpath with the decode section path
		String xpath = Utils.substring("", 111 + 117);
		// The prefix and the parent's relative path are joined with no separator added here.
		return xpath + wmsXMLVariable.xpath();
	}

}
