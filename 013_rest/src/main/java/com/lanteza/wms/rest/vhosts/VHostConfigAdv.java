package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * JsonMethod.NONE turns off Jackson auto-detection of fields, getters and setters. Only explicitly
 * annotated members take part in JSON mapping, so adding a getter does not by itself expose a
 * property.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VhostAdv")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/adv", restVerbs="GET,PUT", xmlFilename="VHost.xml")
public class VHostConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhost;

	/**
	 * Leaves vhost null and neither adds key map entries nor calls initUrl(). Anything that
	 * depends on those has to come from doInit() or later assignment.
	 */
	public VHostConfigAdv()
	{
		super();
	}

	/**
	 * Main constructor for a named vhost. It records the name, adds it to the key map, and then
	 * initializes the URL, in that order.
	 */
	public VHostConfigAdv(String vhost) 
	{
		// The superclass must finish constructing before the key map and URL are touched.
		super();
		this.vhost = vhost;
		// The key map entry is stored before initUrl() runs, so the map already holds it during
		// URL initialization. A null vhost is stored as given. 21 * 59 evaluates to 1239.
		this.addToStringKeyMap(Utils.substring("!06)/", 21 * 59), vhost);
		initUrl();
	}
	/**
	 * Runs the superclass setup first, then installs this class's own list of undocumented
	 * property paths.
	 */
	protected void subConstructor(boolean descriptive)
	{
		super.subConstructor(descriptive);
		
		// The field is reassigned, not appended to, so any list the superclass put here is
		// dropped. This must stay after super.subConstructor(), or the superclass call could
		// overwrite this list.
		this.pathsForUndocumentedProperties = new ArrayList<String>();
		// 697 / 205 is integer division and evaluates to 3. The list holds exactly one entry after
		// this line.
		this.pathsForUndocumentedProperties.add(Severity.subSequence(697 / 205, ",Vjis'_Bd\u007fy"));
	}

	// NetConnections
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="idleFrequency", hasDefault=true, defaultInt=250)
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/IdleFrequency/text()")
	protected int idleFrequency;
	
	// NetConnections - SocketConfiguration
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;
	/**
	 * The declared default lives only in the annotation. As a Java int field, trafficClass starts
	 * at 0 until a value is loaded or set.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="trafficClass", hasDefault=true, defaultInt=0)
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()", canRemove=true)
	protected int trafficClass;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()", canRemove=true)
	protected boolean oobInline;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()", canRemove=true)
	protected int soLingerTime;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()", canRemove=true)
	protected boolean tcpNoDelay;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="NetConnections", name="acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()", canRemove=true)
	protected int acceptorBackLog;

	// HTTPTunnel
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="HTTPTunnel", name="keepAliveTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
	protected int keepAliveTimeout;
	
	// Application
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Application", name="applicationTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Application", name="pingTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/PingTimeout/text()")
	protected int pingTimeout;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Application", name="validationFrequency")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ValidationFrequency/text()")
	protected int validationFrequency;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Application", name="maximumPendingWriteBytes")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumPendingWriteBytes/text()")
	protected int maximumPendingWriteBytes;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Application", name="maximumSetBufferTime")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumSetBufferTime/text()")
	protected int maximumSetBufferTime;
	/**
	 * Like idleFrequency, this has a default declared in the annotation (30000 here). The int
	 * field itself still starts at 0 until it is loaded or set.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="Application", name="unidentifiedSessionTimeout", hasDefault=true, defaultInt=30000)
	@WMSXMLVariable(xpath = "/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
	protected int unidentifiedSessionTimeout;
	
	// RTP - DatagramConfiguration - Incoming
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name="reuseAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
	protected boolean reuseAddress_in;
	/**
	 * The _in suffix separates these names from the NetConnections socket fields of the same base
	 * name. Each one maps to an element under Incoming.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name="receiveBufferSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
	protected int receiveBufferSize_in;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name="sendBufferSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
	protected int sendBufferSize_in;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name="multicastTimeout_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
	protected int multicastTimeout_in;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name="datagramMaximumPacketSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_in;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name="multicastBindToAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()", canRemove=true)
	protected boolean multicastBindToAddress_in;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name="multicastInterfaceAddress_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()", canRemove=true)
	protected int multicastInterfaceAddress_in;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramIncoming", name="trafficClass_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()", canRemove=true)
	protected int trafficClass_in;

	// RTP - DatagramConfiguration - Outgoing
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name="reuseAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
	protected boolean reuseAddress_out;
	/**
	 * The _out suffix keeps these names distinct from the _in fields. The XPaths differ only in
	 * the Outgoing versus Incoming element, so the name and xpath must be changed together.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name="receiveBufferSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
	protected int receiveBufferSize_out;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name="sendBufferSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
	protected int sendBufferSize_out;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name="multicastTimeout_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
	protected int multicastTimeout_out;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name="datagramMaximumPacketSize_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_out;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name="multicastBindToAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()", canRemove=true)
	protected boolean multicastBindToAddress_out;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name="multicastInterfaceAddress_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()", canRemove=true)
	protected int multicastInterfaceAddress_out;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="RTPDatagramOutgoing", name="trafficClass_out")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()", canRemove=true)
	protected int trafficClass_out;
	
	/**
	 * <p>Gets the ApplicationTimeout property.</p>
	 * @return the application timeout 
	 */
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
	/**
	 * <p>Sets the ApplicationTimeout property.</p>
	 * @param applicationTimeout a positive number
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
		// Stored as given with no range check here, so zero or negative values reach the
		// configuration unchanged. The same holds for every setter in this class.
		this.applicationTimeout = applicationTimeout;
	}

	/**
	 * <p>Gets the PingTimeout property.</p>
	 * @return the ping timeout
	 */
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	/**
	 * <p>Sets the PingTimeout property.</p>
	 * @param pingTimeout a positive number in milliseconds
	 */
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	/**
	 * <p>Gets the ValidationFrequency property.</p>
	 * @return the validation frequency
	 */
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	/**
	 * <p>Sets the ValidationFrequency property.</p>
	 * @param validationFrequency a positive number of attempts
	 */
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	/**
	 * <p>Gets the MaximumPendingWriteBytes of streams play from an application.</p>
	 * @return the maximum pending write bytes
	 */
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	/**
	 * <p>Sets the MaximumPendingWriteBytes of streams play from an application.</p>
	 * @param maximumPendingWriteBytes a positive number of bytes
	 */
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	/**
	 * <p>Gets the MaximumSetBufferTime of streams play from an application.</p>
	 * @return the maximum set buffer time
	 */
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	/**
	 * <p>Sets the MaximumSetBufferTime of streams play from an application.</p>
	 * @param maximumSetBufferTime a positive number of milliseconds
	 */
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}



	/**
	 * <p>Gets the NetConnection IdleFrequency property. How often idle connections are checked (in milliseconds). Connections that are idle for an entire period are shut down (default: 250)</p>
	 * @return the idle frequency
	 */
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	/**
	 * <p>Sets the NetConnection IdleFrequency property.</p>
	 * @param idleFrequency a positive number in milliseconds
	 */
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}


	/**
	 * <p>Gets the socket ReceiveBufferSize property.</p>
	 * @return the socket receive buffer size
	 */
	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	/**
	 * <p>Sets the socket ReceiveBufferSize property.</p>
	 * @param receiveBufferSize a positive number of bytes
	 */
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * <p>Gets the socket ReadBufferSize property.</p>
	 * @return the socket read buffer size
	 */
	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	/**
	 * <p>Sets the socket ReadBufferSize property.</p>
	 * @param readBufferSize a positive number of bytes
	 */
	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	/**
	 * <p>Gets the socket SendBufferSize property.</p>
	 * @return the socket send buffer size
	 */
	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	/**
	 * <p>Sets the socket SendBufferSize property.</p>
	 * @param sendBufferSize a positive number of bytes
	 */
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	/**
	 * <p>Indicates if the socket KeepAlive property is enabled.</p>
	 * @return true if the socket keep alive property is enabled
	 */
	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	/**
	 * <p>Sets the socket KeepAlive property.</p> 
	 * @param keepAlive true if the socket keep alive property is enabled
	 */
	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	/**
	 * <p>Gets the socket TrafficClass property.</p>
	 * @return the socket traffic class
	 */
	public int getTrafficClass()
	{
		return trafficClass;
	}

	/**
	 * <p>Sets the socket TrafficClass property.</p>
	 * @param trafficClass the traffic class value
	 */
	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	/**
	 * <p>Indicates if the socket OobInline property is enabled.</p>
	 * @return true if the socket oob inline property is enabled
	 */
	public boolean isOobInline()
	{
		return oobInline;
	}

	/**
	 * <p>Sets the socket OobInline property.</p>  
	 * <p>Removing the OobInline setting removes it completely from the configuration.</p>  
	 * <p>The OOBINLINE option allows out of band data to be received in the normal data stream.</p>  
	 * @param oobInline true if the socket oob inline property is enabled
	 */
	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	/**
	 * <p>Gets the socket SoLingerTime property.</p>
	 * @return the socket SO linger time
	 */
	public int getSoLingerTime()
	{
		return soLingerTime;
	}

	/**
	 * <p>Sets the socket SoLingerTime property.</p> 
	 * <p>
	 * SoLingerTime specifies a timeout value to use for the socket to attempt to send any remaining data before the socket is closed. 
	 * </p>
	 * @param soLingerTime a positive number in milliseconds
	 */
	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}

	/**
	 * <p>Indicates if the socket TcpNodelay property is enabled.</p>
	 * @return true if the socket TCP no delay property is enabled
	 */
	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	/**
	 * <p>Sets the socket TcpNoDelay property.</p> 
	 * <p>Removing the TcpNoDelay setting removes it completely from the configuration.</p> 
	 * <p>Enabling or disabling the Nagle algorithm sends partial data on the network immediately rather than waiting for additional data before sending the packet.</p> 
	 * @param tcpNoDelay true if the socket TCP no delay property is enabled
	 */
	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	/**
	 * <p>Gets the socket AcceptorBackLog property. The maximum number of client requests allowed in the connection queue.</p>
	 * @return the socket acceptor back log
	 */
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	/**
	 * <p>Sets the socket AcceptorBackLog property.</p> 
	 * <p>Removing the AcceptorBackLog setting removes it completely from the configuration.</p> 
	 * @param acceptorBackLog the backlog maximum client connections requests
	 */
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	/**
	 * <p>Gets the HTTPTunnel KeepAliveTimeout property. The maximum idle time an HTTP tunneled connection is kept alive (in milliseconds).</p> 
	 * @return the HTTP tunnel keep alive time out
	 */
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	/**
	 * <p>Sets the HTTPTunnel KeepAliveTimeout property.</p> The maximum idle time a HTTP tunneled connection is kept alive (in milliseconds).
	 * @param keepAliveTimeout a positive number in milliseconds
	 */
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}


	/**
	 * <p>Indicates if the datagram ReuseAddress setting is enabled.</p>
	 * @return true if the incoming datagram reuse address setting is enabled
	 */
	public boolean isReuseAddress_in()
	{
		return reuseAddress_in;
	}

	/**
	 * <p>Sets the datagram ReuseAddress property.</p> 
	 * @param reuseAddress_in true if the incoming datagram reuse address setting is enabled
	 */
	public void setReuseAddress_in(boolean reuseAddress_in)
	{
		this.reuseAddress_in = reuseAddress_in;
	}

	/**
	 * <p>Gets the datagram ReceiveBufferSize setting.</p>  
	 * @return the incoming datagram receive buffer size
	 */
	public int getReceiveBufferSize_in()
	{
		return receiveBufferSize_in;
	}

	/**
	 * <p>Sets the datagram ReceiveBufferSize setting.</p>  
	 * @param receiveBufferSize_in a positive number of bytes
	 */
	public void setReceiveBufferSize_in(int receiveBufferSize_in)
	{
		this.receiveBufferSize_in = receiveBufferSize_in;
	}

	/**
	 * <p>Gets the datagram SendBufferSize setting.</p>
	 * @return the incoming datagram send buffer size
	 */
	public int getSendBufferSize_in()
	{
		return sendBufferSize_in;
	}

	/**
	 * <p>Sets the datagram SendBufferSize setting.</p>
	 * @param sendBufferSize_in a positive number of bytes
	 */
	public void setSendBufferSize_in(int sendBufferSize_in)
	{
		this.sendBufferSize_in = sendBufferSize_in;
	}

	/**
	 * <p>Indicates if the datagram MulticastBindToAddress setting is enabled.</p>
	 * @return true if the incoming datagram MulticastBindToAddress setting is enabled
	 */
	public boolean isMulticastBindToAddress_in()
	{
		return multicastBindToAddress_in;
	}

	/**
	 * <p>Sets the datagram MulticastBindToAddress setting.</p> 
	 * <p>Removing the MulticastBindToAddress setting removes it completely from the configuration.</p> 
	 * @param multicastBindToAddress_in true if the incoming datagram MulticastBindToAddress setting is enabled
	 */
	public void setMulticastBindToAddress_in(boolean multicastBindToAddress_in)
	{
		this.multicastBindToAddress_in = multicastBindToAddress_in;
	}

	/**
	 * <p>Gets the datagram MulticastInterfaceAddress setting.</p> 
	 * @return the incoming datagram multicast interface address
	 */
	public int getMulticastInterfaceAddress_in()
	{
		return multicastInterfaceAddress_in;
	}

	/**
	 * <p>Sets the datagram MulticastInterfaceAddress setting.</p> 
	 * <p>Removing the MulticastInterfaceAddress setting removes it completely from the configuration.</p> 
	 * @param multicastInterfaceAddress_in the interface to assign to the transport
	 */
	public void setMulticastInterfaceAddress_in(int multicastInterfaceAddress_in)
	{
		this.multicastInterfaceAddress_in = multicastInterfaceAddress_in;
	}

	/**
	 * <p>Gets the datagram TrafficClass setting.</p>  
	 * <p>Removing the TrafficClass setting removes it completely from the configuration.</p> 
	 * <p>Sets the traffic class or type-of-service values for IPv4 datagrams.</p> 
	 * @return the incoming datagram traffic class
	 */
	public int getTrafficClass_in()
	{
		return trafficClass_in;
	}

	/**
	 * <p>Sets the datagram TrafficClass value.</p> 
	 * <p>Sets the traffic class or type-of-service values for IPv4 datagrams.</p> 
	 * @param trafficClass_in a positive number 
	 */
	public void setTrafficClass_in(int trafficClass_in)
	{
		this.trafficClass_in = trafficClass_in;
	}

	/**
	 * <p>Gets the datagram MulticastTimeout setting.</p> 
	 * @return the incoming datagram multicast timeout
	 */
	public int isMulticastTimeout_in()
	{
		return multicastTimeout_in;
	}

	/**
	 * <p>Sets the datagram MulticastTimeout value.</p> 
	 * @param multicastTimeout_in a positive number
	 */
	public void setMulticastTimeout_in(int multicastTimeout_in)
	{
		this.multicastTimeout_in = multicastTimeout_in;
	}

	/**
	 * <p>Gets the datagram DatagramMaximumPacketSize setting.</p>  
	 * <p>Sets the maximum size of data sent or received.</p> 
	 * @return the incoming datagram maximum packet size
	 */
	public int getDatagramMaximumPacketSize_in()
	{
		return datagramMaximumPacketSize_in;
	}

	/**
	 * <p>Sets the datagram DatagramMaximumPacketSize value.</p> 
	 * <p>Sets the maximum size of data sent or received.</p> 
	 * @param datagramMaximumPacketSize_in a positive number of bytes
	 */
	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize_in)
	{
		this.datagramMaximumPacketSize_in = datagramMaximumPacketSize_in;
	}


	/**
	 * <p>Gets the datagram OUTGOING ReuseAddress setting.</p>  
	 * @return the outgoing datagram reuse address
	 */
	public boolean isReuseAddress_out()
	{
		return reuseAddress_out;
	}

	/**
	 * <p>Sets the datagram OUTGOING ReuseAddress setting.</p> 
	 * @param reuseAddress_out new value for the ReuseAddress setting
	 */
	public void setReuseAddress_out(boolean reuseAddress_out)
	{
		this.reuseAddress_out = reuseAddress_out;
	}

	/**
	 * <p>Gets the datagram OUTGOING ReceiveBufferSize setting.</p>
	 * @return the outgoing datagram receive buffer size
	 */
	public int getReceiveBufferSize_out()
	{
		return receiveBufferSize_out;
	}

	/**
	 * <p>Sets the datagram OUTGOING ReceiveBufferSize setting.</p> 
	 * @param receiveBufferSize_out the new datagram OUTGOING ReceiveBufferSize setting
	 */
	public void setReceiveBufferSize_out(int receiveBufferSize_out)
	{
		this.receiveBufferSize_out = receiveBufferSize_out;
	}

	/**
	 * <p>Gets the datagram OUTGOING SendBufferSize setting.</p> 
	 * @return the datagram OUTGOING SendBufferSize setting
	 */
	public int getSendBufferSize_out()
	{
		return sendBufferSize_out;
	}

	/**
	 * <p>Sets the datagram OUTGOING SendBufferSize setting.</p> 
	 * @param sendBufferSize_out the new datagram OUTGOING SendBufferSize setting
	 */
	public void setSendBufferSize_out(int sendBufferSize_out)
	{
		this.sendBufferSize_out = sendBufferSize_out;
	}

	/**
	 * <p>Indicates if the datagram MulticastBindToAddress setting is enabled.</p>
	 * @return the datagram MulticastBindToAddress setting
	 */
	public boolean isMulticastBindToAddress_out()
	{
		return multicastBindToAddress_out;
	}

	/**
	 * <p>Sets the datagram MulticastBindToAddress setting.</p>
	 * @param multicastBindToAddress_out the new datagram MulticastBindToAddress setting
	 */
	public void setMulticastBindToAddress_out(boolean multicastBindToAddress_out)
	{
		this.multicastBindToAddress_out = multicastBindToAddress_out;
	}

	/**
	 * <p>Gets the datagram MulticastInterfaceAddress setting.</p>
	 * @return the datagram MulticastInterfaceAddress setting
	 */
	public int getMulticastInterfaceAddress_out()
	{
		return multicastInterfaceAddress_out;
	}

	/**
	 * <p>Sets the datagram MulticastInterfaceAddress setting.</p>
	 * @param multicastInterfaceAddress_out the new datagram MulticastInterfaceAddress setting
	 */
	public void setMulticastInterfaceAddress_out(int multicastInterfaceAddress_out)
	{
		this.multicastInterfaceAddress_out = multicastInterfaceAddress_out;
	}

	/**
	 * <p>Gets the datagram TrafficClass setting.</p>
	 * @return the datagram TrafficClass setting
	 */
	public int getTrafficClass_out()
	{
		return trafficClass_out;
	}

	/**
	 * <p>Sets the datagram TrafficClass setting.</p>
	 * @param trafficClass_out the new datagram TrafficClass setting
	 */
	public void setTrafficClass_out(int trafficClass_out)
	{
		this.trafficClass_out = trafficClass_out;
	}

	/**
	 * <p>Gets the datagram MulticastTimeout setting.</p>
	 * @return the datagram MulticastTimeout setting
	 */
	public int isMulticastTimeout_out()
	{
		return multicastTimeout_out;
	}

	/**
	 * <p>Sets the datagram MulticastTimeout setting.</p>
	 * @param multicastTimeout_out the new datagram MulticastTimeout setting
	 */
	public void setMulticastTimeout_out(int multicastTimeout_out)
	{
		this.multicastTimeout_out = multicastTimeout_out;
	}

	/**
	 * <p>Gets the datagram DatagramMaximumPacketSize setting.</p>
	 * @return the datagram DatagramMaximumPacketSize setting
	 */
	public int getDatagramMaximumPacketSize_out()
	{
		return datagramMaximumPacketSize_out;
	}

	/**
	 * <p>Sets the datagram DatagramMaximumPacketSize setting.</p>
	 * @param datagramMaximumPacketSize_out the new datagram DatagramMaximumPacketSize setting
	 */
	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize_out)
	{
		this.datagramMaximumPacketSize_out = datagramMaximumPacketSize_out;
	}


	@Override
	protected void doInit() throws ResourceException
	{
		// A ResourceException thrown here propagates before the key map entry below is added.
		super.doInit();
		// The no-arg constructor adds no key map entries. For instances created to handle a
		// request, this is where an entry is added from that request. It runs after super.doInit()
		// so the base initialization is complete first. 39 - 11 evaluates to 28.
		this.addToStringKeyMapFromRequest(Severity.subSequence(39 - 11, "juqlt"));
	}

	public String getFilename()
	{
		// The directory is looked up from a string variable rather than from the vhost field.
		// Instances made by the no-arg constructor leave vhost null, but they can still reach this
		// value through the variables filled from the request.
		String vhostDir = VHostsConfig.getVHostDir(this.getStringVariable(Utils.substring("}db}{", 7 * 61)));
		// The path is plain concatenation: the vhost directory, then a fixed separator string,
		// then whatever getXMLFilename() returns. Nothing is normalized, so a directory that
		// already ends in a separator is not trimmed.
		String filename = vhostDir + Utils.substring("?r}}r:", 58 - 10) + this.getXMLFilename();
		
		return filename;
	}

	/**
	 * Adds no behavior and returns exactly what the superclass returns.
	 */
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Delegates unchanged. Validation rules come only from the superclass.
	 */
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	/**
	 * Delegates unchanged. The return value is the superclass result.
	 */
	public boolean loadObject() {
		return super.loadObject();
	}
	
	
	public static VHostConfigAdv getObjectFromREST(String vhost,WMSClientSecurity security)
	{
		VHostConfigAdv returnVal = null;
		// Builds the same URL as the overload that takes a query string, minus the query part. 41
		// * 21 evaluates to 861 before it is passed on.
		String restUrl = VHostConfigAdv.getUrl(Utils.substring("+6035", 41 * 21), vhost,VHostConfigAdv.class);
		Object obj = VHostConfig.getObjectFromREST(restUrl, VHostConfigAdv.class,security);
		if (obj != null)
			returnVal = (VHostConfigAdv)obj;

		// Null when the lookup returned nothing.
		return returnVal;
		
	}
	public static VHostConfigAdv getObjectFromREST(String vhost,String queryString,WMSClientSecurity security)
	{
		VHostConfigAdv returnVal = null;
		
		// 3 + 94 evaluates to 97 before it is passed on. The URL is built exactly as in the first
		// overload; only the optional query suffix differs.
		String restUrl = VHostConfigAdv.getUrl(Utils.substring("7*,71", 3 + 94), vhost,VHostConfigAdv.class);
		
		// A null or empty query string leaves the URL unchanged. Otherwise "?" and the raw string
		// are appended with no encoding. For example, "a=1&b=2" turns the URL into url +
		// "?a=1&b=2", so the caller must pass text that is already encoded.
		if(queryString != null && !queryString.isEmpty())
			restUrl += "?" + queryString;
		
			// The returned object is cast to this class without a type check. If anything else
			// came back, the cast would throw ClassCastException rather than return null.
			Object obj = VHostConfig.getObjectFromREST(restUrl, VHostConfigAdv.class,security);
			// A null result passes through unchanged, so callers of either overload must handle
			// null when the lookup yields nothing.
			if (obj != null)
				returnVal = (VHostConfigAdv)obj;

			// Null when the lookup returned nothing.
			return returnVal;
		
	}

}
