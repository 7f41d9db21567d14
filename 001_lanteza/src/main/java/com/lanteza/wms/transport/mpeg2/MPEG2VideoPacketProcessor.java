package com.lanteza.wms.transport.mpeg2;

// hands the PES data of a video elementary stream on to the stream listener
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int bytesAvailable, MPEG2PESPacket.PESHeader pesh)
	{
		listener.videoAvailable(currentPacket, bytesAvailable, pesh);
	}
}
