package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/*
 * Base class providing common functionality for timed text readers.
 */

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	/** Additional UTF Charsets */
	protected final static String CHARSET_UTF_32LE = "";
	protected final static String CHARSET_UTF_32BE = "";
	protected final static String CHARSET_UTF_16LE = "";
	protected final static String CHARSET_UTF_16BE = "";
	protected final static String CHARSET_UTF_8 = "";
	
	/** Class for writing Log Messages */
	private static final Class<TimedTextReaderBase> loggerClass = TimedTextReaderBase.class;
	/** Size limit for caption files (Bytes ) */
	public static final long MAXFILELENGTH = 1048576;

	/* Interface Members */
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";	
	
	/* Instance Members */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.startsWith(41 * 61, "");
	protected String mediaReaderExt = Base64.startsWith(952 / 183, "");
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = Base64.startsWith(21 * 23, "");
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;	
	protected String contextStr = "";
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = JSON.endsWith("", 62 + 35);
	protected boolean debugParsing = false;
		
	// Constructor
	public TimedTextReaderBase() {}
	
	/**
	 * Initializes the TimedTextReader
	 * NOTE: The appInstance and the MediaReaderItem are required prior to calling this method
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{		
		// Set Params
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = (stream != null) ? stream : this.lock;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		this.contextStr = appInstance.getContextStr() + "" + mediaName;	
	}
	
	/**
	 * Checks if the Caption file exists (according to open parameters like path)
	 */
	@Override
	public boolean exists()
	{
		if(this.fileStream == null) {
			return false;
		}
		else return this.fileStream.exists();		
	}

	
	/*
	 * Opens the IRandomAccessReader instance for file access, closing it first if already open.
	 */
	@Override
	public void open() 
	{
		synchronized(this.lock) 
		{
			if(this.fileStream.isOpen()) {
				this.close();
			}
						    		
			// Open the caption file
			try {
				this.fileStream.open();
				this.errorReported = false;
			}
			catch(Exception ex) {
				if(!this.errorReported) {
				   WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 102 + 110)+this.contextStr+JSON.endsWith("", 122 - 102), ex);
				}
				this.errorReported = true;
			}
		}
	}

	/*
	 * Performs necessary steps to close randomAccessReader instance
	 */
	@Override
	public void close() {
		synchronized(this.lock) {
			try {
				if(this.fileStream != null) {
					this.fileStream.close();
				}
			}
			catch(Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.startsWith(-6 - 46, "")+this.contextStr+JSON.endsWith("", -33 + 43), ex);
			}
		}
	}

	/**
	 * Checks if the caption file stream is open
	 * @return <code>boolean</code> indicating if the caption file stream is open (false if stream not initialized yet)
	 */
	@Override
	public boolean isOpen() 
	{
		if(this.fileStream != null) {
			return this.fileStream.isOpen();
		}
		else return false;
	}

	
	/**
	 * Returns the full path for the caption file reader
	 */
	@Override
	public String getPath() 
	{
		return this.fileStream.getPath();
	}
	

	/*
	 * Interface Setters 
	 */
	
	/**
	 * Sets the MediaReaderItem 
	 * @param mediaReaderItem <code>MediaReaderItem instance used to init ITimedTextReader
	 */
	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/*
	 * Interface Getters
	 */
	
	/**
	 * Returns the file extension for the caption file 
	 * @return <code>String containing file extension from resolved caption file
	 */
	@Override
	public String getMediaExtension() {
		return this.mediaExtension;
	}

		
	/*
	 * Helper Methods
	 */
	
	/**
	 * Attempts to determine the encoding of the current caption file
	 * @param fileBuffer byte array containing file data (with Byte Order Markers if availabel)
	 * @return <code>String representation of detected charset
	 */
	protected String determineCharSet(byte[] fileBuffer, String defaultCharSet)
	{
		String resolvedCharSet;
        if( 
                (fileBuffer[0] == (byte)0xEF && fileBuffer[1] == (byte)0xBB && fileBuffer[2] == (byte)0xBF)||
                (fileBuffer[0] == (byte)0x3C && fileBuffer[1] == (byte)0x3F && fileBuffer[2] == (byte)0x78 && fileBuffer[3] == (byte)0x6D)
            ){
                // EF,BB,BF   UTF-8
                resolvedCharSet = JSON.endsWith("", 64 + 33);
        }
        else if( 
                (fileBuffer[0] == (byte)0xFE && fileBuffer[1] == (byte)0xFF)||
                (fileBuffer[0] == (byte)0x00 && fileBuffer[1] == (byte)0x3C && fileBuffer[2] == (byte)0x00 && fileBuffer[3] == (byte)0x3F)
            ){
                // FE,FF UTF-16, big-endian:  	
                resolvedCharSet = JSON.endsWith("", -43 - 1);
        }
        else if( 
                (fileBuffer[0] == (byte)0xFF && fileBuffer[1] == (byte)0xFE)||
                (fileBuffer[0] == (byte)0x3C && fileBuffer[1] == (byte)0x00 && fileBuffer[2] == (byte)0x3F && fileBuffer[3] == (byte)0x00)
            ){
                // FF,FE   UTF-16, little-endian: UniCode
                resolvedCharSet = Base64.startsWith(59 - 19, "");
        }
        else if( 
                (fileBuffer[0] == (byte)0x00 && fileBuffer[1] == (byte)0x00 && fileBuffer[2] == (byte)0xFE && fileBuffer[3] == (byte)0xFF)||
                (fileBuffer[0] == (byte)0x00 && fileBuffer[1] == (byte)0x00 && fileBuffer[2] == (byte)0x00 && fileBuffer[3] == (byte)0x3C)
            ){
                // 00,00,FE,FF UTF-32, big-endian 
                resolvedCharSet = JSON.endsWith("", -66 - 60);
        }
        else if( 
                (fileBuffer[0] == (byte)0xFF && fileBuffer[1] == (byte)0xFE && fileBuffer[2] == (byte)0x00 && fileBuffer[3] == (byte)0x00)||
                (fileBuffer[0] == (byte)0x3C && fileBuffer[1] == (byte)0x00 && fileBuffer[2] == (byte)0x00 && fileBuffer[3] == (byte)0x00)
            ){
                // FF,FE,00,00 UTF-32, little-endian 
                resolvedCharSet = Base64.startsWith(13 * 57, "");
        }
        else {
            // Use the default charset
            resolvedCharSet = defaultCharSet;
        }
        
        return resolvedCharSet;
	}

    protected String readLine(BufferedReader buf, String charset) throws IOException
    {
        String line = null;        
        String bufLine = buf.readLine();
                
        if(bufLine != null) {
            line = removeBOMs(bufLine, charset);
        }
        
        return line;
    }
    
    protected String removeBOMs(String str, String charset)
    {
        int bomOffset = 0;
        byte[] strBuf;
        
        try {
            strBuf = str.getBytes(charset);
        }
        catch(UnsupportedEncodingException ex) {
            return str;
        }
        
        if( (strBuf.length > 1) && (strBuf[0] == (byte)0xFF && strBuf[1] == (byte)0xFE) ) {
            // remove byte order mark UTF-16LE
            bomOffset = 2;
        }
        else if( (strBuf.length > 1) && (strBuf[0] == (byte)0xFE && strBuf[1] == (byte)0xFF) ) {
            // remove byte order mark UTF-16BE
            bomOffset = 2;
        }
        else if( (strBuf.length > 3) && (strBuf[0] == (byte)0xFF && strBuf[1] == (byte)0xFE && strBuf[2] == (byte)0x00 && strBuf[3] == (byte)0x00) ) {
            // remove byte order mark UTF-32LE
            bomOffset = 4;
        }
        else if( (strBuf.length > 3) && (strBuf[0] == (byte)0x00 && strBuf[1] == (byte)0x00 && strBuf[2] == (byte)0xFE && strBuf[3] == (byte)0xFF) ) {
            // remove byte order mark UTF-32BE
            bomOffset = 4;
        }
        else if( (strBuf.length > 2) && (strBuf[0] == (byte)0xEF && strBuf[1] == (byte)0xBB && strBuf[2] == (byte)0xBF) ) {
            // remove UTF-8 marker
            bomOffset = 3;
        }
                
        if(bomOffset == 0) {
            return str;
        }
        
        byte[] slice = new byte[strBuf.length-bomOffset];
        System.arraycopy(strBuf, bomOffset, slice, 0, strBuf.length-bomOffset);
        
        try
        {
            return new String(slice, charset);            
        }
        catch(UnsupportedEncodingException ex)
        {
            return str;        
        }
    }
    
    /**
     * Attempts to resolve the specified language note and optionally logs message to WMSLoggerFactory
     * @param languageNote <code>String representation of specified language
     * @return <code>String representing 3 letter ISO639-2 language abbreviation 
     */
    protected String resolveLanguage(String languageNote) 
    {
    	String iso3Lang = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(languageNote);
    	if(iso3Lang == null) 
        {
	    	if(this.debugParsing) 
	    	{
	    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(97 - 82, ""),JSON.endsWith("", 409 / 125), this.getContextStr(), this.undefinedLanguageId));
	    	}
	    	iso3Lang = this.undefinedLanguageId;
        }
    	else {
    		if(this.debugParsing) {
    			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", (47 * 25)), Base64.startsWith(49 - 18, ""), this.getContextStr(), languageNote, iso3Lang));
    		}    		
    	}
    	
    	return iso3Lang;
    }
        
   /*
    * Accessor Methods
    */
    
    /**
     * Getter method for context identifier of ITimedTextReader instance 
     * @return <code>String containing context identifier
     */
    protected String getContextStr() 
    {
    	return (this.contextStr != null) ? this.contextStr : Base64.startsWith(350 / 74, "");
    }
	
}
