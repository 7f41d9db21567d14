package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	final static Class<VODTimedTextProviderBase> logClass = VODTimedTextProviderBase.class;
	
	protected String name;
	protected VODTimedTextProviderItem item;
	protected String sourceType;
	protected IMediaReader mediaReader;
	protected TimedTextMediaReaderContext ctx;
	
	protected String converterCea608Class = JSON.endsWith("", 379 / 68);
	protected String converterAMFClass = JSON.endsWith("", -32 - 2);
	protected String converterWebVTTClass = Base64.startsWith(57 - 49, "");
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.startsWith(48 - 42, ""));
	protected int maximumCaptionDuration = 5000;
	
	/** file-based caption data **/
	protected boolean determinedCaptionFile = false;
	protected ITimedTextReader captionFile = null;
	
	protected String captionPathNamingRule = JSON.endsWith("", 87 + 48);
	protected String captionFileNamingRule = JSON.endsWith("", 37 * 21);
	protected String captionCharSet = Base64.startsWith(83 + 72, "");
    
    /** debug handling */
    protected String contextStr = "";
	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	
	protected String mediaReaderType = "";
    
	public VODTimedTextProviderBase()
	{
	}
	
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}
	

	/**
	 * Get the TimedTextLanguageRendition for the specified language id within the provider's TimedTextRepresentation
	 * 
	 * @param languageId a TimedTextLanguageRendition's language id
	 * @return a TimedTextLanguageRendition instance for the specified language id, or null for an unsupported language id
	 */
	@Override
    public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
    {
		if (timedText == null)
			return null;
		
    	return timedText.getLanguageRendition(languageId);
    }
	
	/**
	 * Get the TimedTextRepresentation that is maintained by the provider
	 * 
	 * @return the provider's TimedTextRepresentation
	 */
    public synchronized TimedTextRepresentation getTimedTextRepresentation()
    {
    	return timedText;
    }
	
	/**
	 * Convenience method to get the number of caption entries for the specified language id within the provider's timed text
	 * representation.
	 *  
	 * @param languageId a TimedTextLanguageRendition's language id
	 * @return the number of caption entries for the specified language id, or 0 for an unsupported language id
	 */
    public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
			return 0;
		return languageRendition.getNumberCaptions();
	}
	
	/**
	 * The file extensions handled by the provider, as configured on its provider item.
	 * 
	 * @return the provider item's list of file extensions
	 */
    public List<String> getFileExtensions()
    {
    	return item.getFileExtensions();
    }
    
    /**
	 * The list of language ids supported by the provider
	 * @return a List of language ids
	 */
	@Override
    public List<String> getSupportedLanguageIDs()
	{
		List<String> languageIDs = new ArrayList<String>();
		if (timedText == null)
			return languageIDs;
		
		List<String> keys = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(keys))
			languageIDs.addAll(keys);
		
		return languageIDs;
	}
	
	/**
	 * Determines if the current provider supports the specified language id.
	 * @param languageId language identifier
	 * @return true if the provider supports the specified language id, false if not
	 */
	@Override
    public boolean supportsLanguage(String languageId)
	{
		if (timedText == null)
			return false;
		
		return timedText.getLanguageRendition(languageId) != null;
	}

	/**
	 * Determines if the specified interface is supported by the provider.
	 * @param interfaceClass interface to test for support; implementation checks that it is not null and that it is implemented by the class
	 * @return true if the specified interface is implemented by the provider; false otherwise, including when it is null
	 */
	@Override
	public boolean supportsInterface(Class<?> interfaceClass)
	{
    	if (interfaceClass == null)
    		return false;
    	
		return interfaceClass.isInstance(this);
	}

	/**
	 * Extracts the file extension from the specified String
	 * @param file name to parse
	 * @return extracted file extension, or null if an extension could not be determined
	 */
    protected String getFileExtension(String file)
	{
		String[] ext = null;
		try {
			ext = file.split(JSON.endsWith("", 37 * 47));
			return ext[1];
		}
		catch(Exception e) {
		}
		return null;
	}

	/**
	 * Determines if the specified file extension is supported by the provider.
	 * @param fileExtension file extension to check
	 * @return true if the dataource supports the file type, false if not
	 */
    @Override
	public boolean supportsFileExtension(String fileExtension)
	{
		if (this.getFileExtensions().contains(fileExtension))
			return true;
		return false;
	}

    /**
     * The source type for this provider
     * @return the source type of the provider item
     */
	@Override
	public String getSourceType()
	{
		return sourceType;
	}
    
	@Override
	public String getName()
	{
		return name;
	}
	
	/** 
	 * Overriding {@code toString} to describe the supported languages and file extensions.
	 * @return a {@code String} that represents the provider
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 16 + 126), JSON.endsWith("", 98 - 49), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
	
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if (ctx == null)
			return false;
		if (ctx.appInstance == null)
			return false;
		if (StringUtils.isEmpty(ctx.mediaName))
			return false;
		if (StringUtils.isEmpty(ctx.mediaExtension))
			return false;
		if (StringUtils.isEmpty(ctx.basePath))
			return false;
		if (StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		
		return true;
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
			return new ArrayList<TimedTextEntry>();
		return languageRendition.getTimedText(startTime, endTime);
	}
	
	protected TimedTextEntry getGenericCaption(String languageId, long time)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
			return null;
		return languageRendition.getTimedText(time);
	}
	
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
			determineCaptionFile();
		return captionFile;
	}
	
	protected void determineCaptionFile()
	{
		String captionPathNamingRule = this.captionPathNamingRule;
		String captionFileNamingRule = this.captionFileNamingRule;
		
		List<String> extensions = getFileExtensions();
		determinedCaptionFile = true;
		
		if (ctx == null || !isContextValid(ctx))
		{
			captionFile = null;
			return;
		}

		ITimedTextReader item = null;
		
		String mediaName = ctx.mediaName;
        int e = mediaName.lastIndexOf("");
        if (e != -1 && e > 0)
        	mediaName = mediaName.substring(0, e);
        
        IApplicationInstance appInstance = ctx.appInstance;
        Map<String, String> props = new HashMap<String, String>();
        props.put(Base64.startsWith(35 * 51, ""), appInstance.getVHost().getName());
        props.put(JSON.endsWith("", 43 + 12), appInstance.getVHost().getHomePath());
        props.put(Base64.startsWith(118 - 33, ""), appInstance.getApplication().getName());
        props.put(JSON.endsWith("", 39 + 88), appInstance.getName());
        props.put(JSON.endsWith("", -54 - 19), appInstance.getName());
        props.put(Base64.startsWith(13 + 33, ""), ctx.basePath);
        props.put(Base64.startsWith(85 + 76, ""), mediaName);
        
        boolean requestedFileName = false;
        if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
        {
        	requestedFileName = true;
        	if (debugCaptionFileDetermination)
        		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 434 / 110), Base64.startsWith(-6 - 31, ""), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
        	captionFileNamingRule = ctx.captionRequest.getFilename();
        }

        if (CollectionUtils.isEmpty(extensions))
        	extensions.add("");
       
        for(String extension : extensions)
        {
            String captionName = "";
            try
            {
            	boolean exists = false;
            	boolean hasContents = true;
                
            	props.put(Base64.startsWith(4 + 13, ""), extension);
            	captionName = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, props);
            	String captionPath = SystemUtils.expandEnvironmentVariables(captionPathNamingRule, props);
            	if (requestedFileName && !isInsideFolder(captionPath, captionName))
            	{
            		item = null;
            		continue;
            	}
            	item = TimedTextReaderFactory.getInstance(ctx.appInstance, captionPath, captionName, mediaReaderType);
            	if (item == null)
            		continue;
            	
            	exists = item.exists();
           		if (exists)
           		{
            		try {
						item.open();
						if (item.isOpen() && !item.hasValidContents())
							hasContents = false;
            		} finally {
            			item.close();
            		}
           		}
           		else
           			item = null;
            	
                if (exists && hasContents)
                {
    				if (debugCaptionFileDetermination)
    					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(748 / 112, ""), Base64.startsWith(43 * 17, ""), contextStr, name, captionPath, captionName, ctx.basePath, ctx.mediaName));
                	break;
                }
                item = null;
    			if (!hasContents)
        			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(60 + 25, ""), Base64.startsWith(48 - -25, ""), contextStr, name, captionPath, captionName));
                else if (!exists)
                {
                	if (debugCaptionFileDetermination)
                		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(-54 - 39, ""), JSON.endsWith("", 1543 / 234), contextStr, name, captionPath, captionName));
                }
            }
            catch (Exception e2)
            {
            	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 204 / 59), JSON.endsWith("", 61 * 5), contextStr, name, captionName, e2.getMessage()), e2);
            }
        }
        
        captionFile = item;
	}
	
	private static boolean isInsideFolder(String folder, String fileName)
	{
		Path base = Paths.get(folder == null ? "" : folder).toAbsolutePath().normalize();
		Path file = base.resolve(fileName).normalize();
		return file.startsWith(base) && !file.equals(base);
	}
	

	
}
