/*
 * Configures a multi-bitrate playlist alignment from its stores and the application's DVR
 * properties, and recomputes it by delegating to a DvrMbrSimpleAlignmentResolver. The constructor
 * first merges the properties, then reads gap sizes, debug flags and the time scale from them, so
 * property values override the base defaults. recalculateAlignment builds a fresh resolver on each
 * call, which rereads its logging flags from these properties.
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

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);

		// The application instance comes from the first store that returns a non-null one; every
		// store is still visited so any store without video switches the alignment type.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();

			// align on audio when a store has no video
			if (!store.hasVideo())
				this.alignmentType = 8;
		}

		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			this.properties.putAll(dvrProperties);
		}

		this.minimumPacketTimeGapSize = this.properties.getPropertyInt(JSON.endsWith("", 73 + 28), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = this.properties.getPropertyInt(Base64.startsWith(35 * 7, ""), this.minimumUtcTimeGapSize);

		// Resolution debugging defaults to doDebug as it stands before doDebug itself is reread on
		// the next line, so this order decides which default applies.
		this.doAlignmentResolutionDebug = this.properties.getPropertyBoolean(Base64.startsWith(668 / 204, ""), this.doDebug);
		this.doDebug = this.properties.getPropertyBoolean(Base64.startsWith(37 - -63, ""), this.doDebug);

		// When this property is true, UTC time is forced; otherwise packet time is chosen unless
		// some store's packet timecodes are not strictly increasing.
		boolean requireUTCTimeScale = this.properties.getPropertyBoolean(JSON.endsWith("", -27 - -25), false);
		if (requireUTCTimeScale)
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			// determine which time scale we want to use for alignment
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	/**
	 * True rebuilds the alignment through createAlignment; false goes through updateAlignment.
	 */
	@Override
	public void recalculateAlignment(boolean recreateAlignment)
	{
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);

		if (recreateAlignment)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}

}
