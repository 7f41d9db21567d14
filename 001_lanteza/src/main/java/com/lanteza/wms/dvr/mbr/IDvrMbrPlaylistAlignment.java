/*
 * Declares a multi-bitrate playlist alignment. It is a set of per-stream alignment entries, each
 * tied to a bitrate and a DVR store, with a time scale and a minimum gap size.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public WMSProperties getProperties();
	/**
	 * Callers look up entries by stream name, by bitrate, or relative to a given store as the
	 * entries before or after it.
	 */
	public void add(DvrPlaylistAlignmentEntry groomer);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore dvrStore);
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore dvrStore);
	/**
	 * These methods translate between a store's own chunk index, a shared playlist index and a
	 * timestamp.
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore dvrStore, long storeIndex);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore dvrStore, long playlistIndex);
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore dvrStore, long timestamp);
	/**
	 * The recalculation methods keep the alignment current; needsRecalculated and needsFullRebuild
	 * report whether it must be redone.
	 */
	public void recalculateHighwater();
	public void recalculateAlignment(boolean clearExpired);
	public boolean needsRecalculated();
	public boolean needsFullRebuild();
	public String getId();
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitRate);
	public Set<Long> getHigherBitRates(Long bitRate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public void setTimeScale(IDvrConstants.DvrTimeScale ts);
	public int getMinimumGapSize();
}
