/*
 * Models one application's advanced DRM settings as a bean with a REST location that allows GET
 * and PUT, backed by the Application.xml file. Each setting field pairs an advanced-setting
 * annotation (section, key, default) with an XML property annotation that maps it to the same key
 * under /Root/Application. Every setting field is excluded from XStream output, and Jackson
 * auto-detection is switched off for the class. The static getObjectFromREST overloads fill a URL
 * parameter map with the server and application name and resolve it against this class. They may
 * append a mode query, then delegate the fetch and cast to the base class.
 */
package com.lanteza.wms.rest.application.drm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * JsonMethod.NONE stops Jackson from discovering fields or accessors on its own; the WMSConfig
 * annotation supplies the path template, the verbs and the XML file this class is tied to.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ApplicationAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/drm/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfigAdv extends ApplicationConfigAdvBase {

    /**
     * Kept outside XStream output; only the two-argument constructor assigns it, so an instance
     * made with the no-argument constructor leaves it null.
     */
    @XStreamOmitField protected String name;

    // DRM - EZDRM
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-EZDRM", name = "", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "") protected boolean drmEZDRMDebugLog;

    // DRM - BuyDRM
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMDebugLog", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMDebugLog") protected boolean drmBuyDRMDebugLog;
    /**
     * All settings in this group default to false or to an empty string, so an absent XML key
     * leaves logging off and no map file named.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMActionLog", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMActionLog") protected boolean drmBuyDRMActionLog;
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-BuyDRM", name = "drmBuyDRMStreamNameMapFile", hasDefault = true, defaultString = "") @WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMStreamNameMapFile") protected String drmBuyDRMStreamNameMapFile;

    // DRM - Verimatrix - Common
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixDebugLog", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixDebugLog") protected boolean drmVerimatrixDebugLog;
    /**
     * Each field in this section declares hasDefault = true, so every setting has a value even
     * when Application.xml omits it.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixUseBackdoorURL", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixUseBackdoorURL") protected boolean drmVerimatrixUseBackdoorURL;
    /**
     * The default is 4000, the same number the timeout below uses; the code states no unit.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixPingInterval", hasDefault = true, defaultInt = 4000) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingInterval") protected int drmVerimatrixPingInterval;
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixPingTimeout", hasDefault = true, defaultInt = 4000) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixPingTimeout") protected int drmVerimatrixPingTimeout;
    /**
     * The default is not a literal path but a ${...} placeholder; VerimatrixStreamMapsConfig reads
     * the same XML key and expands such placeholders through
     * SystemUtils.expandEnvironmentVariables with its pathMap before opening the file.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Common", name = "drmVerimatrixStreamToResourceMapperPath", hasDefault = true, defaultString = "${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt") @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixStreamToResourceMapperPath") protected String drmVerimatrixStreamToResourceMapperPath;
    // DRM - Verimatrix - AppleHLS
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoCallCreate", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoCallCreate") protected boolean drmVerimatrixCupertinoCallCreate;
    /**
     * Defaults to 0, unlike the timeouts in this section, which default to non-zero numbers.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyRotateInterval", hasDefault = true, defaultInt = 0) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyRotateInterval") protected int drmVerimatrixCupertinoKeyRotateInterval;
    /**
     * Defaults to 1 rather than 0.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoDefaultPositionCount", hasDefault = true, defaultInt = 1) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoDefaultPositionCount") protected int drmVerimatrixCupertinoDefaultPositionCount;
    /**
     * The default is a packetizer name string, not a path or URL.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoLiveStreamPacketizer", hasDefault = true, defaultString = "cupertinostreamingpacketizer") @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoLiveStreamPacketizer") protected String drmVerimatrixCupertinoLiveStreamPacketizer;
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoKeyServerSecure", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerSecure") protected boolean drmVerimatrixCupertinoKeyServerSecure;
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoRequestTimeout", hasDefault = true, defaultInt = 5000) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoRequestTimeout") protected int drmVerimatrixCupertinoRequestTimeout;
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoIfFailFakeKey", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoIfFailFakeKey") protected boolean drmVerimatrixCupertinoIfFailFakeKey;
    /**
     * The default points at the local host, so the setting always has a value even when none is
     * configured.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-AppleHLS", name = "drmVerimatrixCupertinoFailLicenseURL", hasDefault = true, defaultString = "http://localhost") @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoFailLicenseURL") protected String drmVerimatrixCupertinoFailLicenseURL;
    // DRM - Verimatrix - Smooth
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothKeyServerSecure", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerSecure") protected boolean drmVerimatrixSmoothKeyServerSecure;
    /**
     * Same default of 5000 as the request timeout in the preceding section.
     */
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothRequestTimeout", hasDefault = true, defaultInt = 5000) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothRequestTimeout") protected int drmVerimatrixSmoothRequestTimeout;
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothIfFailFakeKey", hasDefault = true, defaultBoolean = false) @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothIfFailFakeKey") protected boolean drmVerimatrixSmoothIfFailFakeKey;
    @XStreamOmitField @WMSXMLAdvSetting(sectionName = "DRM-Verimatrix-Smooth", name = "drmVerimatrixSmoothFailLicenseURL", hasDefault = true, defaultString = "http://localhost") @WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothFailLicenseURL") protected String drmVerimatrixSmoothFailLicenseURL;

    /**
     * Calls only the base constructor, so the local name field stays null.
     */
    public DRMConfigAdv() {
        super();
    }

    /**
     * Passes name to the base and also keeps a copy in this class's own name field.
     */
    public DRMConfigAdv(String versionName, String name) {
        super(versionName, name);
        this.name = name;
    }

    /**
     * Adds no DRM-specific checks; the result is exactly the base class's.
     */
    @Override
    public boolean hasWarnings() {
        return super.hasWarnings();
    }

    /**
     * Validation is fully delegated, so the fields above are not range-checked here.
     */
    @Override
    public boolean isValid(ConstraintValidatorContext context) {
        return super.isValid(context);
    }

    /**
     * Passes an empty mode, which the four-argument overload treats the same as null and so adds
     * no query string.
     */
    public static DRMConfigAdv getObjectFromREST(String server, String appName, WMSClientSecurity security) {
        return getObjectFromREST(server, appName, "", security);
    }

    /**
     * Builds the request URL from the class's configured location and returns the fetched object
     * cast to this type.
     */
    public static DRMConfigAdv getObjectFromREST(String server, String appName, String mode, WMSClientSecurity security) {
        Map<String, String> urlParams = new HashMap<String, String>();
        urlParams.put(Utils.substring("pogz~", 6), server);
        urlParams.put(Utils.substring("", 135), appName);
        // Passing DRMConfigAdv.class ties the URL to this class rather than to the base.
        String sURL = getUrl(urlParams, DRMConfigAdv.class);
        if (mode != null && !mode.isEmpty()) {
            // The mode is appended after "?" as given, without encoding.
            sURL += "?" + mode;
        }
        // The generic base fetch returns a general type, so the cast relies on the class argument
        // matching DRMConfigAdv.
        return (DRMConfigAdv) getObjectFromREST(sURL, DRMConfigAdv.class, security);
    }
}
