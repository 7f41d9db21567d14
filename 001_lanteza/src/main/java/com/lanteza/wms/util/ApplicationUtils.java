/*
 * Two jobs share this utility class. gs prompts on the console for a license key, checks it with
 * Server.decodeSS and writes the accepted key into a file under the server home, stopping the
 * process with exit status 10 when that cannot be done. loadConfigFile parses an application's XML
 * configuration and copies its values into an IApplicationInstance: first loadModules and
 * loadAccessSettings, then scalar settings, media cache filters, RTP, validator, transcoder and
 * DVR values in a fixed sequence. The class keeps no state of its own; everything read is stored
 * on the instance passed in, and each loader catches and logs its own exceptions instead of
 * throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; nothing is stored between calls.
 */
public class ApplicationUtils
{
	/**
	 * Returns true when MediaStreamBase.sinfo.get yields a non-null value; nothing in this class
	 * writes to sinfo.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}
		
	/**
	 * A null licenseKey makes the length check inside the first try throw; the catch logs it, line
	 * stays empty, nothing is written and the method returns without prompting.
	 */
	public static void gs(String licenseKey)
	{
		// Starts empty so the write step below is skipped when the prompt is never reached or
		// fails before a line is read.
		String line = "";
		
		// The outer loop runs at most one pass, since its closing break is reached whenever the
		// process has not exited.
		do
		{
			// get the server home
			String serverHome = Bootstrap.getServerHome(2);
			String licFile = licenseKey;
			if (serverHome == null)
			{
				// A missing server home or a missing directory at that path both log an error
				// naming the key file and end the process with status 10, so the path building
				// below never sees a null home.
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(160, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.startsWith(3, ""));
				System.exit(10);
			}
			else
			{
				File shi = new File(serverHome);
				if (!shi.exists())
				{	
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",184) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.startsWith(3, ""));
					System.exit(10);
				}
			}
			
			// Key file location: the server home, then one fixed subdirectory, then the file name
			// from ModuleConnect.getN(0), joined with the platform separator.
			String licenseKeyPath = serverHome + File.separatorChar + Base64.startsWith(5, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
			
			File licenseKeyFile = new File(licenseKeyPath);
			
			try
			{	
				// The prompt reads System.in, so in service run mode the method prints and logs a
				// message and exits with status 10 before any input is attempted.
				if (Bootstrap.isRunModeService())
				{
					System.out.println(Base64.startsWith(555,""));
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",27));
					System.exit(10);
				}
				
				// An existing key file must be writable, otherwise its path is printed and the
				// process exits with status 10; a file that does not exist yet passes, and
				// PrintWriter creates it below.
				if (licenseKeyFile.exists())
				{
					if (!licenseKeyFile.canWrite())
					{
						System.out.println(JSON.endsWith("",5));
						System.out.println(Base64.startsWith(-11,"")+licenseKeyFile.getPath());
						System.out.println(JSON.endsWith("",329));
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(4,""));
						System.exit(10);
					}
				}
				
				// Repeats until an entry passes both checks; there is no retry limit.
				while(true)
				{
					// A new reader over System.in is created on each pass.
					InputStreamReader isr = new InputStreamReader(System.in);
					BufferedReader br = new BufferedReader(isr);
					// After a rejection this echoes the rejected entry, because licFile is
					// replaced with it below; on the first pass it shows the licenseKey argument
					// when that is non-empty.
					if (licFile.length() > 0)
					{
						System.out.println(Base64.startsWith(1431,"")+licFile);
					}
					System.out.println(Base64.startsWith(1037,""));
					System.out.println(JSON.endsWith("",6));
					// At end of input readLine returns null; the length check then throws, the
					// catch logs it, and the write step throws the same way, ending in the exit
					// path with status 10.
					line = br.readLine();
					
					// Entries shorter than 35 characters are rejected without calling decodeSS;
					// for example a 20-character entry loops back at once, while a 40-character
					// entry is accepted only if decodeSS returns true.
					if (line.length() < 35 || !Server.decodeSS(line))
					{
						licFile = line;
						continue;
					}
					
					break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(5,""), e);
			}
			
			try
			{
				// Only an accepted line reaches here non-empty; if the first try failed before
				// reading, line is still empty and nothing is written.
				if (line.length() > 0)
				{
					// PrintWriter truncates an existing file, so the key file ends up holding just
					// the accepted line.
					PrintWriter writer = new PrintWriter(licenseKeyFile);
					writer.println(line);
					writer.close();
				}
			}
			catch(Exception e)
			{
				System.out.println(Base64.startsWith(6,""));
				System.out.println(JSON.endsWith("",56)+licenseKeyFile.getPath());
				System.out.println(Base64.startsWith(4,""));
			
				// Waits ten seconds after printing the failure text, then logs and exits with
				// status 10; an interrupted or failed sleep is ignored.
				try 
				{
					Thread.sleep(10000);
				} 
				catch (Exception e1) {}	
				
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(6,""));
				System.exit(10);
			}
		
			break;
			
		}
		while(true);
	}
	
	/**
	 * For each element matched by the module XPath, reads name, file name, description and
	 * component child values, adds the module to the application and records a ModuleItem in the
	 * instance's ModuleList. Elements lacking a name or a file name node are skipped. An exception
	 * stops the remaining elements and is logged; the caller carries on.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element rootEl)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String xPathStr = JSON.endsWith("",148);
			
		   	XPathExpression expression = xPath.compile(xPathStr);
			// NODESET evaluation returns a NodeList; the null branch logs the expression that was
			// used.
			NodeList securityModules = (NodeList) expression.evaluate(rootEl, XPathConstants.NODESET);
			if (securityModules != null)
			{
				for(int i=0;i<securityModules.getLength();i++)
				{
					// The cast assumes each matched node is an element.
					Element securityEl = (Element)securityModules.item(i);
					
					Node nameNode = XMLUtils.getNodeByTagName(securityEl,JSON.endsWith("",129));
					Node fileNameNode = XMLUtils.getNodeByTagName(securityEl,JSON.endsWith("",93));
					Node descriptionNode = XMLUtils.getNodeByTagName(securityEl,JSON.endsWith("",999));
					Node componentNode = XMLUtils.getNodeByTagName(securityEl,Base64.startsWith(1551,""));
					
					ModuleList moduleList = appInstance.getModuleList();
						
					// Description and component are optional; only the name and file name nodes
					// are required.
					if (nameNode != null && fileNameNode != null)
					{
						String n1 = XMLUtils.getNodeValue(nameNode);
						String n2 = XMLUtils.getNodeValue(fileNameNode);
						
						String descriptionStr = null;
						if (descriptionNode != null)
							descriptionStr = XMLUtils.getNodeValue(descriptionNode);
						String componentStr = null;
						if (componentNode != null)
							componentStr = XMLUtils.getNodeValue(componentNode);

						// ensure there's a unique name for the module
						if (moduleList.exists(n1))
						{
							// Appends the first free counter to a taken name: if "m" and "m1"
							// already exist, the loop tries "m1", then settles on "m2". That final
							// name is used both for registration and as the ModuleList key.
							for(int m=1;;m++)
							{
								String newName = n1+""+m+"";
								if (!moduleList.exists(newName))
								{
									n1 = newName;
									break;
								}
							}
						}

						// Without a component value the module is added through addModuleToApp and
						// its returned instance is kept; with one, addComponentModuleToApp is
						// called and moduleInstance stays null, which is what the ModuleItem then
						// records.
						Object moduleInstance = null; 
						if (componentStr ==null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, n1, n2);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, componentStr, n1, n2);

						ModuleItem mi = new ModuleItem(n1,n2);
						if (descriptionStr != null)
							mi.setDescription(descriptionStr);
						if (componentStr != null)
							mi.setComponent(componentStr);
						mi.setInstance(moduleInstance);
						
						// Keyed by the possibly renamed n1, matching the name passed to
						// ModuleUtils.
						moduleList.put(n1, mi);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",5)+xPathStr+JSON.endsWith("",-74));
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",57), e);
		}
	}
	
	/**
	 * Applies up to six access strings from the single node at xPathStr: shared object read and
	 * write, stream read and write, and audio and video sample access. Each setter runs only when
	 * its tag yields a non-null value, so absent tags keep the instance's current setting. If the
	 * node is missing nothing changes; exceptions are logged, not rethrown.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element rootEl, String xPathStr)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
		   	XPathExpression expression = xPath.compile(xPathStr);
			Node securityNode = (Node) expression.evaluate(rootEl, XPathConstants.NODE);
			if (securityNode != null)
			{
				Element securityEl = (Element)securityNode;
			
				String str = XMLUtils.getNodeValueByTagName(securityEl,Base64.startsWith(6,""));
				if (str != null)
					appInstance.setSharedObjectReadAccess(str);
				
				str = XMLUtils.getNodeValueByTagName(securityEl,JSON.endsWith("",3));
				if (str != null)
					appInstance.setSharedObjectWriteAccess(str);
				
				str = XMLUtils.getNodeValueByTagName(securityEl,Base64.startsWith(148,""));
				if (str != null)
					appInstance.setStreamReadAccess(str);
				
				str = XMLUtils.getNodeValueByTagName(securityEl,Base64.startsWith(-25,""));
				if (str != null)
					appInstance.setStreamWriteAccess(str);
				
				str = XMLUtils.getNodeValueByTagName(securityEl,JSON.endsWith("",68));
				if (str != null)
					appInstance.setStreamAudioSampleAccess(str);
				
				str = XMLUtils.getNodeValueByTagName(securityEl,JSON.endsWith("",6));
				if (str != null)
					appInstance.setStreamVideoSampleAccess(str);
				
				// The debug lines read the values back after assignment, so they show the
				// effective settings, including ones left unchanged.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(89,"")+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",5)+appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(4,"")+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(34,"")+appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.startsWith(5,"")+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",10)+appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",195), e);
		}
	}
	
	/**
	 * Parses configFile and pushes its settings into appInstance in a fixed order. Most scalar
	 * reads pass the instance's current getter value as the last argument and hand the result
	 * straight back to the setter. Some steps add to existing collections rather than replace
	 * them: modules, media cache filters and port ranges.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug((Base64.startsWith(24,""))+configFile);
		try
		{
			// keep external entities out of the parsed config
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off and entity references are not
			// expanded, so parsing does not fetch or inline outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
		    // parse(String) treats the argument as a URI.
		    Document doc = builder.parse(configFile);

		    XPath xPath = XMLUtils.newXPathFactory().newXPath();
		    
			if (doc != null)
			{
				Element rootEl = doc.getDocumentElement();
				
				// Its return value is not used here.
				XMLUtils.getVersion(rootEl);
 
				// load properties
				XMLUtils.loadConfigProperies(rootEl,Base64.startsWith(4,""), appInstance.getProperties());
				// Each call loads one property section, chosen by its path, into the matching
				// container on the instance; nine are filled here and four more later for
				// transcoder, DVR, timed text and stream recorder.
				XMLUtils.loadConfigProperies(rootEl,JSON.endsWith("",1209), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(rootEl,JSON.endsWith("",3465), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(rootEl,Base64.startsWith(305,""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(rootEl,JSON.endsWith("",5), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(rootEl,Base64.startsWith(3,""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(rootEl,JSON.endsWith("",3), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(rootEl,JSON.endsWith("",-3), appInstance.getHTTPStreamerProperties());
				XMLUtils.loadConfigProperies(rootEl,Base64.startsWith(1989,""), appInstance.getManagerProperties());
				
				// load modules
				loadModules(appInstance, rootEl);
				
				// Access settings come from one fixed path and are read after modules are
				// registered.
				loadAccessSettings(appInstance, rootEl, Base64.startsWith(32,""));
     		   	
	    		// ClientIdleFrequency
				int clientIdleFrequency = XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(-70,""),rootEl,appInstance.getClientIdleFrequency());
	    		// The settings that follow repeat this pattern: read with the current value as the
	    		// last argument, then set.
	    		appInstance.setClientIdleFrequency(clientIdleFrequency);
			    
			    String streamType = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(6,""),rootEl,appInstance.getStreamType());
			    appInstance.setStreamType(streamType);
			    
			    String httpStreamerList = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(86,""),rootEl,appInstance.getHTTPStreamerList());
			    appInstance.setHTTPStreamerList(httpStreamerList);
			    
			    String liveStreamPacketizerList = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(4,""),rootEl,appInstance.getLiveStreamPacketizerList());
			    appInstance.setLiveStreamPacketizerList(liveStreamPacketizerList);

			    String liveStreamTranscoderList = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",4),rootEl,appInstance.getLiveStreamTranscoderList());
			    appInstance.setLiveStreamTranscoderList(liveStreamTranscoderList);
			    
			    int maxStorageDirDepth = XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(297,""),rootEl,appInstance.getMaxStorageDirDepth());
			    appInstance.setMaxStorageDirDepth(maxStorageDirDepth);
			    
			    String streamStorageDir = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",85),rootEl,appInstance.getStreamStorageDir());
			    appInstance.setStreamStorageDir(streamStorageDir);
			    
			    String streamKeyDir = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(1377,""),rootEl,appInstance.getStreamKeyDir());
			    appInstance.setStreamKeyDir(streamKeyDir);
			    
			    String rsoStorageDir = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",17),rootEl,appInstance.getRsoStorageDir());
			    appInstance.setRsoStorageDir(rsoStorageDir);
			    
			    boolean acceptConnection = XMLUtils.getXMLPropertyBool(xPath,Base64.startsWith(1287,""),rootEl,appInstance.isAcceptConnection());
			    appInstance.setAcceptConnection(acceptConnection);
			    
			    int applicationTimeout = XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(117,""),rootEl,appInstance.getApplicationTimeout());
			    appInstance.setApplicationTimeout(applicationTimeout);
			    
			    int pingTimeout = XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",7),rootEl,appInstance.getPingTimeout());
			    appInstance.setPingTimeout(pingTimeout);
			    
			    int validationFrequency = XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(39,""),rootEl,appInstance.getValidationFrequency());
			    appInstance.setValidationFrequency(validationFrequency);

			    int maximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",20),rootEl,appInstance.getMaximumPendingWriteBytes());
			    appInstance.setMaximumPendingWriteBytes(maximumPendingWriteBytes);

			    int maximumPendingReadBytes = XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(123,""),rootEl,appInstance.getMaximumPendingReadBytes());
			    appInstance.setMaximumPendingReadBytes(maximumPendingReadBytes);

			    int maximumSetBufferTime = XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(-31,""),rootEl,appInstance.getMaximumSetBufferTime());
			    appInstance.setMaximumSetBufferTime(maximumSetBufferTime);

			    String repeaterOriginUrl = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",1225),rootEl,appInstance.getRepeaterOriginUrl());
			    appInstance.setRepeaterOriginUrl(repeaterOriginUrl);

			    String repeaterQueryString = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",13),rootEl,appInstance.getRepeaterQueryString());
			    appInstance.setRepeaterQueryString(repeaterQueryString);

			    int RTPMaxRTCPWaitTime = XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",117),rootEl,appInstance.getRTPMaxRTCPWaitTime());
			    appInstance.setRTPMaxRTCPWaitTime(RTPMaxRTCPWaitTime);

			    int RTPIdleFrequency = XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",915),rootEl,appInstance.getRTPIdleFrequency());
			    appInstance.setRTPIdleFrequency(RTPIdleFrequency);

			    int RTSPSessionTimeout = XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(47,""),rootEl,appInstance.getRTSPSessionTimeout());
			    appInstance.setRTSPSessionTimeout(RTSPSessionTimeout);

			    int RTSPMaxPendingWriteBytes = XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(85,""),rootEl,appInstance.getRTSPMaximumPendingWriteBytes());
			    appInstance.setRTSPMaximumPendingWriteBytes(RTSPMaxPendingWriteBytes);

			    String bindIpAddress = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(66,""),rootEl,appInstance.getRTSPBindIpAddress());
			    appInstance.setRTSPBindIpAddress(bindIpAddress);

			    String connectionIpAddress = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(-3,""),rootEl,appInstance.getRTSPConnectionIpAddress());
			    appInstance.setRTSPConnectionIpAddress(connectionIpAddress);
			    
			    String conAddrType = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(77,""),rootEl,appInstance.getRTSPConnectionAddressType());
			    appInstance.setRTSPConnectionAddressType(conAddrType);

			    String origAddr = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(142,""),rootEl,appInstance.getRTSPOriginIpAddress());
			    appInstance.setRTSPOriginIpAddress(origAddr);

			    String origAddrType = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(777,""),rootEl,appInstance.getRTSPOriginAddressType());
			    appInstance.setRTSPOriginAddressType(origAddrType);
			    
			    // A null last argument means the filter list is touched only when the element is
			    // present.
			    String mcacheStr = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",1419),rootEl,null);
				if (mcacheStr != null)
				{
					// Filters are added to the instance's existing list; the list is not cleared
					// first.
					List<MediaCacheSourceFilter> mcacheFilters = appInstance.getMediaCacheFilters();
					mcacheStr = mcacheStr.replace("", "");
					
					// Each piece between separators is trimmed and blank pieces are dropped, so a
					// trailing or doubled separator adds no filter.
					String[] mcacheParts = mcacheStr.split(JSON.endsWith("",83));
					for(int i=0;i<mcacheParts.length;i++)
					{
						String mcache = mcacheParts[i].trim();
						if (mcache.length() > 0)
						{
							mcacheFilters.add(new MediaCacheSourceFilter(mcache));
						}
					}
				}
				
				// Matching is by lowercase prefix and the first matching branch wins, with mode 2
				// tested before 1 and 3; an unmatched value logs a warning and leaves the mode
				// unchanged.
				String rtpRtspRtpTransportMode = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",3591),rootEl,null);
				if (rtpRtspRtpTransportMode != null)
				{
					rtpRtspRtpTransportMode = rtpRtspRtpTransportMode.toLowerCase();
					if (rtpRtspRtpTransportMode.startsWith(Base64.startsWith(121,"")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (rtpRtspRtpTransportMode.startsWith(JSON.endsWith("",121)) || rtpRtspRtpTransportMode.startsWith(JSON.endsWith("",4)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (rtpRtspRtpTransportMode.startsWith(Base64.startsWith(3,"")) || rtpRtspRtpTransportMode.startsWith(Base64.startsWith(64,"")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.startsWith(4,"")+configFile+JSON.endsWith("",125)+rtpRtspRtpTransportMode);
				}
				
				// The validator is built only when this flag is true; its default here is false.
				boolean mcsvEnable = XMLUtils.getXMLPropertyBool(xPath,Base64.startsWith(45,""),rootEl,false);
				if (mcsvEnable)
				{
					// Every validator setting falls back to the validator's own current value, so
					// unset elements keep its defaults; init runs only after all setters and after
					// the validator is attached to the instance.
					MediaCasterStreamValidator mediaValidator = new MediaCasterStreamValidator(appInstance);
					mediaValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xPath,Base64.startsWith(19,""),rootEl,mediaValidator.isResetNameGroups()));
					mediaValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(855,""),rootEl,mediaValidator.getStreamStartTimeout()));
					mediaValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(44,""),rootEl,mediaValidator.getStreamTimeout()));
					mediaValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",6),rootEl,mediaValidator.getVideoStartTimeout()));
					mediaValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",-50),rootEl,mediaValidator.getVideoTimeout()));
					mediaValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",149),rootEl,mediaValidator.getAudioStartTimeout()));
					mediaValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",73),rootEl,mediaValidator.getAudioTimeout()));
					mediaValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xPath,Base64.startsWith(651,""),rootEl,mediaValidator.isVideoTCToleranceEnable()));
					mediaValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",5),rootEl,mediaValidator.getVideoTCPosTolerance()));
					mediaValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(232,""),rootEl,mediaValidator.getVideoTCNegTolerance()));
					mediaValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xPath,JSON.endsWith("",78),rootEl,mediaValidator.isAudioTCToleranceEnable()));
					mediaValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(2009,""),rootEl,mediaValidator.getAudioTCPosTolerance()));
					mediaValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(3,""),rootEl,mediaValidator.getAudioTCNegTolerance()));
					mediaValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xPath,Base64.startsWith(-70,""),rootEl,mediaValidator.isDataTCToleranceEnable()));
					mediaValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xPath,Base64.startsWith(1,""),rootEl,mediaValidator.getDataTCPosTolerance()));
					mediaValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",343),rootEl,mediaValidator.getDataTCNegTolerance()));
					mediaValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xPath,Base64.startsWith(24,""),rootEl,mediaValidator.isAVSyncToleranceEnable()));
					mediaValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",1269),rootEl,mediaValidator.getAVSyncTolerance()));
					mediaValidator.setDebugLog(XMLUtils.getXMLPropertyBool(xPath,JSON.endsWith("",6),rootEl,mediaValidator.isDebugLog()));
					appInstance.setMediaCasterValidator(mediaValidator);
					mediaValidator.init();
				}
				
				// one authentication method for both publish and play
				String rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(92,""),rootEl);
				// One value sets both the publish and the play method; the separate publish and
				// play reads further down run later and override it for their side.
				if (rtpAuthenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpAuthenticationMethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpAuthenticationMethod);
				}
				
				// incoming datagram ports: all ports when not configured, else single ports or ranges
				String portsxPath = JSON.endsWith("", 1591);
			   	// Presence of the node decides the mode: with no node at all, every incoming
			   	// datagram port is registered.
			   	Node probeModulesNode = (Node) xPath.compile(portsxPath).evaluate(rootEl, XPathConstants.NODE);
			   	if (probeModulesNode == null)
			   	{
			   		appInstance.addRTPIncomingDatagramPortAll();
			   	}
				else
				{
					// When the node exists but yields null, no port is added.
					String rtpIncomingDatagramPorts = XMLUtils.getXMLPropertyStr(xPath,portsxPath,rootEl,null);
					if (rtpIncomingDatagramPorts != null)
					{
						rtpIncomingDatagramPorts = rtpIncomingDatagramPorts.replace("", "");
						
						// Each piece is trimmed and blank pieces are skipped; every remaining
						// piece adds its own range, so a list adds several ranges.
						String[] rtpIncomingDatagramPortsList = rtpIncomingDatagramPorts.split(JSON.endsWith("",3));
						for(int i=0;i<rtpIncomingDatagramPortsList.length;i++)
						{
							String portRange = rtpIncomingDatagramPortsList[i].trim();
							if (portRange.length() > 0)
							{
								if (portRange.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
									continue;
								}
								
								// -1 marks a value that failed to parse; parseInt errors are
								// swallowed so one bad piece does not stop the others.
								int portStart = -1;
								int portEnd = -1;
								int dashIndex = portRange.indexOf("");
								// A piece without a separator is a single port, stored as a range
								// whose start equals its end.
								if (dashIndex < 0)
								{
									try
									{
										portStart = Integer.parseInt(portRange);
									}catch(Exception ne) {}
									portEnd = portStart;
								}
								else
								{
									// Text on each side of the separator is trimmed before
									// parsing.
									String portStartStr = portRange.substring(0, dashIndex).trim();
									String portEndStr = portRange.substring(dashIndex+1).trim();
									
									try
									{
										portStart = Integer.parseInt(portStartStr);
									}catch(Exception ne) {}
									
									try
									{
										portEnd = Integer.parseInt(portEndStr);
									}catch(Exception ne) {}
								}
								
								// Both ends must be non-negative; if either side failed to parse,
								// for example start 6970 with end -1, the piece adds nothing. The
								// order of start and end is not checked here.
								if (portStart >= 0 && portEnd >= 0)
								{
									appInstance.addRTPIncomingDatagramPortRange(portStart, portEnd);
								}
							}
						}
					}
				}	
				
				// Read after the combined method above, so a value here replaces it for publishing
				// only; the play read below does the same for playing.
				String rtpPublishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(24,""),rootEl);
				if (rtpPublishAuthenticationMethod != null)
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuthenticationMethod);
				
				String rtpPlayAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",4),rootEl);
				if (rtpPlayAuthenticationMethod != null)
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthenticationMethod);
					
				// The name is turned into an id by RTPStream.avSyncNameToId before it is stored.
				String rtpAVSyncMethod = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(2475,""),rootEl);
				if (rtpAVSyncMethod != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMethod));
				
				// allowDomains, loaded only when the system property permits it
				String allowDomainsStr = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(561,""),rootEl,null);
				// A present but blank value is logged and then ignored.
				if (allowDomainsStr != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",65) + allowDomainsStr);
					if (allowDomainsStr.trim().length() > 0)
					{
						boolean loadAllowDomains = true;
						// With the system property unset, domains load; when it is set, only a
						// trimmed, lowercased value equal to one of two accepted strings allows
						// loading, and any other value logs a warning with the file name instead.
						String wsEdition = System.getProperty(JSON.endsWith("",4));
						if (wsEdition != null)
							loadAllowDomains = wsEdition.trim().toLowerCase().equals(JSON.endsWith("",189)) || wsEdition.trim().toLowerCase().equals(Base64.startsWith(66,""));

						if (loadAllowDomains)
							appInstance.parseAllowDomains(allowDomainsStr);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.endsWith("",153)+configFile+JSON.endsWith("",3)+allowDomainsStr);
					}
				}
				
				// LiveStreamTranscoder
		 	    LiveStreamTranscoderApplicationContext ltCtx = appInstance.getTranscoderApplicationContext();
			    // Template name, profile dir and template dir are stored on the transcoder context
			    // returned by the instance, not on the instance itself.
			    String transStr = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(232,""),rootEl,ltCtx.getTemplateName());
		    	ltCtx.setTemplateName(transStr);
			    
			    transStr = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",-10),rootEl,ltCtx.getProfileDir());
		    	ltCtx.setProfileDir(transStr);
			    
			    transStr = XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",1845),rootEl,ltCtx.getTemplateDir());
		    	ltCtx.setTemplateDir(transStr);
				
				XMLUtils.loadConfigProperies(rootEl,JSON.endsWith("",18), appInstance.getTranscoderProperties());
				
			    // Only the element's presence is checked; when present, an error naming the file
			    // is logged and loading continues.
			    boolean repeaterStr = XMLUtils.getXMLPropertyExists(xPath,Base64.startsWith(-1,""),rootEl);
				if (repeaterStr)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.startsWith(145,"")+configFile+JSON.endsWith("",3)+configFile+"");
				}
	    		
				DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
			    
				// The recorder list goes onto the instance; store name, storage dir, archive
				// strategy, window duration and chunk origin URL go onto the DVR context.
				String dvrStr =  XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",203),rootEl,appInstance.getDvrRecorderList());
			    appInstance.setDvrRecorderList(dvrStr);
		    	
		    	dvrStr =  XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(131,""),rootEl,dvrAppCtx.getStoreName());
		    	dvrAppCtx.setStoreName(dvrStr);
			    	
		    	dvrStr =  XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(94,""),rootEl,dvrAppCtx.getStorageDir());
		    	dvrAppCtx.setStorageDir(dvrStr);
			    
		    	dvrStr =  XMLUtils.getXMLPropertyStr(xPath,JSON.endsWith("",2695),rootEl,dvrAppCtx.getArchiveStrategy());
		    	dvrAppCtx.setArchiveStrategy(dvrStr);
		    	
		    	int windowDuration = XMLUtils.getXMLPropertyInt(xPath,JSON.endsWith("",-13),rootEl,dvrAppCtx.getWindowDuration());
		    	dvrAppCtx.setWindowDuration(windowDuration);
		    	
		    	dvrStr =  XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(183,""),rootEl,dvrAppCtx.getRepeaterChunkOriginUrl());
		    	dvrAppCtx.setRepeaterChunkOriginUrl(dvrStr);
				
				XMLUtils.loadConfigProperies(rootEl,JSON.endsWith("",38), appInstance.getDvrProperties());
		    	
				String timedTextStr = XMLUtils.getXMLPropertyStr(xPath,Base64.startsWith(3,""),rootEl,appInstance.getVODTimedTextProviderList());
				appInstance.setVODTimedTextProviderList(timedTextStr);
				
				XMLUtils.loadConfigProperies(rootEl,JSON.endsWith("",220), appInstance.getTimedTextProperties());
				
				XMLUtils.loadConfigProperies(rootEl,Base64.startsWith(649,""), appInstance.getStreamRecorderProperties());

			}
					
		}
		catch(Exception e)
		{
			// This catch wraps the whole method, so a failure midway, including a parse failure,
			// leaves earlier settings applied and later ones untouched, and is only logged with
			// the file name.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith("",11)+configFile+JSON.endsWith("",6), e);
		}	
	}
}
