/*
 * Declares one indexed DASH segment: its start and stop timecodes, its position in the index, its
 * CENC encryption info and its creation date, all readable and writable.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

public interface IHTTPStreamerMPEGDashIndexItem
{
	public long getStartTimecode();

	public void setStartTimecode(long startTimecode);

	public long getStopTimecode();

	public void setStopTimecode(long stopTimecode);

	public int getIndex();

	public void setIndex(int index);

	public void setEncInfo(CencInfo encInfo);

	public CencInfo getEncInfo();

	public void setCreationDate(Date creationDate);

	public Date getCreationDate();
}
