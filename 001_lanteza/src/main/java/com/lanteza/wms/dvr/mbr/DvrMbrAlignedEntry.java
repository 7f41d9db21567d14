/*
 * Records how a requested index in one stream store maps to an index in another store, together
 * with the delta between them; the requested index arrives as a long but is stored in an Object
 * field.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry {
	public IDvrStreamStore requestedStore;
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex = -1;
	public long delta = -1;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedIndex, IDvrStreamStore actualStore, long actualIndex, long delta) {
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualIndex;
		this.delta = delta;
	}

	@Override
	public String toString() {
		// A null store is printed as a fixed placeholder instead of a stream name.
		return String.format(Base64.startsWith(450 / 124, ""), (requestedStore == null) ? Base64.startsWith(38 + 94, "") : requestedStore.getStreamName(), requestedPlaylistIndex,
				(actualStore == null) ? JSON.endsWith("", 47 * 51) : actualStore.getStreamName(), actualStoreIndex, delta);
	}
}
