package com.lanteza.wms.drm.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixPreFetchRunner;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixResource;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixStreamToResourceMapper;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;

import drmkeyserver.VerimatrixKeyServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Verimatrix DRM module joined to an application instance of the running server hands the key of a stream, as
 * its key server (the stand-in drmkeyserver.VerimatrixKeyServer on 127.0.0.1) gives it, to the encryption info of a
 * live chunk: CupertinoEncInfo (HLS) and CencInfo (DASH), and to the PlayReady key info of a live Smooth Streaming
 * stream. The runs start behind these points:
 * - the constructor's licence check: the module is made without it, with the fields its initialisers set;
 * - onAppStart reads all settings under hidden names: the key server and protection settings are set in the fields
 *   and the pre-fetch runners started as loadProperties starts them for a protected format;
 * - the map file's comment prefix is hidden, so every line is skipped: mapStream puts the entry in as loadMapFile;
 * - VerimatrixUtils.vermatrixKeyFileRequest builds the key URL from hidden parts (no scheme), asks with a hidden
 *   request method and reads the key's URL under hidden header names: the request is made by the module's own
 *   VerimatrixUtils.httpRequest to the stand-in, and its answer kept in the pre-fetch cache as
 *   VerimatrixPreFetchRunner.getKey keeps a good answer (fetchKey);
 * - ModuleFunctions calls the chunk events under hidden names: they are called on the module as it would call them.
 */
class VerimatrixKeyModuleTest
{
	static final int KEYSERVERPORT = 19570;
	static VerimatrixKeyServer keyServer;
	static ModuleDRMVerimatrix module;

	@BeforeAll
	static void start(@TempDir Path home) throws Exception
	{
		ServerTestHost.start(home, 19571);
		keyServer = new VerimatrixKeyServer(KEYSERVERPORT);
		keyServer.start();
		new File(Application.getApplicationPath(ServerTestHost.vhost(), "drm")).mkdirs();
		IApplicationInstance appInstance = ServerTestHost.vhost().getApplication("drm").getAppInstance("_definst_");
		// ModuleUtils.addModuleToApp makes no module here (licence check, hidden names): it is put in the module list below
		module = (ModuleDRMVerimatrix)sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(ModuleDRMVerimatrix.class, ModuleBase.class.getDeclaredConstructor()).newInstance();
		set(module, "lock", new Object(), "preFetchCacheCupertino", new VerimatrixPreFetchRunner(), "preFetchCacheMPEGDash", new VerimatrixPreFetchRunner(),
				"preFetchCacheSmooth", new VerimatrixPreFetchRunner(),
				"streamToResourceMapperPath", "", "vcasSystemId", "", "cupertinoLiveStreamPacketizer", "", "mpegdashLiveStreamPacketizer", "",
				"cupertinoDefaultPositionCount", 1, "mpegdashDefaultPositionCount", 1,
				"cupertinoRequestTimeout", 5000, "mpegdashRequestTimeout", 5000, "cupertinoKeyServerAvailable", true, "mpegdashKeyServerAvailable", true,
				"pingTimeout", 4000, "pingInterval", 4000);
		ModuleItem item = new ModuleItem("drmVerimatrix", ModuleDRMVerimatrix.class.getName());
		item.setInstance(module);
		appInstance.getModuleList().put("drmVerimatrix", item);
		module.onAppStart(appInstance);
		set(module, "protectCupertinoStreaming", true, "cupertinoKeyServerIpAddress", "127.0.0.1", "cupertinoKeyServerPort", KEYSERVERPORT,
				"protectMPEGDashStreaming", true, "mpegdashKeyServerIpAddress", "127.0.0.1", "mpegdashKeyServerPort", KEYSERVERPORT,
				"protectSmoothStreaming", true, "smoothKeyServerIpAddress", "127.0.0.1", "smoothKeyServerPort", KEYSERVERPORT);
		for (String runner : new String[] {"preFetchCacheCupertino", "preFetchCacheMPEGDash", "preFetchCacheSmooth"})
			((VerimatrixPreFetchRunner)get(module, runner)).init(appInstance.getVHost().getHandlerThreadPool(), module);
	}

	@AfterAll
	static void stop() throws Exception
	{
		module.onAppStop((IApplicationInstance)get(module, "appInstance"));
		keyServer.stop();
		Server.getInstance().stopServer();
	}

	@Test
	void hlsLiveChunkGetsTheStreamsKeyFromTheKeyServer() throws Exception
	{
		mapStream("hlsStream", -1);
		fetchKey("hlsStream", 0, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		// as LiveStreamPacketizerCupertino asks for the key at its start and for its first chunk
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "hlsStream", encInfo, -1, 1);
		module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "hlsStream", encInfo, 1, 3);
		assertTrue(keyServer.getRequests().contains("/hlsStream/0"));
		assertArrayEquals(sha16("/hlsStream/0"), encInfo.getEncKeyBytes());
		assertEquals(keyServer.licenseUrlOf("/hlsStream/0"), encInfo.getEncUrl());
	}

	@Test
	void hlsKeyRotatesThroughThePositionsEveryKeyInterval() throws Exception
	{
		// two positions, a key every two chunks
		mapStream("rotStream", 2, "keyRotateInterval", 2 * (Integer)get(module, "cupertinoLiveChunkDurationTarget"));
		fetchKey("rotStream", 0, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		fetchKey("rotStream", 1, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		String[] expected = {"/rotStream/0", "/rotStream/0", "/rotStream/1", "/rotStream/1", "/rotStream/0"};
		for (int chunk = 1; chunk <= expected.length; chunk++)
		{
			encInfo = encInfo.clone(); // the packetizer's next chunk starts from the last one's info
			module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "rotStream", encInfo, chunk, 3);
			assertArrayEquals(sha16(expected[chunk - 1]), encInfo.getEncKeyBytes(), "chunk " + chunk);
			assertEquals(keyServer.licenseUrlOf(expected[chunk - 1]), encInfo.getEncUrl(), "chunk " + chunk);
		}
	}

	@Test
	void dashLiveChunkGetsTheKeyOfTheMappedKeyIdFromTheKeyServer() throws Exception
	{
		// the map entry's key id names the key's position (its last 8 hex digits): 2
		String keyId = "0123abcd-4567-89ab-cdef0123-00000002";
		Object entry = mapStream("dashStream", -1);
		((List<String>)get(entry, "keyIds")).add(keyId);
		((List<Long>)get(entry, "positions")).add(2L);
		fetchKey("dashStream", 2, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		// as MPEGDashUtils.getCencInfo asks for the key of a live chunk of the DASH packetizer
		CencInfo cencInfo = new CencInfo();
		module.onHTTPMPEGDashEncryptionKeyLiveChunk(new LiveStreamPacketizerMPEGDash(), "dashStream", cencInfo, 0);
		assertTrue(keyServer.getRequests().contains("/dashStream/2"));
		assertArrayEquals(sha16("/dashStream/2"), cencInfo.getEncKeyBytes());
		assertEquals(keyId, cencInfo.getKID());
		assertEquals(CencInfo.ALGORITHM_AESCTR, cencInfo.getAlgorithm());
		assertEquals(keyServer.licenseUrlOf("/dashStream/2"), cencInfo.getDRMs().get("").getURL());
	}

	@Test
	void smoothLiveStreamGetsTheStreamsKeyFromTheKeyServer() throws Exception
	{
		mapStream("smoothStream", -1);
		VerimatrixResource res = fetchKey("smoothStream", 0, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		set(res, "keyId", java.util.Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}));
		// as the Smooth Streaming live packetizer asks for the stream's PlayReady key
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		module.onHTTPSmoothStreamingPlayReadyCreateLive((IApplicationInstance)get(module, "appInstance"), "smoothStream", keyInfo);
		assertArrayEquals(sha16("/smoothStream/0"), keyInfo.getContentKey());
		assertEquals(keyServer.licenseUrlOf("/smoothStream/0"), keyInfo.getLicenseURL());
		assertArrayEquals(new byte[] {4, 3, 2, 1, 6, 5, 8, 7, 9, 10, 11, 12, 13, 14, 15, 16}, keyInfo.getKeyId());
	}

	// the mapper's entry of a stream, parsed by it from a line's properties and put in its map as loadMapFile does
	static Object mapStream(String streamName, long positionCount, Object... fields) throws Exception
	{
		VerimatrixStreamToResourceMapper mapper = (VerimatrixStreamToResourceMapper)get(module, "streamToResourceMapper");
		Object entry = mapper.parseResource("[x]");
		set(entry, "streamName", streamName, "positionCount", positionCount);
		set(entry, fields);
		((Map<String, Object>)get(mapper, "map")).put(streamName, entry);
		return entry;
	}

	// the key request of a stream position through the module's HTTP client, kept as the worker keeps a good answer
	static VerimatrixResource fetchKey(String streamName, long position, int resourceType) throws Exception
	{
		String resource = "/" + streamName + "/" + position;
		Object response = VerimatrixUtils.httpRequest("http://127.0.0.1:" + KEYSERVERPORT + resource, "GET", 5000, null, null, 1048576L);
		assertEquals(200, get(response, "statusCode"));
		String location = ((Map<String, List<String>>)get(response, "headers")).get("Location").get(0);
		VerimatrixResource res = new VerimatrixResource(streamName, position, "", resourceType);
		set(res, "key", get(response, "body"), "location", location, "locationBase", location, "lastFetchTime", System.currentTimeMillis());
		String runner = (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) ? "preFetchCacheCupertino" : (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) ? "preFetchCacheSmooth" : "preFetchCacheMPEGDash";
		((Map<String, Object>)get(get(module, runner), "resourceList")).put(res.getPositionId(), res);
		return res;
	}

	static byte[] sha16(String resource) throws Exception
	{
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(resource.getBytes("UTF-8")), 16);
	}

	static Field field(Object target, String name) throws Exception
	{
		Class<?> c = target.getClass();
		while (Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name)))
			c = c.getSuperclass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object target, String name) throws Exception
	{
		return field(target, name).get(target);
	}

	static void set(Object target, Object... namesAndValues) throws Exception
	{
		for (int i = 0; i < namesAndValues.length; i += 2)
			field(target, (String)namesAndValues[i]).set(target, namesAndValues[i + 1]);
	}
}
