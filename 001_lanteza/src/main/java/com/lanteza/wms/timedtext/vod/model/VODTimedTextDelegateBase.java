/*
 * Builds and queries the list of VOD timed-text providers for one media reader.
 * initializeTimedTextProviders runs a pipeline: findAvailableProviders creates providers from the
 * application's configured name list, findProvidersThatSupportInterface keeps those that support
 * supportedInterface, and narrowAndOrderProviders keeps those that can provide timed text. The
 * result then replaces the shared providers list. init must run first so that mediaReader, ctx and
 * supportedInterface are set. Later calls index each provider or map caption language IDs to
 * providers, capped at maximumLanguagesSupported, and they read providers while holding a lock on
 * that list.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
    private static final Class<VODTimedTextDelegateBase> selfClass = VODTimedTextDelegateBase.class;

    /**
     * Shared provider list; setTimedTextProviders swaps in a new list object, and indexTimedText
     * and the lookup methods lock on whichever object is current.
     */
    protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
    protected IMediaReader mediaReader;
    protected TimedTextMediaReaderContext ctx;
    /**
     * An empty string selects the "first language of each provider" mode in
     * determineCaptionLanguages; a non-empty value is parsed as the default language list.
     */
    protected String captionDefaultLanguages = "";
    /**
     * Caps how many language entries determineCaptionLanguages and selectProvidersByLanguage
     * return; with the default of 1, only one language is chosen unless a subclass raises it.
     */
    protected int maximumLanguagesSupported = 1;
    /**
     * These two flags only gate info logging; they never change which providers or languages are
     * chosen.
     */
    protected boolean debugLanguageSelection = false;
    protected boolean debugProviderDetermination = false;
    protected Class<?> supportedInterface = null;

    @Override
    public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface)
    {
        // Keeps references to the reader and context; findAvailableProviders and getContext later
        // read ctx.appInstance and ctx.stream through this field.
        this.mediaReader = mediaReader;
        this.ctx = ctx;
        
        // A null argument keeps whatever supportedInterface the subclass already set, which is how
        // the factory's init call with null leaves a delegate's own interface in place.
        if (supportedInterface != null)
            this.supportedInterface = supportedInterface;
    }

    @Override
    public void initializeTimedTextProviders()
    {
        // find the providers
        List<IVODTimedTextProvider> providersList = new ArrayList<IVODTimedTextProvider>();

        // Each stage returns a new list, and an empty or null result at any stage leaves
        // providersList empty, so the delegate ends up with no providers rather than a stale set.
        List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
        if (availableProviders != null && !availableProviders.isEmpty())
        {
            List<IVODTimedTextProvider> providersMatchingInterface = findProvidersThatSupportInterface(availableProviders);
            if (providersMatchingInterface != null && !providersMatchingInterface.isEmpty())
            {
                providersList = narrowAndOrderProviders(providersMatchingInterface);
            }
        }

        // set these as the various timed text providers
        setTimedTextProviders(providersList);
    }

    protected List<IVODTimedTextProvider> findAvailableProviders()
    {
        List<IVODTimedTextProvider> availableProviders = new ArrayList<IVODTimedTextProvider>();

        try
        {
            VODTimedTextProviderItem vodTimedTextProviderDef;

            IVHost vhost = null;
            
            // Providers are created only when ctx, its application instance, a non-empty provider
            // name list and a virtual host are all present; otherwise the empty list is returned.
            if (ctx != null && (ctx.appInstance != null))
            {
                String vodTimedTextProviderList = ctx.appInstance.getVODTimedTextProviderList();
                if (vodTimedTextProviderList != null && vodTimedTextProviderList.length() > 0)
                {
        				vhost = ctx.appInstance.getVHost();
        				if (vhost != null)
        				{
        					TimedTextProviderConfiguration vodTimedTextProviders = vhost.getTimedTextProviderConfig();	                        
		                        
		            		String providerList[];
		            		vodTimedTextProviderList = vodTimedTextProviderList.replace("", "");
		            		vodTimedTextProviderList = vodTimedTextProviderList.replace("", "");
		            		// The configured list is split into provider names; each name is
		            		// trimmed, and blank entries (for example between two separators) are
		            		// skipped.
		            		providerList = vodTimedTextProviderList.split(JSON.endsWith("", 816 / 212));
		            		for(int i=0;i<providerList.length;i++)
		            		{
		            			String providerName = providerList[i].trim();
		            			
		            			if (providerName.length() > 0)
		            			{
		            				// A name with no definition in the virtual host's timed-text
		            				// configuration is ignored.
		            				vodTimedTextProviderDef = vodTimedTextProviders.getVODTimedTextProviderDef(providerName);
		            				if (vodTimedTextProviderDef != null)
		            				{
		            					IVODTimedTextProvider timedTextProvider;
		            					
		                            // The subclass decides per name and definition whether to
		                            // build a provider; a factory result of null is dropped, so
		                            // the list holds only created instances in configured order.
		                            if (shouldCreateTimedTextProvider(providerName, vodTimedTextProviderDef))
		                            {
		                                timedTextProvider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, vodTimedTextProviderDef);
		                                if (timedTextProvider != null)
		                                {
		                                    availableProviders.add(timedTextProvider);
		                                }
		                            }
		            				}
		            			}
		            		}        				
        				}
                }
            }
        }
        catch(Exception e)
        {
            // Any exception ends the scan, but providers already added before it stay in the
            // returned list.
            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.startsWith(499 / 129, ""), e);
        }

        if (debugProviderDetermination == true)
        {
            if (availableProviders.isEmpty())
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 1381 / 236), Base64.startsWith(59 * 57, ""), getContext()));	
            }
            else
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(948 / 233, ""), Base64.startsWith(21 + 46, ""), getContext(), describeProviders(availableProviders)));
            }
        }

        return availableProviders;
    }

    /**
     * Subclass hook called once per configured provider that has a definition; returning false
     * keeps that provider out of the list.
     */
    protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem render);

    protected String getContext()
    {
        // Returns the stream's context string for log messages, or an empty string when no stream
        // is attached.
        if (ctx != null && ctx.stream != null)
            return ctx.stream.getContextStr();
        else
            return "";
        
    }

    protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers)
    {
        List<IVODTimedTextProvider> matchingProviders =  new ArrayList<IVODTimedTextProvider>();
        
        for (IVODTimedTextProvider provider : providers)
        {
            // The test is delegated to each provider's supportsInterface, unlike
            // getTimedTextProviders(Class), which uses a plain instanceof check.
            if (provider.supportsInterface(supportedInterface))
            {
                matchingProviders.add(provider);
            }	
        }

        if (debugProviderDetermination == true)
        {
            if (matchingProviders.isEmpty())
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 105 - 27), JSON.endsWith("", -61 - -25), getContext(), supportedInterface.getName()));
            }
            else
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 51 + 20), JSON.endsWith("", 37 * 15), getContext(), supportedInterface.getName(), describeProviders(matchingProviders)));
            }
        }

        return matchingProviders;
        
    }

    protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers)
    {
        List<IVODTimedTextProvider> orderedProviders = new ArrayList<IVODTimedTextProvider>();

        for (IVODTimedTextProvider provider : providers)
        {
            // Keeps input order and drops only providers whose canProvideTimedText is false; no
            // reordering is done here.
            if (provider.canProvideTimedText())
            {
                orderedProviders.add(provider);
            }
        }

        if (debugProviderDetermination == true)
        {
            if (orderedProviders.isEmpty())
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 53 - -8), JSON.endsWith("", -15 - -61), getContext()));
            }
            else
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 108 - 57), JSON.endsWith("", 447 / 93), getContext(), describeProviders(orderedProviders)));
            }
        }

        return orderedProviders;
    }

    @Override
    public void indexTimedText()
    {
        synchronized(providers)
        {
            if (providers == null || providers.isEmpty())
            {
                return;
            }

            // A provider that throws is logged with its message and skipped, so the remaining
            // providers are still indexed.
            for (IVODTimedTextProvider provider : providers)
            {
                try
                {
                    provider.indexTimedText();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.startsWith(6 - -6, ""), Base64.startsWith(96 - 2, ""), getContext(), e.getMessage()), e);
                }
            }
        }
    }

    /** 
        Set the list of providers to be used for timed text
     */
    @Override
    public synchronized void setTimedTextProviders(List<IVODTimedTextProvider>  providers)
    {
        // Copies into a fresh ArrayList, so later changes to the caller's list do not affect this
        // delegate.
        this.providers = new ArrayList<IVODTimedTextProvider>();
        this.providers.addAll(providers);
    }

    /** 
    	Get the list of providers to be used for timed text
     */
    @Override
    public synchronized List<IVODTimedTextProvider> getTimedTextProviders() {
    	// Returns the live internal list, not a copy.
    	return this.providers;
    }
    
    @Override
    public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> supportedInterface)
    {
    	
    	ArrayList<IVODTimedTextProvider> timedTextProviders = new ArrayList<IVODTimedTextProvider>();
    	
    	synchronized(providers)
    	{
        	Iterator<IVODTimedTextProvider> iterator = providers.iterator(); 
        	while (iterator.hasNext())
        	{
        		IVODTimedTextProvider provider = iterator.next();
        		// Filters by runtime type with isInstance, so the result keeps the stored list's
        		// order and holds only providers that are instances of the given class.
        		if (supportedInterface.isInstance(provider))
        			timedTextProviders.add(provider);
        	}
    	}

        return timedTextProviders;
    }

    /**
        Get a list of Timed Text Providers supporting the specified language 
     */
    @Override
    public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> supportedInterface, String languageID)
    {
    	
    	ArrayList<IVODTimedTextProvider> timedTextProviders = new ArrayList<IVODTimedTextProvider>();
    	
    	synchronized(providers)
    	{
        	Iterator<IVODTimedTextProvider> iterator = providers.iterator(); 
        	while (iterator.hasNext())
        	{
        		IVODTimedTextProvider provider = iterator.next();
        		// A provider must both be an instance of the class and report support for
        		// languageID; the first match in list order is what selectProvidersByLanguage
        		// uses.
        		if (supportedInterface.isInstance(provider) && provider.supportsLanguage(languageID))
            			timedTextProviders.add(provider);
        	}
    	}

        return timedTextProviders;
    }
 
  
    /**
       Determine the languages for which VOD Timed Text is available for the specified request
     */
    @Override
    public Map<String,IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest urlRequest, Class<?> supportedInterface)
    {
        List<String> 							languageIDs;
        Map<String,IVODTimedTextProvider> languageIDsSupported = new LinkedHashMap<String,IVODTimedTextProvider>();


        // Providers are narrowed by runtime type first; an empty result means an empty map
        // whatever the request or defaults say.
        List<IVODTimedTextProvider> vodTimedTextProviders = getTimedTextProviders(supportedInterface);
        if (vodTimedTextProviders == null || vodTimedTextProviders.isEmpty())
        {
            if (debugLanguageSelection == true)
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 122 - 41), JSON.endsWith("", 37 * 17), getContext()));
            }

            return languageIDsSupported;
        }
        
        if (debugLanguageSelection == true)
        {
            WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 1177 / 178), JSON.endsWith("", 97 + 101), getContext(), describeProviders(vodTimedTextProviders)));
        }

        // if the request names language IDs, select providers for each requested language
        if (urlRequest != null && !CollectionUtils.isEmpty(urlRequest.getLanguageIDs()))
        {

			languageIDs = urlRequest.getLanguageIDs();
            
            if (debugLanguageSelection == true)
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 267 / 50), Base64.startsWith(27 + 48, ""), getContext(), urlRequest.getLanguageUrlRequestName(), urlRequest.getLanguageRequestStr(), urlRequest));
            }

            return selectProvidersByLanguage(languageIDs, supportedInterface);
        }

        // A null captionDefaultLanguages matches neither this test nor the isNotEmpty check below,
        // so it yields an empty map.
        if ("".equals(captionDefaultLanguages))
        {
            if (debugLanguageSelection == true)
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", -5 - -19), JSON.endsWith("", 16 - -46), getContext(), captionDefaultLanguages));
            }

            // For each provider, use the first language it supports
			for (IVODTimedTextProvider provider : vodTimedTextProviders)
			{            	
            	List<String> supportedLanguageIDs = provider.getSupportedLanguageIDs();
            	// A provider with no supported languages contributes nothing and does not count
            	// toward the limit.
            	if (supportedLanguageIDs == null || supportedLanguageIDs.isEmpty())
                {
                    if (debugLanguageSelection == true)
                    {
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 31 * 61), Base64.startsWith(112 + 114, ""), getContext(), provider.getName()));
                    }
                    continue;
                }

            	if (debugLanguageSelection == true)
                {
                    WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(61 * 55, ""), JSON.endsWith("", 523 / 93), getContext(), provider.getName(), StringUtils.toStringList(supportedLanguageIDs)));
                }
            	
            	// Only a provider's first listed language is ever considered here, so fr in the
            	// example above is never offered.
            	String languageID = supportedLanguageIDs.get(0);
            	
                if (languageIDsSupported.containsKey(languageID))
                {
                    if (debugLanguageSelection == true)
                    {
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(180 / 41, ""), Base64.startsWith(9 - 4, ""), getContext(), languageID, provider.getName()));
                    }
                }
                else
                {
                    languageIDsSupported.put(languageID, provider);
                    if (debugLanguageSelection == true)
                    {
                        WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(34 - 6, ""), Base64.startsWith(-34 - 14, ""), getContext(), languageID, provider.getName()));
                    }
                    // Only successful inserts are counted, so skipped duplicates and empty
                    // providers never trigger the stop.
                    if (languageIDsSupported.size() >= maximumLanguagesSupported)
                    {
                        if (debugLanguageSelection == true)
                        {
                            WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(88 - 69, ""), JSON.endsWith("", 96 - 20), getContext()));
                        }
                        break;
                    }
                }
            }
            

            return languageIDsSupported;
            
        }

        // Default languages were configured
        if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages))
        {
            // The configured string is parsed the same way as request language IDs and then
            // resolved through selectProvidersByLanguage.
            languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);

            if (debugLanguageSelection == true)
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(31 - -10, ""), Base64.startsWith(12 + 104, ""), getContext(), captionDefaultLanguages, StringUtils.toStringList(languageIDs)));
            }

            return selectProvidersByLanguage(languageIDs, supportedInterface);	
        }

        return languageIDsSupported;
    }

    /**
        Using a list of requested language IDs, return a Map of languages/providers requested
        Specifically, if there are multiple providers that satisfy a language, just use the first one
     */
    private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languageIDs, Class<?> supportedInterface)
    {
        IVODTimedTextProvider	selectedTimedTextProvider;
        // A TreeMap returns entries sorted by language ID, not in request order; a request of [fr,
        // en] with a limit of 2 iterates as en then fr.
        Map<String,IVODTimedTextProvider> languageIDsSupported = new TreeMap<String,IVODTimedTextProvider>();

        // Example with a limit of 1 and requests [de, en, fr]: if no provider supports de it is
        // skipped, en takes its first provider and the loop stops, so fr is never examined.
        for (String requestedLanguageID : languageIDs)
        {
            List<IVODTimedTextProvider> vodTimedTextProviders = getVODTimedTextProviders(supportedInterface, requestedLanguageID);

            if (vodTimedTextProviders == null || vodTimedTextProviders.isEmpty())
            {
                if (debugLanguageSelection == true)
                {
                    WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 47 * 53), Base64.startsWith(112 + 117, ""), getContext(), requestedLanguageID));
                }
                continue;
            }

            // A language requested twice keeps the provider chosen the first time.
            if (languageIDsSupported.containsKey(requestedLanguageID))
            {
                if (debugLanguageSelection == true)
                {
                    WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 49 + 43), Base64.startsWith(35 + 76, ""), getContext(), requestedLanguageID));
                }
                continue;
            }

            // When several providers support a language, the first one in the shared list order
            // wins.
            selectedTimedTextProvider = vodTimedTextProviders.iterator().next();
            languageIDsSupported.put(requestedLanguageID, selectedTimedTextProvider);
            if (debugLanguageSelection == true)
            {
                WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", 112 - 22), JSON.endsWith("", 57 * 5), getContext(), requestedLanguageID, selectedTimedTextProvider.getName()));
            }

            // only return up to the maximum specified
            if (languageIDsSupported.size() >= maximumLanguagesSupported)
            {
                if (debugLanguageSelection == true)
                {
                    WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.startsWith(920 / 238, ""), JSON.endsWith("", 1098 / 162), getContext()));
                }
                break;
            }

        }        	

        return languageIDsSupported;
    }

    /**
     * Builds a readable list of provider names for debug logs; null and empty lists get their own
     * fixed strings instead of an empty name list.
     */
    private final String describeProviders(List<IVODTimedTextProvider> providers)
    {
        if (providers == null)
        {
            return Base64.startsWith(1330 / 208, "");
        }
        if (providers.size() == 0)
        {
            return Base64.startsWith(38 - 24, "");
        }

        String[] names = new String[providers.size()];
        for (int i = 0; i < providers.size(); i++)
        {
            IVODTimedTextProvider provider = providers.get(i);
            names[i] = provider.getName();
        }

        return "" + StringUtils.toStringList(names) + "";
    }
    
}
