/*
 * Chooses a chunk's UTC time from the base, audio and video times and first packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(DvrStreamStoreBase streamStore);
	public long determineUtcTime(long baseUtcTime, long audioUtcTime, long amfAudioUtcTime, AMFPacket firstAudioPacket, long videoUtcTime, long amfVideoUtcTime, AMFPacket firstVideoPacket);
}
