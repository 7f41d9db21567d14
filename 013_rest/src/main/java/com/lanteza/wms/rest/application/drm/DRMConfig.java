/*
 * Holds the DRM settings of one application on one virtual host and serves them as a REST resource
 * that answers GET and PUT, stored in Application.xml and serialized to JSON by Jackson and to XML
 * by XStream. Each setting is a field annotated with its JSON name and XML alias. Most fields also
 * name the Application.xml property and default they map to, and plain getters and setters expose
 * them. Loading fills the license type and in-use flag from the thread's server status before the
 * base class reads the XML. Validation checks that each enabled key-server protection has an
 * address and a positive port, and saving refreshes the application info cache before the base
 * class writes. Three static Module descriptors shared by all instances are built the first time
 * any constructor runs, and a static helper fetches an instance over REST.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.application.modules.Module;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DVR")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm",						   // Endpoint location
		   restVerbs = "GET,PUT",									   // Supported verbs GET and PUT
		   xmlFilename = "Application.xml")																// XML filename
public class DRMConfig extends ApplicationConfigBase
{
	
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	/**
	 * EZDRM	 username
	 */
	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
	protected String drmEZDRMUsername;
	
	/**
	 * EZDRM	 password
	 */
	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
	protected String drmEZDRMPassword;
	
	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMUserKey", defaultValue = "")
	protected String drmBuyDRMUserKey;

	
	/**
	 * Three independent flags, one per streaming format, each defaulting to false, so turning one
	 * on leaves the other two unchanged.
	 */
	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectSmoothStreaming;
	
	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;
	
	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectMpegDashStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;

	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;
	
	/**
	 * Must be a non-empty string whenever the Cupertino protect flag above is on, or isValid
	 * reports an error.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;
	
	/**
	 * The default of 0 fails isValid, which needs at least 1 once the Cupertino protect flag is
	 * on, so enabling that protection without also setting a port fails validation.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixCupertinoKeyServerPort;

	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoVODPerSessionKeys", defaultValue = "false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;
	
	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectSmoothStreaming;
	
	/**
	 * Same rules as the Cupertino address and port: with the Smooth protect flag on, isValid needs
	 * a non-empty address here and a port of at least 1 below, and the default of 0 fails.
	 */
	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixSmoothKeyServerIpAddress;
	
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixSmoothKeyServerPort;



	/**
	 * HLS encryption driven by the API
	 */
	
	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")
	@WMSXMLProperty(root = "/Root/Application", name = "cupertinoEncryptionAPIBased", defaultValue = "false")
	protected boolean cupertinoEncryptionAPIBased;
	

	/**
	 *  StreamMaps
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;
	
	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

	
	/**
	 * Default constructor
	 */
	public DRMConfig()
	{
		// Builds the shared static modules on first use; later constructions find them non-null
		// and leave them alone.
		initModules();
	}
	
	/**
	 * Constructor 
	 */
	public DRMConfig(String vhost, String appName) {
		// The base class records host and application first; the module setup that follows does
		// not read them.
		super(vhost, appName);
		initModules();
	}
	
	/**
	 * loadXMLNode overwrites this value whenever its class probe succeeds, so a value set here
	 * before loading does not survive the load.
	 */
	public String getLicenseType() {
		return licenseType;
	}
	
	public void setLicenseType(String value) {
		this.licenseType = value;
	}
	public boolean isInUse() {
		return inUse;
	}
	public void setInUse(boolean value) {
		this.inUse = value;
	}
	public String getDrmEZDRMUsername() {
		return (drmEZDRMUsername);
	}

	public void setDrmEZDRMUsername(String value) {
		this.drmEZDRMUsername = value;
	}

	public String getDrmEZDRMPassword() {
		return (drmEZDRMPassword);
	}

	public void setDrmEZDRMPassword(String password) {
		this.drmEZDRMPassword = password;
	}
	
	public String getDrmBuyDRMUserKey() {
		return (drmBuyDRMUserKey);
	}

	public void setDrmBuyDRMUserKey(String value) {
		this.drmBuyDRMUserKey = value;
	}
	
	public boolean isDrmBuyDRMProtectSmoothStreaming() {
		return (drmBuyDRMProtectSmoothStreaming);
	}

	public void setDrmBuyDRMProtectSmoothStreaming(boolean value) {
		this.drmBuyDRMProtectSmoothStreaming = value;
	}
	
	public boolean isDrmBuyDRMProtectCupertinoStreaming() {
		return (drmBuyDRMProtectCupertinoStreaming);
	}

	public void setDrmBuyDRMProtectCupertinoStreaming(boolean value) {
		this.drmBuyDRMProtectCupertinoStreaming = value;
	}

	public boolean isDrmBuyDRMProtectMpegDashStreaming() {
		return (drmBuyDRMProtectMpegDashStreaming);
	}

	public void setDrmBuyDRMProtectMpegDashStreaming(boolean value) {
		this.drmBuyDRMProtectMpegDashStreaming = value;
	}

	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
		return (buyDRMStreamMapObject);
	}

	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig streamsMap) {
		this.buyDRMStreamMapObject = streamsMap;
	}
	
	public boolean isDrmVerimatrixProtectCupertinoStreaming() {
		return (drmVerimatrixProtectCupertinoStreaming);
	}

	public void setDrmVerimatrixProtectCupertinoStreaming(boolean value) {
		this.drmVerimatrixProtectCupertinoStreaming = value;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
		return (drmVerimatrixCupertinoKeyServerIpAddress);
	}

	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String value) {
		this.drmVerimatrixCupertinoKeyServerIpAddress = value;
	}
	
	public int getDrmVerimatrixCupertinoKeyServerPort() {
		return (drmVerimatrixCupertinoKeyServerPort);
	}

	public void setDrmVerimatrixCupertinoKeyServerPort(int value) {
		this.drmVerimatrixCupertinoKeyServerPort = value;
	}
	
	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
		return (drmVerimatrixCupertinoVODPerSessionKeys);
	}

	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean value) {
		this.drmVerimatrixCupertinoVODPerSessionKeys = value;
	}

	public boolean isDrmVerimatrixProtectSmoothStreaming() {
		return (drmVerimatrixProtectSmoothStreaming);
	}

	public void setDrmVerimatrixProtectSmoothStreaming(boolean value) {
		this.drmVerimatrixProtectSmoothStreaming = value;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress() {
		return (drmVerimatrixSmoothKeyServerIpAddress);
	}

	public void setDrmVerimatrixSmoothKeyServerIpAddress(String value) {
		this.drmVerimatrixSmoothKeyServerIpAddress = value;
	}
	
	public int getDrmVerimatrixSmoothKeyServerPort() {
		return (drmVerimatrixSmoothKeyServerPort);
	}

	public void setDrmVerimatrixSmoothKeyServerPort(int value) {
		this.drmVerimatrixSmoothKeyServerPort = value;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
		return (verimatrixStreamMapObject);
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig streamsMap) {
		this.verimatrixStreamMapObject = streamsMap;
	}
	
	public boolean isCupertinoEncryptionAPIBased() {
		return (cupertinoEncryptionAPIBased);
	}

	public void setCupertinoEncryptionAPIBased(boolean value) {
		this.cupertinoEncryptionAPIBased = value;
	}
	
	@Override
	/**
	 * Returns the declared fields, leaving out those whose names match the excluded prefix and suffix.
	 * 
	 */
	protected Field[] getDeclaredFields()
	{
		// getClass() is the runtime class, so only that class's own fields are listed, never
		// inherited ones, and the JVM returns them in no guaranteed order.
		List<Field> allFields = Arrays.asList(this.getClass().getDeclaredFields());					// Get the list of all the declared fields
		List<Field> declaredFields = new ArrayList<Field>();										// Create a new list and populate it with just the fields you want
		for(Field field : allFields)																// For each field for... 
		{
			// A field is skipped only when its name matches both the prefix and the suffix;
			// matching just one of them keeps it.
			if(field.getName().startsWith(Severity.subSequence(36 - -43, "")) && field.getName().endsWith(Severity.subSequence(805 / 142, "")))	// If the name matches the excluded prefix and suffix...
				continue;																		// Skip it
			else																				// Otherwise...
				declaredFields.add(field);														// Add to the list
		}
		// Builds a fresh array on each call, so a caller can change it without affecting later
		// calls.
		return(declaredFields.toArray(new Field[declaredFields.size()]));							// Convert to an array
	}
	
	/**
	 * Static and omitted from XML, so one descriptor set is shared by every instance and never
	 * written into the configuration.
	 */
	@XStreamOmitField															// Omitted from XML serialization
	public static Module drmEZDRMMod = null;
	@XStreamOmitField															// Omitted from XML serialization
	public static Module drmBUYDRMMod = null;
	@XStreamOmitField															// Omitted from XML serialization
	public static Module drmVerimatrixMod = null;

	/**
	 * Used to init modules
	 */
	public static void initModules()
	{
		
		// Add the drm module
		if(drmEZDRMMod == null)
		{
			// Each descriptor is built only while its field is null, so repeated calls keep the
			// first objects; all three get order 999.
			drmEZDRMMod = new Module();
			drmEZDRMMod.setName(Severity.subSequence(51 * 21, ""));
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Utils.substring("", -55 - -40));
			drmEZDRMMod.setClassName(Utils.substring("", 27 * 43));
		}
		// Add the drm module
		if(drmBUYDRMMod == null)
		{
			drmBUYDRMMod = new Module();
			drmBUYDRMMod.setName(Severity.subSequence(36 - 33, ""));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Severity.subSequence(108 - 81, ""));
			drmBUYDRMMod.setClassName(Severity.subSequence(-8 - -48, ""));
		}
		if(drmVerimatrixMod == null)
		{
			drmVerimatrixMod = new Module();
			drmVerimatrixMod.setName(Severity.subSequence(106 - 71, ""));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Utils.substring("", 47 * 17));
			drmVerimatrixMod.setClassName(Utils.substring("", 30 + 68));
		}
		
		
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Starts from the base result so base-class errors are kept; the checks below can only
		// turn it false, never back to true.
		boolean res = super.isValid(context);
		
		// Checks run when no field list is given or when the list names both of two fields; a
		// partial save that omits either one skips the key-server checks.
		if(saveFieldList == null || (saveFieldList.contains(Utils.substring("", 19 - -3)) && saveFieldList.contains(Severity.subSequence(1043 / 239, ""))))
		{
			// Errors accumulate instead of returning early: with this flag on, an empty address
			// and port 0 produce two messages and a false result.
			if(drmVerimatrixProtectCupertinoStreaming)
			{
				// Null and empty both fail; a single space has length 1 and passes.
				if(drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length()<1)
				{
					addErrorMessage(context, Utils.substring("", 58 - 15), "");
					res = false;
				}
				if(drmVerimatrixCupertinoKeyServerPort<1)
				{
					// Any port below 1 fails, including the default 0 and negative values.
					addErrorMessage(context, Severity.subSequence(1249 / 233, ""), "");
					res = false;
				}
				
			}
			// Independent of the block above, so errors from both protections can be reported in
			// one call.
			if(drmVerimatrixProtectSmoothStreaming)
			{
				if(drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length()<1)
				{
					addErrorMessage(context, Severity.subSequence(79 + 13, ""), "");
					res = false;
				}
				if(drmVerimatrixSmoothKeyServerPort<1)
				{
					addErrorMessage(context, Utils.substring("", 82 + 53), "");
					res = false;
				}
				
			}
			
		}
		return res;
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Adds no warnings of its own; the result is exactly the base class's.
		boolean res = super.hasWarnings();
		return res;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Host and application are re-read through getStringVariable before the cache update, so
		// the cache entry uses the values of this save.
		vhost = getStringVariable(Utils.substring("", 13 - 12));
		appName = getStringVariable(Utils.substring("", 57 * 39));
		// The cache is updated before the base save, so it already holds this object even if
		// super.saveObject then throws.
		ApplicationsConfig.updateAppplicationInfoCache(vhost, appName, this);
		return super.saveObject();
	}
	
	@Override
	public boolean loadXMLNode(Node nodeLoad, String overWriteFilePath)
	{
		try
		{
			// Probes for a class by name; if it cannot be loaded, the catch below leaves
			// licenseType and inUse unchanged and XML loading still goes ahead.
			Class.forName(Severity.subSequence(1 + 105, ""));

			ServerStatusConfig ssc = ServerStatusConfig.getThreadLocalObject();
			// A licensed server supplies its own license type; otherwise a fixed string is stored.
			if(ssc.isDrmLicensed()) {
				licenseType = ssc.getLicenseType();
			} else {
				licenseType = Utils.substring("", 126 + 56);
			}
			inUse = ssc.isDrmInUse();
		}
		catch (ClassNotFoundException e)
		{
		}
		// Runs on both paths, after the license fields have been set or left as they were.
		return super.loadXMLNode(nodeLoad, overWriteFilePath);
	}
	
	/**
	 * Gets the DRM for a application
	 * @param vhost - virtualhost of the object
	 * @param appName - app name of the object
	 * @param wms - wms security object
	 * @return - the drm component
	 */
	public static DRMConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity wms)
	{
		// The map's two entries carry the host and application that getUrl combines with this
		// class to build the request URL.
		HashMap<String, String> urlVars = new HashMap<String, String>();
		urlVars.put(Utils.substring("", 109 + 96), vhost);
		urlVars.put(Severity.subSequence(7 - -24, ""), appName);
		// The generic fetch returns a base type, so the cast relies on DRMConfig.class being
		// passed as the target type.
		return (DRMConfig)getObjectFromREST(getUrl(urlVars, DRMConfig.class), DRMConfig.class, wms);
	}

}
