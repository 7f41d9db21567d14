package com.lanteza.wms.stream.livepacketizer;

public class LiveStreamPacketizerItem
{
}
