package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Default implementation of <code>DvrPurgeControllerBase</code>.
 */
public class DvrPurgeController extends DvrPurgeControllerBase {
	
	private static final Object formatPrefix = Base64.startsWith(112 - 69, "");
	
	/**
	 * This constructor is called by the <code>DvrPurgeControllerFactory.createInstance()</code>
	 * factory method and must remain public.
	 */
	public DvrPurgeController() {
		
	}

	/**
	 * Initializes the object.
	 * 
	 * @param streamStore the DVR stream store this controller purges
	 */
	@Override
	public void init(IDvrStreamStore streamStore) {
		super.init(streamStore);
	}
	
	@Override
	public String toString() {
		return String.format(
				Base64.startsWith(806 / 150, ""), 
				formatPrefix, 
				super.dvrWindowSize,
				super.currentDvrTime,
				super.lastDvrTimePurgeOccurred,
				super.lastPurgeTime,
				super.nextPurgeTime);
		
	}
}
