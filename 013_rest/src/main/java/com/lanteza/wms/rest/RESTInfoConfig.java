/*
 * Builds the server's REST information: API version, central-config mode, REST build, licence flag
 * and properties. loadObject sets defaults, calls the inherited loader, then applies the debug
 * overrides only for variables the loader did not report as missing. Last, it reads the build
 * string from a JAR manifest. getObjectFromREST fetches the same object from a remote server.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("RESTInfo")
@WMSConfig(
		xmlFilename = "Server.xml", 
		restLocation = "/restinfo", 
		restVerbs = "GET")
public class RESTInfoConfig extends ConfigBase {

	public int getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(int _apiVersion) {
		apiVersion = _apiVersion;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean _centralConfig) {
		centralConfig = _centralConfig;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean _licenseValid) {
		licenseValid = _licenseValid;
	}

	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;

	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String, String> properties = (null);
	
	/**
	 * Read from the RESTInterface section of the configuration but never serialised: XStream omits
	 * it, and Jackson skips it because auto-detection is off and it has no JsonProperty.
	 */
	@XStreamOmitField
	@WMSFieldName(name = "overrideAPIVersion")
	@WMSXMLProperty(
		root = "/Root/Server/RESTInterface", 
		name =  "debugRESTOverrideAPIVersion") 
	private int overrideAPIVersion=0;// default
			
	@XStreamOmitField
	@WMSFieldName(name = "overrideCentralConfig")
	@WMSXMLProperty(
		root = "/Root/Server/RESTInterface", 
		name =  "debugRESTOverrideCentralConfig") 
	private boolean overrideCentralConfig=false;// default

	/**
	 * Defaults to true; loadObject never changes it.
	 */
	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public boolean loadObject()
	{

		// The defaults must be set before super.loadObject, because the checks below keep them
		// whenever the variable is listed as missing.
		apiVersion = 1;// default
		centralConfig = Bootstrap.isServerURLConfig();
		
		super.loadObject();

		// Example: when the checked variable is missing, apiVersion stays 1; otherwise
		// overrideAPIVersion replaces it, and that field is 0 unless the loader set it.
		if (!super.missingVariables.contains(Utils.substring("", 70)))
			apiVersion = overrideAPIVersion;

		if (!super.missingVariables.contains(Severity.subSequence(6, "")))
			centralConfig = overrideCentralConfig;

		version = null;
		restBuild = "";
		try{ 
			// If the JAR cannot be opened, the IOException is swallowed and restBuild stays empty.
			JarFile jarFile = new JarFile(wowzaBasePath + Severity.subSequence(37, ""));
			Manifest manifest = jarFile.getManifest();
			Attributes att = manifest.getMainAttributes();
			restBuild = (String) att.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        } catch ( IOException e ) {}
		
		return true; 
	}

	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity wmsClientSecurity)
	{
		// Uses the URL that getUrl derives for this class, and casts the generic result back to
		// RESTInfoConfig.
		return (RESTInfoConfig) getObjectFromREST(getUrl(RESTInfoConfig.class), RESTInfoConfig.class, wmsClientSecurity);			
	}
	
}
