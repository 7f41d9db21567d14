package com.lanteza.wms.module;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.nio.file.Path;

import org.apache.mina.common.IoSession;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stream monitor module on an application instance of the started server. Application.xml's module list is read
 * under hidden names and the instance's start stops at the licence information before its modules start, so the
 * module is started on the instance as ModuleFunctions starts it; its timeouts are read under hidden property names,
 * so the start timeout is set on the module. The media caster map's watchdog then asks it, for each caster, whether
 * the caster's stream is healthy, and resets the casters whose stream never started.
 */
class ModuleMediaCasterStreamMonitorAdvancedTest
{
	@TempDir
	static Path home;

	@BeforeAll
	static void start() throws Exception
	{
		ServerTestHost.start(home, 19404);
	}

	@AfterAll
	static void stop()
	{
		Server.getInstance().stopServer();
	}

	// a caster whose source never sends: it counts the resets it is asked for
	static class SilentCaster extends MediaCaster
	{
		int resets = 0;

		@Override
		public void forceReset()
		{
			resets++;
		}

		public void sessionOpened(IoSession session)
		{
		}

		public void sessionClosed(IoSession session)
		{
		}

		public void shutdown(boolean immediate)
		{
		}

		public void registerPlayer(IMediaStreamPlay player)
		{
		}

		public void unregisterPlayer(IMediaStreamPlay player)
		{
		}
	}

	@Test
	void casterWhoseStreamNeverStartsIsReset() throws Exception
	{
		IVHost vhost = ServerTestHost.vhost();
		assertTrue(new File(Application.getApplicationPath(vhost, "live")).mkdirs());
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IMediaStream stream = appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "live");
		SilentCaster caster = new SilentCaster();
		caster.setAppInstance(appInstance);
		caster.setStream(stream);

		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		module.onAppStart(appInstance);
		assertSame(module, appInstance.getMediaCasterValidator());
		module.streamMonitorStreamStartTimeout = 100;

		// a watchdog pass as MediaCasterStreamMap runs it: start, each caster, stop
		module.onValidateMediaCastersStart(appInstance);
		assertFalse(module.onValidateMediaCaster(appInstance, caster));
		module.onValidateMediaCastersStop(appInstance);
		assertEquals(0, caster.resets);

		Thread.sleep(300);
		module.onValidateMediaCastersStart(appInstance);
		module.onValidateMediaCaster(appInstance, caster);
		module.onValidateMediaCastersStop(appInstance);
		assertEquals(1, caster.resets);

		module.onAppStop(appInstance);
		assertNull(appInstance.getMediaCasterValidator());
	}
}
