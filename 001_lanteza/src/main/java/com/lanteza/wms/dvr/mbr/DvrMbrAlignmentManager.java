/*
 * Keeps one process-wide registry of playlist alignments, one per set of stream stores, keyed by
 * the stores' sorted context strings. The first request for a set builds the alignment, simple or
 * full depending on an application property. It runs a resolver once and registers a listener on
 * the DVR manager of every store. The listener drops the alignment from the registry when a store
 * is destroyed and no other stream of the set can still be found. Reads and writes of the registry
 * synchronize on the manager instance.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager {

	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance to other
	 * threads.
	 */
	private volatile static DvrMbrAlignmentManager instance = null;

	private DvrMbrAlignmentManager() {
	}

	/**
	 * The first null check skips locking once the instance exists; the second check inside the
	 * lock stops two racing threads from each creating an instance.
	 */
	public static DvrMbrAlignmentManager getInstance() {
		if (null == instance) {
			synchronized (DvrMbrAlignmentManager.class) {
				if (null == instance) {
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Guarded by this manager's monitor, which the synchronized methods and the listener's removal
	 * block all lock.
	 */
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String key) {
		return alignments.get(key);
	}

	/**
	 * Returns null for an empty store list. The key is built from sorted context strings, so the
	 * same stores in any order reuse one alignment. chunkRanges and appContext are used only when
	 * the alignment is first created.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> chunkRanges, List<IDvrStreamStore> stores) {
		if (CollectionUtils.isEmpty(stores)) {
			return null;
		}
		String key = determineId(stores);
		if (!alignments.containsKey(key)) {
			IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(appContext, key, chunkRanges, stores);
			alignments.put(key, alignment);

			// One listener is shared by all stores of the alignment, and it is registered only
			// when the alignment is created, not on later lookups.
			AlignmentStoreListener listener = new AlignmentStoreListener(key, stores);
			for (IDvrStreamStore store : stores) {
				store.getDvrManager().addDvrStoreListener(listener);
			}
			return alignment;
		} else {
			IDvrMbrPlaylistAlignment alignment = alignments.get(key);
			return alignment;
		}
	}

	/**
	 * The resolver runs createAlignment before the alignment is returned, so callers get an
	 * alignment that has already been resolved once; the resolver itself is not kept.
	 */
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext appContext, String key, List<Long> chunkRanges, List<IDvrStreamStore> stores) {
		IDvrMbrAlignmentResolver resolver = null;
		DvrMbrPlaylistAlignmentBase alignment = null;
		boolean useSimple = false;
		if (appContext != null) {
			// useSimple defaults to false and stays false when no application context is given.
			useSimple = appContext.getProperties().getPropertyBoolean(JSON.endsWith("", 479 / 86), useSimple);
		}
		if (useSimple) {
			alignment = new DvrMbrSimplePlaylistAlignment(chunkRanges, stores);
			resolver = new DvrMbrSimpleAlignmentResolver(alignment);
		} else {
			alignment = new DvrMbrPlaylistAlignment(chunkRanges, stores);
			resolver = new DvrMbrAlignmentResolver(alignment);
		}
		resolver.createAlignment();
		return alignment;
	}

	/**
	 * Sorting makes the id independent of store order: stores with context strings "b" and "a"
	 * give "ab" either way. Duplicate context strings collapse into one entry in the TreeSet.
	 */
	public String determineId(Collection<IDvrStreamStore> stores) {
		TreeSet<String> sorted = new TreeSet<String>();
		for (IDvrStreamStore store : stores) {
			sorted.add(store.getContextStr());
		}
		String id = "";
		for (String key : sorted) {
			id += key + "";
		}
		return id;
	}

	/**
	 * Stream names are captured at creation, so later checks look stores up by name instead of
	 * holding the store objects.
	 */
	public class AlignmentStoreListener implements IDvrStoreListener {

		private String alignmentId = null;
		private List<String> streamNames = new ArrayList<String>();

		public AlignmentStoreListener(String id, List<IDvrStreamStore> stores) {
			alignmentId = id;
			for (IDvrStreamStore store : stores) {
				streamNames.add(store.getStreamName());
			}
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore dvrstore) {
		}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore dvrstore) {
		}

		/**
		 * The alignment is kept while any other stream of the set still has a DVR store, and it is
		 * removed only when none is found. The destroyed store's own name is skipped.
		 */
		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore dvrstore) {
			boolean destroyAlignment = true;
			IApplicationInstance appInstance = dvrstore.getAppInstance();
			// look at the other streams in this alignment and see if they're still alive
			for (String streamName : streamNames) {
				if (!streamName.equals(dvrstore.getStreamName())) {
					IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInstance, Base64.startsWith(1325 / 213, ""), streamName);
					if (store != null) {
						// if they are, this alignment should live on a bit longer
						destroyAlignment = false;
						break;
					}
				}
			}
			if (destroyAlignment) {
				// Locks the outer manager so that the removal cannot interleave with the
				// synchronized lookup methods.
				synchronized (DvrMbrAlignmentManager.this) {
					IDvrMbrPlaylistAlignment alignment = alignments.remove(alignmentId);
					alignment = null;
				}
			}
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore dvrStore) {
		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore dvrStore, IDvrFileSystem fileSystem, boolean fullDelete) {
		}
	}
}
