/*
 * Lets callers place or clear an overlay frame at an index, and lets the video's owner collect in
 * one step the overlays set since its last collection.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame);
	public void clearOverlay(int index);
	public boolean isOverlayAvailable();
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
