/*
 * Extends a channel manifest with a time map. It exposes the map's records and its entries, which
 * can be limited by an optional start time or a start and end time, and it converts among UTC,
 * packet and DVR time scales.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap extends IDvrChannelManifest
{
	public List<TimeMapRecord> getTimeMap();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries();
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long tMsStartTime);
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long tMsStartTime, long tMsEndTime);
	public long utcToDvr(long utc);
	public long mapUTCToClosestUTC(long providedUTCTime);
	public long toDvr(long l, IDvrConstants.DvrTimeScale ts);
	public long ptToDvr(long pt);
	public long dvrToUtc(long dvrTime);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale dvrTimeScale);
	public long dvrToPt(long dvrTime);
}
