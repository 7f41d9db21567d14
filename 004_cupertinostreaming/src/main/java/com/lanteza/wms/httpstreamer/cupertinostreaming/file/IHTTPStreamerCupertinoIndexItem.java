/*
 * The view of one chunk item that index code needs: its number, start and stop timecodes, and the
 * encryption info applied when the chunk is filled.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();

	public void setIndex(int index);

	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);
}
