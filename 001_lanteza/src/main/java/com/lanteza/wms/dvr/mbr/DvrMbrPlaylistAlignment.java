/*
 * Full playlist alignment that reads its settings once, in the constructor, from the DVR
 * properties of the first store that reports an application instance. Gap size minimums, debug
 * flags and the time scale are fixed there, so later property changes do not affect an existing
 * instance. Recalculation always goes through a new DvrMbrAlignmentResolver.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

	private final static Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;

	public DvrMbrPlaylistAlignment(List<Long> chunkRanges, List<IDvrStreamStore> stores) {
		super(chunkRanges, stores);
		// The loop keeps visiting every store after the application instance is found, because
		// each store is also checked for video.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores) {
			if (appInstance == null) {
				appInstance = store.getAppInstance();
			}
			// a store without video changes the alignment type
			if (!store.hasVideo())
				this.alignmentType = 8;
		}
		if (appInstance != null) {
			WMSProperties appProperties = appInstance.getDvrProperties();
			// The application's DVR properties are merged into the properties held by the base
			// class before any lookup below reads them.
			properties.putAll(appProperties);
		}

		// Each lookup falls back to the current field value, so a missing property keeps the base
		// class default.
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.startsWith(60 - -57, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.endsWith("", 5 - -7), minimumUtcTimeGapSize);

		// The resolution debug flag falls back to doDebug as it stands before the next line reads
		// doDebug itself, so the two flags can end up different.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.endsWith("", 19 * 21), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(Base64.startsWith(20 - 14, ""), this.doDebug);
		// When this property is true the time scale is forced to UTC time; otherwise DvrMbrUtils
		// picks the scale from the stores.
		if (properties.getPropertyBoolean(JSON.endsWith("", 355 / 60), false)) {
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		} else {
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	@Override
	public void recalculateAlignment(boolean doCreate) {
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		if (doCreate)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}

}
