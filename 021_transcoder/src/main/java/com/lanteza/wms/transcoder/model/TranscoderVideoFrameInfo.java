package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

/**
 * What a source frame carries besides its picture (SEI NAL units, packet extra data), kept by
 * its timecode until the encoders send the frame out again.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	public void setExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		this.extraData = extraData;
	}
}
