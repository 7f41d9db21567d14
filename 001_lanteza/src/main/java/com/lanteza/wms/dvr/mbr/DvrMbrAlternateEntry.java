/*
 * Pairs a DVR manifest entry with the stream store it belongs to; toString prints the entry and
 * the store's stream name, or null when there is no store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry {
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store) {
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString() {
		return String.format(Base64.startsWith(75 - 44, ""), entry, (store != null) ? store.getStreamName() : null);
	}
}
