package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap {
	static private final Class<DvrTimeMap> ownerClass = DvrTimeMap.class;

	public DvrTimeMap() {
		super(998, false, 1, 0);
	}

	@Override
	public List<TimeMapRecord> getTimeMap() {
		List <TimeMapRecord> ret = new ArrayList<TimeMapRecord>();
		synchronized (this) {
			try {
				for (DvrManifestEntry de : getRecordedIndexMap().values()) {
					if (de instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry tmde = (DvrManifestTimeMapEntry) de;
						ret.add(tmde.getTimeMapping());
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.endsWith("", 43 * 23),
						Base64.startsWith(812 / 126, ""), contextStr, type), e);
			}
		}
		return ret;
	}

	/**
	 * Returns the specific {@link DvrManifestTimeMapEntry} objects for this DvrTimeMap
	 * @return list of time map entries - or empty list if none, or there is an error
	 */
	@Override
	public List<DvrManifestTimeMapEntry> getTimeMapEntries() {
		List <DvrManifestTimeMapEntry> ret = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this) {
			try {
				for (DvrManifestEntry de : getRecordedIndexMap().values()) {
					if (de instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry tmde = (DvrManifestTimeMapEntry) de;
						ret.add(tmde);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.endsWith("", 911 / 160),
						JSON.endsWith("", 531 / 114), contextStr), e);
			}
		}
		return ret;
	}
	
	/**
	 * Return {@link DvrManifestTimeMapEntry} objects for this DvrTimeMap
	 * that includes the given DvrTime and any ones that follow it.
	 * @param tMsStartTime - if Long.MIN_VALUE is passed, all time map entry
	 *        values for the recording are returned
	 * @return list of time map entries - or empty list if none, or there is an error
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long tMsStartTime) {
		List <DvrManifestTimeMapEntry> ret = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this) {
			try {
				for (DvrManifestEntry de : this.getRecordedTimeMapTail(tMsStartTime,true).values()) {
					if (de instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry tmde = (DvrManifestTimeMapEntry) de;
						ret.add(tmde);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.endsWith("", 49 + 126),
						JSON.endsWith("", 919 / 135), contextStr, type, tMsStartTime, e.getMessage()), e);
			}
		}
		return ret;
	}
	
	/**
	 * Return {@link DvrManifestTimeMapEntry} objects for this DvrTimeMap
	 * that includes the given DvrTime range
	 * @return list of time map entries - or empty list if none, or there is an error
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long tMsStartTime, long tMsEndTime) {
		List <DvrManifestTimeMapEntry> ret = new ArrayList<DvrManifestTimeMapEntry>();
		synchronized (this) {
			try {
				// tMsEndTime is exclusive
				for (DvrManifestEntry de : this.getRecordedTimeSubMap(tMsStartTime, true, tMsEndTime, false).values()) {
					if (de instanceof DvrManifestTimeMapEntry) {
						DvrManifestTimeMapEntry tmde = (DvrManifestTimeMapEntry) de;
						ret.add(tmde);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.startsWith(126 + 8, ""),
						JSON.endsWith("", 49 * 31), contextStr, type, tMsStartTime, tMsEndTime, e.getMessage()), e);
			}
		}
		return ret;
	}
	
	@Override
	public long utcToDvr(long utc) {
		long dvrTime = -1;
		
		// map the given UTC to the closest time if it falls in the gap between segments.
		long adjustedUTCTime = mapUTCToClosestUTC(utc);
		
		TimeMapRecord tMap = this.getTimeMappingByUtc(adjustedUTCTime);
		if( tMap != null ) {
			long diff = adjustedUTCTime - tMap.utcTimecode;
			dvrTime = tMap.dvrTime + diff;
		}
		return dvrTime;
	}
	
	/**
	 * Iterates over the recorded entry map to map the given provided UTC time to the closest time if 
	 * the time falls in the gap between segments. 
	 * @param providedUTCTime  the UTC that it want to find a "best match" for
	 * @return the provided utc time or the closest UTC time if the requested time falls between two recorded segments
	 */
	public long mapUTCToClosestUTC(long providedUTCTime) {

		long mappedUTCTime = providedUTCTime;
		
		TimeMapRecord rec1 = null;
		
		// Loop over the recorded entries in time order
		for (DvrManifestEntry de: getRecordedEntries()) {
			
			if (!(de instanceof DvrManifestTimeMapEntry)) {
				continue;
			}
			
			TimeMapRecord rec2 = ((DvrManifestTimeMapEntry) de).getTimeMapping();
			
			long rec1UTCEndTime = -1;
			
			// take care of if this in the first element
			if (rec1 == null) {
				if (providedUTCTime <= rec2.getUtcTimecode()) {
					// Bail out and go with the first point in the recorded segments
					mappedUTCTime = rec2.getUtcTimecode();
					break;
				}
			} else {
				// This is not the first element, so check to see if it is in the gap or not.
				rec1UTCEndTime = rec1.getUtcTimecode() + (rec2.getDvrTime() - rec1.getDvrTime());
				
				if (providedUTCTime >= rec1.getUtcTimecode() && providedUTCTime <= rec1UTCEndTime) {
					// Is in the segment so no gap and can just bail out
					break;
				}
				
				// We are in a gap, is the time between touching the first segment
				if (providedUTCTime <= rec2.getUtcTimecode()) {
					long timeBetweenRec1AndProvided = providedUTCTime - rec1UTCEndTime;
					long timeBetweenProvidedAndRec2 = rec2.getUtcTimecode() - providedUTCTime;
					
					if( ( timeBetweenRec1AndProvided ) < (timeBetweenProvidedAndRec2)  ) {
						// Close to end time of rec1
						mappedUTCTime = rec1UTCEndTime;
					} else {
						// Closer to rec2
						mappedUTCTime = rec2.getUtcTimecode();
					}										
					break;	
				}					
			}
			
			rec1 = rec2;
		}
		return mappedUTCTime;
	}
	
	@Override
	public long toDvr(long l, IDvrConstants.DvrTimeScale ts) {
		long dvrTime = l;
		if (ts == IDvrConstants.DvrTimeScale.UTC_TIME)
			dvrTime = this.utcToDvr(l);
		else if (ts == IDvrConstants.DvrTimeScale.PACKET_TIME)
			dvrTime = this.ptToDvr(l);

		return dvrTime;
	}

	@Override
	public long ptToDvr(long pt) {
		long dvrTime = -1;
		TimeMapRecord tMap = this.getTimeMappingByPacketTime(pt);
		if( tMap != null ) {
			long diff = pt - tMap.packetTimecode;
			dvrTime = tMap.dvrTime + diff;
		}
		return dvrTime;
	}
	@Override
	public long dvrToUtc(long dvrTime) {
		long utc = -1;
		TimeMapRecord tMap = this.getTimeMappingByDvrTime(dvrTime);
		if( tMap != null ) {
			// utc = utcTimecode + (dvrTime - mappedDvrTime)
			long diff = dvrTime - tMap.dvrTime;
			utc = tMap.utcTimecode + diff;
		}
		return utc;
	}

	@Override
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale dvrTimeScale) {
		TimeMapRecord tMap = getTimeMapping(time,dvrTimeScale);
	
		return (tMap == null)?false:true;
	}

	@Override
	public long dvrToPt(long dvrTime) {
		long pt = -1;
		TimeMapRecord tMap = this.getTimeMappingByDvrTime(dvrTime);
		if( tMap != null ) {
			// pt = packetTimecode + (dvrTime - mappedDvrTime)
			long diff = dvrTime - tMap.dvrTime;
			pt = tMap.packetTimecode + diff;
		}
		return pt;
	}

	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime) {
		DvrManifestTimeMapEntry le = (DvrManifestTimeMapEntry) getRecordedEntryStartingBeforeTime(dvrTime,true);
		if( le == null ) {
			// dvrTime is before first time map record
			return null;
		}
		return le.getTimeMapping();
	}
	
	protected TimeMapRecord getTimeMapping(long time, IDvrConstants.DvrTimeScale dvrTimeScale) {
		TimeMapRecord rec = null;
		
		if (dvrTimeScale == IDvrConstants.DvrTimeScale.DVR_TIME) {
			rec = getTimeMappingByDvrTime(time);
		} else if (dvrTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
			rec = getTimeMappingByPacketTime(time);
		} else if (dvrTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
			rec = getTimeMappingByUtc(time);
		}
		
		return rec;
	}

	protected TimeMapRecord getTimeMappingByPacketTime(long pt) {
		TimeMapRecord rec1 = null;
		TimeMapRecord rec2 = null;
		List<DvrManifestEntry> lst = getRecordedEntries();
		Collections.reverse(lst);
		for(DvrManifestEntry de : lst) {
			if (!(de instanceof DvrManifestTimeMapEntry)) {
				continue;
			}
			rec2 = ((DvrManifestTimeMapEntry) de).getTimeMapping();
			if( rec1 == null ) {
				if( rec2.getPacketTimecode() <= pt )
					return rec2;							
			}
			else {
				long dvrDiff = rec1.getDvrTime() - rec2.getDvrTime();
				if( pt >= rec2.getPacketTimecode() && pt <= rec2.getPacketTimecode() + dvrDiff ) {
					return rec2;
				}				
			}
			rec1 = rec2;
		}
		return null;
	}
	
	protected TimeMapRecord getTimeMappingByUtc(long clientUtc) {
		TimeMapRecord rec1 = null;
		TimeMapRecord rec2 = null;
		for(DvrManifestEntry de : getRecordedEntries()) {
			if (!(de instanceof DvrManifestTimeMapEntry)) {
				continue;
			}
			rec2 = ((DvrManifestTimeMapEntry) de).getTimeMapping();
			if( clientUtc < rec2.getUtcTimecode() )
				return rec1;
			rec1 = rec2;
		}
		return rec1;
	}

};
