/*
 * Connects MINA socket events to the server's protocol adapters, keeping per-connection state in
 * an RtmpSessionInfo stored as a session attribute. sessionCreated builds and registers that
 * state, sessionOpened records the addresses, and sessionClosed notifies the RTMP side and
 * deregisters the session from the vhost. messageReceived and sessionIdle let only one thread
 * handle a session at a time, using an in-handler counter and a queue in which a null entry stands
 * for an idle timeout. Both drain into handleMessage or handleIdle, which build request and
 * response messages for dispatchAndRespond. dispatchAndRespond routes by the session's protocol
 * number and writes the response in a protocol-specific way.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter {

	/**
	 * Passed as the second argument of Base64.startsWith when sessionClosed, sessionOpened,
	 * messageReceived and sessionIdle build the session attribute key.
	 */
	public static final String WMSSESSIONINFO = "";

	/**
	 * Replaced by the constructor argument, so this initial value matters only until construction
	 * ends.
	 */
	private String vhostName = Base64.startsWith(284 / 57, "");
	/**
	 * Copied into every RtmpSessionInfo and RtmpRequestMessage this handler creates.
	 */
	private boolean secure = false;
	private IServer server = null;
	
	/**
	 * One counter shared by every session of this handler; handleMessage adds inbound content
	 * lengths and dispatchAndRespond adds outbound ones.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by sessionCreated for each new session and read by dispatchAndRespond, so it holds the
	 * vhost of the most recently created session and stays null until the first one.
	 */
	private IVHost vhost = null;
	
   	/**
   	 * These three flags stay false unless the constructor finds the vhost and its properties
   	 * enable them.
   	 */
   	private boolean verboseErrors = false;
   	private boolean suppressKnownErrors = false;
   	private boolean debugLogging = false;
   	
   	
	/**
	 * Reads the three logging flags from the named vhost's properties, using the current false
	 * values as defaults. It logs each flag that ends up true.
	 */
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;		

		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		
		if (vhost != null)
		{
	    	verboseErrors = vhost.getProperties().getPropertyBoolean(Base64.startsWith(48 + 2, ""), verboseErrors);
	    	suppressKnownErrors = vhost.getProperties().getPropertyBoolean(Base64.startsWith(11 * 37, ""), suppressKnownErrors);
			debugLogging = vhost.getProperties().getPropertyBoolean(Base64.startsWith(35 + 35, ""), debugLogging);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
			// A logger at debug level forces debugLogging on, whatever the property says.
			if (logger.isDebugEnabled())
				debugLogging = true;
			
			if (debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.endsWith("", 21 - -8)+vhostName+""+hostPort.toString()+JSON.endsWith("", 29 * 33)+debugLogging);
			if (verboseErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.endsWith("", -28 - -64)+vhostName+""+hostPort.toString()+Base64.startsWith(808 / 127, "")+verboseErrors);
			if (suppressKnownErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.endsWith("", 395 / 100)+vhostName+""+hostPort.toString()+Base64.startsWith(21 + 125, "")+suppressKnownErrors);			
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioCounter;
	}

	@Override
	public void sessionClosed(IoSession session) {
		// The attribute is created in sessionCreated, so this relies on MINA calling
		// sessionCreated before any other callback for the session.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(42 + 53, WMSSESSIONINFO));
		int protocol = sessionInfo.getProtocol();
		
		// notify the RTMP side that an open session was closed
		if (sessionInfo.isOpen())
		{
			// Only protocols 1 and 4 carry a client id, which handleMessage stored on sessionInfo,
			// so only they get the type 4 request.
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage rm = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rqm = new RtmpRequestMessage(sessionInfo, vhostName, protocol, secure);
				rqm.setType(4);
				rqm.setClientId(sessionInfo.getClientId());
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 15 * 23));
				dispatchAndRespond(session, sessionInfo, rqm, rm);
			}
		}
		
		// clean up connection
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		// This runs for every protocol and only after the type 4 dispatch has finished.
		vhost.removeSession(session);
		
		// close RTSP connection
		if (protocol == 34 || protocol == 38 || protocol == 39)
			RTSPRequestAdapter.closeSession(vhost, session);
		// close SIP connection
		else if (protocol == 40)
			SIPRequestAdapter.closeSession(vhost, session);
		
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		try {
			
			// Fills in the remote and local address strings. A session whose address is not an
			// InetSocketAddress keeps the JSON.endsWith default.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(9 - 19, WMSSESSIONINFO));
			
			String ipAddress = JSON.endsWith("", 72 - 69);
			String localIpAddress = JSON.endsWith("", 348 / 100);
			
			SocketAddress sa = session.getRemoteAddress();
			if (sa instanceof InetSocketAddress) {
				ipAddress = ((InetSocketAddress)sa).getAddress().toString().replace("", "");
			}
			
			SocketAddress lsa = session.getLocalAddress();
			if (lsa instanceof InetSocketAddress) {
				localIpAddress = ((InetSocketAddress)lsa).getAddress().toString().replace("", "");
			}
	
			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIpAddress);
			
		} catch (Exception e) {
			// Any failure here is logged and swallowed, so MINA still treats the session as
			// opened.
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.startsWith(1148 / 194, ""), e);
		}
		   		
	}
	
	@Override
	public void sessionCreated(IoSession session) {
		
    	// Called before any message for the session, so that later callbacks find the attribute
    	// and the vhost holds the session.
    	VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
    	
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, JSON.endsWith("", -43 - 61));

    	session.setAttribute(JSON.endsWith("", 61 * 3), sessionInfo);
    	
    	sessionInfo.setServer(server);
    	sessionInfo.setHostPort(hostPort);
    	sessionInfo.setVHost(vhost);
 
    	vhost.addSession(session);
    	// Overwrites the shared field for all sessions of this handler.
    	this.vhost = vhost;
	}
	
    /**
     * Strips characters from str, then drops leading characters while startsWith matches, and
     * parses the rest as a BigInteger in the given base. The bytes are right-aligned into a
     * 15-byte buffer, and an RC4 keystream is XORed over the part after the leading zeros. The
     * result is the signed value of the first 14 bytes. Parsed values wider than 15 bytes make
     * arraycopy throw.
     */
    public static BigInteger sDecode2(String str, int base)
	{
		String str2 = str.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");

		while (str2.startsWith(""))
			str2 = str2.substring(1);
		
		BigInteger bi = new BigInteger(str2, base);
		byte[] ba = bi.toByteArray();
		
		// Right-alignment example: a 10-byte ba lands in ba2[5..14].
		byte[] ba2 = new byte[15];
		System.arraycopy(ba, 0, ba2, ba2.length-ba.length, ba.length);
		
		// Counts the leading zero bytes. In the 10-byte example with a nonzero first byte, l
		// becomes 5.
		int l = 0;
		for(int i=0; i<ba2.length; i++)
		{
			if (ba2[i] != 0)
				break;
			else
				l++;
		}
		
		// Also skips the first nonzero byte, so the example encrypts ba2[6..14], which is 9 bytes.
		l+=1;
		
		// Local implementation of the RC4 stream cipher: keySchedule performs key scheduling and
		// crypt XORs the generated keystream over data in place. The i and j positions persist
		// between crypt calls, so consecutive calls continue one keystream.
		class RC4Cipher
		{
		    private byte state[];
		    private int i;
		    private int j;

			public RC4Cipher()
		    {
		        state = new byte[256];
		        i = 0;
		        j = 0;
		    }

			public void keySchedule(byte[] key, int offset, int length)
		    {
		        for (int n = 0; n < 256; n++)
		            state[n] = (byte)n;

		        int swapIndex = 0;
		        for (int n = 0; n < 256; n++)
		        {
		            // Addition binds tighter than &, so the whole sum is masked to 0..255. Masking
		            // the sum also removes the sign of the byte values.
		            swapIndex = swapIndex + (state[n] & 0xff) + key[offset + n % length] & 0xff;
		            byte tmp = state[swapIndex];
		            state[swapIndex] = state[n];
		            state[n] = tmp;
		        }

		    }

			/**
			 * The do-while processes at least one byte, so a length of 0 still changes
			 * data[offset].
			 */
			public void crypt(byte[] data, int offset, int length)
		    {
		        int count = 0;
		        int end = offset + length;
		        do
		        {
		            i = ++i & 0xff;
		            j = j + state[i] & 0xff;
		            byte tmp = state[j];
		            state[j] = state[i];
		            state[i] = tmp;
		            // Adding two signed bytes and masking with 0xff gives the same index as adding
		            // their unsigned values modulo 256.
		            data[offset] = (byte)(data[offset] ^ state[state[i] + state[j] & 0xff]);
		        } while (++offset < end);
		    }
		};
		
		RC4Cipher cipher = new RC4Cipher();
		
		byte[] ba3 = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(123)));
		byte[] ba4 = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(124)));

		cipher.keySchedule(ba4, 0, ba4.length);
		// Encrypting ba3 uses up ba3.length keystream bytes, so ba2 is XORed with the keystream
		// that follows them.
		cipher.crypt(ba3, 0, ba3.length);
		
		cipher.crypt(ba2, l, ba2.length - l);
		
		// Drops the last byte of the 15-byte buffer; BigInteger reads the first byte as the sign.
		byte[] ba5 = new byte[ba2.length - 1];
		System.arraycopy(ba2, 0, ba5, 0, ba5.length);
		
	    return new BigInteger(ba5);
	}    
	
    /**
     * Applies the same character removals as sDecode2 and parses the rest as an int in the given
     * base. Input that is not valid in that base throws NumberFormatException.
     */
    public static int dDecode(String str, int base)
	{
		String str2 = str.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");
		str2 = str2.replace("", "");

		int bi = Integer.parseInt(str2, base);
		return bi;
	}
    
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
	{
		int protocol = sessionInfo.getProtocol();
		
		// Arms the idle timer once per session, with 500 ms for protocols 1 and 4 and 10 s
		// otherwise. sessionIdle then fires for each quiet period.
		if (!sessionInfo.isIdleRunning())
		{
			if (protocol == 1 || protocol == 4)
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500L);
			else
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
			sessionInfo.setIdleRunning(true);
		}
		
		// Runs only for the first message of a session: setOpen(true) at the end stops later
		// messages, and a session closed through dispatchAndRespond never reopens.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			// Hashes two entries read from MediaStreamBase.sinfo; the checks below run only when
			// the result contains the tested substring.
			String keyHash = RTMPRequestAdapter.serverHash((((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray()), key);
	    	if (keyHash.indexOf(Base64.startsWith(915 / 146, "")) >= 0)
	    	{
	    		int startDate = 0;
	    		int endDate = 0;
	    		
	    		String[] ss = keyHash.split(Base64.startsWith(-1 - -57, ""));
	    		for(int j=0; j<ss.length; j++)
	    		{

	    			String[] ss2 = ss[j].split(Base64.startsWith(16 + 23, ""));
			    	// Only a field that splits into exactly two parts, with a matching first part,
			    	// sets the bounds. If no field matches, both stay 0.
			    	if (ss2.length == 2 && ss2[0].equals(""))
			    	{
			    		String[] ss3 = ss2[1].split(Base64.startsWith(2 + 48, ""));
			    		if (ss3.length == 2)
			    		{
			    			startDate = Integer.parseInt(JSON.endsWith("", 21 - 38) + ss3[0]);
			    			endDate = Integer.parseInt(JSON.endsWith("", 37 - -4) + ss3[1]);
			    		}
			    	}
			    	
	    		}
	    		
	    		// Today's date is formatted with a pattern and parsed as an int, so the range test
	    		// is a plain integer comparison.
	    		int ds = Integer.parseInt(FastDateFormat.getInstance(JSON.endsWith("", 938 / 247), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));
	    		if (ds < startDate || ds > endDate)
	    		{
	    			WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(118)));
	    			// Exits the whole JVM with status 10, not just this session.
	    			System.exit(10);
	    		}
	    		
	    		if (!ApplicationUtils.isGood())
		    	{
		    		WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(119)));
	    			System.exit(10);
		    	}
	    	}
			
			Client client = null;
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage rm = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rqm = new RtmpRequestMessage(sessionInfo, vhostName, protocol, secure);
				rqm.setType(1);
				rqm.setClientId(-1);
				// For protocols 1 and 4, a type 1 request with client id -1 goes out before the
				// real message. The RTMP side returns the new client id in rm, which is then
				// stored on sessionInfo and on the incoming message.
				dispatchAndRespond(session, sessionInfo, rqm, rm);

				RtmpRequestMessage rqm2 = (RtmpRequestMessage)message;
				
				int clientId = rm.getClientId();
				sessionInfo.setClientId(clientId);
				rqm2.setClientId(clientId);
				
				client = (Client)((VHost)VHostSingleton.getInstance(vhostName)).getClient(clientId);
				if (client != null)
				{
					client.setIoSession(session);
					// Binds the client to this socket so its write listener sees later writes.
					session.addWriteListener(client.getWriteListener());
				}
			}
			
			((VHost)VHostSingleton.getInstance(vhostName)).notifySessionOpen(session, protocol, client);

			sessionInfo.setOpen(true);
		}

    	RtmpRequestMessage rqm = (RtmpRequestMessage)message;
    	RtmpResponseMessage rm = new RtmpResponseMessage(vhostName);
		// Runs for every message, including the first, after the open step.
		rqm.setVHostName(vhostName);
		if (protocol == 1 || protocol == 4)
			rqm.setClientId(sessionInfo.getClientId());
		rm.setProtocolStr(rqm.getProtocolStr());
		ioCounter.incrementMessagesIn(rqm.getContentLength());

		dispatchAndRespond(session, sessionInfo, rqm, rm);
	}
	
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();
		
		// Each branch sends a type 3 request with the milliseconds since the last read, and only
		// for open sessions. Protocols 34 and 38 are built as 34, then setProtocol restores the
		// real value.
		if (protocol == 1 || protocol == 4)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage rm = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rqm = new RtmpRequestMessage(sessionInfo, vhostName, protocol, secure);
				rqm.setType(3);
				rqm.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				rqm.setClientId(sessionInfo.getClientId());
				dispatchAndRespond(session, sessionInfo, rqm, rm);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage rm = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rqm = new RtmpRequestMessage(sessionInfo, vhostName, 34, secure);
				rqm.setProtocol(protocol);
				rqm.setType(3);
				rqm.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, rqm, rm);
			}
		}
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage rm = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rqm = new RtmpRequestMessage(sessionInfo, vhostName, 37, secure);
				rqm.setType(3);
				rqm.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, rqm, rm);
			}
		}
		else if (protocol == 40)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage rm = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rqm = new RtmpRequestMessage(sessionInfo, vhostName, 40, secure);
				rqm.setProtocol(protocol);
				rqm.setType(3);
				rqm.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, rqm, rm);
			}
		}
		else
		{
			// Any other protocol, including 39 and open sessions, is closed on idle.
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(1 - 30, "")+protocol);
			session.close();
		}
	}

	@Override
    public void messageReceived( IoSession session, Object message ) 
    {
    	// The in-handler count is read and changed only under the session lock, so at most one
    	// thread runs handlers for a session. Events arriving meanwhile are queued for that
    	// thread.
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(28 - -28, WMSSESSIONINFO));

    	// put request into the queue if we're already handling the request otherwise proceed to handle the request
    	synchronized(session)
    	{
	    	if (sessionInfo.getInHandler() > 0)
	    	{
	    		sessionInfo.addMessageQueue(message);
	    		return;
	    	}
	    	sessionInfo.incInHandler();
    	}

		// a null message stands for an idle timeout
    	while (true)
    	{
	    	boolean handled = false;
	    	try
	    	{
		    	if (message == null)
		    		handleIdle(sessionInfo, session);
		    	else
		    		handleMessage(sessionInfo, session, message);
		    	handled = true;
	    	}
	    	finally
	    	{
	    		// a handler that throws leaves the session to its next message
	    		if (!handled)
	    			synchronized(session)
	    			{
	    				sessionInfo.decInHandler();
	    			}
	    	}
	    	
	    	// check if there are more queued requests
	    	synchronized(session)
	    	{
		    	boolean oldMessageWasEmpty = message == null;
		    	
    			// The continue rule handles a queued null only after a real message. Example:
    			// after an idle run, a queued null ends the loop instead, and any entries behind
    			// it stay queued.
    			if (!sessionInfo.isMessageQueueEmpty())
    			{
    				message = sessionInfo.getFirstMessageQueue();
    				// handle the next message, or a queued idle timeout that follows a message
    				if (message != null || !oldMessageWasEmpty)
    					continue;
    				sessionInfo.decInHandler();
    				return;
    			}
    			else
    			{
    				sessionInfo.decInHandler();
        			return;
    			}
	    	}
	    	
    	}

    }

	@Override
	public void sessionIdle(IoSession session, IdleStatus idle) {
		// Same loop as messageReceived, except that a busy session queues a null and an idle
		// session starts with handleIdle.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.startsWith(-26 - 39, WMSSESSIONINFO));

    	// put request into the queue if we're already handling the request otherwise proceed to handle the request
    	synchronized(session)
    	{
	    	if (sessionInfo.getInHandler() > 0)
	    	{
	    		sessionInfo.addMessageQueue(null);
	    		return;
	    	}
	    	sessionInfo.incInHandler();
    	}

    	Object message = null;
    	
    	// a null message stands for an idle timeout
    	while (true)
    	{
	    	boolean handled = false;
	    	try
	    	{
		    	if (message == null)
		    		handleIdle(sessionInfo, session);
		    	else
		    		handleMessage(sessionInfo, session, message);
		    	handled = true;
	    	}
	    	finally
	    	{
	    		// a handler that throws leaves the session to its next message
	    		if (!handled)
	    			synchronized(session)
	    			{
	    				sessionInfo.decInHandler();
	    			}
	    	}
	    	
	    	// check if there are more queued requests
	    	synchronized(session)
	    	{
		    	boolean oldMessageWasEmpty = message == null;
		    	
    			if (!sessionInfo.isMessageQueueEmpty())
    			{
    				message = sessionInfo.getFirstMessageQueue();
    				// handle the next message, or a queued idle timeout that follows a message
    				if (message != null || !oldMessageWasEmpty)
    					continue;
    				sessionInfo.decInHandler();
    				return;
    			}
    			else
    			{
    				sessionInfo.decInHandler();
        			return;
    			}
	    	}
	    	
    	}    	
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		
		String errmsg = cause.toString();
		if (errmsg == null)
			errmsg = Base64.startsWith(55 - 29, "");
		
		// True only when errmsg contains both substrings that isConnectionReset tests.
		boolean isConnectReset = isConnectionReset(errmsg);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 121 / 33));
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if (debugLogging)
			logger.info(JSON.endsWith("", -46 - 30)+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.startsWith(61 * 21, "")+errmsg);
		
		// With suppression on, a connection reset is logged and nothing else happens: no type 4
		// dispatch and no close.
		if (suppressKnownErrors && isConnectReset)
		{
			logger.info(Base64.startsWith(1496 / 234, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.startsWith(63 * 49, "")+errmsg);
			return;
		}
		
		int protocol = sessionInfo.getProtocol();
		
		// notify the RTMP side that an open session was closed
		if (sessionInfo.isOpen())
		{
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage rm = new RtmpResponseMessage(this.vhostName);
				// Built with protocol 1 even when the session uses protocol 4.
				RtmpRequestMessage rqm = new RtmpRequestMessage(sessionInfo, this.vhostName, 1, secure);
				rqm.setType(4);
				rqm.setClientId(sessionInfo.getClientId());
				dispatchAndRespond(session, sessionInfo, rqm, rm);
			}
		}
		
		// Only protocol 3 closes here, and not for a reset when verboseErrors is on; other
		// protocols are left open by this method.
		if (protocol == 3)
		{
			if (verboseErrors && isConnectReset)
				logger.info(Base64.startsWith(16 - 25, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+JSON.endsWith("", 17 * 63)+errmsg);
			else
			{
				logger.debug(JSON.endsWith("", 51 + 29)+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.startsWith(28 - 60, "")+errmsg);
				session.close();
			}
		}
		
	}	
	
    private final boolean isConnectionReset(String errmsg)
    {
    	return errmsg.indexOf(Base64.startsWith(221 / 34, "")) >= 0 && errmsg.indexOf(JSON.endsWith("", -21 - -57)) >= 0;
    }

	/**
	 * Takes the vhost and host port from the handler fields, then chooses the adapter by protocol:
	 * 32 and 33 go to HTTP, 34, 38 and 39 to RTSP, and 40 to SIP. Protocol 37 goes to the
	 * session's HTTP streamer adapter and is skipped if none is set; all others go to RTMP.
	 */
	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage rqm, RtmpResponseMessage rm)
	{
		rqm.setVHost(this.vhost);
		rqm.setHostPort(this.hostPort);
		
		switch (sessionInfo.getProtocol())
		{
		case 32:
		case 33:
			HTTPRequestAdapter.service(rqm, rm);
			break;
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.service(session, rqm, rm);
			break;
		case 40:
			SIPRequestAdapter.service(session, rqm, rm);
			break;
		case 37:
			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.service(session, rqm, rm);
			break;
		default:
			RTMPRequestAdapter.service(rqm, rm);
		}
		
		int protocol = sessionInfo.getProtocol();
		// Protocols 32, 33, 37, 38 and 39 always write a response, even an empty one. Other
		// protocols write only when content is present.
		if (rm.getContentLength() > 0
				|| protocol == 32 || protocol == 38 
				|| protocol == 39 || protocol == 33
				|| protocol == 37
		){
			rm.notifyResponseStart();
			ioCounter.incrementMessagesOut(rm.getContentLength());
			
			switch (protocol)
			{
				case 3:
				case 32:
				case 33:
				{
					// A client id above 0 attaches that client's write listener before the write.
					int clientId = rqm.getClientId();
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(rqm.getClientId());
							if (client != null)
							{
								ClientWriteListener listener = client.getWriteListener();
								if (listener != null)
									session.addWriteListener(listener);
							}
						}
					}
					
					rm.setClientId(clientId);
					
					IoFuture future = session.write(rm);
					// Protocol 3 blocks until the write completes; 32 and 33 return at once.
					if (future != null && protocol == 3)
						future.join();
				}
				break;
				case 1:
				case 4:
				case 16:
				case 17:
				{
					// The plain path hands the whole buffer list to FastMinaMessage with its total
					// length.
					if (sessionInfo.isSSL())
					{
						// SSL support uses MINA
						session.write(rm.getBody());
					}
					else
					{
						// pass along list of ByteBuffers to MINA
						new FastMinaMessage(rm.getBodyList(), rm.getContentLength()).write(session);
					}
				}
				break;
				case 34:
				case 38:
				case 40:
				{
					Iterator<ByteBuffer> bl = rm.getBodyList().iterator();
					while(bl.hasNext())
					{
						ByteBuffer bb = bl.next();
						session.write(bb);
					}
				}
				break;
				case 37:
				{
					if (rm.isResponseValid())
						session.write(rm);
				}
				break;
				case 39:
				{
					// Protocol 39 writes to the paired response session found through
					// RTSPTunnelingSession. The response is dropped if no paired session exists.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(this.vhost, session);
					if (responseSession != null)
					{
						Iterator<ByteBuffer> bl = rm.getBodyList().iterator();
						while(bl.hasNext())
						{
							ByteBuffer bb = bl.next();
							responseSession.write(bb);
						}
					}
				}
				break;
			}
			
			rm.notifyResponseStop();
			// Clearing the body after the write keeps the buffers from being reused in a later
			// response.
			rm.clearBody();
		}

		
		if (rm.isDidClose())
		{
			// Marking the session closed stops handleMessage from running its open step again, and
			// client id -1 keeps later requests from naming the old client.
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-7 - 42, ""));
			session.close();
		}
		
		if (rm.isImmediateIdle()){
			synchronized(session)
			{				
				// Queues an idle marker that the messageReceived or sessionIdle loop handles next,
				// but only if the current item was a real message. Calls made from sessionClosed
				// or exceptionCaught leave it queued until another event runs a loop.
				sessionInfo.addMessageQueue(null);
			}
		}
		
	}

}
