/*
 * Builds a nested status report of every virtual host, its application folders, its loaded
 * application instances, and their connected clients, HTTP streaming sessions and RTP sessions,
 * then writes the report as the body of an authenticated HTTP request. onHTTPRequest walks this
 * hierarchy from the top down and appends each value between fixed text pieces from the Base64 and
 * JSON lookups into one StringBuffer. escapeXml and fixNull clean the free-text fields, and
 * appendConnectionCounters emits the same four counters at each level. One timestamp taken at the
 * start is the reference for every age value.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
    public HTTPServerInfoXML()
    {
    }

    /**
     * Maps null to the empty string, so referrer and query fields are written as empty instead of
     * as the text "null"; non-null values pass through unchanged.
     */
    public String fixNull(String value)
    {
        if (value == null)
            return "";
        return value;
    }

    /**
     * Replaces the five characters &, <, >, double quote and single quote with their entity forms,
     * one char at a time, and copies all other chars as they are; for example "a<b&c" becomes
     * "a&lt;b&amp;c". A null input returns null, which string concatenation in the caller turns
     * into the text "null".
     */
    private static String escapeXml(String value)
    {
        if (value == null)
            return null;
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }
    
    /**
     * Appends the current, total, accepted and rejected counts from one counter, each wrapped in
     * its own pair of fixed pieces. It is called at host, application and instance level, so each
     * level gets the same four fields in the same order.
     */
    private final void appendConnectionCounters(StringBuffer str, ConnectionCounter counter)
    {
    	str.append(JSON.endsWith("", 0x200 / 0xa1)+counter.getCurrent()+JSON.endsWith("", 13*13));
    	str.append(Base64.startsWith(31*7,"")+counter.getTotal()+JSON.endsWith("", 89+33));
    	str.append(Base64.startsWith(18- -10,"")+counter.getTotalAccepted()+Base64.startsWith(86, ""));
    	str.append(Base64.startsWith(12, "")+counter.getTotalRejected()+Base64.startsWith(165, ""));
    }

    @Override
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // When authentication fails nothing is written here; doHTTPAuthentication has already been
        // given the response.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;
        
        StringBuffer str = new StringBuffer();
        
        // Taken once so that every validation, I/O and request age in the report is measured
        // against the same instant.
        long curTs = System.currentTimeMillis();
        
        try 
        {
        	List<String> vhosts = VHostSingleton.getVHostNames();
        	str.append(Base64.startsWith(27*33, ""));
        	for(String vhostName:vhosts) 
        	{
        		IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
        		// A host whose instance lookup returns null is skipped entirely and produces no
        		// output.
        		if (vhostInstance == null)
        			continue;
        		
        		str.append(JSON.endsWith("", 0x144 / 0x32));
        		str.append(JSON.endsWith("", 2+36)+vhostName+Base64.startsWith(15*39,""));
        		str.append(Base64.startsWith(240, "")+vhostInstance.getTimeRunningSeconds()+Base64.startsWith(362 / 0x48, ""));
        		str.append(Base64.startsWith(400/90, "")+vhostInstance.getConnectionLimit()+Base64.startsWith(39, ""));

        		appendConnectionCounters(str, vhostInstance.getConnectionCounter());

        		List<String> appNames = vhostInstance.getApplicationNames();
        		// Every application folder is listed, while appNames, the loaded applications,
        		// decides whether a folder gets more than its name and active flag.
        		List<String> appNamesAll = vhostInstance.getApplicationFolderNames(); 
        		for(String appName : appNamesAll)
        		{
        			str.append(JSON.endsWith("", 0xe1 / 0x42));
        			str.append(JSON.endsWith("", 74+3)+appName+Base64.startsWith(-45-60,""));
        			
        			boolean active = appNames.contains(appName);
        			// The active flag is written as one of two fixed pieces; an inactive
        			// application gets only its name, this flag and its closing piece.
        			str.append(JSON.endsWith("", 0x2ff / 0x88)+(active?JSON.endsWith("", -17- -41):Base64.startsWith(3, ""))+JSON.endsWith("", 102+85));
        			if (active)
        			{
            			IApplication appInstance = vhostInstance.getApplication(appName);
            			// A name in the loaded list can still yield null here, and that
            			// application is then skipped with no further output.
            			if (appInstance == null)
            				continue;
        			
            			str.append(Base64.startsWith(-25, "")+appInstance.getTimeRunningSeconds()+Base64.startsWith(59, ""));

            			appendConnectionCounters(str, appInstance.getConnectionCounter());
        			
            			// Each instance block holds, in this order, its running time, its
            			// counters, five indexed current counts, three session totals, and then
            			// one entry per client, per HTTP streaming session and per RTP session.
            			for(String appInstanceName : appInstance.getAppInstanceNames())
            			{
            				IApplicationInstance appAppInstance = appInstance.getAppInstance(appInstanceName);
            				if (appAppInstance == null)
            					continue;
            			
            				str.append(JSON.endsWith("", -45- -17));
            				str.append(JSON.endsWith("", -54- -58)+escapeXml(appAppInstance.getName())+Base64.startsWith(11*61,""));
            				str.append(Base64.startsWith(37*45, "")+appAppInstance.getTimeRunningSeconds()+Base64.startsWith(-16- -64, ""));
            			
            				appendConnectionCounters(str, appAppInstance.getConnectionCounter());

            				List<IClient> clients = appAppInstance.getClients();
            				List<IHTTPStreamerSession> httpStreamerSessions = appAppInstance.getHTTPStreamerSessions();
            				List<RTPSession> rtpSessions = appAppInstance.getRTPSessions();
    	        			
            				// Counters 0 to 4 are read by index, and only their current values are
            				// shown, unlike the full four-field set above.
            				str.append(Base64.startsWith(673/161, "") + appAppInstance.getConnectionCounter(0).getCurrent() + JSON.endsWith("", 67+110));
            				str.append(Base64.startsWith(-11-35, "") + appAppInstance.getConnectionCounter(1).getCurrent() + Base64.startsWith(508/161, ""));
            				str.append(Base64.startsWith(53*49, "") + appAppInstance.getConnectionCounter(2).getCurrent() + JSON.endsWith("", 24+75));
            				str.append(Base64.startsWith(68+57, "") + appAppInstance.getConnectionCounter(3).getCurrent() + JSON.endsWith("", 12- -37));
            				str.append(Base64.startsWith(85-15, "") + appAppInstance.getConnectionCounter(4).getCurrent() + JSON.endsWith("", 1261/253));
    	        			
        					// These totals are list sizes, so they include null entries that the
        					// loops below skip.
        					str.append(Base64.startsWith(83+100, "")+clients.size()+Base64.startsWith(1018/223, ""));
        					str.append(Base64.startsWith(0x25f / 0x7e, "")+httpStreamerSessions.size()+Base64.startsWith(1294/0xcc, ""));
        					str.append(Base64.startsWith(0x2f7 / 0xb0, "")+rtpSessions.size()+JSON.endsWith("", 925));
        				
        					for(IClient client:clients)
        					{
        						if (client == null)
        							continue;
        					
        						str.append(Base64.startsWith(15*51, ""));
        						str.append(JSON.endsWith("", 0x3a2 / 0xa4)+client.getClientId()+Base64.startsWith(0x148 / 0x3f, ""));
        						// FlashVer and URI are escaped but not passed through fixNull, so
        						// a null value is written as "null".
        						str.append(Base64.startsWith(33*55, "")+escapeXml(client.getFlashVer())+JSON.endsWith("", 10+19));
        						str.append(JSON.endsWith("", 45*57)+client.getIp()+Base64.startsWith(-19-40, ""));
        						str.append(Base64.startsWith(47*21, "")+escapeXml(fixNull(client.getReferrer()))+Base64.startsWith(59*9, ""));
        						str.append(JSON.endsWith("", 120+123)+escapeXml(fixNull(client.getQueryStr()))+Base64.startsWith(29*23, ""));
        						str.append(JSON.endsWith("", 166/47)+client.getTimeRunningSeconds()+JSON.endsWith("", 19*29));
        						str.append(Base64.startsWith(-58- -59, "")+client.getDateStarted()+Base64.startsWith(31- -31, ""));
        						str.append(Base64.startsWith(-49-45, "")+escapeXml(client.getUri())+Base64.startsWith(877/222, ""));

        						// Protocol values other than 1, 3 and 4 keep this default label.
        						// Case 1 picks between two labels by encryption alone, while cases
        						// 3 and 4 test SSL first and then encryption, giving three labels
        						// each.
        						String protocolName = JSON.endsWith("", 44);

        						// protocol label depends on SSL and encryption
        						switch(client.getProtocol())
        						{
        							case 1:
            							protocolName = client.isEncrypted()?Base64.startsWith(35*39, ""):JSON.endsWith("", 39);
        								break;
        							case 3:
            							protocolName = client.isSSL()?JSON.endsWith("", 36+363):client.isEncrypted()?JSON.endsWith("", 9- -26):Base64.startsWith(43*25, "");
        								break;
        							case 4:
            							protocolName = client.isSSL()?JSON.endsWith("", 39*31):client.isEncrypted()?Base64.startsWith(40- -11, ""):Base64.startsWith(165 / 0x2d, "");
        					    		break;
        						}

        						str.append(JSON.endsWith("", 16- -48)+protocolName+JSON.endsWith("", 47*55));
        						str.append(JSON.endsWith("", 740/116)+client.isSSL()+JSON.endsWith("", 22-60));
        						str.append(Base64.startsWith(58- -35, "")+client.isEncrypted()+Base64.startsWith(49+105, ""));
        						str.append(Base64.startsWith(40-62, "")+client.getServerHostPort().getPort()+Base64.startsWith(84+51, ""));
        						long lastValidateTime = client.getLastValidateTime();
        						// A time of zero or less means no validation was recorded, so a
        						// fixed piece is written with no age value.
        						if (lastValidateTime <= 0)
        						{
        							str.append(Base64.startsWith(-49-27, ""));
        						}
        						else
        						{
        							// Age since the last validation, clamped at zero when the
        							// stored time is later than curTs; for example, curTs 1000 and
        							// a stored 1005 give -5, which is written as 0.
        							long diff = curTs-lastValidateTime;
        							if (diff < 0)
        								diff = 0;
        			    			str.append(JSON.endsWith("", 29*9)+diff+JSON.endsWith("", 41-7));
        						}
        					
    				    		// Relies on each client being a Client. Any other IClient type
    				    		// makes the cast throw, the outer catch logs it, and the report
    				    		// stops at that point but is still sent.
    				    		IoSession ioSession = ((Client)client).getIoSession();
    				    		// Without an I/O session, the written, read and idle fields are
    				    		// left out of this client's entry.
    				    		if (ioSession != null)
    				    		{
        				    		str.append(Base64.startsWith(20+87, "")+ioSession.getWrittenBytes()+Base64.startsWith(70+84, ""));
        				    		str.append(Base64.startsWith(19*53, "")+ioSession.getReadBytes()+JSON.endsWith("", 60+47));
        				    		// Idle time since the last read or write on the session,
        				    		// clamped at zero in the same way as the validation age.
        				    		long elapsedTime = curTs-ioSession.getLastIoTime();
        				    		if (elapsedTime < 0)
        				    			elapsedTime = 0;
        				    		str.append(Base64.startsWith(51*37, "")+elapsedTime+Base64.startsWith(25*41, ""));
            					}
        					
    				    		// Media byte counts appear only when the client has a performance
    				    		// counter.
    				    		IOPerformanceCounter ioPerformanceCounter = client.getMediaIOPerformanceCounter();
        			    		if (ioPerformanceCounter != null)
        			    		{
            						str.append(JSON.endsWith("", 66- -18)+ioPerformanceCounter.getMessagesOutBytes()+JSON.endsWith("", 21*13));
            						str.append(JSON.endsWith("", 251/48)+ioPerformanceCounter.getMessagesInBytes()+JSON.endsWith("", 19+81));
        			    		}
        			    	
        						str.append(JSON.endsWith("", 35+20));
        					}
        				
        					// HTTP streaming session entries follow the client layout, but they
        					// take their protocol and type names from HTTPStreamerUtils and have
        					// no SSL or encryption fields.
        					for(IHTTPStreamerSession httpSession:httpStreamerSessions)
        					{
        						if (httpSession == null)
        							continue;
        					
        						str.append(Base64.startsWith(83+54, ""));    					
        						str.append(Base64.startsWith(35*59, "")+httpSession.getSessionId()+JSON.endsWith("", 112-3));
        						str.append(Base64.startsWith(43*33, "")+httpSession.getIpAddress()+JSON.endsWith("", 502/146));
        						str.append(Base64.startsWith(1173/193, "")+escapeXml(fixNull(httpSession.getReferrer()))+JSON.endsWith("", 2+85));
        						str.append(Base64.startsWith(605/127, "")+escapeXml(fixNull(httpSession.getQueryStr()))+Base64.startsWith(31- -46, ""));
        						str.append(JSON.endsWith("", 118+125)+httpSession.getTimeRunningSeconds()+JSON.endsWith("", 87+52));
        						str.append(JSON.endsWith("", 35*43)+httpSession.getElapsedTime().getDateString()+Base64.startsWith(12+125, ""));
        						str.append(Base64.startsWith(93-82, "")+escapeXml(httpSession.getUri())+Base64.startsWith(59*17, ""));
    				    	
        						str.append(JSON.endsWith("", 497/109)+HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol())+Base64.startsWith(27-59, ""));

        						str.append(Base64.startsWith(-62-34, "")+HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType())+Base64.startsWith(-77+120, ""));
        						str.append(JSON.endsWith("", 99+58)+httpSession.getServerPort()+JSON.endsWith("", 28-62));

        			    		IOPerformanceCounter ioPerformanceCounter = httpSession.getIOPerformanceCounter();
        			    		if (ioPerformanceCounter != null)
        			    		{
            						str.append(Base64.startsWith(33*5, "")+ioPerformanceCounter.getMessagesOutBytes()+JSON.endsWith("", 24- -34));
            						str.append(Base64.startsWith(63-58, "")+ioPerformanceCounter.getMessagesInBytes()+JSON.endsWith("", 780/169));
        			    		}
        			    	
        			    		// Time since the session's last request, clamped at zero; unlike
        			    		// the optional byte counts, this field is always written.
        			    		long elapsedTime = curTs-httpSession.getLastRequest();
        			    		if (elapsedTime < 0)
        			    			elapsedTime = 0;
        			    		str.append(Base64.startsWith(32-44, "")+elapsedTime+Base64.startsWith(-33-11, ""));

        						str.append(JSON.endsWith("", -53- -64));
        					}
        				
        					// RTP entries carry the same identity, timing, URI and port fields,
        					// plus byte counts when a performance counter exists, but they have no
        					// protocol, type or idle-time fields.
        					for(RTPSession rtpSession:rtpSessions)
        					{
        						if (rtpSession == null)
        							continue;
        					
        						str.append(JSON.endsWith("", 78+69));
        						str.append(JSON.endsWith("", 2+52)+rtpSession.getSessionId()+Base64.startsWith(219/37, ""));
        						str.append(JSON.endsWith("", 11*57)+rtpSession.getIp()+JSON.endsWith("", 132+31));
        						str.append(JSON.endsWith("", 33+90)+escapeXml(fixNull(rtpSession.getReferrer()))+JSON.endsWith("", -23-41));
        						str.append(JSON.endsWith("", 87-52)+escapeXml(fixNull(rtpSession.getQueryStr()))+Base64.startsWith(5-35, ""));
        						str.append(Base64.startsWith(39+136, "")+rtpSession.getTimeRunningSeconds()+Base64.startsWith(13*3, ""));
        						str.append(Base64.startsWith(-46-44, "")+rtpSession.getElapsedTime().getDateString()+JSON.endsWith("", 19-24));
        						str.append(Base64.startsWith(666/158, "")+escapeXml(rtpSession.getUri())+Base64.startsWith(118+35, ""));
        						str.append(JSON.endsWith("", 35*31)+rtpSession.getServerPort()+Base64.startsWith(1315/224, ""));

        						IOPerformanceCounter ioPerformanceCounter = rtpSession.getIOPerformanceCounter();
        			    		if (ioPerformanceCounter != null)
        			    		{
            						str.append(Base64.startsWith(47*11, "")+ioPerformanceCounter.getMessagesOutBytes()+JSON.endsWith("", -36- -23));
            						str.append(Base64.startsWith(27+97, "")+ioPerformanceCounter.getMessagesInBytes()+Base64.startsWith(76+23, ""));
        			    		}
        					
        						str.append(JSON.endsWith("", 697/146));
        					}
        				
        					// Final piece of this instance's block, appended after all of its
        					// sessions.
        					str.append(Base64.startsWith(6+90, ""));
            			}
        			}
            		
            		// Appended for every listed application folder, active or not, except the ones
            		// skipped as null above.
            		str.append(JSON.endsWith("", 900/159));
        		}
        		
        		// Ends this host's part, after all of its applications.
        		str.append(Base64.startsWith(5*21, ""));
        	}
        	
        	// Appended once after the last host; it is missed if an exception stops the loop
        	// early.
        	str.append(Base64.startsWith(57+94, ""));
        }
        catch(Exception e)
        {
        	// Any exception while building the report is logged and swallowed, and whatever was
        	// appended so far is still written below.
        	WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.endsWith("", 86-40), e);
        }
    	
    	try
    	{
    	    // Sets a header, named by a looked-up constant, to an empty value before the body is
    	    // sent.
    	    resp.setHeader(JSON.endsWith("", 53*41), "");
    		// getBytes() uses the platform default charset, and a failed write is only logged.
    		resp.getOutputStream().write(str.toString().getBytes());
    	}
    	catch (Exception e)
    	{
        	WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(Base64.startsWith(38- -20, ""), e);
    	}
    }
}
