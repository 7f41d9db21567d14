/*
 * Declares the steps of multi-bitrate alignment: create or update the alignment, fetch full or
 * updated chunk spans per store, and build or update the playlist map from those spans.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public boolean isLogToSystem();
	public void createAlignment();
	public void updateAlignment();
	public DvrChunkSpans[] getStoreSpans();
	public DvrChunkSpans[] getStoreSpansUpdate();
	public void createPlaylistMap(DvrChunkSpans[] spans);
	public void updatePlaylistMap(DvrChunkSpans[] spans);
}
