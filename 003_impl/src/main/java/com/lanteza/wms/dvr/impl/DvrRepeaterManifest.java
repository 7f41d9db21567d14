package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

// the manifest of a repeater edge store: kept in memory, filled with the entries the origin sends
public class DvrRepeaterManifest extends DvrInternalManifest
{
	public DvrRepeaterManifest(IDvrStreamStore streamStore)
	{
		super();
	}
}
