/*
 * Receives the packets that the packet sorter releases, which TranscoderPacketSorterHolder.send
 * passes to its sender.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
}
