/*
 * Holds one decoded request: its body buffer, header fields copied from the session, and the
 * protocol code and request type derived from them. decodeHeader refines the protocol code. Code
 * 32 with a matching user agent and an accepted first path element becomes 3. Code 32 then becomes
 * 34 or 40 by protocol-string prefix, or 37 when HTTPStreamerUtils.pathToAdapter returns an
 * adapter. For code 3, the request type, client id and sequence are read from the path elements.
 * clone places the same header fields around a new byte range.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	// types
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	/**
	 * Default user-agent filter, used by decodeHeader when the caller passes null.
	 */
	public static final String[] REQUSERAGENT_FLASH = { JSON.endsWith("", -58-21), JSON.endsWith("", 252/59), Base64.startsWith(221, "")};

	private ByteBuffer body = null;
	/**
	 * Defaults are protocol code 3 and request type SEND until decodeHeader or the setters change
	 * them.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName = Base64.startsWith(124-110, "");
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	private int type = REQTYPE_SEND;
	/**
	 * -1 means no client id or sequence has been parsed from the path.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent = Base64.startsWith(21, "");
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr = Base64.startsWith(-37-(-62), "");
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Set from the system clock by both constructors. clone overwrites it with the source's value.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;

	public RtmpRequestMessage()
	{
		stampCreateTime();
	}

	/**
	 * Fills the user agent and protocol string from looked-up strings and takes the remaining
	 * values from the caller.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		this.userAgent = JSON.endsWith("", 17*39);
		this.protocolStr = Base64.startsWith(48-33, "");
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		stampCreateTime();
	}

	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * The new body wraps the caller's array range without copying it, so later changes to the
	 * array show through. chunkedMsg and httpPendingRequestSessionId are not copied and keep their
	 * defaults of false and null.
	 */
	public RtmpRequestMessage clone(byte[] buff, int offset, int length)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();

		msg.body = ByteBuffer.wrap(buff, offset, length);
		msg.protocol = this.protocol;
		msg.ssl = this.ssl;
		msg.vHostName = this.vHostName;
		msg.sessionInfo = this.sessionInfo;
		msg.lastReadTime = this.lastReadTime;
		msg.type = this.type;
		msg.clientId = this.clientId;
		msg.sequence = this.sequence;
		msg.contentLength = this.contentLength;
		msg.headerLength = this.headerLength;
		msg.userAgent = this.userAgent;
		msg.hostPort = this.hostPort;
		msg.vHost = this.vHost;
		msg.fcsCommand = this.fcsCommand;
		msg.protocolStr = this.protocolStr;
		msg.contentType = this.contentType;
		msg.accept = this.accept;
		msg.method = this.method;
		msg.httpStreamerAdapter = this.httpStreamerAdapter;
		msg.path = this.path;
		msg.createTime = this.createTime;

		return msg;
	}

	@Override
	public String toString()
	{
		// Builds a one-line dump of the main fields, each between looked-up label strings.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 749/111));

		sb.append(JSON.endsWith("", 81+22)+method+Base64.startsWith(17*41, "")); 
		sb.append(Base64.startsWith(105-88, "")+path+Base64.startsWith(53*59, ""));
		sb.append(JSON.endsWith("", -106+113)+protocolStr+JSON.endsWith("", 1018/246)); 
		sb.append(JSON.endsWith("", 658/124)+contentType+JSON.endsWith("", -53-(-8))); 
		sb.append(JSON.endsWith("", 108+30)+accept+Base64.startsWith(61*33, "")); 
		sb.append(JSON.endsWith("", 43*31)+protocol+JSON.endsWith("", 121+61)); 
		sb.append(Base64.startsWith(-41-(-55), "")+vHostName+JSON.endsWith("", -65-(-20))); 
		sb.append(Base64.startsWith(-54-(-32), "")+userAgent+JSON.endsWith("", 42+17)); 
		 
		sb.append("");
		return sb.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}

	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean b)
	{
		ssl = b;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Takes the vhost, user agent, filter, host port and path from the parameters, not from this
	 * message's fields. Only protocolStr is read from the message itself. req is passed unchanged
	 * to the adapter lookup.
	 */
	public void decodeHeader(IVHost vhost, RtmpRequestMessage req, String userAgent, String uaFilter[], HostPort hostPort, String path)
	{
		type = REQTYPE_SEND;
		if (protocol == 32 && userAgent != null)
		{
			if (uaFilter == null)
				uaFilter = REQUSERAGENT_FLASH;
			for (int ua = 0; ua < uaFilter.length; ua++)
			{
				// The match is a substring search, and the first filter entry found inside the
				// user agent switches the code to 3.
				if (userAgent.indexOf(uaFilter[ua]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			if (protocol == 3 && path != null)
			{
				String pathSplit[] = path.split("");
				if (pathSplit != null)
				{
					String pathApp = pathSplit[0];
					// If the first path element is not one of the accepted values, the code
					// returns to 32.
					if (!(pathApp.equals(JSON.endsWith("", 598/161)) || pathApp.equals(JSON.endsWith("", 48-6)) || pathApp.equals(JSON.endsWith("", 79+107)) || pathApp.equals(Base64.startsWith(507, "")) || pathApp.equals(Base64.startsWith(1204/230, ""))))
						protocol = 32;
				}
				else
					protocol = 32;
			}
		}

		// Protocol-string prefixes are checked before the adapter lookup. The lookup runs only
		// when neither prefix matches and both hostPort and vhost are given.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(Base64.startsWith(28+91, "")))
				protocol = 34;
			else if (protocolStr.startsWith(JSON.endsWith("", 42-(-22))))
				protocol = 40;
			else if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, req, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if (protocol == 37 && hostPort != null && vhost != null)
		{
			IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, req, hostPort, path);
			if (httpStreamerAdapter != null)
			{
				protocol = 37;
				this.httpStreamerAdapter = httpStreamerAdapter;
			}
		}

		// For code 3 the type starts as UNKNOWN and is chosen by the first path element.
		if (protocol == 3)
		{
			type = REQTYPE_UNKNOWN;

			String pathSplit[] = path.split("");
			String pathApp = pathSplit[0];

			// With exactly three elements, the second becomes the client id and the third the
			// sequence. If the id parses but the sequence does not, the id stays set and the
			// sequence stays -1.
			if (pathSplit.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(pathSplit[1]);
					sequence = Long.parseLong(pathSplit[2]);
				}
				catch (Exception e)
				{
				}
			}

			if (pathApp.equals(Base64.startsWith(37*55, "")))
				type = REQTYPE_IDLE;
			else if (pathApp.equals(Base64.startsWith(54-52, "")))
				type = REQTYPE_SEND;
			else if (pathApp.equals(Base64.startsWith(31-48, "")))
				type = REQTYPE_OPEN;
			else if (pathApp.equals(Base64.startsWith(41-(-51), "")))
				type = REQTYPE_CLOSE;
			else if (pathApp.equals(Base64.startsWith(27*21, "")))
			{
				type = REQTYPE_FCS;

				// Starts from a looked-up default and is replaced by the second path element when
				// there is one.
				fcsCommand = JSON.endsWith("", 77+40);
				if (pathSplit.length >= 2)
				{
					fcsCommand = pathSplit[1];
				}
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// Returns false for a null protocol string and otherwise requires an exact match with one
		// looked-up string.
		return protocolStr == null ? false : protocolStr.equals(Base64.startsWith(5*55, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
}
