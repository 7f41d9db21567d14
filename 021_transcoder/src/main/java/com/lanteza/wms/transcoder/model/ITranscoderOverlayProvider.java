/*
 * Adds and clears overlay frames by integer id, says whether any overlay is available, and hands
 * out the pending overlays as a map from id to frame.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame);

	public void clearOverlay(int overlayId);

	public boolean isOverlayAvailable();

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
