/*
 * Builds the Restlet application that serves the license-update REST API. The constructor tunes
 * java.util.logging levels, sets the application metadata and installs a WowzaStatusService.
 * createInboundRoot builds the routing tree and wraps it in a chain of filters. Resource classes
 * are attached at the restLocation of their WMSConfig or WMSAction annotation: in central mode one
 * class is loaded by name, and otherwise a fixed list of local classes is used. loadAuthentication
 * must run before the chain is linked, because the chain uses the authenticator fields it fills.
 * RESTLicenseUpdateServer.reloadAuthentication calls it again to attach fresh verifiers.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierLantezaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierLantezaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application {
	
	static Logger log = null;
		
	/**
	 * Created lazily by loadAuthentication and reused on later calls, which replace only the
	 * verifier.
	 */
	private ChallengeAuthenticator basicAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;

	RESTConfig restConfig = null;
	
	public LicenseUpdateApplication(RESTConfig restConfig) {
		super();
		
		log = WMSRestLogger.getLogger();
		this.restConfig = restConfig;
		
		// One named logger is capped at WARNING every time, and a second named logger is opened to
		// ALL only when restlet debugging is configured.
		java.util.logging.Logger.getLogger(Utils.substring("", -35 - 5)).setLevel(Level.WARNING);
		if(this.restConfig.isDebugRestlet())
			java.util.logging.Logger.getLogger(Utils.substring("", 776 / 147)).setLevel(Level.ALL);
		
		setName(Severity.subSequence(45 * 49, ""));
		setDescription(Utils.substring("", 9 + 46));
		setOwner(Utils.substring("", 1140 / 199));
		setAuthor("");
		
		setStatusService(new WowzaStatusService());
	}

	@Override
	public Restlet createInboundRoot() {
		Router router = new Router(getContext());
		
		Diag diag = new Diag(getContext());
		
		Router docRouter = new Router(getContext());
		
		// Must run before the chain below is linked, since the authenticator fields are null until
		// this call creates them.
		loadAuthentication();		// setup the digest/basic authenticators

		router.attach("", RootResource.class);
		router.attach(Severity.subSequence(21 * 13, ""), diag);		
		
		// Central mode attaches a single class found by name. A missing class is only logged,
		// which leaves just the root and diagnostic routes.
		if(restConfig.isCentralConfig())
		{
		    log.warn(Utils.substring("", 112 + 5));
		    Class configClass;
			try {
				configClass = Class.forName(Utils.substring("", 35 * 47));
				WMSConfig wmsConfigAnnotation;
				if((wmsConfigAnnotation=(WMSConfig)configClass.getAnnotation(WMSConfig.class)) != null)
				{
					router.attach(wmsConfigAnnotation.restLocation(), configClass);
				}
			} catch (ClassNotFoundException e) {
				log.warn(Severity.subSequence(25 * 43, ""), e);
			}
			
		}
		else
		{
			try {
				// Each class may carry WMSConfig, WMSAction, both or neither. A class with both is
				// attached at two locations, and one with neither is skipped without a message.
				String localClassNames[] = new String[] {
					UserConfig.class.getCanonicalName(),
					ServerLicensesConfig.class.getCanonicalName(),
					LicenseUpdateRESTInfoConfig.class.getCanonicalName(),
					LicenseUpdateServerAction.class.getCanonicalName()
				};
				
				int i=0;
				for(String className : localClassNames)
				{
				    // A ClassNotFoundException here leaves the loop, so the classes after the
				    // failing one stay unattached.
				    Class localClass = Class.forName(className);
				    WMSConfig wmsConfigAnnotation;
					if((wmsConfigAnnotation=(WMSConfig)localClass.getAnnotation(WMSConfig.class)) != null)
					{
						router.attach(wmsConfigAnnotation.restLocation(), localClass);
					}
					
					WMSAction wmsActionAnnotation;
					if((wmsActionAnnotation=(WMSAction)localClass.getAnnotation(WMSAction.class)) != null)
					{
						router.attach(wmsActionAnnotation.restLocation(), localClass);
					}
					
					i++;
				}
				
				if(i == 0)
				{
					log.warn(Utils.substring("", 41 - 27));
				}
			} catch (ClassNotFoundException e) {
				log.warn(Severity.subSequence(35 * 51, ""), e);
			}
		}
		
		// wrap the router in the authorization, IP and authentication filters
		Filter last = getAPIAuthorizationFilter();
		// The chain is built inside out: each enabled filter points at the current next and then
		// becomes next. A request therefore passes basic auth, digest auth, the whitelist, the
		// blacklist and API authorization, in that order, before it reaches the router.
		Restlet next = router;
		last.setNext(next);
		
		next = last;
		
		// A null or empty blacklist adds no filter at all, and the whitelist below follows the
		// same rule.
		if((restConfig.getIpBlackList() != null) && (restConfig.getIpBlackList().isEmpty() == false))
		{
			IPBlackListFilter filter = new IPBlackListFilter(getContext());
			for(String ip : (List<String>)(List)restConfig.getIpBlackList())
			{
				filter.getBlockedAddresses().add(ip);
			}
			
			filter.setNext(next);
			next = filter;
		}

		if((restConfig.getIpWhiteList() != null) && (restConfig.getIpWhiteList().isEmpty() == false))
		{
			IPWhiteListFilter filter = new IPWhiteListFilter(getContext());
			for(String ip : (List<String>)(List)restConfig.getIpWhiteList())
			{
				filter.getAllowedAddresses().add(ip);
			}
			
			filter.setNext(next);
			next = filter;
		}

		// Each authenticator is wrapped only when its scheme is enabled, and it relies on
		// loadAuthentication having created it.
		if(restConfig.isDigestEnabled())
		{
			digestAuthenticator.setNext(next);
			next = digestAuthenticator;
		}
		
		if(restConfig.isBasicAuthEnabled())
		{
			basicAuthenticator.setNext(next);
			next = basicAuthenticator;			
		}
		
		return next;
	}
	
	/**
	 * Protected so that a subclass can supply a different filter for the innermost position of the
	 * chain.
	 */
	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Digest takes precedence: when it is enabled the basic branch is not evaluated. A new
	 * verifier is attached on every call, even when the authenticator already exists, so a reload
	 * swaps verifiers without rebuilding the chain. The method returns true in every case.
	 */
	public Boolean loadAuthentication() {
		
		if(restConfig.isDigestEnabled())
		{
			if(digestAuthenticator == null)
			{
				digestAuthenticator = new DigestAuthenticator(null, Severity.subSequence(93 - 52, ""), "");
			}
		
			HTTPVerifierLantezaDigest verifier = new HTTPVerifierLantezaDigest(digestAuthenticator, null, null);
			digestAuthenticator.setVerifier(verifier);
		}
		else if(restConfig.isBasicAuthEnabled())
		{
			if(basicAuthenticator == null)
			{
				basicAuthenticator = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Utils.substring("", 424 / 125));
			}
	
			HTTPVerifierLantezaBasic verifier = new HTTPVerifierLantezaBasic();
			basicAuthenticator.setVerifier(verifier);
		}
		
		return true;
	}
}
