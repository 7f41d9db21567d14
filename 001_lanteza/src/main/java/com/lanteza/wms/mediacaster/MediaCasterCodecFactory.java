/*
 * Builds the MINA codec factory that demultiplexes incoming bytes through MediaCasterDecoder and
 * outgoing ByteBuffers through MediaCasterEncoder, logging on each construction.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{

    public MediaCasterCodecFactory()
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.endsWith("", 19 * 27));
        super.register(MediaCasterDecoder.class);
        super.register(MediaCasterEncoder.class);
    }
}
