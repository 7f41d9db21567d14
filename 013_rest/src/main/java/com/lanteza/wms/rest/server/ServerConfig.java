/*
 * Holds server-wide settings read from an XML file under /Root/Server and exposes them over REST
 * for GET and PUT. Most fields map to an XPath, an XStream alias and a JSON name. The two
 * AutoValue fields have no XPath; loadObject fills them from the running server's tuning handler
 * before the normal load. The two static fetchers differ in how they fail: getObjectFromREST uses
 * the shared ConfigBase path, while getObjectFromRESTQuietly builds its own client resource, logs
 * most failures and returns null, but rethrows a ResourceException.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientResource;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(restLocation = "/v1/{server}/server",
		restVerbs = "GET,PUT",
		xmlFilename = "Server.xml"
		)
public class ServerConfig extends ConfigBase {
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;
	
	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;


	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	/**
	 * Has no XPath binding, so it is never read from the XML; loadObject computes it.
	 */
	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	/**
	 * Like the handler value, it is computed in loadObject and not read from the XML.
	 */
	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;


	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;
	
    /**
     * Starts as an empty ServerListenersConfig, so the getter returns null only if null is passed
     * to the setter.
     */
    @JsonProperty("serverListeners")
    @XStreamAlias("ServerListeners")
    protected ServerListenersConfig serverListeners = new ServerListenersConfig();


	/**
	 * The REST URL is built as soon as the object is created.
	 */
	public ServerConfig()
	{
		initUrl();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDefaultStreamPrefix() {
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix) {
		this.defaultStreamPrefix = defaultStreamPrefix;
	}
	
	/**
	 * version comes from ConfigBase; this class has no setter for it.
	 */
	public String getVersion() {
		return version;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool() {
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue() {
		return handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue) {
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}
	
	public String getTransportThreadPool() {
		return transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool) {
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue() {
		return transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue) {
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}


	public boolean isRtpDataPortSharing() {
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing) {
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort() {
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort) {
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners) {
		this.serverListeners = serverListeners;
	}

	/**
	 * The local flag starts as true, so the result always equals super.isValid.
	 */
	public boolean isValid(ConstraintValidatorContext ctx)
	{
		boolean isValid = true;
		isValid = super.isValid(ctx) && isValid;
		return isValid;
	}

	/**
	 * Always returns false.
	 */
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		return(hasWarnings);
	}

	public boolean loadObject()
	{
		try {
			// Class.forName acts as a presence test: if the class cannot be loaded, both AutoValue
			// fields stay unset and loading still goes on. Only ClassNotFoundException is caught.
			Class.forName(Utils.substring("",53 * 37));
			ServerTuningHandler stHandler = Server.getInstance().getTuningHandler();
			// The suggested thread counts are turned into text to match the String fields.
			handlerThreadPoolAutoValue = stHandler.getSuggestedServerHandlerThreadCount() + "";
			transportThreadPoolAutoValue = stHandler.getSuggestedServerTransportThreadCount() + "";
		} catch (ClassNotFoundException e) {
		}
		
		// The base load runs after the AutoValue fields are set, whether or not the class was
		// found.
		return super.loadObject();
	}

	public static ServerConfig getObjectFromREST(
			WMSClientSecurity security
	) {
		return (ServerConfig)getObjectFromREST(getUrl(ServerConfig.class), ServerConfig.class, security);
	}

	public static ServerConfig getObjectFromRESTQuietly(
			WMSClientSecurity security
	) {
		String restUrl = getUrl(ServerConfig.class);

		// A relative URL is prefixed with the server URL, but only when security and its server
		// URL are non-null; otherwise it is used as it is.
		if(!restUrl.toLowerCase().startsWith(Severity.subSequence(287/42, "")) && security != null && security.getServerURL() != null)
		{
			restUrl = security.getServerURL() + restUrl;
		}
		
		ServerConfig objectFromRest = null;
		WMSClientResource resource = null;
		int resourceStatus = 0;
		
		Class<?> clazz = ServerConfig.class;
		
		try {
			// Chooses one of three ways to build the client resource; the last two append a
			// separator and defaultMediaType to the URL.
			if (restUrl.contains(Utils.substring("",61 * 47)))
				resource = new WMSClientResource(restUrl, security);
			else if (restUrl.contains(""))
				resource = new WMSClientResource(restUrl + Utils.substring("",-16 - 26) + defaultMediaType, security);
			else
				resource = new WMSClientResource(restUrl + Severity.subSequence(893/128, "") + defaultMediaType, security);
			objectFromRest = (ServerConfig)getObject(resource.get(), clazz);
		} catch (Exception e) {
			// The HTTP status code is read before the rethrow or log, so the log line can include
			// it; it stays 0 when the resource has no status.
			if(resource != null && resource.getStatus() != null)
				resourceStatus = resource.getStatus().getCode();
			
			// The check uses the exact class, so a subclass of ResourceException is logged and
			// swallowed rather than rethrown.
			if (e.getClass() == ResourceException.class)
				throw (ResourceException) e;
			else
				logDebug(clazz.getName() + Severity.subSequence(23 * 45, "") + restUrl + Severity.subSequence(-6 - 45, "") + resourceStatus);
		}
		
		// A null result is logged with the URL and status code and returned as null, so callers
		// must handle null.
		if (objectFromRest == null)
		{
			if(resource != null && resource.getStatus() != null)
				resourceStatus = resource.getStatus().getCode();
			
			logDebug(clazz.getName() + Utils.substring("",47 * 21) + restUrl + Severity.subSequence(81 + 18, "") + resourceStatus + Severity.subSequence(45 + 75, ""));
		}
			
		return objectFromRest;
	}
}
