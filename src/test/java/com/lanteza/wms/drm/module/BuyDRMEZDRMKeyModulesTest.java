package com.lanteza.wms.drm.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.module.buydrm.BuyDRMKeyCacheEntry;
import com.lanteza.wms.drm.module.buydrm.BuyDRMStreamNameToKeyInfoExample;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.HTTPStreamingTestHost;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import drmkeyserver.BuyDRMKeyServer;
import drmkeyserver.EZDRMKeyServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.*;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The BuyDRM and EZDRM key modules joined to the "live" application of the running server (ServerTestHost), asking
 * their key server stand-ins (stubs/drmkeyserver) on this machine. The runs start behind these points:
 * - the modules' constructors check the licence: made without them, their field initialisers set here;
 * - ModuleFunctions' special event names are all hidden (""), so ModuleUtils lists no event of a module: the module is
 *   listed, its events added under the table's name and started as ModuleFunctions would; settings (read under hidden
 *   names) are set here;
 * - BuyDRM: the stream's key alias is hidden (BuyDRMKeyInfo.toString, parseAlias), so lookupKey asks no server
 *   (BuyDRMKeyCache.java:133-136; any other alias ends at the hidden media id check :272); keyRequestFast's HTTP
 *   method (BuyDRMUtils.java:162), charsets (:339, :190) and element names (:208-236) are hidden. Behind: the request
 *   posted here, the answer read with fastGetXMLValue and put in the key cache as lookupKey does (BuyDRMKeyCache:290-333);
 * - EZDRM: keyRequest's HTTP method (EZDRMUtils.java:61), charsets (:174, :73) and XPath names (:89-92) are hidden.
 *   Behind: the request posted here, read with XMLUtils.getXMLPropertyStr, the key set as getPlayReadyLicense does
 *   (ModuleDRMEZDRM.java:165-175).
 */
class BuyDRMEZDRMKeyModulesTest
{
	static final String STREAM = "drmstream";
	static IApplicationInstance appInstance;
	static BuyDRMKeyServer buyDRMServer;
	static EZDRMKeyServer ezdrmServer;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception
	{
		ServerTestHost.start(home, 19576);
		assertTrue(new File(Application.getApplicationPath(ServerTestHost.vhost(), "live")).mkdirs());
		appInstance = ServerTestHost.vhost().getApplication("live").getAppInstance("_definst_");
		(buyDRMServer = new BuyDRMKeyServer(19575)).start();
		(ezdrmServer = new EZDRMKeyServer(19577)).start();
	}

	@AfterAll
	static void stop()
	{
		buyDRMServer.stop();
		ezdrmServer.stop();
		Server.getInstance().stopServer();
	}

	@Test
	void buyDRMKeyOfTheKeyServerLandsInHLSAndDASHChunks() throws Exception
	{
		ModuleDRMBuyDRM module = buyDRM("buyDRM", 1800000);
		int asked = buyDRMServer.getRequests().size();
		CupertinoEncInfo hls = new CupertinoEncInfo();
		putKeyOfServer(module, STREAM);
		assertTrue(buyDRMServer.getRequests().get(asked).contains(STREAM));
		byte[] digest = BuyDRMKeyServer.digestOf("user" + STREAM);
		byte[] key = Arrays.copyOf(digest, 16);
		byte[] keyId = Arrays.copyOfRange(digest, 16, 32);
		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(new LiveStreamPacketizerCupertino(), STREAM, hls, 3, 3);
		assertTrue(hls.isValid() && hls.getEncMethod() == 101);
		assertArrayEquals(key, hls.getPlayReadyKeyInfo().getContentKey());
		assertArrayEquals(BuyDRMKeyServer.checksumOf(key, keyId), hls.getPlayReadyKeyInfo().getChecksum());

		CencInfo dash = new CencInfo();
		appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(new LiveStreamPacketizerMPEGDash(), STREAM, dash, 0);
		assertArrayEquals(key, dash.getEncKeyBytes());
		assertEquals(PlayReadyKeyInfo.getKeyIdAsString(keyId), dash.getKID());
		assertTrue(((CencDRMInfoPlayready)dash.getDRMs().values().iterator().next()).getPlayReadyKeyInfo().getLicenseURL().startsWith("http://127.0.0.1:19575/"));
		assertEquals(asked + 1, buyDRMServer.getRequests().size());
		module.onAppStop(appInstance);
	}

	@Test
	void buyDRMWorkerDropsAKeyPastTheCacheTimeout() throws Exception
	{
		ModuleDRMBuyDRM module = buyDRM("buyDRMShortCache", 200);
		Map<?, ?> cache = putKeyOfServer(module, "expiring");
		HTTPStreamingTestHost.waitFor(cache::isEmpty);
		assertTrue(cache.isEmpty());
		CupertinoEncInfo hls = new CupertinoEncInfo();
		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(new LiveStreamPacketizerCupertino(), "expiring", hls, 3, 3);
		assertNull(hls.getPlayReadyKeyInfo());
		module.onAppStop(appInstance);
	}

	@Test
	void ezdrmKeyOfTheKeyServerLandsInTheSmoothStreamingLiveKeyInfo() throws Exception
	{
		ModuleDRMEZDRM module = behindLicenceCheck(ModuleDRMEZDRM.class, "lock", new Object(), "lastKeyRequestTimecode", -1L,
				"requestTimeout", 5000, "retryTimeout", 0, "failLicenseURL", "");
		listAndStart(module, "ezdrm", "onHTTPSmoothStreamingPlayReadyCreateLive");
		set(module, "serviceUrl", "http://127.0.0.1:19577/key", "username", "account", "password", "content7");
		PlayReadyKeyInfo smooth = new PlayReadyKeyInfo();

		// keyRequest's lines (hidden markup left out) posted, the answer read behind the hidden names
		String answer = post("http://127.0.0.1:19577/key", "\naccount\ncontent7\n\n");
		org.w3c.dom.Element source = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer.getBytes("UTF-8"))).getDocumentElement();
		String[] v = new String[4];
		for (int i = 0; i < 4; i++)
			v[i] = XMLUtils.getXMLPropertyStr(XPathFactory.newInstance().newXPath(), BuyDRMKeyServer.ELEMENTS[i], source);
		set(module, "playReadyKeyInfo", keyInfo(v));

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, STREAM, smooth);
		byte[] digest = BuyDRMKeyServer.digestOf("account/content7");
		assertArrayEquals(Arrays.copyOf(digest, 16), smooth.getContentKey());
		assertArrayEquals(Arrays.copyOfRange(digest, 16, 32), smooth.getKeyId());
		assertTrue(smooth.getLicenseURL().startsWith("http://127.0.0.1:19577/license/"));
	}

	static ModuleDRMBuyDRM buyDRM(String name, int cacheTimeout) throws Exception
	{
		ModuleDRMBuyDRM module = behindLicenceCheck(ModuleDRMBuyDRM.class, "lock", new Object(), "envMap", new HashMap<String, String>(),
				"actionListeners", new HashSet<Object>(), "random", new SecureRandom(), "keyIdPrefix", "", "pathDelimiter", "", "nameDelimiter", "",
				"workInterval", 50, "cacheTimeout", cacheTimeout, "requestTimeout", 5000, "connectTimeout", 5000, "cupertinoEnabled", true, "mpegDashEnabled", true);
		listAndStart(module, name, "onHTTPCupertinoEncryptionKeyLiveChunk", "onHTTPMPEGDashEncryptionKeyLiveChunk");
		module.setServiceUrl("http://127.0.0.1:19575/key");
		module.setUserKey("user");
		module.setServerKey("server");
		module.setStreamNameToKeyInfo(new BuyDRMStreamNameToKeyInfoExample());
		module.getStreamNameToKeyInfo().init(appInstance);
		return module;
	}

	// keyRequestFast's request (its fields in its order, hidden markup left out) posted, the answer read and the key
	// cache entry made as lookupKey does; returns the module's key cache
	static Map<?, ?> putKeyOfServer(ModuleDRMBuyDRM module, String stream) throws Exception
	{
		StringBuilder xml = new StringBuilder(post(module.getServiceUrl(), module.getServerKey() + "\n" + module.getUserKey() + stream + "\n"));
		String[] v = new String[4];
		for (int i = 0; i < 4; i++)
			v[i] = BuyDRMUtils.fastGetXMLValue(xml, "<KeyResponse>", "</KeyResponse>", "<" + BuyDRMKeyServer.ELEMENTS[i] + ">", "</" + BuyDRMKeyServer.ELEMENTS[i] + ">");
		BuyDRMKeyCacheEntry entry = new BuyDRMKeyCacheEntry();
		entry.setKeyInfo(keyInfo(v));
		entry.setContentId(entry.getKeyInfo().getKeyIdAsString());
		entry.setTimecode(System.currentTimeMillis());
		String alias = module.getStreamNameToKeyInfo().streamNameToKeyInfo(stream, appInstance, stream, null).toString();
		Object keyCache = field(module, "keyCache").get(module);
		@SuppressWarnings("unchecked")
		Map<String, Object> cache = (Map<String, Object>)field(keyCache, "cacheEntries").get(keyCache);
		synchronized (module.getLock())
		{
			cache.put(appInstance.getVHost().getName() + appInstance.getContextStr() + stream + alias, entry);
		}
		return cache;
	}

	// the key info both modules make of a key server's answer (key id, content key, checksum, licence URL)
	static PlayReadyKeyInfo keyInfo(String[] v)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(BufferUtils.decodeHexString(v[0]));
		keyInfo.setContentKey(Base64.decode(v[1]));
		keyInfo.setChecksum(Base64.decode(v[2]));
		keyInfo.setLicenseURL(v[3]);
		return keyInfo;
	}

	// the key request's HTTP exchange (its method and charset names are hidden in both modules' httpRequest)
	static String post(String url, String request) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(request)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	@SuppressWarnings({ "restriction", "unchecked" })
	static <T> T behindLicenceCheck(Class<T> moduleClass, Object... fields) throws Exception
	{
		T module = (T)sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(moduleClass, ModuleBase.class.getDeclaredConstructor()).newInstance();
		set(module, fields);
		return module;
	}

	// listed and started as ModuleFunctions would, its events under the special name of the table
	static void listAndStart(ModuleBase module, String name, String... events) throws Exception
	{
		ModuleItem item = new ModuleItem(name, module.getClass().getName());
		item.setInstance(module);
		appInstance.getModuleList().put(name, item);
		for (Method m : module.getClass().getMethods())
			if (Arrays.asList(events).contains(m.getName()))
				appInstance.getModFunctions().addSpecial(ModuleFunctions.SPECIALFUNCTIONS[0], new ModuleFunction(module.getClass(), m, m.getName(), module));
		module.getClass().getMethod("onAppStart", IApplicationInstance.class).invoke(module, appInstance);
	}

	static void set(Object target, Object... fields) throws Exception
	{
		for (int i = 0; i < fields.length; i += 2)
			field(target, (String)fields[i]).set(target, fields[i + 1]);
	}

	static Field field(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
