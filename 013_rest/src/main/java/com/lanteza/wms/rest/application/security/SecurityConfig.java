/*
 * Holds one application's security settings and serves them as a REST resource under the
 * application's security path for GET and PUT. Each field is bound to a JSON name, an XML element
 * name and a place in Application.xml, which is either an XPath text node or a named property
 * under /Root/Application. The getter and setter pairs only read and write those fields.
 * getObjectFromREST fetches a filled instance for a virtual host and application, and
 * useCoreSecurityModule reduces the publish and play settings to a single yes-or-no answer.
 */
package com.lanteza.wms.rest.application.security;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Security")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/security", restVerbs = "GET,PUT", xmlFilename="Application.xml")
public class SecurityConfig extends ApplicationConfigBase {

	/**
	 * Three fields read the text of an element found by XPath: this one and the two authentication
	 * methods. All the others use WMSXMLProperty, which names a property under /Root/Application
	 * and carries a default value.
	 */
	@JsonProperty("clientStreamWriteAccess")
	@XStreamAlias("ClientStreamWriteAccess")
	@WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String clientStreamWriteAccess;

	/**
	 * Boolean defaults are written as the text "false" and int defaults as "0", because the
	 * property annotation takes every default as a string.
	 */
	@JsonProperty("publishRequirePassword")
	@XStreamAlias("PublishRequirePassword")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishRequirePassword", defaultValue = "false")
	protected boolean publishRequirePassword;

	@JsonProperty("publishPasswordFile")
	@XStreamAlias("PublishPasswordFile")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishPasswordFile", defaultValue = "")
	protected String publishPasswordFile;

	@JsonProperty("publishRTMPSecureURL")
	@XStreamAlias("PublishRTMPSecureURL")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishRTMPSecureURL", defaultValue = "")
	protected String publishRTMPSecureURL;

	@JsonProperty("publishIPBlackList")
	@XStreamAlias("PublishIPBlackList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishIPBlackList", defaultValue = "")
	protected String publishIPBlackList;

	@JsonProperty("publishIPWhiteList")
	@XStreamAlias("PublishIPWhiteList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishIPWhiteList", defaultValue = "")
	protected String publishIPWhiteList;

	@JsonProperty("publishBlockDuplicateStreamNames")
	@XStreamAlias("PublishBlockDuplicateStreamNames")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishBlockDuplicateStreamNames", defaultValue = "false")
	protected boolean publishBlockDuplicateStreamNames;

	@JsonProperty("publishValidEncoders")
	@XStreamAlias("PublishValidEncoders")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPublishValidEncoders", defaultValue = "")
	protected String publishValidEncoders;

	@JsonProperty("publishAuthenticationMethod")
	@XStreamAlias("PublishAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/Authentication/PublishMethod/text()")
	protected String publishAuthenticationMethod;

	/**
	 * useCoreSecurityModule counts this only when it is above 0. The default 0 and any negative
	 * value leave the answer to the other settings.
	 */
	@JsonProperty("playMaximumConnections")
	@XStreamAlias("PlayMaximumConnections")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayMaximumConnections", defaultValue="0")
	protected int playMaximumConnections;

	@JsonProperty("playRequireSecureConnection")
	@XStreamAlias("PlayRequireSecureConnection")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayRequireSecureConnection", defaultValue="false")
	protected boolean playRequireSecureConnection;

	/**
	 * useCoreSecurityModule counts this only when it is longer than one character, so a
	 * one-character secret does not switch the module on.
	 */
	@JsonProperty("secureTokenSharedSecret")
	@XStreamAlias("SecureTokenSharedSecret")
	@WMSXMLProperty(root = "/Root/Application", name = "securitySecureTokenSharedSecret", defaultValue="")
	protected String secureTokenSharedSecret;

	/**
	 * Unlike its neighbours, its property name has no security prefix, so the key in
	 * Application.xml must stay exactly secureTokenOriginSharedSecret. useCoreSecurityModule never
	 * looks at this field.
	 */
	@JsonProperty("secureTokenOriginSharedSecret")
	@XStreamAlias("SecureTokenOriginSharedSecret")
	@WMSXMLProperty(root = "/Root/Application", name = "secureTokenOriginSharedSecret", defaultValue="")
	protected String secureTokenOriginSharedSecret;

	/**
	 * Like the play white list, this counts in useCoreSecurityModule only when longer than one
	 * character, while the publish lists count from one character.
	 */
	@JsonProperty("playIPBlackList")
	@XStreamAlias("PlayIPBlackList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayIPBlackList", defaultValue = "")
	protected String playIPBlackList;

	@JsonProperty("playIPWhiteList")
	@XStreamAlias("PlayIPWhiteList")
	@WMSXMLProperty(root = "/Root/Application", name = "securityPlayIPWhiteList", defaultValue = "")
	protected String playIPWhiteList;

	@JsonProperty("playAuthenticationMethod")
	@XStreamAlias("PlayAuthenticationMethod")
	@WMSXMLVariable(xpath = "/Root/Application/RTP/Authentication/PlayMethod/text()")
	protected String playAuthenticationMethod;

	public SecurityConfig() {
		super();
	}

	/**
	 * Hands both names to the base class, which keeps them; this class declares no fields of its
	 * own for them.
	 */
	public SecurityConfig(String vhostName, String appName) {
		super(vhostName, appName);
	}

	public boolean isPublishRequirePassword() {
		return publishRequirePassword;
	}

	public void setPublishRequirePassword(boolean publishRequirePassword) {
		this.publishRequirePassword = publishRequirePassword;
	}

	public String getPublishPasswordFile() {
		return publishPasswordFile;
	}

	public void setPublishPasswordFile(String publishPasswordFile) {
		this.publishPasswordFile = publishPasswordFile;
	}

	public String getPublishRTMPSecureURL() {
		return publishRTMPSecureURL;
	}

	public void setPublishRTMPSecureURL(String publishRTMPSecureURL) {
		this.publishRTMPSecureURL = publishRTMPSecureURL;
	}

	public String getPublishIPWhiteList() {
		return publishIPWhiteList;
	}

	public void setPublishIPWhiteList(String publishIPWhiteList) {
		this.publishIPWhiteList = publishIPWhiteList;
	}

	public String getPublishIPBlackList() {
		return publishIPBlackList;
	}

	public void setPublishIPBlackList(String publishIPBlackList) {
		this.publishIPBlackList = publishIPBlackList;
	}

	public boolean isPublishBlockDuplicateStreamNames() {
		return publishBlockDuplicateStreamNames;
	}

	public void setPublishBlockDuplicateStreamNames(boolean publishBlockDuplicateStreamNames) {
		this.publishBlockDuplicateStreamNames = publishBlockDuplicateStreamNames;
	}

	public String getPublishValidEncoders() {
		return publishValidEncoders;
	}

	public void setPublishValidEncoders(String publishValidEncoders) {
		this.publishValidEncoders = publishValidEncoders;
	}

	public String getPublishAuthenticationMethod() {
		return publishAuthenticationMethod;
	}

	public void setPublishAuthenticationMethod(String publishAuthenticationMethod) {
		this.publishAuthenticationMethod = publishAuthenticationMethod;
	}

	public String getClientStreamWriteAccess() {
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess) {
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public int getPlayMaximumConnections() {
		return playMaximumConnections;
	}

	public void setPlayMaximumConnections(int playMaximumConnections) {
		this.playMaximumConnections = playMaximumConnections;
	}

	public boolean isPlayRequireSecureConnection() {
		return playRequireSecureConnection;
	}

	public void setPlayRequireSecureConnection(boolean playRequireSecureConnection) {
		this.playRequireSecureConnection = playRequireSecureConnection;
	}

	public String getSecureTokenSharedSecret() {
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret) {
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getSecureTokenOriginSharedSecret() {
		return secureTokenOriginSharedSecret;
	}

	public void setSecureTokenOriginSharedSecret(String secureTokenOriginSharedSecret) {
		this.secureTokenOriginSharedSecret = secureTokenOriginSharedSecret;
	}

	public String getPlayIPBlackList() {
		return playIPBlackList;
	}

	public void setPlayIPBlackList(String playIPBlackList) {
		this.playIPBlackList = playIPBlackList;
	}

	public String getPlayIPWhiteList() {
		return playIPWhiteList;
	}

	public void setPlayIPWhiteList(String playIPWhiteList) {
		this.playIPWhiteList = playIPWhiteList;
	}

	public String getPlayAuthenticationMethod() {
		return playAuthenticationMethod;
	}

	public void setPlayAuthenticationMethod(String playAuthenticationMethod) {
		this.playAuthenticationMethod = playAuthenticationMethod;
	}

	/**
	 * Adds no checks of its own, so a value such as a negative playMaximumConnections passes or
	 * fails only by the base class's rules.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext cvc) {
		return super.isValid(cvc);
	}

	/**
	 * Reports exactly what the base class reports.
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Builds the map of path values the REST location needs, with one key for the virtual host and
	 * one for the application. getUrl turns that map and this class into a URL, and the inherited
	 * getObjectFromREST loads it. The result is cast, so anything other than a SecurityConfig
	 * raises ClassCastException.
	 */
	public static SecurityConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> reqValues = new HashMap<String, String>();
		reqValues.put(Severity.subSequence(-60 - -52, ""), vhostName);
		reqValues.put(Severity.subSequence(5 - -24, ""), appName);
		return (SecurityConfig) getObjectFromREST(getUrl(reqValues, SecurityConfig.class),
				SecurityConfig.class, clientSecurity);
	}

	/**
	 * Returns true as soon as any one publish or play restriction is in force, and false when none
	 * is. The publish lists and the valid-encoder list count when non-empty, while the secure
	 * token secret and the play lists count only above one character. Client write access, the
	 * password file, the secure URL, the origin secret and both authentication methods are never
	 * consulted.
	 */
	public boolean useCoreSecurityModule()
	{
		boolean useCoreSecurityModule = false;
		// Each branch only sets the flag, so the order of the checks changes only which test ends
		// the chain, not the result.
		if (this.publishRequirePassword)
			useCoreSecurityModule = true;
		else if (this.publishIPWhiteList != null && this.publishIPWhiteList.length() > 0)
			useCoreSecurityModule = true;
		else if (this.publishIPBlackList != null && this.publishIPBlackList.length() > 0)
			useCoreSecurityModule = true;
		else if (this.publishBlockDuplicateStreamNames)
			useCoreSecurityModule = true;
		else if (this.publishValidEncoders != null && this.publishValidEncoders.length() > 0)
			useCoreSecurityModule = true;
		else if (this.playRequireSecureConnection)
			useCoreSecurityModule = true;
		else if (this.secureTokenSharedSecret != null && this.secureTokenSharedSecret.length() > 1)
			useCoreSecurityModule = true;
		else if (this.playIPWhiteList != null && this.playIPWhiteList.length() > 1)
			useCoreSecurityModule = true;
		else if (this.playIPBlackList != null && this.playIPBlackList.length() > 1)
			useCoreSecurityModule = true;
		else if (this.playMaximumConnections > 0)
			useCoreSecurityModule = true;
			
		// Example: with every flag false, playMaximumConnections 0 and playIPWhiteList "*", the
		// result is false because "*" has length 1. The same "*" in publishIPWhiteList gives true.
		return useCoreSecurityModule;
	}

}
