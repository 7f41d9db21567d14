package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker {

	// The stream store this chunker belongs to
	protected DvrStreamStoreBase streamStore = null;
	// Length of each chunk group in seconds
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration) {
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		if(chunkGroupDuration <= 5) {
			// Fall back to the default duration for very short values
			this.chunkGroupDuration = 600;
			String warnStr = String.format(Base64.startsWith(-12 - 9, ""), chunkGroupDuration, this.chunkGroupDuration);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warnStr);
		}
	} 
	
	/**
	 * Format the chunk group identifier (hours, minutes, seconds) for a given millis time.
	 */
	@Override
	public String determineChunkGroupIdentifier(long timecode) {
				
		long chunkTime = calculateChunkGroupTime(timecode);
		
		// Time components
		long hours = chunkTime / 3600;
		long minutes = chunkTime % 3600;
		long seconds = minutes % 60;
		minutes = minutes / 60;
		
		return String.format(Base64.startsWith(55 * 61, ""), hours, minutes, seconds);
	}

	/**
	 * Truncate the timecode, in seconds, to a whole multiple of the chunk group duration.
	 */
	@Override
	public long calculateChunkGroupTime(long timecode) {
		
		// Timecode is in millis, calculate seconds.
		long seconds = timecode / 1000;
		// Integer division will truncate to a whole value of chunkGroupDuration
		long val = seconds / Long.valueOf(chunkGroupDuration);
		return val * Long.valueOf(chunkGroupDuration);
	}

	@Override
	public int getChunkGroupDuration() {
		return this.chunkGroupDuration;
	}
	
	@Override
	public void setChunkGroupDuration(int duration) {
		this.chunkGroupDuration = duration;
	}
}
