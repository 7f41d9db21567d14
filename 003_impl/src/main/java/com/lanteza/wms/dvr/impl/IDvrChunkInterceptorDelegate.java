package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

// decides per set of chunks whether a recordable DVR store keeps them
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore streamStore);
	public boolean shouldStoreChunk(int videoSequence, DvrPacketHolder videoHolder, int audioSequence, DvrPacketHolder audioHolder, int dataSequence, DvrPacketHolder dataHolder);
}
