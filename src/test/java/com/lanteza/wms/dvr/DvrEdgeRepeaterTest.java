package com.lanteza.wms.dvr;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.ServerTestHost;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate;
import com.lanteza.wms.dvr.impl.DvrUtcStartDurationPlaylistRequestDelegate;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DVR recording repeated to an edge and played back there: the origin's repeater messages (its manifest, chunk
 * entries, store state) reach the edge's DvrLiveRepeaterReceiver as the repeater media caster hands them on (as video
 * data blocks); the receiver makes the application's DVR packetizer (DvrLiveStreamManager) through the stream map and
 * it keeps a repeater store, whose playlist is asked for with a start and a duration, and drops what the origin purges.
 * The origin's recorder stops at its licence check (LiveStreamDvrRecorderBase), so the origin's messages are made here
 * as DvrStreamManagerBase.getInitialRepeaterItems makes them. The DVR player adapter names its playlist delegate under
 * a hidden name, so the delegate is made here; its start and duration query names are hidden too (both ""), so one
 * query value gives both.
 */
class DvrEdgeRepeaterTest
{
	static final String PACKETIZER = "d";
	static IApplicationInstance appInstance;

	@BeforeAll
	static void startServer(@TempDir Path home) throws Exception
	{
		ServerTestHost.start(home, 19450);
		IVHost vhost = ServerTestHost.vhost();
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, DvrLiveStreamManager.class.getName()));
		new File(Application.getApplicationPath(vhost, "dvr")).mkdirs();
		appInstance = vhost.getApplication("dvr").getAppInstance("_definst_");
		vhost.getStreamTypes().getStreamDefs().put(appInstance.getStreamType(),
				new StreamItem(appInstance.getStreamType(), MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
	}

	@AfterAll
	static void stopServer()
	{
		Server.getInstance().stopServer();
	}

	@Test
	void edgeKeepsTheOriginsRecordingAndPlaysItWithStartAndDuration() throws Exception
	{
		Client client = new Client(appInstance.getVHost(), 31);
		client.init(appInstance);
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		stream.setName("myStream");
		stream.setLiveStreamPacketizer(PACKETIZER);
		DvrLiveRepeaterReceiver receiver = new DvrLiveRepeaterReceiver();
		receiver.init(stream);

		// the origin's messages: manifest, its storage window, the recorded entries, the state (no longer live), end
		String name = "myStream.0";
		String origin = "origin/dvr/_definst_/myStream";
		List<DvrRepeaterHolder> holders = new ArrayList<DvrRepeaterHolder>();
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, 1, name, new DvrInternalManifest()));
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, 1, name, 0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(name, 1, holders, recordedEntries(), origin);
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_STATE_INFO, 1, name, new DvrStreamStoreState(false, false, false, true, true)));
		holders.add(new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END, 1, name));
		for (DvrRepeaterHolder holder : holders)
		{
			DvrRepeaterHolderSerialized block = holder.serialize(null, null, origin);
			receiver.addVideoData(block.getHeader(), block.getHoffset(), block.getHlen(), block.getHlen(), 0);
		}

		IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInstance, PACKETIZER, name);
		assertTrue(store instanceof DvrRepeaterStreamStore);
		assertTrue(store.isLoaded());
		assertFalse(store.isLive());
		assertEquals(4, store.getManifest().getRecordedEntries(9).size());
		assertEquals(4, store.getManifest().getRecordedEntries(8).size());
		assertEquals("0000/v_2.dvr", ((DvrManifestChunkEntry)store.getRecordedEntryByTime(9, 4000)).getDvrArtifact().getPath());

		DvrStartDurationPlaylistRequestDelegate delegate = new DvrStartDurationPlaylistRequestDelegate();
		DvrPlaylistRequest whole = delegate.getDvrPlaylistRequest(null, store, Collections.<String, String>emptyMap());
		assertEquals(0, whole.getPlaylistStart());
		assertEquals(8000, whole.getPlaylistEnd());
		DvrPlaylistRequest part = delegate.getDvrPlaylistRequest(null, store, Collections.singletonMap("", "2000"));
		assertEquals(2000, part.getPlaylistStart());
		assertEquals(4000, part.getPlaylistEnd());
		// a start past the recording is held at its end
		DvrPlaylistRequest late = delegate.getDvrPlaylistRequest(null, store, Collections.singletonMap("", "9000"));
		assertEquals(8000, late.getPlaylistStart());
		assertEquals(8000, late.getPlaylistEnd());
		// in UTC (the UTC start's date format is a hidden name: the request without a start gives the recording's UTC range)
		DvrPlaylistRequest utc = new DvrUtcStartDurationPlaylistRequestDelegate().getDvrPlaylistRequest(null, store, Collections.<String, String>emptyMap());
		assertEquals(IDvrConstants.DvrTimeScale.UTC_TIME, utc.getTimeScale());
		assertEquals(1600000000000L, utc.getPlaylistStart());
		assertEquals(1600000008000L, utc.getPlaylistEnd());

		// the origin purges what ended by 4500 ms (chunks 0 and 1): the edge drops them and plays from 4000 on
		DvrInternalManifest originManifest = new DvrInternalManifest();
		originManifest.addToManifest(recordedEntries());
		DvrRepeaterHolderSerialized purge = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, 2, name, originManifest.getEntriesToPurge(4500)).serialize(null, null, origin);
		receiver.addVideoData(purge.getHeader(), purge.getHoffset(), purge.getHlen(), purge.getHlen(), 0);
		assertEquals(2, store.getManifest().getRecordedEntries(9).size());
		assertEquals(2, store.getManifest().getFirstEntry(9).getIndex());
		assertEquals(4000, delegate.getDvrPlaylistRequest(null, store, Collections.<String, String>emptyMap()).getPlaylistStart());

		// with a 2 second storage window at DVR time 8000 ms, a start at 2000 ms is moved into the window
		DvrPurgeController purgeController = new DvrPurgeController();
		purgeController.init(store);
		purgeController.setCurrentDvrTime(8000);
		((DvrStreamStoreBase)store).purgeController = purgeController;
		((DvrStreamStoreBase)store).setDvrStorageWindowSeconds(2);
		assertEquals(6000, new DvrPlayerAdapterBase() {}.determineDvrStartTime(2000, store));
	}

	@Test
	void utcDelegateLogsARequestWithoutADefaultPlaylist()
	{
		// request logging on (its property name is hidden, "", as are the others); no default request for the store
		DvrUtcStartDurationPlaylistRequestDelegate delegate = new DvrUtcStartDurationPlaylistRequestDelegate()
		{
			protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store) { return null; }
			protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
			{
				WMSProperties props = new WMSProperties();
				props.setProperty("", Boolean.TRUE);
				return props;
			}
		};
		assertNull(delegate.getDvrPlaylistRequest(null, (IDvrStreamStore)null, Collections.<String, String>emptyMap()));
	}

	@Test
	void firstChunkTellsTheRecordingListenersItsTimeMapping()
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		manager.init("live", PACKETIZER, appInstance, appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(PACKETIZER));
		DvrStreamStoreBase store = new DvrRepeaterStreamStore(manager, "live.0");
		store.init();
		store.setCanRecord(true);
		store.isRecording = true;
		final List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		manager.addDvrRecordingListener(new IDvrRecordingListener()
		{
			public void recordingStarted(IDvrStreamStore store) {}
			public void recordingPaused(IDvrStreamStore store) {}
			public void recordingResumed(IDvrStreamStore store) {}
			public void recordingStopped(IDvrStreamStore store) {}
			public void recordingReset(IDvrStreamStore store) {}
			public void timeReset(IDvrStreamStore store, long timecode, long wallclock, TimeMapRecord timeMapEntry) { records.add(timeMapEntry); }
		});

		DvrPacketHolder video = new DvrPacketHolder();
		video.setType(9);
		video.setPacketTimecode(5000);
		video.setUtcTimecode(1600000000000L);
		store.storeChunks(2000, video, 0, null, 0, null);

		assertEquals(1, records.size());
		assertEquals(5000, records.get(0).getPacketTimecode());
		assertEquals(1600000000000L, records.get(0).getUtcTimecode());
	}

	// an origin message whose time does not fit the chunk header's 24 bits: 0xFFFFFF there, the full time after the
	// header, and the count it returns covers them all
	@Test
	void repeaterMessageTimeAbove24BitsIsSentAsExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = new DvrLiveRepeaterPlayer().packetOutput(out, new byte[] {7}, 0, 1, new byte[] {8, 9}, 0, 2, 0x1000001L, 18, new AMFObj(5), new byte[64], 4096);
		assertArrayEquals(new byte[] {5, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0, 0, 3, 18, 1, 0, 0, 0, 1, 0, 0, 1, 7, 8, 9}, out.toByteArray());
		assertEquals(out.size(), written);
	}

	// four 2 second audio/video chunks after a time map and a codec entry, as the origin's store records them
	static List<DvrManifestEntry> recordedEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 5000, 1600000000000L, new TimeMapRecord(0, 5000, 1600000000000L)));
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		entries.add(new DvrManifestCodecEntry(0, 0, 5000, 1600000000000L, null, video));
		for (int i = 0; i < 4; i++)
		{
			long start = i * 2000L;
			entries.add(new DvrManifestChunkEntry(9, i, start, start + 2000, 5000 + start, 1600000000000L + start, new DvrChunkArtifact("0000", "v_" + i + ".dvr", 1000)));
			entries.add(new DvrManifestChunkEntry(8, i, start, start + 2000, 5000 + start, 1600000000000L + start, new DvrChunkArtifact("0000", "a_" + i + ".dvr", 100)));
		}
		return entries;
	}
}
