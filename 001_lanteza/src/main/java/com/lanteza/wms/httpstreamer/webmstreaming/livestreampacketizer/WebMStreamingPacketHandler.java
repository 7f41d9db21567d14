package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * The packet handler of WebM live streaming; its class names the logger of the WebM packet utilities.
 */
public class WebMStreamingPacketHandler
{
}
