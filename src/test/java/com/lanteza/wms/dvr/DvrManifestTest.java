/*
 * Tests the DVR manifest and its neighbours by building one recording (a time map entry, a video
 * codec entry, an onMetaData entry and four 2 second chunks each of types 9 and 8) and checking it
 * after serializing and reading back, after purging, and after carrying it in repeater messages.
 * Time map records are checked for being read one after another from a shared byte array. Two
 * multi-bitrate playlist alignments are run over stores faked with dynamic proxies that all share
 * one manifest. Each test builds its own manifest from recordedEntries, so no state passes between
 * tests.
 */
package com.lanteza.wms.dvr;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignmentBase;
import com.lanteza.wms.dvr.mbr.DvrMbrSimplePlaylistAlignment;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DvrManifestTest
{
	// packet time 5000 maps to DVR time 0, UTC 1,600,000,000,000 (ms)
	private static final long PACKET_BASE = 5000;
	/**
	 * Together with PACKET_BASE this fixes the time map, so each time scale is a plain offset from
	 * DVR time: packet time minus 5000, or UTC minus 1600000000000.
	 */
	private static final long UTC_BASE = 1600000000000L;

	/**
	 * A recording as the DVR store builds it: a time map entry, a codec entry, an onMetaData entry
	 * and four 2 second audio/video chunks.
	 */
	private static List<DvrManifestEntry> recordedEntries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, PACKET_BASE, UTC_BASE, new TimeMapRecord(0, PACKET_BASE, UTC_BASE, "start")));

		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setVideoWidth(1280);
		video.setVideoHeight(720);
		entries.add(new DvrManifestCodecEntry(0, 0, PACKET_BASE, UTC_BASE, null, video));

		entries.add(new DvrManifestOnMetadataEntry(0, 0, PACKET_BASE, UTC_BASE, new DvrChunkArtifact("0000", "meta_0.dvr", 12), new byte[] {2, 0, 10, 'o', 'n'}));

		for (int i = 0; i < 4; i++)
		{
			// Chunk i covers DVR time [2000*i, 2000*i + 2000], so the four chunks end at 8000;
			// packet and UTC start times are the same offset added to their bases.
			long start = i * 2000L;
			String container = "0000";
			// Artifact sizes differ by i, so a readback that mixed up chunks would fail the size
			// comparison.
			entries.add(new DvrManifestChunkEntry(9, i, start, start + 2000, PACKET_BASE + start, UTC_BASE + start, new DvrChunkArtifact(container, "v_" + i + ".dvr", 100000 + i)));
			entries.add(new DvrManifestChunkEntry(8, i, start, start + 2000, PACKET_BASE + start, UTC_BASE + start, new DvrChunkArtifact(container, "a_" + i + ".dvr", 8000 + i)));
		}
		return entries;
	}

	@Test
	void manifestWrittenAndReadBack()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recordedEntries());

		DvrInternalManifest readBack = new DvrInternalManifest();
		// A fresh manifest filled only from the serialized form, so every assertion below checks
		// what the serialization keeps.
		readBack.deserialize(manifest.serialize(false));

		assertTrue(readBack.hasVideo());
		assertTrue(readBack.hasAudio());
		assertTrue(readBack.hasOnMetadata());
		assertFalse(readBack.hasData());
		// Chunk indices 0 to 3 were recorded, so the next one to hand out is 4.
		assertEquals(4, readBack.getNextChunkIndex());
		// The last type 9 chunk starts at 6000 and stops at 8000.
		assertEquals(8000, readBack.getDvrTime(9));

		for (int type : new int[] {8, 9})
		{
			List<DvrManifestEntry> original = manifest.getRecordedEntries(type);
			List<DvrManifestEntry> entries = readBack.getRecordedEntries(type);
			assertEquals(4, entries.size());
			for (int i = 0; i < entries.size(); i++)
			{
				DvrManifestChunkEntry expected = (DvrManifestChunkEntry) original.get(i);
				DvrManifestChunkEntry entry = (DvrManifestChunkEntry) entries.get(i);
				assertEquals(expected.getIndex(), entry.getIndex());
				assertEquals(expected.getStartTimecode(), entry.getStartTimecode());
				assertEquals(expected.getStopTimecode(), entry.getStopTimecode());
				assertEquals(expected.getPacketStartTime(), entry.getPacketStartTime());
				assertEquals(expected.getUtcStartTime(), entry.getUtcStartTime());
				assertEquals(expected.getDvrArtifact().getPath(), entry.getDvrArtifact().getPath());
				// Each readback entry is compared with the original entry at the same position, so
				// order must be kept as well as values.
				assertEquals(expected.getDvrArtifact().size, entry.getDvrArtifact().size);
			}
		}

		DvrManifestCodecEntry codec = readBack.getCodecEntryForTime(3000);
		assertNotNull(codec);
		assertTrue(manifest.getCodecEntryForTime(0).getVideoCodec().equals(codec.getVideoCodec()));
		// Only a video codec was set on the codec entry, so the audio side comes back null.
		assertNull(codec.getAudioCodec());

		DvrManifestOnMetadataEntry metadata = readBack.getMetadataEntryForTime(5000);
		assertArrayEquals(new byte[] {2, 0, 10, 'o', 'n'}, metadata.getData());
		assertEquals("0000/meta_0.dvr", metadata.getDvrArtifact().getPath());

		// the time map comes back: packet and UTC times map onto the DVR time line
		DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry) readBack.getRecordedEntries(998).get(0);
		assertEquals(PACKET_BASE, timeMapEntry.getPacketStartTime());
		assertEquals(UTC_BASE, timeMapEntry.getUtcStartTime());
		assertEquals("start", timeMapEntry.getTimeMapping().getName());
		// Packet time 8000 minus the packet base 5000 gives DVR time 3000.
		assertEquals(3000, readBack.getTimeMap().toDvr(PACKET_BASE + 3000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertEquals(4500, readBack.getTimeMap().toDvr(UTC_BASE + 4500, IDvrConstants.DvrTimeScale.UTC_TIME));
		DvrPlaylistRequest utcRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		utcRequest.setPlaylistStart(UTC_BASE + 2000);
		utcRequest.setPlaylistEnd(UTC_BASE + 6000);
		// UTC start and end 2000 and 6000 ms past the UTC base convert to DVR times 2000 and 6000,
		// a range the assertion below expects to hold two of the 2 second video chunks.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(readBack.getTimeMap(), utcRequest);
		assertEquals(2, readBack.getNumberRecordedEntries(9, dvrRequest.getPlaylistStart(), dvrRequest.getPlaylistEnd()));
	}

	@Test
	void timeMapRecordsReadBackOneAfterAnother()
	{
		TimeMapRecord first = new TimeMapRecord(0, PACKET_BASE, UTC_BASE, "start");
		TimeMapRecord second = new TimeMapRecord(4000, PACKET_BASE + 9000, UTC_BASE + 4000, "resume");
		byte[] data = new byte[first.getSerializeSize() + second.getSerializeSize()];
		// serialize returns the offset just past what it wrote, so the second record is written
		// right after the first; getSerializeSize must match those byte counts or the array is too
		// small.
		int end = second.serialize(data, first.serialize(data, 0));

		TimeMapRecord readFirst = new TimeMapRecord();
		TimeMapRecord readSecond = new TimeMapRecord();
		// deserialize likewise returns the next offset, so reading the first record gives where
		// the second starts, and the second must end where writing ended.
		assertEquals(end, readSecond.deserialize(data, readFirst.deserialize(data, 0, data.length), data.length));
		assertEquals("start", readFirst.getName());
		// equals is checked on the second record and the name separately, so the name is not
		// assumed to be part of equals.
		assertTrue(second.equals(readSecond));
		assertEquals("resume", readSecond.getName());
	}

	@Test
	void purgeKeepsTheEntriesStillInEffect()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recordedEntries());

		// chunks 0 and 1 end by 4000; the time map, codec and onMetaData entries still apply to the rest
		DvrManifestEntryRangeGroup toPurge = manifest.getEntriesToPurge(4500);
		List<DvrManifestEntry> purged = manifest.purgeEntries(toPurge);

		// Four purged entries are the two video and two audio chunks; the time map, codec and
		// onMetaData entries are not counted.
		assertEquals(4, purged.size());
		assertEquals(2, manifest.getFirstEntry(9).getIndex());
		assertEquals(2, manifest.getFirstEntry(8).getIndex());
		assertNotNull(manifest.getCodecEntryForTime(5000));
		assertNotNull(manifest.getMetadataEntryForTime(5000));
		assertEquals(1, manifest.getRecordedEntries(998).size());
		// Purging does not reset indexing: new chunks still continue at 4.
		assertEquals(4, manifest.getNextChunkIndex());
		assertEquals(2, DvrRepeaterItemsHolder.getLowestAVIndex(toPurge));
	}

	@Test
	void repeaterMessagesCarryManifestEntriesAndPurges()
	{
		// Positions 3 to 10 are the eight chunk entries after the time map, codec and onMetaData
		// entries, so the last one is audio chunk 3.
		List<DvrManifestEntry> entries = recordedEntries().subList(3, 11);
		String originContext = "origin-guid/live/_definst_/myStream";

		DvrRepeaterHolderSerialized added = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "myStream.0", entries, originContext).serialize(null, null, originContext);
		DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(added.getHeader(), added.getHoffset(), added.getHlen(), null, null);

		assertEquals(7, received.getSequence());
		assertEquals("myStream.0", received.getVersionedStreamName());
		assertEquals(originContext, received.getOriginRepeaterContext());
		assertEquals(entries.size(), received.getManifestEntries().size());
		DvrManifestChunkEntry last = (DvrManifestChunkEntry) received.getManifestEntries().get(entries.size() - 1);
		assertEquals(8, last.getType());
		assertEquals(3, last.getIndex());
		assertEquals("0000/a_3.dvr", last.getDvrArtifact().getPath());

		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recordedEntries());
		DvrManifestEntryRangeGroup toPurge = manifest.getEntriesToPurge(4500);
		// The same string is given to serialize and to the first deserialize; a different one
		// makes deserialize return null, as the last assertion shows.
		DvrRepeaterHolderSerialized removed = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, 8, "myStream.0", toPurge).serialize("secret", null, originContext);
		DvrRepeaterHolder receivedRemove = DvrRepeaterHolder.deserialize(removed.getHeader(), removed.getHoffset(), removed.getHlen(), "secret", null);

		DvrManifestEntryRange videoRange = receivedRemove.getEntryRanges().getRange(9);
		// The video range runs over indices 0 to 1, the two chunks the purge at 4500 picks.
		assertEquals(0, videoRange.getStartIndex());
		assertEquals(1, videoRange.getEndIndex());
		assertNull(DvrRepeaterHolder.deserialize(removed.getHeader(), removed.getHoffset(), removed.getHlen(), "other secret", null));
	}

	@Test
	void repeaterEntriesArriveWhateverTheSenderContext()
	{
		// Positions 3 and 4 are video chunk 0 then audio chunk 0.
		List<DvrManifestEntry> entries = recordedEntries().subList(3, 5);
		String originContext = "origin-guid/live/_definst_/myStream";

		// a holder without an origin context, and one an edge sends on under its own context
		DvrRepeaterHolderSerialized noContext = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "myStream.0", entries, null).serialize(null, null, originContext);
		DvrRepeaterHolderSerialized fromEdge = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 8, "myStream.0", entries, originContext).serialize(null, null, "edge-guid/live/_definst_/myStream");

		assertNotNull(noContext.getHeader());
		DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(noContext.getHeader(), noContext.getHoffset(), noContext.getHlen(), null, null);
		// The origin context comes from the holder, not from the context passed to serialize, so a
		// holder built with null reads back null.
		assertNull(received.getOriginRepeaterContext());
		assertEquals(2, received.getManifestEntries().size());
		assertEquals("0000/v_0.dvr", ((DvrManifestChunkEntry) received.getManifestEntries().get(0)).getDvrArtifact().getPath());

		received = DvrRepeaterHolder.deserialize(fromEdge.getHeader(), fromEdge.getHoffset(), fromEdge.getHlen(), null, null);
		// An edge serializing under its own context still passes on the origin context the holder
		// was built with.
		assertEquals(originContext, received.getOriginRepeaterContext());
		assertEquals("0000/a_0.dvr", ((DvrManifestChunkEntry) received.getManifestEntries().get(1)).getDvrArtifact().getPath());
	}

	/** A DVR store of the given name recording into the given manifest. */
	private static IDvrStreamStore store(String name, IDvrManifest manifest)
	{
		// Only the listed methods answer; any other method returns null, or false when it returns
		// boolean, since a null for a primitive boolean return would fail when unboxed.
		return (IDvrStreamStore) Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "getStreamName": case "getContextStr": case "toString": return name;
				case "getManifest": return manifest;
				case "getRecordedEntryByIndex": return manifest.getRecordedEntryByIndex((Integer) args[0], (Integer) args[1]);
				case "hasVideo": case "hasAudio": return true;
				// The manager is a proxy too, and every call on it returns null.
				case "getDvrManager": return Proxy.newProxyInstance(IDvrStreamManager.class.getClassLoader(), new Class<?>[] {IDvrStreamManager.class}, (p, m, a) -> null);
			}
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	@Test
	void multiBitrateAlignmentLeavesOutABitrateWithoutAStore()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recordedEntries());
		IDvrStreamStore low = store("myStream_300", manifest);
		IDvrStreamStore high = store("myStream_500", manifest);
		DvrMbrPlaylistAlignmentBase full = new DvrMbrPlaylistAlignment(Arrays.asList(300L, 500L), Arrays.asList(low, high))
		{
			@Override
			public synchronized IDvrStreamStore getStore(Long bitRate)
			{
				// The 300 bitrate gets no store, so the alignment must leave that rendition out
				// rather than fail on it.
				return bitRate == 300L ? null : super.getStore(bitRate);
			}
		};
		DvrMbrPlaylistAlignmentBase simple = new DvrMbrSimplePlaylistAlignment(Arrays.asList(300L, 500L), Arrays.asList(low, high))
		{
			@Override
			public synchronized IDvrStreamStore getStore(Long bitRate)
			{
				return bitRate == 300L ? null : super.getStore(bitRate);
			}
		};

		for (DvrMbrPlaylistAlignmentBase alignment : Arrays.asList(full, simple))
		{
			// Both alignment kinds are run the same way and must give the same result with the 300
			// store missing.
			alignment.recalculateAlignment(true);
			assertNull(alignment.get("myStream_300"));
			assertEquals(1, alignment.size());
			assertEquals(1, alignment.get("myStream_500").getStoreItems().size());
			// With one store left, playlist index 2 maps to that store's chunk index 2.
			assertEquals(2, alignment.get("myStream_500").getStoreIndex(2));
		}
	}

	@Test
	void storeNotYetAlignedHasNoPlaylistIndex()
	{
		IDvrStreamStore store = store("myStream_500", new DvrInternalManifest());
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(500L), Arrays.asList(store));
		// recalculateAlignment is never called here, so the store has no mapping and -1 comes
		// back.
		assertEquals(-1, alignment.getPlaylistIndexByStoreIndex(store, 2));
	}
}
