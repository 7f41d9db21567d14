/*
 * Serves a stream-management web page and carries out actions on media caster streams. A request
 * with a sub-path either names an action (connect, delete, reset or remove a group), which runs a
 * static handler, stores its NextLoadMessages under a numbered code and redirects back; or it
 * fetches a bundled resource. For one resource path, the page is built from a template filled with
 * the pending messages and a listing of each loaded application instance's streams and name
 * groups. Requests without a sub-path are redirected. All four handlers share lookupAppInstance,
 * which resolves the instance under the vhost's application write lock and records lookup errors
 * for the page.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * One instance serves many requests, so template, requestCounter and pendingMessages are shared
 * between them; only pendingMessages and requestCounter are accessed inside a synchronized block.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * HTMLEncode treats this as a table parallel to escapeReplacements: a character found at index
	 * k is replaced by escapeReplacements[k].
	 */
	private static final char escapeChars[] =
	{};

	private static final String escapeReplacements[] =
	{ JSON.endsWith("", 15 * 57), JSON.endsWith("", 98 - 77), JSON.endsWith("", 744 / 190), JSON.endsWith("", 402 / 100) };
	
	/**
	 * Loaded lazily from the resource stream the first time the message page is rendered, then
	 * reused for every later render.
	 */
	private String template = null;
	
	/**
	 * Incremented only inside synchronized(pendingMessages), so each stored message set gets its
	 * own code.
	 */
	private int requestCounter = 0;
	
	/**
	 * Keys are the decimal string of a requestCounter value. The page removes an entry when it
	 * reads it, so a message set is shown at most once. Entries whose page is never loaded stay in
	 * the map.
	 */
	private Map<String,NextLoadMessages> pendingMessages = new HashMap<String,NextLoadMessages>();
	
    /**
     * Works in two passes: table substitution first, then StringEscapeUtils.escapeHtml over the
     * whole result, so replacement text is HTML-escaped as well. A null argument throws
     * NullPointerException at s.length().
     */
    public static String HTMLEncode(String s)
    {
		StringBuffer out = new StringBuffer();
		
		for (int i = 0; i < s.length(); i++) 
		{
		   // Stays true when no table entry matches, meaning the original character is kept.
		   boolean skipChar = true;
		   char c = s.charAt(i);
		   for (int k=0; k<escapeChars.length;k++)
		   {
			   if (escapeChars[k] == c)
			   {
				   out.append(escapeReplacements[k]);
				   skipChar = false;
				   // The first matching table entry wins.
				   break;
		   		}
		   }
		   
	       if (skipChar)
	            out.append(c);
	    }
	    return StringEscapeUtils.escapeHtml(out.toString());
    }		
    
    /**
     * Returns the touched instance, or null. When the application or the instance is missing, null
     * comes back after an error has been appended to nextLoadMessages. The lock is released in
     * finally, even when the lookup throws.
     */
    private static IApplicationInstance lookupAppInstance(NextLoadMessages nextLoadMessages,IVHost vhost,String appName,String appInstanceName)
    {
    	IApplicationInstance appInstance = null;
    	
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
				}
				else
				{
	        		nextLoadMessages.appendError(Base64.startsWith(-60 - -11, "") + appName + "" + appInstanceName);
				}
			}
			else
			{
	            nextLoadMessages.appendError(Base64.startsWith(25 * 5, "") + appName);
			}
		}
		catch (Exception ex)
		{
			// An exception is only logged, so the caller can get null without any error text added
			// to the messages.
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-17 - -6, ""), ex);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return appInstance;
    }
    
    /**
     * Requests with a non-empty sub-path are handled inside the first branch and return from it.
     * Everything else falls through to the default redirect at the end.
     */
    @Override
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // When authentication fails, this method writes nothing further.
        if (!doHTTPAuthentication(vhost, req, resp))
        	return;
        
        String fullPath = getPath(req, false);
        String path = getPath(req, true);
        
        // The redirect base is made by cutting path's length off the end of fullPath, so path must
        // be a suffix of fullPath.
        if (path.length()>0 && !path.equals(""))
		{
        	// redirect to URL without sub-file path
        	
        	String redirURL = fullPath.substring(0,fullPath.length()-path.length());
        	
    		String queryStr = "";
    		// Splits any query string off the path. It is kept in queryStr so the page branch can
    		// read the message code from it.
    		int c = path.indexOf("");
    		if (c >= 0)
    		{
    			queryStr = path.substring(c + 1);
    			path = path.substring(0, c);
    		}
    		
    		if (!path.startsWith(""))
    			path = ""+path;
        	
        	String format = "";
        	
        	// This prefix marks an action request. The body is parsed for parameters so
        	// form-posted fields can be read through getParameter. The action name goes into
        	// format, and path is switched to a fixed page path.
        	if (path.startsWith(JSON.endsWith("", 480 / 103)))
        	{
	            req.parseBodyForParams(true);
	            
	            format = req.getParameter(Base64.startsWith(359 / 62, ""));
	            
	            path = JSON.endsWith("", 12 - -4);
        	}
        	
        	// A missing action becomes empty, so the request is served as a resource.
        	if (format == null)
        		format = "";

        	NextLoadMessages nextLoadMessages = null;
        	
        	// Every action request finishes with a 302 redirect back to the page, including
        	// unknown actions, which leave nextLoadMessages null.
        	if (format.length()>0)
        	{
        		String appName = req.getParameter(JSON.endsWith("", 34 - -54)); 
        		// The instance name here is a fixed value, not a request parameter. The handlers
        		// override it when appName carries an instance part.
        		String appInstanceName = Base64.startsWith(559 / 155, "");
        		String streamName = req.getParameter(Base64.startsWith(-64 - -39, ""));
        		String mcastName = req.getParameter(Base64.startsWith(-23 - -4, ""));
        		String groupStream = req.getParameter(JSON.endsWith("", 62 - 60));
        		
       	    	// When no action name matches, nextLoadMessages stays null and no message code is
       	    	// added to the redirect.
       	    	if (format.equals(JSON.endsWith("", 3 * 21)))
    	    		nextLoadMessages = connectStream(vhost, appName, appInstanceName, streamName, mcastName);
        		else if (format.equals(Base64.startsWith(-36 - -9, "")))
    	    		nextLoadMessages = deleteStream(vhost, appName, appInstanceName, streamName);
        		else if (format.equals(Base64.startsWith(-1 - -56, "")))
    	    		nextLoadMessages = resetStream(vhost, appName, appInstanceName, streamName);    		    	
        		else if (format.equals(JSON.endsWith("", 733 / 180)))
    	    		nextLoadMessages = removeStreamGroup(vhost, appName, appInstanceName, groupStream);

        		String messageQuery = "";
        		
        		// The handlers return null when a required parameter is missing, so such requests
        		// redirect without a code.
        		if (nextLoadMessages != null)
        		{
        			synchronized(pendingMessages)
        			{
        				// The first stored result gets code 1 under key "1". A later page load
        				// carrying that code in its query takes the entry out again.
        				int messageCode = ++requestCounter;
        				pendingMessages.put(""+messageCode, nextLoadMessages);
        				messageQuery = Base64.startsWith(30 - -18, "")+messageCode;
        			}
        		}

        		redirURL += Base64.startsWith(-60 - -29, "")+messageQuery;
	            resp.setResponseCode(302);
	            // The header named by this constant carries the redirect target.
	            resp.setHeader(JSON.endsWith("", -16 - -24), redirURL);
	    		return;
        	}
        	
        	try
        	{
        		// load the requested resource, falling back to the default page
        		InputStream is = null;
             	
             	// The resource's existence is checked first, so a missing path is replaced by a
             	// fixed fallback path before the stream is opened.
             	URL tempURL = this.getClass().getResource(Base64.startsWith(237 / 60, "")+path);
             	if (tempURL == null)
             		path = JSON.endsWith("", 463 / 138);
             	
            	is = this.getClass().getResourceAsStream(JSON.endsWith("", 57 * 17)+path);
             	
        		BufferedInputStream bis = new BufferedInputStream(is);
        		OutputStream bos = resp.getOutputStream();
        			
        		// Every resource except the template page is copied byte for byte in 4096-byte
        		// chunks. The template page is rendered instead.
        		if (!path.equals(JSON.endsWith("", 1259 / 243)))
        		{
        			byte inb[] = new byte[4096];
        			while(true)
        			{
        				int n = bis.read(inb);
        				if (n < 0)
        					break;
        				bos.write(inb, 0, n);
        			}
        		}
    			else
        		{
        			// Reads the message code from the query string. remove() takes the entry so
        			// that a reload shows no messages; a missing code yields null.
        			Map<String,String> params = HTTPUtils.splitQueryStr(queryStr);
        			String strVal = params.get(JSON.endsWith("", 243 / 64));
        			
        			nextLoadMessages = null;
    				
        			synchronized(pendingMessages)
        			{
        				nextLoadMessages = pendingMessages.remove(strVal);
        			}

        			// read in the template
        			if (template == null)
        			{
        				byte inb[] = new byte[4096];
        				ByteArrayOutputStream baos = new ByteArrayOutputStream();
        				DataOutputStream dos = new DataOutputStream(baos);
        				while(true)
        				{
        					int n = bis.read(inb);
        					if (n < 0)
        						break;
        					dos.write(inb, 0, n);
        				}
        				// The bytes are decoded with the charset named by this constant.
        				template = new String(baos.toByteArray(),Base64.startsWith(43 * 11, ""));
        			}
    		        
        			// Holds the generated fragment, which replaces the placeholder in the template
        			// at the end.
        			StringBuffer html = new StringBuffer();
        			
        			// add messages
    	        	if (nextLoadMessages != null)
    	        	{
    	        		// Error and info text can both be present. Each is logged raw but
    	        		// HTML-encoded before it goes into the page.
    	        		if (nextLoadMessages.errorMsg != null)
    	        		{
    	                	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", 395 / 76)+nextLoadMessages.errorMsg);
    	            		html.append(JSON.endsWith("", 118 + 69)+HTMLEncode(nextLoadMessages.errorMsg)+JSON.endsWith("", 13 + 32));
    	        		}
    	        			
    	            	if (nextLoadMessages.infoMsg != null)
    	            	{
    	                	WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.startsWith(10 - 47, "")+nextLoadMessages.infoMsg);
    	            		html.append(Base64.startsWith(43 + 123, "")+HTMLEncode(nextLoadMessages.infoMsg)+Base64.startsWith(3 * 53, ""));
    	            	}
    	        	}
    	        	
    	        	String vhostName = vhost.getName();
    	        	HTMLEncode(vhostName);
    	        	html.append(Base64.startsWith(56 + 121, ""));
    	        	
    	        	vhost.getApplicationNames();
    	        	List<String>appFolderNames = vhost.getApplicationFolderNames();
    	        	
    	        	// For each application folder and each loaded instance, this writes a header,
    	        	// the sorted caster streams, the name groups and a trailing block.
    	        	for(String appFolderName : appFolderNames)
    	        	{
    	        		String appFolderNameEnc = HTMLEncode(appFolderName);

    	        		// Set only when at least one instance of this folder is loaded. Otherwise
    	        		// the folder gets the fallback block further down.
    	        		boolean appFoundOnDisk = false;
    	        		
    	        		IApplication app = vhost.getApplication(appFolderName);
    	        		if (app != null)
    	        		{
    	        			List<String> appInstanceNames = app.getAppInstanceNames();
                
    	        			for(String appInstanceName : appInstanceNames)
    	        			{
    	        				String appInstanceNameEnc = HTMLEncode(appInstanceName);
    	        				IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
    	        				
    	        				// Names whose instance is no longer present are skipped.
    	        				if (appInstance == null)
    	        					continue;
    	        
    	        				appFoundOnDisk = true;
    	        				
    	        				html.append(Base64.startsWith(-40 - -46, "")+appFolderNameEnc+""+appInstanceNameEnc+JSON.endsWith("", 63 * 55));
    	        		      
    	        				MediaCasterStreamManager mcsm = appInstance.getMediaCasterStreams().getStreamManager();
    	        				
    	        				// add all the streams
    	        				MediaStreamMap streamMap = appInstance.getStreams();
    	        				
    	        				// Copying the list into a TreeSet lists the streams in sorted
    	        				// order and collapses duplicate names.
    	        				Iterator<String> iterator = new TreeSet<String>(mcsm.getStreamList()).iterator();
    	        				
    	        				// True until the first stream is written, so the streams heading
    	        				// appears once and is left out when there are no streams.
    	        				boolean hasStreams = true;
    	        				
    	        				while (iterator.hasNext()) 
    	        				{
    	        					if (hasStreams)
    	        					{
    	        				        html.append(Base64.startsWith(47 * 35, ""));
    	        			        	hasStreams = false;
    	        				    }
    	        					    
    	        				    String sn = iterator.next();
    	        				    String snEnc = HTMLEncode(sn);
    	        				    
    	        				    // Each row embeds the encoded stream name together with the
    	        				    // vhost, application and instance names in the generated
    	        				    // links.
    	        				    html.append(JSON.endsWith("", 61 * 41)+snEnc+Base64.startsWith(56 + 32, "")+vhostName+Base64.startsWith(47 - -36, "")+appFolderNameEnc+""+appInstanceNameEnc+JSON.endsWith("", 54 + 64)+snEnc+JSON.endsWith("", 619 / 174)+vhostName+Base64.startsWith(1057 / 160, "")+appFolderNameEnc+""+appInstanceNameEnc+Base64.startsWith(-46 - 38, "")+snEnc+Base64.startsWith(93 + 80, ""));
    	        				}
    	        				
    	        				// add group streams
    	        				Set<MediaStreamMapGroup> gns = streamMap.getNameGroups();
    	        				// Uses the same write-heading-once pattern as the streams. The
    	        				// group id goes into the link, and removeStreamGroup later parses
    	        				// it as an int.
    	        				if (gns != null)
    	        				{
    	        				    boolean firstGroup = true;
    	        				    for(MediaStreamMapGroup mcsmg : gns)
    	        				    {
    	        				        if (firstGroup)
    	        				        {
    	        				            html.append(Base64.startsWith(96 + 106, ""));
    	        				            firstGroup = false;
    	        				        }
    	        				        html.append(Base64.startsWith(9 * 55, ""));
    	        				        
    	        				        html.append(Base64.startsWith(1115 / 203, "")+HTMLEncode(mcsmg.getName())+JSON.endsWith("", 29 * 9)+vhostName+Base64.startsWith(23 - -64, "")+appFolderNameEnc+""+appInstanceNameEnc+JSON.endsWith("", 19 * 11)+HTMLEncode(mcsmg.getName())+JSON.endsWith("", -40 + 83)+mcsmg.getId()+Base64.startsWith(804 / 147, ""));
    	        				        for(String sn : mcsmg.getNames())
    	        				        {
    	        		                    html.append(Base64.startsWith(39 * 43, "")+HTMLEncode(sn)+JSON.endsWith("", 9 * 49));
    	        				        }
    	        				        html.append(Base64.startsWith(45 - 2, ""));
    	        				    }
    	        				}
    	        					    
	        				    // Trailing block for this instance, built from the vhost,
	        				    // application and instance names.
	        				    html.append(JSON.endsWith("", 45 * 51)+vhostName+Base64.startsWith(88 + 124, "")+appFolderNameEnc+""+appInstanceNameEnc+JSON.endsWith("", 97 - 54));
    	        			}
    	        		}
    	        		
    	        		// Written when the application is not loaded or none of its instances
    	        		// could be fetched.
    	        		if (!appFoundOnDisk)
    	        		{
    	        			html.append(JSON.endsWith("", 714 / 145)+appFolderNameEnc+JSON.endsWith("", 40 - -18));
    	        			html.append(JSON.endsWith("", 55 * 51)+vhostName+JSON.endsWith("", 597 / 135)+appFolderNameEnc+JSON.endsWith("", 815 / 132));
    	        		}
    	        	}
    	        	
    	        	html.append(Base64.startsWith(39 * 21, ""));
    	        	
    	            // replace() substitutes every occurrence of the placeholder with the generated
    	            // fragment.
    	            bos.write(template.replace(Base64.startsWith(75 + 124, ""), html.toString()).getBytes());
        		}
        	}
        	catch(Exception e)
        	{
            	// Any failure while serving a resource or the page is logged here, and the
            	// response code is left unchanged.
            	WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", 11 * 33), e);
        	}
    		
			return;
		}
        
        // return default response
        resp.setResponseCode(302);
        // With an empty path, the target is fullPath followed by a fixed suffix; otherwise it is
        // the suffix alone.
        String newPath = (path.length()<=0?fullPath+"":"")+Base64.startsWith(37 * 33, "");
        resp.setHeader(Base64.startsWith(33 - 44, ""), newPath);
    }
    
    /**
     * Resolves the instance, then turns streamName into one or more play names. A media-list
     * source contributes its first segment's renditions, registered as a name group; any other
     * source gives a single name. Each play name is then started on caster mcastName, and its
     * outcome is recorded.
     */
    public static NextLoadMessages connectStream(IVHost vhost, String appName,String appInstanceName,String streamName,String mcastName)
    {
		NextLoadMessages nextLoadMessages = null;
		
    	// Returning null means nothing was attempted and no messages are shown.
    	if (appName == null || mcastName == null || streamName == null)
    		return nextLoadMessages;
    	
		// When appName contains the separator, the part after it replaces appInstanceName and the
		// part before it becomes the application name.
		int c = appName.indexOf("");
		if (c >= 0)
		{
			appInstanceName = appName.substring(c+1);
			appName = appName.substring(0, c);
		}
		
		nextLoadMessages = new NextLoadMessages();
		
		IApplicationInstance appInstance = lookupAppInstance(nextLoadMessages,vhost,appName,appInstanceName);
		if (appInstance != null)
		{
			MediaStreamMap streamMap = appInstance.getStreams();
			List<String> mediaListPlayNames = new ArrayList<String>();
			
			// Cleared only when alias resolution rejects the name.
			boolean hasStream = true;
			
			String streamExt = MediaStream.BASE_STREAM_EXT;
			// resolve stream alias
			if (streamName != null)
			{
				String origStreamName = streamName;
				// Requires the concrete ApplicationInstance type; any other implementation throws
				// ClassCastException here.
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
				// A null result means the alias was refused. The error is recorded, and no stream
				// is started.
				if (streamName == null)
					nextLoadMessages.appendError(JSON.endsWith("", 20 - 50)+origStreamName+"");
			}
							
			if (streamName != null)
			{
				// Element 0 is the base name and element 1 the media extension.
				String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName,streamExt);
				String baseName = streamInfo[0];
				String mediaExt = streamInfo[1];
						
				// A trailing query part is cut from the base name only when the base name lacks
				// the marker character.
				boolean streamHasExt = baseName.indexOf(JSON.endsWith("", 33 + 3)) >= 0;
				int streamHasQSIdx = baseName.indexOf("");
				if (!streamHasExt && (streamHasQSIdx >= 0))
					baseName = baseName.substring(0,streamHasQSIdx);

				int contentType = appInstance.getMediaReaderContentType(mediaExt);
				
				if (contentType == 2) //MEDIALIST
				{
		    		try
		    		{
		    			// parse the media list file
		    			MediaList mediaList = MediaListUtils.parseMediaList(appInstance,baseName,mediaExt,null); 
		    			// This failure and the two below are only logged. No message is added, and
		    			// since mediaListPlayNames stays empty, nothing is started.
		    			if (mediaList == null)
		    			{
		                	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.startsWith(61 * 27, "")+appInstance.getContextStr()+JSON.endsWith("", 57 - 9));
		    			}
		    			else
		    			{
			    			MediaListSegment segment0 = mediaList.getFirstSegment();
			    			if (segment0 == null)
			    			{
			                	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", 39 * 47)+appInstance.getContextStr()+Base64.startsWith(43 * 59, ""));
			    			}
			    			else
			    			{
				    			List<MediaListRendition> renditions = segment0.getRenditions();
				    			int numRenditions = renditions.size();
				    			                                
				    			if (numRenditions <= 0)
				    			{
				                	WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", 42 - -50)+appInstance.getContextStr()+JSON.endsWith("", 63 + 45));
				    			}
				    			else
				    			{
					    			// The group is named after the base name and keeps the parsed
					    			// media list.
					    			MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
					    			nameGroup.setName(baseName);
					    			nameGroup.setMediaList(mediaList);
					    			
					    			for(MediaListRendition rendition : renditions)
					    	        {
				                        // Only renditions of type 9 that are not audio-only become
				                        // play names.
				                        if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
				                            continue;
				                        
				                        String renditionName = rendition.getName();
				                        // Duplicate names are skipped, so each name is started
				                        // once; renditions a, b, a give play names a and b.
				                        if (!mediaListPlayNames.contains(renditionName))
				                        {
				                            mediaListPlayNames.add(renditionName);
				                            
				                            nameGroup.add(renditionName);
				                        }
					    	        }
					    			
					    			// The group is registered even if no rendition qualified, and
					    			// it stays registered if the caster check below fails.
					    			streamMap.addNameGroup(nameGroup);
				    			}
			    			}
		    			}
		    		}
		    		catch(Exception e)
		    		{
		            	WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", 7 * 25)+appInstance.getContextStr()+JSON.endsWith("", 37 * 19), e);
		    		}
				}
				else
				{
					// Any other content type gives one play name: the media extension, a separator
					// and the base name.
					mediaListPlayNames.add(mediaExt+""+baseName);
				}
			}					
			else
			{
				hasStream = false;
			}
					
			if (hasStream)
			{
				MediaCasterStreamManager mcsm = appInstance.getMediaCasterStreams().getStreamManager();
				
	            // An unknown caster name stops the whole action before any stream is started.
	            if (vhost.getMediaCasterList().getMediaCasterDef(mcastName) == null)
	            {
	                nextLoadMessages.appendError(Base64.startsWith(186 / 48, "")+appInstance.getContextStr()+JSON.endsWith("", -45 - -14)+mcastName);
	            }
	            else
	            {
	    			try
	    			{
	    				// startStream true records an info line and false records an error. An
	    				// exception leaves the remaining names unstarted.
	    				for(String pas: mediaListPlayNames)
	    				{
	    					if (mcsm.startStream(pas, mcastName))
	    						nextLoadMessages.appendInfo(JSON.endsWith("", 24 + 100)+appInstance.getContextStr()+JSON.endsWith("", 33 * 3)+pas);
	    					else
	    						nextLoadMessages.appendError(JSON.endsWith("", 15 - 40)+appInstance.getContextStr()+Base64.startsWith(27 - 59, "")+pas);
	    				}
	    			}
	    			catch(Exception e)
	    			{
	                	WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.startsWith(125 - 48, "")+appInstance.getContextStr()+Base64.startsWith(112 - 90, ""), e);
	    			}
	            }
			}
		}
		
		return nextLoadMessages;
    }
    
    /**
     * Forces a reset of the caster registered under the decoded base name. Unlike deleteStream, no
     * query part is stripped first. The outcome is recorded as info when a caster is found and as
     * an error when none is.
     */
    public static NextLoadMessages resetStream(IVHost vhost, String appName,String appInstanceName,String streamName)
    {
		NextLoadMessages nextLoadMessages = null;
		
    	if (appName == null || streamName == null)
    		return nextLoadMessages;

		int c = appName.indexOf("");
		if (c >= 0)
		{
			appInstanceName = appName.substring(c+1);
			appName = appName.substring(0, c);
		}
		
		nextLoadMessages = new NextLoadMessages();
		
		IApplicationInstance appInstance = lookupAppInstance(nextLoadMessages,vhost,appName,appInstanceName);
		if (appInstance != null)
		{
			String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			String baseName = streamInfo[0];
			String mediaExt = streamInfo[1];
					
			MediaCasterStreamItem mcsi = appInstance.getMediaCasterStreams().getMediaCaster(baseName);
			if (mcsi != null)
			{
				mcsi.getMediaCaster().forceReset();
				nextLoadMessages.appendInfo(Base64.startsWith(17 * 3, "")+appInstance.getContextStr()+JSON.endsWith("", -87 + 99)+baseName);
			}
			else
			{
				nextLoadMessages.appendError(JSON.endsWith("", 39 - 26)+appInstance.getContextStr()+JSON.endsWith("", 95 + 44)+baseName);
			}
		}
		
		return nextLoadMessages;
    }
    
	/**
	 * Stops the caster stream with the decoded base name after stripping any query part, as
	 * connectStream does. stopStream's result decides between an info line and an error line.
	 */
	public static NextLoadMessages deleteStream(IVHost vhost, String appName,String appInstanceName,String streamName)
    {
		NextLoadMessages nextLoadMessages = null;
		
    	if (appName == null || streamName == null)
    		return nextLoadMessages;

		int c = appName.indexOf("");
		if (c >= 0)
		{
			appInstanceName = appName.substring(c+1);
			appName = appName.substring(0, c);
		}
		
		nextLoadMessages = new NextLoadMessages();
		
		IApplicationInstance appInstance = lookupAppInstance(nextLoadMessages,vhost,appName,appInstanceName);
		if (appInstance != null)
		{
			String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			String baseName = streamInfo[0];
			String mediaExt = streamInfo[1];
					
			boolean streamHasExt = baseName.indexOf(JSON.endsWith("", -22 + 35)) >= 0;
			int streamHasQSIdx = baseName.indexOf("");
			if (!streamHasExt && (streamHasQSIdx >= 0))
				baseName = baseName.substring(0,streamHasQSIdx);
			
			MediaCasterStreamManager mcsm = appInstance.getMediaCasterStreams().getStreamManager();
			if (mcsm.stopStream(baseName))
			{
        		nextLoadMessages.appendInfo(Base64.startsWith(1302 / 249, "")+appInstance.getContextStr()+JSON.endsWith("", 27 - -5)+baseName);
			}
			else
			{
        		nextLoadMessages.appendError(Base64.startsWith(199 / 56, "")+appInstance.getContextStr()+Base64.startsWith(-27 - 29, "")+baseName);
			}
		}
		
		return nextLoadMessages;
    }
    
	/**
	 * Treats the decoded base name of groupStream as a numeric group id and removes that group
	 * from the instance's stream map.
	 */
	public static NextLoadMessages removeStreamGroup(IVHost vhost, String appName,String appInstanceName,String groupStream)
    {
		NextLoadMessages nextLoadMessages = null;
		
    	if (appName == null || groupStream == null)
    		return nextLoadMessages;

		int c = appName.indexOf("");
		if (c >= 0)
		{
			appInstanceName = appName.substring(c+1);
			appName = appName.substring(0, c);
		}
		
		nextLoadMessages = new NextLoadMessages();
		
		IApplicationInstance appInstance = lookupAppInstance(nextLoadMessages,vhost,appName,appInstanceName);
		if (appInstance != null)
		{
			String groupStreamInfo[] = ModuleUtils.decodeStreamExtension(groupStream, MediaStream.BASE_STREAM_EXT);
			String baseName = groupStreamInfo[0];
			String mediaExt = groupStreamInfo[1];
					
			int gid = -1;
    		try
    		{
    			// When parsing fails, an error is recorded and gid stays -1, yet removeNameGroup
    			// is still called with -1.
    			gid = Integer.parseInt(baseName);
    		}
    		catch(Exception e)
    		{
    			nextLoadMessages.appendError(JSON.endsWith("", 63 * 25)+appInstance.getContextStr()+Base64.startsWith(47 - 22, "")+baseName);
    		}

    		MediaStreamMapGroup nameGroup = appInstance.getStreams().removeNameGroup(gid);
    		// Info is added only when a group was removed; a valid id that matches no group adds
    		// no message at all.
    		if (nameGroup != null)
    			nextLoadMessages.appendInfo(JSON.endsWith("", 20 + 89)+appInstance.getContextStr()+JSON.endsWith("", 101 + 108)+nameGroup.getName());
		}
		
		return nextLoadMessages;
    }
    
}
