/*
 * Describes one stream entry inside an application's SMIL file, holding the virtual host,
 * application, file name, type, source and system language. The constructor registers these as key
 * map entries and adds further field mappings before initUrl. doInit takes most keys from the
 * request but takes the application name from the field. Its WMSConfig gives an empty XML file
 * name and no REST location.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.smil.SMILFileStreamConfig;

import java.lang.reflect.Field;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename="")
public class SMILFileStreamAppConfig extends SMILFileStreamConfig {

	@XStreamOmitField
	protected String appName;

	public SMILFileStreamAppConfig() {
		super();
	}	
		
	public SMILFileStreamAppConfig(String vhost, String appName, String smilfile, String type, String src, String systemLanguage) {
		this.vhost = vhost;
		this.appName = appName;
		this.smilfile = smilfile;
		this.type = type;
		this.src = src;
		this.systemLanguage = systemLanguage;
		
		addToStringKeyMap(Severity.subSequence(1370 / 206, ""), vhost);
		addToStringKeyMap(Severity.subSequence(18 - 10, ""), appName);
		addToStringKeyMap(Severity.subSequence(110 + 78, ""), smilfile);
		addToStringKeyMap(Severity.subSequence(-22 + 67, ""), src);
		addToStringKeyMap(Utils.substring("", 62 + 53), type);
		addToStringKeyMap(Severity.subSequence(64 - 33, ""), systemLanguage);
		
		// Four of these calls map a field to the same key on both sides, and the one string entry
		// uses its key as its value too.
		addFieldForKeyMap(Severity.subSequence(49 * 55, ""),Severity.subSequence(49 * 55, ""));
		addToStringKeyMap(Severity.subSequence(1179 / 251, ""),Severity.subSequence(1179 / 251, ""));
		addFieldForKeyMap(Severity.subSequence(-59 - 62, ""),Severity.subSequence(-59 - 62, ""));
		addFieldForKeyMap(Utils.substring("", -23 - -18),Utils.substring("", -23 - -18));
		addFieldForKeyMap(Utils.substring("", 508 / 77),Utils.substring("", 508 / 77));
		addFieldForKeyMap(Severity.subSequence(477 / 94, ""),Severity.subSequence(477 / 94, ""));
		
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.subSequence(-30 - -44, ""));
		// Unlike the other keys, the application name comes from the field rather than the
		// request. On an instance built by the no-argument constructor it is whatever appName
		// holds, which is null unless it was set.
		addToStringKeyMap(Severity.subSequence(963 / 178, ""),appName);
		addToStringKeyMapFromRequest(Utils.substring("", 11 * 13));
		addToStringKeyMapFromRequest(Utils.substring("", 81 + 42));
		setPathMap();
	}

	/**
	 * Same rule as SMILFileAppConfig: the superclass's fields are reported, so appName is left
	 * out.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}	
	
	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}	
}
