package com.lanteza.wms.transport.mpeg2;

// hands the PES data of a audio elementary stream on to the stream listener
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int bytesAvailable, MPEG2PESPacket.PESHeader pesh)
	{
		listener.audioAvailable(currentPacket, bytesAvailable, pesh);
	}
}
