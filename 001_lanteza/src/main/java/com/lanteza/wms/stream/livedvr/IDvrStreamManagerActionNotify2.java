/*
 * Adds, to the base listener's three callbacks, one that carries the stream name at
 * initialisation.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerInitStreamName(IDvrStreamManager dvrStreamManager, String streamName);
}
