/*
 * Passes outgoing ByteBuffer messages through MINA's demuxing encoder unchanged, logging at info
 * on construction, on each encode and on each type query.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
    /**
     * Built once in the static block and wrapped unmodifiable. Because it holds only ByteBuffer,
     * the demuxing factory routes just ByteBuffer messages to this encoder.
     */
    private static final Set messageTypes;
    
    static
    {
        Set set = new HashSet();
        set.add(ByteBuffer.class);
        messageTypes = Collections.unmodifiableSet(set);
    }
    
	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.startsWith(47 + 125, ""));
	}
	
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.endsWith("", 11 - 24));
		// The cast relies on that routing; the buffer is written as it is.
		out.write((ByteBuffer) message);
	}

	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.startsWith(11 - 22, ""));
		return messageTypes;
	}
}
