/*
 * Per-segment index entry shared by the concrete item types. It holds start and stop timecodes, a
 * numeric index, CENC info and a creation date. The file item's getTrimmedDuration reads the
 * timecodes, and its time-based chunk lookup matches start timecodes exactly.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

public abstract class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{	
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Returned by the file item's time search and used by its callers as the 1-based chunk number.
	 */
	private int index = 0;
	private CencInfo encInfo = null;
	private Date creationDate = null;
	
	public HTTPStreamerMPEGDashIndexItemBase()
	{	
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}
	
	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
		
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public CencInfo getEncInfo()
	{
		return encInfo;
	}
	
	public void setCreationDate(Date creationDate) 
	{
		this.creationDate = creationDate;
	}
	
	public Date getCreationDate() 
	{
		return this.creationDate;
	}

}
